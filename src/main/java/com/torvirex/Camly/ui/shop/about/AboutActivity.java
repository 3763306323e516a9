/*
 * Shows the about screen: the app version in two text views, plus five tappable views for mail,
 * store rating, website, Instagram and closing. onCreate looks up each view and makes the activity
 * their single click listener. onClick tells the views apart by identity, so each view field must
 * be assigned before any click arrives.
 */
package com.torvirex.Camly.ui.shop.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private TextView versionView, versionLeftView;
	private View mailView, rateView, webView, instagramView;
	private View closeView;

	/**
	 * Any failure to start the activity is printed and swallowed, so callers get no signal that
	 * nothing opened.
	 */
	public static final void show(final Context context) {
		try {
			context.startActivity(new Intent(context, AboutActivity.class));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void showInstagram() {
		// Opens the profile page through a view intent; if starting it throws, the exception is
		// only printed.
		try {
			String url = "http://instagram.com/exampleapp";
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}catch (Exception e){e.printStackTrace();}
	}

	@Override
	public void onClick(View v) {
		if (mailView == v) {
			String mail = getString(R.string.about_mail_recipient);
			String subject = getString(R.string.about_mail_subject);
			String text = getString(R.string.about_mail_content);
			// Builds a bracketed device summary of locale, OS release, app version, device id and
			// user-agent app name. It is inserted into the subject resource through String.format,
			// so it appears in the subject only where that resource has a format placeholder.
			String deviceInfo = "[Android, " + Utils.getLocale() + ", " + Build.VERSION.RELEASE + ", " + Utils.getApplicationVersion(v.getContext()) + ", " + InitDI.Companion.injectSettingsApp().getDeviceId() + ", " + v.getResources().getString(R.string.app_name_for_useragent) + "]";

			Utils.sendEmail(mail, String.format(subject, deviceInfo), text, this);
		}

		if (rateView == v) {
			Utils.showMarketPage(this);
		}

		if (webView == v) {
			Utils.showBrowser(getString(R.string.about_web_url), this);
		}

		if (instagramView == v) {
			showInstagram();
		}

		if (closeView == v) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		versionView = (TextView) findViewById(R.id.version);
		versionLeftView = (TextView) findViewById(R.id.versionLeft);
		mailView = findViewById(R.id.mail);
		rateView = findViewById(R.id.rate);
		webView = findViewById(R.id.web);
		instagramView = findViewById(R.id.instagram);
		closeView = findViewById(R.id.close);


		mailView.setOnClickListener(this);
		rateView.setOnClickListener(this);
		webView.setOnClickListener(this);
		instagramView.setOnClickListener(this);
		closeView.setOnClickListener(this);

		String version = Utils.getApplicationVersion(this);
		versionView.setText(version);
		versionLeftView.setText(version);

		GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.home.About");
	}
}
