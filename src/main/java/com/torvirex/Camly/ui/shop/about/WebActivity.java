package com.torvirex.Camly.ui.shop.about;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;

/**
 * Shows a web page (the news) under a header bar in the page's colour, with a close button.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

	private static final String EXTRA_URL = "EXTRA_URL";
	private static final String EXTRA_HEADER_COLOR = "EXTRA_HEADER_COLOR";

	private View closeView;

	/**
	 * headerColor is a colour string such as "#ff8800"; null or unreadable keeps the layout's.
	 * Any failure to start the activity is printed and swallowed, as in AboutActivity.
	 */
	public static void show(Context context, String url, String headerColor) {
		try {
			context.startActivity(createIntent(context, url, headerColor));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** The same, from a context that is not an activity (a receiver or the application). */
	public static void showNewTask(Context context, String url, String headerColor) {
		try {
			context.startActivity(createIntent(context, url, headerColor).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static Intent createIntent(Context context, String url, String headerColor) {
		return new Intent(context, WebActivity.class)
				.putExtra(EXTRA_URL, url)
				.putExtra(EXTRA_HEADER_COLOR, headerColor);
	}

	@Override
	public void onClick(View v) {
		if (closeView == v) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

		closeView = findViewById(R.id.close);
		closeView.setOnClickListener(this);

		String headerColor = getIntent().getStringExtra(EXTRA_HEADER_COLOR);
		if (!TextUtils.isEmpty(headerColor)) {
			try {
				findViewById(R.id.header).setBackgroundColor(Color.parseColor(headerColor));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		WebView webView = (WebView) findViewById(R.id.web);
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}
}
