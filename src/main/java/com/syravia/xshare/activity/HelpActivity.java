/*
 * Loads the fixed help page into the help WebView with default settings, so JavaScript stays off;
 * goBack only finishes.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.syravia.xshare.R;

/**
 * Shows the help page in a WebView.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		WebView web = findViewById(R.id.help_view);
		web.loadUrl("https://www.photomaker.example/help/center/help_xshare.html");
	}

	public void goBack(View view) {
		finish();
	}
}
