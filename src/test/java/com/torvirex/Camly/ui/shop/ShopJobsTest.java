/*
 * Exercises the shop flow under Robolectric against the local server. The home screen opens the
 * shop list, and list items open pack or bundle details. Free packs install, paid packs can only
 * be tried, and the subscription screen completes only once the billing client holds a test
 * purchase. The helpers open the shop and wait for its list, tap an item and build the activity it
 * starts, and read view visibility. Test purchases are cleared after each test, so a purchase set
 * in one test cannot carry into the next.
 */
package com.torvirex.Camly.ui.shop;

import static localserver.LocalServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityEdit;
import com.torvirex.Camly.ui.shop.details.ShopDetailsActivity;
import com.torvirex.Camly.ui.shop.details.ShopDetailsBundleActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import localserver.LocalServer;
import localserver.LocalServerRule;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop: its pack list, a pack's details and install, and the subscription screen, against an unpaid store. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    @After
    public void noStorePurchases() {
        BillingClient.setTestPurchases(null);
    }

    /** The shop as the home screen's shop button opens it, with its list loaded. */
    private static ShopActivity openShop() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.shop).performClick();
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits until the list is visible, which the tests treat as the pack list having loaded,
        // so callers can read its adapter straight away.
        await(() -> shop.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        return shop;
    }

    /** Taps the list item at position and builds the screen it starts. */
    private static <T extends Activity> T tapItem(ShopActivity shop, int position, Class<T> screen) {
        GridView list = shop.findViewById(R.id.list);
        // No child view is passed, and the id equals the position; the click must start a screen.
        list.performItemClick(null, position, position);
        Intent started = shadowOf(shop).getNextStartedActivity();
        // Fails with the wrong screen's class name before any activity is built from the intent.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void shopListsTheServersPacksAndABundleOpensItsDetails() throws Exception {
        // With checkActivities on, starting an activity that the manifest does not declare throws,
        // so the details screens must be declared.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShopActivity shop = openShop();
        GridView list = shop.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Mono", ((ShopItemModel) list.getAdapter().getItem(0)).getName());
        // Each row shows at its layout's height, the bundle's too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Laid out at an exact 1080x1920, so the grid creates child views whose heights can be
        // compared with shop_row_height.
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < 3; i++) {
            assertEquals(shop.getResources().getDimensionPixelSize(R.dimen.shop_row_height), list.getChildAt(i).getHeight());
        }

        // Position 2 is the bundle, which opens ShopDetailsBundleActivity rather than
        // ShopDetailsActivity.
        ShopDetailsBundleActivity bundle = tapItem(shop, 2, ShopDetailsBundleActivity.class);
        assertEquals("All filters", ((TextView) bundle.findViewById(R.id.name)).getText().toString());
        // The store lists no price, so the bundle waits for one and offers no load.
        assertTrue(shown(bundle, R.id.buyWaiter));
        assertFalse(shown(bundle, R.id.load));
    }

    @Test
    public void aPackWithoutAFilterCountIsListedAndItsDetailsHideTheCount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The server's shop list names no filter count for its first pack.
        File data = LocalServerRule.dataWith("onlyPro", "false");
        Path shopList = new File(data, "shop.json").toPath();
        String text = new String(Files.readAllBytes(shopList), StandardCharsets.UTF_8);
        // replaceFirst removes only the first "countFilters": 3, entry and leaves the other packs'
        // counts. The pattern holds no regex metacharacters, so it matches literally.
        Files.write(shopList, text.replaceFirst("\"countFilters\": 3,", "").getBytes(StandardCharsets.UTF_8));
        LocalServer shopServer = LocalServer.start(0, data);
        // Pointing camly.server_url at the second server makes the shop load the edited list. The
        // finally block points the property back at the class rule's server and stops this one,
        // even if an assertion fails.
        System.setProperty("camly.server_url", shopServer.getUrl());
        try {
            ShopActivity shop = openShop();
            GridView list = shop.findViewById(R.id.list);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // All three packs still get rows, including the one without a count.
            assertEquals(3, list.getChildCount());
            assertEquals("Mono", ((ShopItemModel) list.getAdapter().getItem(0)).getName());

            ShopDetailsActivity details = tapItem(shop, 0, ShopDetailsActivity.class);
            assertFalse(shown(details, R.id.count));
            assertTrue(shown(details, R.id.load));
        } finally {
            System.setProperty("camly.server_url", SERVER.getUrl());
            shopServer.stop();
        }
    }

    @Test
    public void aFreePackInstallsFromItsDetails() throws Exception {
        // Position 0 is the free pack with id "101". Its install finishes asynchronously and is
        // signalled by the loaded view.
        ShopDetailsActivity details = tapItem(openShop(), 0, ShopDetailsActivity.class);
        assertTrue(shown(details, R.id.load));
        details.findViewById(R.id.load).performClick();
        await(() -> shown(details, R.id.loaded));
        FilterPack pack = FilterStorage.isFilterExist("101", details);
        assertNotNull(pack);
        assertEquals(3, pack.getFilters().size());
    }

    @Test
    public void aPaidPackCanOnlyBeTriedWhileUnpaid() throws Exception {
        // Position 1 is the paid pack "102". With no purchase it offers only try, and trying
        // installs it marked as a try pack.
        ShopDetailsActivity details = tapItem(openShop(), 1, ShopDetailsActivity.class);
        assertFalse(shown(details, R.id.load));
        assertTrue(shown(details, R.id.try_pack));
        details.findViewById(R.id.try_pack).performClick();
        await(() -> shown(details, R.id.loaded));
        assertTrue(FilterStorage.isFilterExist("102", details).isTryPack());
    }

    @Test
    public void subscriptionScreenSubscribesOnlyWhenTheStoreSells() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Shop mode is requested, and the screen actually started is SubscriptionActivityEdit.
        SubscriptionActivity.Companion.show(home, "shop", SubscriptionActivity.Companion.getSTART_MODE_SHOP());
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SubscriptionActivityEdit.class.getName(), started.getComponent().getClassName());
        SubscriptionActivityEdit screen = Robolectric.buildActivity(SubscriptionActivityEdit.class, started).setup().get();

        // With no test purchases the store sells nothing. The click must leave the screen open,
        // the subscription unbought and pack 102 uninstalled.
        screen.findViewById(R.id.buyButton).performClick();
        // Runs the work the click queued on the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertFalse(InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased());
        assertNull(FilterStorage.isFilterExist("102", app));

        String sku = InitDI.Companion.injectSubscriptionManagerHelper().getMainSubscriptionSku();
        // A purchase whose productId is the main subscription SKU lets the next buy succeed. The
        // second constructor argument is the purchase signature, left empty here.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"GPA.7\"}", "")));
        screen.findViewById(R.id.buyButton).performClick();
        // A successful purchase finishes the screen asynchronously, so the test waits for it.
        await(screen::isFinishing);
        assertTrue(InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased());
        // Buying it installs every pack of the shop, the paid ones fetched as the subscription's.
        await(() -> FilterStorage.isFilterExist("102", app) != null);
        assertEquals(2, FilterStorage.isFilterExist("102", app).getFilters().size());
    }
}
