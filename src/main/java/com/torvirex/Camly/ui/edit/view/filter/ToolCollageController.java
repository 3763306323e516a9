/*
 * Wires the collage tool panel so that each of the 35 collage entries opens a collage editor at
 * its list index. A separate button launches an installed app from the upgrade data's package
 * list, or opens a link or store page, or falls back to the pro banner screen. That button's
 * visibility follows the same upgrade data. It is recomputed in init and again each time a
 * broadcast with the update action arrives, and the receiver is unregistered when the activity
 * reports its destruction. init must run first because it sets the activity and the button that
 * every other method reads.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.collage.CollageViewFragment;
import com.torvirex.Camly.ui.pro_baner.ProBanerActivity;
import com.torvirex.Camly.ui.pro_baner.ProBannerData;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewSafe;

import java.util.ArrayList;
import java.util.List;

public class ToolCollageController implements View.OnClickListener {

    private EditActivity activity;
    private View layappButton;
    private List<View> toolCollage = new ArrayList<>();

    /**
     * Recomputes the button's visibility on each update broadcast. Any Throwable is printed rather
     * than thrown, so a failed refresh does not escape the receiver callback.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateLayappVisible();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used purely as an existence check: a null name or null context gives false, and
     * NameNotFoundException from the package manager also gives false. Any successful lookup gives
     * true.
     */
    private boolean isAppInstalledOrNot(String uri, Context context) {
        if (uri == null) {
            return false;
        }
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Picks exactly one outcome per click, in this order. Missing data, disabled data or an empty
     * package list hides the button. Otherwise it tries the first and then the second package,
     * then the link or store page when the banner is not to be shown, and finally the banner
     * screen. Example: packages [a, b], neither installed, showBanner false, empty link, id "x"
     * gives the market page for "x".
     */
    private void onLayappClick() {
        if (layappButton == null) {
            return;
        }

        Context context = layappButton.getContext();
        ProBannerData proBannerData = ProBanerActivity.getUpgradeData(context);

        if (proBannerData == null) {
            layappButton.setVisibility(View.GONE);
            return;
        }

        if (!proBannerData.isEnable()) {
            layappButton.setVisibility(View.GONE);
            return;
        }

        List<String> packages = proBannerData.getPackages();

        if (packages == null || packages.size() <= 0) {
            layappButton.setVisibility(View.GONE);
            return;
        }

        // Only the first two packages are tried; any later entries in the list are ignored.
        if (packages.size() >= 1) {
            if (startApp(context, packages.get(0))) {
                return;
            }
        }

        if (packages.size() >= 2) {
            if (startApp(context, packages.get(1))) {
                return;
            }
        }

        if (!proBannerData.isShowBanner()) {
            // The link takes priority over the id when both are set. If both are empty, control
            // falls through to the banner screen even though showBanner is false.
            if (!TextUtils.isEmpty(proBannerData.getAppLink())) {
                Utils.showBrowser(proBannerData.getAppLink(), activity);
                return;
            } else if (!TextUtils.isEmpty(proBannerData.getAppId())) {
                Utils.showMarketPage(proBannerData.getAppId(), activity);
                return;
            }
        }

        ProBanerActivity.show(context);
    }

    /**
     * Sends an explicit launcher intent to a fixed activity class inside the given package. It
     * returns true only when the package is installed and startActivity threw nothing, so
     * onLayappClick can move on to its next option.
     */
    private boolean startApp(Context context, String packageName) {
        if (isAppInstalledOrNot(packageName, context)) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(packageName, "com.layapp.collages.ui.home.HomeActivityImpl"));
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(intent);

                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Each entry's position in toolCollage becomes the index passed to CollageViewFragment, so
     * changing the order of the add calls changes which layout each button opens. The button and
     * every entry share this object as their click listener.
     */
    public void init(View view, EditActivity activity) {

        this.activity = activity;

        layappButton = view.findViewById(R.id.tool_colage_layapp);
        layappButton.setOnClickListener(this);

        toolCollage.add(view.findViewById(R.id.tool_colage_1));
        toolCollage.add(view.findViewById(R.id.tool_colage_2));
        toolCollage.add(view.findViewById(R.id.tool_colage_3));
        toolCollage.add(view.findViewById(R.id.tool_colage_4));
        toolCollage.add(view.findViewById(R.id.tool_colage_5));
        toolCollage.add(view.findViewById(R.id.tool_colage_6));
        toolCollage.add(view.findViewById(R.id.tool_colage_7));
        toolCollage.add(view.findViewById(R.id.tool_colage_8));
        toolCollage.add(view.findViewById(R.id.tool_colage_9));
        toolCollage.add(view.findViewById(R.id.tool_colage_10));
        toolCollage.add(view.findViewById(R.id.tool_colage_11));
        toolCollage.add(view.findViewById(R.id.tool_colage_12));
        toolCollage.add(view.findViewById(R.id.tool_colage_13));
        toolCollage.add(view.findViewById(R.id.tool_colage_14));
        toolCollage.add(view.findViewById(R.id.tool_colage_15));
        toolCollage.add(view.findViewById(R.id.tool_colage_16));
        toolCollage.add(view.findViewById(R.id.tool_colage_17));
        toolCollage.add(view.findViewById(R.id.tool_colage_18));
        toolCollage.add(view.findViewById(R.id.tool_colage_19));
        toolCollage.add(view.findViewById(R.id.tool_colage_20));
        toolCollage.add(view.findViewById(R.id.tool_colage_21));
        toolCollage.add(view.findViewById(R.id.tool_colage_22));
        toolCollage.add(view.findViewById(R.id.tool_colage_23));
        toolCollage.add(view.findViewById(R.id.tool_colage_24));
        toolCollage.add(view.findViewById(R.id.tool_colage_25));
        toolCollage.add(view.findViewById(R.id.tool_colage_26));
        toolCollage.add(view.findViewById(R.id.tool_colage_27));
        toolCollage.add(view.findViewById(R.id.tool_colage_28));
        toolCollage.add(view.findViewById(R.id.tool_colage_29));
        toolCollage.add(view.findViewById(R.id.tool_colage_30));
        toolCollage.add(view.findViewById(R.id.tool_colage_31));
        toolCollage.add(view.findViewById(R.id.tool_colage_32));
        toolCollage.add(view.findViewById(R.id.tool_colage_33));
        toolCollage.add(view.findViewById(R.id.tool_colage_34));
        toolCollage.add(view.findViewById(R.id.tool_colage_35));

        for (View viewItem: toolCollage) {
            viewItem.setOnClickListener(this);
        }

        // Visibility is computed once up front, so the button reflects the current data even if no
        // update broadcast ever arrives.
        updateLayappVisible();

        try {
            // Registration is paired with an activity-destroy listener that unregisters the same
            // receiver instance. A failure in either step is printed, and init still completes.
            activity.registerReceiver(updateReceiver, new IntentFilter("com.torvirex.Camly.ui.pro_baner.UPDATE_LAYAPP_DATA"));

            activity.addOnActivityDestroyListener(new EditActivity.OnActivityDestroyListener() {
                @Override
                public void onDestroy() {
                    try {
                        activity.unregisterReceiver(updateReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Utils.disableTemporary(v);

        // The history icon is set only for ImageViewSafe views, so other views leave the
        // previously set icon in place. The title is always the collage history title.
        if (v instanceof ImageViewSafe) {
            BaseAction.setAdjustIcon(((ImageViewSafe) v).getDrawableResId());
        }

        BaseAction.setAdjustTitle(v.getContext().getResources().getString(R.string.edit_collage_history_title));

        // The button is not among the collage entries, so after onLayappClick the indexOf lookup
        // below returns -1 and no collage fragment opens.
        if (v == layappButton) {
            onLayappClick();
        }

        // The position found here maps directly to a collage index; for example, the view from
        // tool_colage_1 gives 0.
        int pos = toolCollage.indexOf(v);

        if (pos >= 0) {

            new CollageViewFragment(activity, pos).show(activity);

        }
    }

    /**
     * Reads the upgrade data and the banner flag on a newly started thread, then posts the
     * decision to the main looper, because view visibility is changed only on the UI thread. The
     * button is shown only when the data exists, is enabled, and isProBannerShow returns true;
     * every other case hides it. Each call starts its own thread.
     */
    public void updateLayappVisible() {

        // Banner data is read off the main thread; visibility is applied on the main thread.
        new Thread(() -> {
            if (layappButton == null) {
                return;
            }

            ProBannerData proBannerData = ProBanerActivity.getUpgradeData(layappButton.getContext());
            boolean enabled = ProBanerActivity.isProBannerShow(layappButton.getContext());

            new Handler(Looper.getMainLooper()).post(() -> {
                if (proBannerData == null) {
                    layappButton.setVisibility(View.GONE);
                    return;
                }

                if (!proBannerData.isEnable()) {
                    layappButton.setVisibility(View.GONE);
                    return;
                }

                if (!enabled) {
                    layappButton.setVisibility(View.GONE);
                    return;
                }

                layappButton.setVisibility(View.VISIBLE);
            });
        }).start();
    }
}
