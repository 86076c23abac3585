package com.garleno.djisharedlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.HashMap;

/**
 * Draws the aircraft image as seen from above at a given attitude: pitch shortens its height by
 * |cos pitch| and roll shortens its width by |cos roll|.
 */
public class AircraftImageManipulator {
    private static final double approximationStep = Math.toRadians(5);

    private final Bitmap aircraftImage;
    private final HashMap<Long, Bitmap> approximateImages = new HashMap<>();

    public AircraftImageManipulator(Bitmap aircraftImage) {
        this.aircraftImage = aircraftImage;
    }

    public Bitmap pitchAndRollExact(double pitchRadians, double rollRadians) {
        int width = aircraftImage.getWidth();
        int height = aircraftImage.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setScale((float) Math.abs(Math.cos(rollRadians)), (float) Math.abs(Math.cos(pitchRadians)), width / 2f, height / 2f);
        new Canvas(result).drawBitmap(aircraftImage, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Rounds both angles to 5 degree steps and keeps each image made, so the calls made on every
     * frame reuse the same bitmaps.
     */
    public Bitmap pitchAndRollApproximate(double pitchRadians, double rollRadians) {
        long pitchSteps = Math.round(pitchRadians / approximationStep);
        long rollSteps = Math.round(rollRadians / approximationStep);
        Long key = (pitchSteps << 32) ^ (rollSteps & 0xFFFFFFFFL);
        Bitmap image = approximateImages.get(key);
        if (image == null) {
            image = pitchAndRollExact(pitchSteps * approximationStep, rollSteps * approximationStep);
            approximateImages.put(key, image);
        }
        return image;
    }
}
