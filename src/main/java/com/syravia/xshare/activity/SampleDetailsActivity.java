package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syravia.xshare.R;
import com.syravia.xshare.utils.Settings;

/**
 * One sample of the list, chosen by the "type" extra; from here the user starts making a work.
 * Like SampleListActivity it finishes on resume once the editor has set the "from make" flag.
 */
public class SampleDetailsActivity extends Activity {

	private Settings mSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sample_details);

		mSetting = new Settings(this);
		TextView title = findViewById(R.id.sampleTitle);
		title.setText("样例 " + getIntent().getStringExtra("type"));
	}

	@Override
	public void onResume() {
		super.onResume();

		// This is checked on every resume, so returning from the picker closes this screen. The
		// flag is not cleared here, so the screens below also see it.
		if(mSetting.isFromMake()) {
			this.finish();
		}
	}

	/**
	 * The picker starts without finishing this screen, which stays underneath until the flag
	 * finishes it on resume.
	 */
	public void onMake(View view) {
		startActivity(new Intent(this, AutoMakePhotosPickerActivity.class));
	}

	public void onReturn(View view) {
		finish();
	}
}
