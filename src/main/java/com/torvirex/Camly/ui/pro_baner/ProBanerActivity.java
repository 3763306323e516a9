/*
 * Shows a full-screen promotional banner: a looping image pager with an icon indicator, and a buy
 * button that opens a web link or a store page. The static entry points only open it once
 * ProImagesCacher has every banner image on disk, because the adapter loads pages from those local
 * files. onCreate reads the banner data from the injected settings and finishes at once when there
 * is no data or no image. Otherwise it wires up the adapter, indicator and autoscroll listener.
 * Other components call notifyUpdate to broadcast that the banner data changed.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;

import java.util.List;

public class ProBanerActivity extends BaseActivity implements View.OnClickListener {

    public static final String KEY_UPDATE_LAYAPP_DATA = "com.torvirex.Camly.ui.pro_baner.UPDATE_LAYAPP_DATA";

    private ViewPager pagerView;
    private IconPageIndicator pagerIndicator;
    private TextView buyButton;
    private ProBannerAdapter adapter;
    private LinearLayout centerLayout;
    private ProBannerData upgradeData;


    public static ProBannerData getUpgradeData(Context context) {

        return InitDI.Companion.injectSettingsApp().getLayapp();
    }

    public static boolean isProBannerShow(Context context) {
        final ProImagesCacher proImagesCacher = BaseApplication.getInstance().getProImagesCacher();
        // False while any banner image is missing locally or no banner data exists; see
        // isAlImagesCachedFromPro.
        if (!proImagesCacher.isAlImagesCachedFromPro()) return false;
        return true;
    }

    public static final void notifyUpdate(Context context) {
        Intent intent = new Intent(KEY_UPDATE_LAYAPP_DATA);
        context.sendBroadcast(intent);
    }

    public static void show(Context context) {
        if (!isProBannerShow(context)) return;
        showForce(context);
    }

    /**
     * Opens the banner without the cached-images check that show applies.
     */
    public static void showForce(Context context) {
        context.startActivity(new Intent(context, ProBanerActivity.class));
    }

    public static void showFromPush(Context context) {
        if (!isProBannerShow(context)) return;

        Intent intent = new Intent(context, ProBanerActivity.class);
        // NEW_TASK lets a non-activity context such as a service start the activity. SINGLE_TOP
        // reuses an instance already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            // Data is read fresh on each click. The analytics event is sent before the link check,
            // so a click is counted even when neither a link nor an app id is set.
            ProBannerData data = getUpgradeData(this);
            if (data == null) return;
            Utils.googleActionSend("layapp", "click", "banner", this);
            if (!TextUtils.isEmpty(data.getAppLink())) {
                Utils.showBrowser(data.getAppLink(), this);
            } else if (!TextUtils.isEmpty(data.getAppId())) {
                Utils.showMarketPage(data.getAppId(), this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pro_baner);

        pagerView = (ViewPager) findViewById(R.id.pager);
        pagerIndicator = (IconPageIndicator) findViewById(R.id.pager_indicator);
        buyButton = (TextView) findViewById(R.id.buy_button);
        upgradeData = getUpgradeData(this);
        if (upgradeData == null) {
            finish();
            return;
        }
        List<String> images = upgradeData.getImages();
        if (images == null || images.isEmpty()) {
            finish();
            return;
        }

        adapter = new ProBannerAdapter(this);
        adapter.setImages(images);

        pagerView.setAdapter(adapter);
        pagerIndicator.setViewPager(pagerView);

        // start in the middle of the virtual page range, aligned to the first image
        int pageCountVirtual = images.size();
        int currentPage = Integer.MAX_VALUE / 2;
        // Rounds the midpoint down to a multiple of the image count so the first page shown maps
        // to image 0. With 4 images, 1073741823 % 4 = 3, giving page 1073741820.
        currentPage = currentPage - currentPage % pageCountVirtual;
        pagerView.setCurrentItem(currentPage);

        // The constructor schedules the first scroll itself. The listener is then registered with
        // the indicator, not the pager, as its page change listener.
        AutoscrollListener autoscrollListener = new AutoscrollListener(pagerView);
        pagerIndicator.setOnPageChangeListener(autoscrollListener);

        buyButton.setOnClickListener(this);

        Utils.googleActionSend("layapp", "show", "banner", this);
        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit.banner.layapp");
    }


}
