package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** FaceSearcher's transformFace, as FilterApplayer calls it from Java, on a face built here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FaceSearcherTest {

    private static Landmark landmark(float x, float y, int type) {
        return new Landmark(new PointF(x, y), type);
    }

    @Test
    public void transformFaceMovesTheFaceAndGrowsItsBoundsToTheLandmarksWithTheRollOfEyesToMouth() {
        // Detected box 50..150 square; the mouth lies down and right, so the face is rolled by -45 degrees.
        Face face = new Face(7, new PointF(100f, 100f), 100f, 100f, 0f, 0f, 0f,
                new Landmark[]{landmark(80f, 90f, Landmark.LEFT_EYE), landmark(120f, 90f, Landmark.RIGHT_EYE),
                        landmark(100f, 110f, Landmark.NOSE_BASE), landmark(140f, 130f, Landmark.BOTTOM_MOUTH)},
                new Contour[0], 0.5f, 0.5f, 0.5f, 0f);
        Matrix move = new Matrix();
        move.setTranslate(10f, 20f);

        Face moved = FaceSearcherKt.transformFace(face, move);

        // Bounds: every landmark and the box inset by half the eye distance (20), then widened by 20:
        // the mouth at (150, 150) pushes the right side from 160 to 170.
        assertEquals(60f, moved.getPosition().x, 1e-3);
        assertEquals(70f, moved.getPosition().y, 1e-3);
        assertEquals(110f, moved.getWidth(), 1e-3);
        assertEquals(100f, moved.getHeight(), 1e-3);
        assertEquals(-Math.PI / 4, moved.getEulerZ(), 1e-4);
        assertEquals(7, moved.getId());
        Landmark leftEye = moved.getLandmarks().get(0);
        assertEquals(Landmark.LEFT_EYE, leftEye.getType());
        assertEquals(90f, leftEye.getPosition().x, 1e-3);
        assertEquals(110f, leftEye.getPosition().y, 1e-3);
    }

    @Test
    public void aSecondFaceFoundWithoutLandmarksFarFromTheFirstIsAddedAsANewFace() {
        // The first face (box 50..150) has its eyes; the second, detected without landmarks, lies at 350..450.
        Face first = new Face(1, new PointF(100f, 100f), 100f, 100f, 0f, 0f, 0f,
                new Landmark[]{landmark(80f, 90f, Landmark.LEFT_EYE), landmark(120f, 90f, Landmark.RIGHT_EYE)},
                new Contour[0], 0.5f, 0.5f, 0.5f, 0f);
        Face second = new Face(2, new PointF(400f, 400f), 100f, 100f, 0f, 0f, 0f,
                new Landmark[0], new Contour[0], 0.5f, 0.5f, 0.5f, 0f);
        FaceSearchMerger merger = new FaceSearchMerger();

        merger.invoke(java.util.Collections.singletonList(first));
        merger.invoke(java.util.Collections.singletonList(second));

        assertEquals(2, merger.getFaceItems().size());
        assertEquals(2, merger.getFaceItems().get(1).getId());
    }
}
