/*
 * Posts a task that, after 1500 ms, opens GalleryListActivity and finishes this screen.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.syravia.xshare.R;

/**
 * Shows the welcome screen briefly, then opens the works list; after Back nothing opens.
 */
public class WelcomeActivity extends Activity {
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(WelcomeActivity.this, GalleryListActivity.class));
				finish();
			}
		}, 1500);
	}

	@Override
	public void onBackPressed() {
		// Removing every callback and message (null token) cancels the pending start before the
		// activity goes away.
		mHandler.removeCallbacksAndMessages(null);
		super.onBackPressed();
	}
}
