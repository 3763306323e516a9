// Stand-in for the DeepLab sample's image helpers (pp.imagesegmenter.env): see pp.imagesegmenter.Deeplab.
package pp.imagesegmenter.env;

import android.graphics.Matrix;
import android.graphics.RectF;

public class ImageUtils {
    /** Maps a srcWidth x srcHeight frame onto dstWidth x dstHeight, turned by rotation degrees. */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int rotation, boolean maintainAspectRatio) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, srcWidth, srcHeight), new RectF(0, 0, dstWidth, dstHeight),
                maintainAspectRatio ? Matrix.ScaleToFit.CENTER : Matrix.ScaleToFit.FILL);
        if (rotation != 0) matrix.postRotate(rotation, dstWidth / 2f, dstHeight / 2f);
        return matrix;
    }
}
