/*
 * Checks that SettingsApp persists its values: a second instance on the same application reads
 * what the first wrote, including the stored filter pack list. It also checks that updating a pack
 * by id can keep that pack's stored free flag.
 */
package com.torvirex.Camly.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torvirex.Camly.storage.model.FilterPack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsAppTest {

    private static FilterPack pack(String id, boolean free) {
        FilterPack pack = new FilterPack();
        pack.setId(id);
        pack.setFree(free);
        return pack;
    }

    @Test
    public void valuesAndFilterPacksAreKeptAcrossInstances() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsApp first = new SettingsApp(app);
        // A fresh application reports a first launch and -1 for a launch start time that was never
        // set.
        assertTrue(first.isFirstLaunch());
        assertEquals(-1L, first.getStartPointTime_AppLaunched());
        first.setFirstLaunch(false);
        first.setNoAds(true);
        first.incSharingsCount();
        first.setFilterPacks(Arrays.asList(pack("a", false), pack("b", true)));

        SettingsApp second = new SettingsApp(app);
        assertFalse(second.isFirstLaunch());
        assertTrue(second.isNoAds());
        assertEquals(1, second.getSharingsCount());
        assertEquals(2, second.getFilterPacks().size());
        // Pack order is kept, so index 1 is "b", the one stored as free.
        assertTrue(second.getFilterPacks().get(1).isFree());
    }

    @Test
    public void updatingAPackExceptItsFreeFieldKeepsTheStoredFreeFlag() {
        SettingsApp settings = new SettingsApp(RuntimeEnvironment.getApplication());
        settings.setFilterPacks(Arrays.asList(pack("a", true)));

        FilterPack edited = pack("a", false);
        edited.setName("renamed");
        // The edit carries free=false and a new name. Only the name is taken, so the stored true
        // flag stays.
        settings.updateFilterPackExceptFreeField(edited);
        // Id "c" is not stored yet, so updateFilterPack adds it. That gives two packs, with "a"
        // still first.
        settings.updateFilterPack(pack("c", false));

        assertEquals(2, settings.getFilterPacks().size());
        assertEquals("renamed", settings.getFilterPacks().get(0).getName());
        assertTrue(settings.getFilterPacks().get(0).isFree());
    }
}
