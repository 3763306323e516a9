/*
 * Checks that AdsManagerQueue, given one network config with ident camly and a map from that ident
 * to the launch placement, hands the manager it loaded to the show listener.
 */
package com.torvirex.Camly.service.managers.ads;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.model.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class AdsManagerQueueTest {
    @Test
    public void showTellsTheListenerWhichNetworkLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        new InitDI().init(app);
        List<Config.AdConfig> networks = new ArrayList<>(Collections.singletonList(
                new Gson().fromJson("{\"ident\":\"camly\",\"order\":1}", Config.AdConfig.class)));
        List<IAdsManager> ready = new ArrayList<>();
        // The listener has been called once by the time show returns, with no looper idling, so
        // loading this network completes before show returns.
        new AdsManagerQueue(app, networks, Collections.singletonMap("camly", "launch"), "launch").show(ready::add);
        assertEquals(1, ready.size());
        assertEquals("camly", ready.get(0).getIdent());
    }
}
