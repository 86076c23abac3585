// Stand-in for the DJI SDK: the completion callback every command answers through.
package dji.common.util;

import dji.common.error.DJIError;

public class CommonCallbacks {
    /**
     * Answered once per command: null when it succeeded, else the error.
     */
    public interface CompletionCallback {
        void onResult(DJIError error);
    }
}
