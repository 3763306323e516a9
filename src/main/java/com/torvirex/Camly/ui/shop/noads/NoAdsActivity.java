/*
 * Screen offering the ad-removal purchase: show launches it from any context, onCreate wires the
 * close and buy views to this activity as their click listener and records a screen view, and
 * onClick either hands the purchase to PurchaseHelper or closes the screen.
 */
package com.torvirex.Camly.ui.shop.noads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;

public class NoAdsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Any exception from startActivity is printed and swallowed, so callers get no signal that the
     * screen did not open.
     */
    public static final void show(Context context){
        try {

            Intent intent = new Intent(context, NoAdsActivity.class);
            context.startActivity(intent);

        }catch (Throwable tr){
            tr.printStackTrace();
        }
    }

    private View closeView;
    private View buyView;
    private TextView detailsView;
    private PurchaseHelper purchaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noads);



        closeView = findViewById(R.id.close);
        buyView = findViewById(R.id.buy);
        detailsView = (TextView) findViewById(R.id.details);

        closeView.setOnClickListener(this);
        buyView.setOnClickListener(this);

        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.NoAdsActivity");

        // The helper is built once per activity instance and given this activity; buy clicks go
        // through it.
        purchaseHelper = new PurchaseHelper(this);

    }




    @Override
    public void onClick(View v) {

        // Views are matched by identity, so only the two views registered in onCreate trigger an
        // action.
        if (buyView == v) {
             purchaseHelper.startBuy();
        }

        if (closeView == v) {
            finish();
        }
    }
}
