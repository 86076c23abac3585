// Stand-in for the DJI SDK: a video decoder drawing on a SurfaceTexture. It keeps its surface and
// size and counts the video data it is sent; no picture is decoded. A run finds the live ones
// (created, not yet destroyed) with getLiveCodecManagers().
package dji.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;

public class DJICodecManager {
    private static final List<DJICodecManager> liveCodecManagers = new ArrayList<>();

    private SurfaceTexture surfaceTexture;
    private final int width;
    private final int height;
    private int dataCount = 0;
    private long byteCount = 0;
    private boolean destroyed = false;

    public DJICodecManager(Context context, SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
        synchronized (liveCodecManagers) {
            liveCodecManagers.add(this);
        }
    }

    public void sendDataToDecoder(byte[] videoBuffer, int size) {
        if (destroyed) {
            throw new IllegalStateException("The codec was destroyed");
        }
        dataCount++;
        byteCount += size;
    }

    /**
     * Lets go of the surface: nothing is drawn on it any more.
     */
    public void cleanSurface() {
        surfaceTexture = null;
    }

    /**
     * Ends the decoder: it takes no more data and leaves the live list.
     */
    public void destroyCodec() {
        destroyed = true;
        synchronized (liveCodecManagers) {
            liveCodecManagers.remove(this);
        }
    }

    // ---- for a run ----

    public static List<DJICodecManager> getLiveCodecManagers() {
        synchronized (liveCodecManagers) {
            return new ArrayList<>(liveCodecManagers);
        }
    }

    /**
     * Forgets every codec manager (a fresh start between runs).
     */
    public static void reset() {
        synchronized (liveCodecManagers) {
            liveCodecManagers.clear();
        }
    }

    /**
     * null once cleanSurface() was called.
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * How many times sendDataToDecoder was called.
     */
    public int getDataCount() {
        return dataCount;
    }

    /**
     * The sum of the sizes given to sendDataToDecoder.
     */
    public long getByteCount() {
        return byteCount;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
