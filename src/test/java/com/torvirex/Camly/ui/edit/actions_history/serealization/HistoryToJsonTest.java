/*
 * Round-trip test of HistoryToJson. A history with a crop URI and four different kinds of action
 * is saved to JSON and read back with the same context. The test then checks the restored action
 * classes and their order, the id, the crop URI, and the effect type of the selective curve. It
 * also checks that saving the restored history gives the same JSON text.
 */
package com.torvirex.Camly.ui.edit.actions_history.serealization;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.HistoryTest;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.DoubleExposureAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction;
import com.torvirex.Camly.ui.edit.view.adjust.SelectCurveRawViewFragment;
import com.torvirex.Camly.ui.edit.view.retouch.paint.PaintAction;
import com.torvirex.Camly.ui.edit.view.retouch.paint.PaintModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryToJsonTest {

    @Test
    public void savedHistoryRestoresEveryActionTypeInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Actions need the BaseApplication singleton, so it is installed before any is built.
        HistoryTest.installBaseApplication(context);

        StickersAction.StickerItem item = new StickersAction.StickerItem();
        // An svg sticker whose four points are corners in 0..1 units, inset by 0.1 on each side.
        item.setType(StickersAction.StickerItem.Type.svg);
        item.setName("heart");
        item.setPoints(new PointF[]{new PointF(0.1f, 0.1f), new PointF(0.9f, 0.1f), new PointF(0.9f, 0.9f), new PointF(0.1f, 0.9f)});
        List<StickersAction.StickerItem> items = new ArrayList<>(Arrays.asList(item));

        // The second URI is the crop original, read back through getLastOriginalUrlForCrop.
        History history = new History("file:///init.jpg", "file:///crop.jpg");
        // The double exposure carries a 200×100 rect, a null argument and the point (40, 30).
        history.addAction(new DoubleExposureAction(context, items, new RectF(0, 0, 200, 100), null, new PointF(40, 30)));
        history.addAction(new PaintAction(new PaintModel(), context));
        // The first point array holds a three-point curve and the other three arrays are empty, so
        // empty arrays must survive the round trip as well.
        history.addAction(new SelectCurveRawViewFragment.SelectiveCurveAction(0.5, context,
                new PointF[]{new PointF(0, 0), new PointF(0.5f, 0.7f), new PointF(1, 1)},
                new PointF[0], new PointF[0], new PointF[0]));
        // An AdjustAction with the brightness filter at 0.25.
        history.addAction(new AdjustAction("brightness", 0.25, context));

        // One HistoryToJson instance both writes and reads, and is reused for the second save.
        HistoryToJson historyToJson = new HistoryToJson();
        String json = historyToJson.toJson(history);
        History restored = historyToJson.fromJson(json, context);

        // Comparing classes checks the restored types and their order without requiring equal
        // instances.
        List<Class<?>> classes = new ArrayList<>();
        for (Action action : restored.getActions()) classes.add(action.getClass());
        assertEquals(Arrays.asList(DoubleExposureAction.class, PaintAction.class,
                SelectCurveRawViewFragment.SelectiveCurveAction.class, AdjustAction.class), classes);
        assertEquals(history.getId(), restored.getId());
        assertEquals("file:///crop.jpg", restored.getLastOriginalUrlForCrop());
        // The cast succeeds, so SelectiveCurveAction is an AdjustAction; its first effect must
        // come back typed "selectivecurve".
        assertEquals("selectivecurve", ((AdjustAction) restored.getActions().get(2)).getFilter().getEffects().get(0).getType());
        // everything stored (curve points, sticker items, rects) survives a second save unchanged
        assertEquals(json, historyToJson.toJson(restored));
    }
}
