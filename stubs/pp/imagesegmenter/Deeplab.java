// Stand-in for the DeepLab image segmenter (pp.imagesegmenter), a TensorFlow Lite model that cannot run here:
// it finds no segment, so the caller's mask stays empty.
package pp.imagesegmenter;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class Deeplab {

    public static Deeplab create(AssetManager assets, int inputWidth, int inputHeight, int sensorOrientation) {
        return new Deeplab();
    }

    public List<Segment> segment(Bitmap bitmap, Matrix matrix) {
        return new ArrayList<>();
    }

    /** One found segment: its mask and where it lies in the input. */
    public static class Segment {
        private final Bitmap bitmap;
        private final RectF location;

        public Segment(Bitmap bitmap, RectF location) {
            this.bitmap = bitmap;
            this.location = location;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public RectF getLocation() {
            return location;
        }
    }
}
