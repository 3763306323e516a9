package com.torvirex.Camly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvirex.Camly.ui.edit.actions_history.actions.TensorAction;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundFactory;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundItem;
import com.torvirex.Camly.ui.edit.view.filter.historyRecycler.OriginalAction;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The drawable ids the code writes as numbers reach their resources (res/values/public.xml), through the real app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NumericResourceIdsTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    @Test
    public void numberedDrawablesResolve() {
        // instasize backgrounds and the icon of an action that has none are decoded by the app's ImageLoader
        List<String> bitmaps = new ArrayList<>();
        for (BackgroundItem item : new BackgroundFactory().getBackgrounds()) {
            if (item.getUriLarge().startsWith("drawable://")) bitmaps.add(item.getUriLarge());
        }
        assertEquals(36, bitmaps.size());
        TensorAction action = new TensorAction();
        bitmaps.add(action.getIcon());
        for (String uri : bitmaps) assertNotNull(uri, ImageLoader.getInstance().loadImageSync(uri));

        // the paint tools' icons and the original's go through BaseAction.setIcon, which keeps the resource name
        for (String uri : new String[]{"drawable://2131230991", "drawable://2131231108", "drawable://2131231109",
                "drawable://2131231111"}) {
            action.setIcon(uri);
            assertEquals(uri, action.getIcon());
        }
        assertEquals("drawable://2131231008", new OriginalAction().getIcon());
    }
}
