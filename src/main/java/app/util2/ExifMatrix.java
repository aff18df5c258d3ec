/*
 * Turns an EXIF orientation code into a Matrix that undoes that orientation when an image is
 * drawn. Codes 2 to 8 each build a new matrix from a horizontal mirror, a rotation, or both. Any
 * other code, including 1 (normal), gives null, so callers must check for null before using the
 * result.
 */
package app.util2;

import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Utilities for creating a transformation matrix for adjusting the image orientation when loading
 * an image for display.
 */
public abstract class ExifMatrix {

    /**
     * Return a transformation matrix that can be used as an adjustment for the specified
     * EXIF-recorded orientation value.
     */
    public static Matrix getMatrix
                             (int exifRecordedOrientation) {
        Matrix transformMatrix = null;
        switch (exifRecordedOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:  // 2
                transformMatrix = new Matrix();
                // Scaling x by -1 mirrors the image across the vertical axis through the origin.
                transformMatrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:  // 3
                transformMatrix = new Matrix();
                transformMatrix.preRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:  // 4
                transformMatrix = new Matrix();
                transformMatrix.setScale(-1, 1);
                // preRotate places the rotation before the mirror, so a point is rotated first:
                // (x,y) becomes (-x,-y) and then (x,-y), which is a vertical flip.
                transformMatrix.preRotate(180);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:  // 5
                transformMatrix = new Matrix();
                transformMatrix.setScale(-1, 1);
                // Rotating 90 turns (x,y) into (-y,x), and the mirror then gives (y,x), which
                // swaps the axes.
                transformMatrix.preRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:  // 6
                transformMatrix = new Matrix();
                transformMatrix.preRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:  // 7
                transformMatrix = new Matrix();
                transformMatrix.setScale(-1, 1);
                // Rotating -90 turns (x,y) into (y,-x), and the mirror then gives (-y,-x).
                transformMatrix.preRotate(-90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:  // 8
                transformMatrix = new Matrix();
                transformMatrix.preRotate(-90);
                break;
        }
        return (transformMatrix);
    }

}
