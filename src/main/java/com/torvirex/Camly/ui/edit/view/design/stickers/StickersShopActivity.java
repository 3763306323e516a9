/*
 * Shows a sticker shop: a horizontal strip of group thumbnails above a pager with one grid page
 * per sticker group, both built from the list the sticker factory returns in onCreate. Tapping a
 * thumbnail moves the pager, and a page change highlights and scrolls the matching thumbnail, so
 * the strip and the pages must keep the same index order. After setup the billing helper is asked
 * for the inventory of every named group. Its callback copies prices, unlocks verified purchases
 * and refreshes stars and pages, and a failed query is retried every ten seconds. Two broadcast
 * receivers refresh lock state when stickers change or a pro subscription is bought.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.design.stickers.model.StickersFactory;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;
import com.torvirex.Camly.utils.biling.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class StickersShopActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private View close;
    private LinearLayout groupLayout;
    /**
     * Groups shown by this screen; pages, thumbnails and billing all read this one list, and the
     * receivers and the billing callback change its entries in place.
     */
    private List<SvgGroup> svgGroups;
    /**
     * Thumbnail views in the same order as svgGroups, so a view's index here equals its pager
     * page.
     */
    private List<GroupView> groups = new ArrayList<>();

    private BuyHelperImpl buyHelper;
    private StickersFactory stickersFactory;
    /**
     * Runs delayed inventory retries on the main thread; onDestroy clears it so that no retry
     * fires after the activity is gone.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered in onCreate for the stickers-updated action; it only redraws the star markers on
     * the thumbnails.
     */
    private BroadcastReceiver stickersUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStars();
        }
    };

    /**
     * On a pro purchase, reloads groups from a new factory and marks each shown group free when
     * the subscription is active or the reloaded group with the same name is free, then redraws
     * stars and pages.
     */
    private BroadcastReceiver upgradeProPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean pro = InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased();

            StickersFactory factory = new StickersFactory(context);
            List<SvgGroup> stickerGroups = factory.getStickers();

            if (svgGroups != null && stickerGroups != null) {
                // Every shown group is compared with every reloaded group by system name, ignoring
                // case; groups with a null name are skipped, and if a name matches more than once
                // the last match sets the flag.
                for (int i = 0; i < svgGroups.size(); i++) {
                    for (int j = 0; j < stickerGroups.size(); j++) {
                        SvgGroup group0 = svgGroups.get(i);
                        SvgGroup group1 = stickerGroups.get(j);
                        if (group0 != null && group1 != null) {
                            if (group0.getSystemName() != null && group0.getSystemName().equalsIgnoreCase(group1.getSystemName())) {
                                group0.setFree( pro || group1.isFree() );
                            }
                        }
                    }
                }
            }
            updateStars();

            pager.getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result so the billing helper can complete a purchase flow it started from
        // this activity.
        buyHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (close == v) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the pages are told to refresh, since the item grids size
        // their cells from the current orientation.
        pager.invalidate();
        pager.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_stickers);
        groupLayout = findViewById(R.id.group_layout);
        pager = findViewById(R.id.pager);

        close = findViewById(R.id.close);
        close.setOnClickListener(this);


        // Groups are loaded before addGroups and addAdapter because both walk svgGroups;
        // thumbnails are built first so setGroupSelected(0) has views to highlight.
        stickersFactory = new StickersFactory(this);

        svgGroups = stickersFactory.getStickers();
        addGroups();
        addAdapter();

        pager.setOnPageChangeListener(this);

        // Highlights the first thumbnail to match the pager's starting page.
        setGroupSelected(0);

        registerReceiver(stickersUpdateReceiver,
                new IntentFilter("com.torvirex.Camly.ui.edit.view.design.stickers.EVENT_STICKERS_UPDATED"));

        // The helper must exist before requestPrices, which calls getInventory on it.
        buyHelper = new BuyHelperImpl(this);
        buyHelper.onCreate();

        requestPrices();
        Utils.googleActionSend("shop", "open", "stickers", this);
        registerReceiver(upgradeProPurchasedReceiver,
                new IntentFilter("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED"));

        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit.stickers.Shop");
    }

    @Override
    protected void onDestroy() {
        // The pro receiver is unregistered inside a guard, so an error there does not stop the
        // remaining cleanup.
        try {
            unregisterReceiver(upgradeProPurchasedReceiver);
        }catch (Throwable e){e.printStackTrace();}
        unregisterReceiver(stickersUpdateReceiver);
        // Drops any pending inventory retry so requestPrices cannot run after destroy.
        retryHandler.removeCallbacksAndMessages(null);
        buyHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(final int page, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int page) {
        // The highlight changes at once, while the strip scroll runs 50 ms later on the child at
        // the same index as the page.
        setGroupSelected(page);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollPanel(groupLayout.getChildAt(page));
            }
        }, 50);
    }

    /**
     * Gives the thumbnail at index item the black background and every other one the dark
     * background; an index out of range leaves all of them dark.
     */
    public void setGroupSelected(int item){
        int index = 0;
        for (GroupView groupView : groups){
            if (index == item){
                groupView.setBackgroundResource(R.drawable.selector_black_bg);
            } else {
                groupView.setBackgroundResource(R.drawable.selector_dark_bg);
            }
            index++;
        }
    }

    public void updateStars(){
        for (GroupView groupView : groups){
            groupView.updateStar();
        }
    }

    private void addAdapter() {
        GridPagerAdapter adapter = new GridPagerAdapter();
        for (SvgGroup svgGroup : svgGroups) {
            adapter.addGroup(svgGroup);
        }
        pager.setAdapter(adapter);
    }

    /**
     * Builds one 63 dp square thumbnail. A group whose color is not -1 has its cover set with the
     * 0xFFFFFF color argument, while other groups use the one-argument setSvg; the position
     * captured in the listener is the page it opens.
     */
    private void addGroup(final SvgGroup svgGroup, final int position) {
        int w = (int) Utils.dpToPx(63, this);
        GroupView image = new GroupView(this);

        int color = svgGroup.getColor();
        String cover = svgGroup.getCover();
        if (color != -1){
            image.setSvg(cover, 0xFFFFFF);
        } else {
            image.setSvg(cover);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, w);
        groupLayout.addView(image, layoutParams);
        groups.add(image);
        image.setSvgGroup(svgGroup);
        image.updateStar();

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Errors from setCurrentItem are printed and ignored, so the pager stays on
                    // its current page.
                    pager.setCurrentItem(position);
                }catch (Throwable e){e.printStackTrace();}
            }
        });

    }

    /**
     * Positions run 0, 1, 2 in list order, the same order addAdapter adds pages in, so thumbnail N
     * opens page N.
     */
    private void addGroups() {
        int position = 0;

        for (SvgGroup svgGroup : svgGroups) {
            addGroup(svgGroup, position);
            position++;
        }
    }

    /**
     * Sends the non-empty system names of all groups to the helper with true as the first
     * argument; groups without a name are never priced or unlocked here. The retry path calls this
     * again.
     */
    private void requestPrices() {
        List<String> systemNames = new ArrayList<>();
        for (SvgGroup group : svgGroups){
            String systemName = group.getSystemName();
            if (!TextUtils.isEmpty(systemName))
                systemNames.add(systemName);
        }
        buyHelper.getInventory(true, systemNames);
    }

    // Scrolls the group panel so the selected group and its neighbours stay visible.
    private void scrollPanel(View view) {

        // Expects the thumbnail to sit in a LinearLayout that is the direct child of a
        // HorizontalScrollView.
        LinearLayout linearLayout= (LinearLayout) view.getParent();
        HorizontalScrollView s= (HorizontalScrollView) linearLayout.getParent();
        int index= linearLayout.indexOfChild(view);
        View indexLastView=null;
        View indexNextView=null;
        // Neighbours are looked up so the scroll also reveals one extra thumbnail on the side
        // being approached.
        if(index+1<linearLayout.getChildCount()){
            indexNextView=linearLayout.getChildAt(index+1);
        }

        if(index-1>=0){
            indexLastView=linearLayout.getChildAt(index-1);
        }

        // Only the first matching case scrolls: a left neighbour hidden past the left edge is
        // aligned to it; else a right neighbour cut off on the right has its right edge aligned;
        // else the selected view is brought in. Example: scrollX 0, width 300, next neighbour at
        // left 315 with width 63 ends at 378, so the scroll goes to 78.
        if(indexLastView!=null&&indexLastView.getLeft()<s.getScrollX()){
            s.smoothScrollTo(indexLastView.getLeft(),s.getScrollY());
        }else if(indexNextView!=null&&indexNextView.getLeft()+indexNextView.getWidth()>s.getScrollX()+s.getWidth()){
            s.smoothScrollTo(indexNextView.getLeft()+indexNextView.getWidth()-s.getWidth(),s.getScrollY());
        }else if(view.getLeft()<s.getScrollX()){
            s.smoothScrollTo(view.getLeft(),s.getScrollY());
        }else if(view!=null&&view.getLeft()+view.getWidth()>s.getScrollX()+s.getWidth()){
            s.smoothScrollTo(view.getLeft()+view.getWidth()-s.getWidth(),s.getScrollY());
        }

    }

    /**
     * Applies billing results to the shown groups and triggers the retry on failure.
     */
    private class BuyHelperImpl extends BuyHelper{

        public BuyHelperImpl(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        protected void onInventoryGet(Inventory inv) {
            super.onInventoryGet(inv);

            // For each named group, the formatted price, numeric value and currency code are
            // copied whenever the store returns details.
            for (SvgGroup group : svgGroups){
                String systemName = group.getSystemName();
                if (!TextUtils.isEmpty(systemName)){
                    SkuDetails details = inv.getSkuDetails(systemName);
                    Purchase purchase = inv.getPurchase(systemName);
                    if (details != null) {
                        group.setPrice(details.getPrice());
                        group.setPriceValue(details.getPriceDouble());
                        group.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    }

                    // A purchase unlocks a group only if it is not already free and its developer
                    // payload is accepted; the factory is then told, and for colored groups the
                    // cached drawables of its items are removed from SvgHash so they are reloaded
                    // with the free-state color.
                    if (purchase != null && !group.isFree()){
                        if (buyHelper.verifyDeveloperPayload(purchase)){
                            group.setFree(true);
                            stickersFactory.onStickerByed(group);

                            if (group.getColor() != -1) {
                                for (String item : group.getItems()){
                                    SvgHash.getInstance().getMap().remove(item);
                                }
                            }
                        }
                    }

                }
            }
            // Stars and pages are refreshed once, after every group has been updated.
            updateStars();
            pager.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFailedToQueryInventory(IabResult result) {
            // Retries the whole price request after 10 s; each new failure schedules another retry
            // until a query succeeds or onDestroy clears the handler.
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPrices();
                }
            }, 10000);
        }
    }

    /**
     * Starts the shop with a plain explicit intent that carries no extras.
     */
    public static final void show(Context context){
        Intent intent = new Intent(context, StickersShopActivity.class);
        context.startActivity(intent);
    }
}
