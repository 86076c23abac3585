// Stand-in for the DJI SDK: the aircraft's primary and secondary video feeds. A run gives video
// bytes with VideoFeed.pushVideoData; DJISDKManager.reset() starts the feeder afresh.
package dji.sdk.camera;

public class VideoFeeder {
    public interface VideoDataCallback {
        void onReceive(byte[] videoBuffer, int size);
    }

    public static class VideoFeed {
        private VideoDataCallback callback = null;

        public void setCallback(VideoDataCallback callback) {
            this.callback = callback;
        }

        /**
         * For a run: the feed delivers size bytes of video to its callback, at once.
         */
        public void pushVideoData(byte[] videoBuffer, int size) {
            if (callback != null) {
                callback.onReceive(videoBuffer, size);
            }
        }
    }

    private static VideoFeeder instance = null;

    private final VideoFeed primaryVideoFeed = new VideoFeed();
    private final VideoFeed secondaryVideoFeed = new VideoFeed();

    public static synchronized VideoFeeder getInstance() {
        if (instance == null) {
            instance = new VideoFeeder();
        }
        return instance;
    }

    /**
     * For a run: the next getInstance() gives new feeds with no callbacks.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public VideoFeed getPrimaryVideoFeed() {
        return primaryVideoFeed;
    }

    public VideoFeed getSecondaryVideoFeed() {
        return secondaryVideoFeed;
    }
}
