/*
 * Shows the app's privacy page in a WebView; goBack closes the screen.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.syravia.xshare.R;

public class PrivacyActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.privacy_xshare);

		WebView web = findViewById(R.id.privacy_view);
		web.loadUrl("https://www.photomaker.example/help/center/privacy_xshare.html");
	}
	
	public void goBack(View view) {
		finish();
	}
	
}
