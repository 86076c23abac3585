/*
 * Requests an automatic takeoff through the wrapper's flight controller and tracks the request in
 * the wrapper's takingOff flag. The flag is set before the request and cleared in
 * callbackImplementation whichever way the SDK answers. A non-null SDK error becomes the failure
 * description.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StartAutoTakeoffOperation extends Operation {
    final DjiApiWrapper wrapper;
    /**
     * SDK answer to startTakeoff, stored before executeCallback so callbackImplementation reads
     * it.
     */
    DJIError djiError;

    StartAutoTakeoffOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    @Override
    Operation.ReturnValue implementation() {
        CommonCallbacks.CompletionCallback takeoffStartedCallback = new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError e) {
                djiError = e;
                executeCallback();
            }
        };

        wrapper.takingOff = true;
        wrapper.flightController.startTakeoff(takeoffStartedCallback);
        return Operation.ReturnValue.IN_PROGRESS;
    }

    @Override
    Operation.ReturnValue callbackImplementation() {
        wrapper.takingOff = false;
        Operation.ReturnValue rval;
        if(djiError != null) {
            setFailureDescription(djiError.toString());
            rval = Operation.ReturnValue.FAILURE;
        } else {
            rval = Operation.ReturnValue.SUCCESS;
        }
        return rval;
    }
}
