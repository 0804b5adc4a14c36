/*
 * Decodes the work passed as JSON in the "data" extra, puts its name in the title and loads its
 * view page in a WebView with JavaScript on; the return button only finishes.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syravia.app.AppData;
import com.syravia.xshare.R;
import com.syravia.xshare.model.Project;

/**
 * Shows the work of the "data" extra: its name and its view page.
 */
public class GalleryDetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_details);

		// Gson maps the JSON keys onto Project's fields of the same name; the extra must be
		// present, because project is used on the very next line.
		Project project = new Gson().fromJson(getIntent().getStringExtra("data"), Project.class);
		((TextView) findViewById(R.id.detailsTitle)).setText(project.getProject_name());

		WebView web = findViewById(R.id.detailsWebView);
		web.getSettings().setJavaScriptEnabled(true);
		// The page is chosen by the work's hash id together with AppData.IKEID; the flags after
		// them are the same for every work.
		web.loadUrl("https://mobile.example-site.example/xshare/process/view"
				+ "?id=" + project.getProject_hash_id()
				+ "&ikeid=" + AppData.IKEID
				+ "&source=xshare_app_android"
				+ "&update=1&no_relay=1&share=0&appview=1");
	}

	public void onReturn(View view) {
		finish();
	}
}
