/*
 * Cancels an automatic landing through the wrapper's flight controller. implementation reports
 * IN_PROGRESS until the SDK answers. callbackImplementation then clears the wrapper's landing flag
 * only on success and leaves it unchanged when the SDK returns an error.
 */
package com.garleno.djisharedlibrary.dji;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StopAutoLandOperation extends Operation {
    final DjiApiWrapper wrapper;
    DJIError djiError;

    StopAutoLandOperation(DjiApiWrapper wrapper, String name) {
        super(name);
        this.wrapper = wrapper;
    }

    @Override
    Operation.ReturnValue implementation() {
        CommonCallbacks.CompletionCallback cancelCompleteCallback = new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError e) {
                djiError = e;
                executeCallback();
            }
        };
        // flightController is read from the wrapper when the operation executes, so it is whatever
        // connectOp stored last.
        wrapper.flightController.cancelLanding(cancelCompleteCallback);
        return Operation.ReturnValue.IN_PROGRESS;
    }

    @Override
    Operation.ReturnValue callbackImplementation() {
        Operation.ReturnValue rval;
        if(djiError != null) {
            setFailureDescription(djiError.toString());
            rval = Operation.ReturnValue.FAILURE;
        } else {
            wrapper.landing = false;
            rval = Operation.ReturnValue.SUCCESS;
        }
        return rval;
    }
}
