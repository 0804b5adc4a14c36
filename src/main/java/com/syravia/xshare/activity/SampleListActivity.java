/*
 * Lists samples; each tap opens SampleDetailsActivity with the tapped view's tag as the "type"
 * extra. The from-make flag is cleared on create and checked on every resume, so the list closes
 * itself after an editor save has set it.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syravia.xshare.R;
import com.syravia.xshare.utils.Settings;

public class SampleListActivity extends Activity {

	private Settings mSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sample_list);
		
		mSetting = new Settings(this);
		mSetting.setFromMake(false);
	}
	
	public void onSampleDetails(View view) {
		String type = (String)view.getTag();
		
		Intent intent = new Intent(SampleListActivity.this, SampleDetailsActivity.class);
		intent.putExtra("type",  type);
		
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		if(mSetting.isFromMake()) {
			this.finish();
		}

	}

	public void onReturn(View view) {
		finish();
	}
	
	
}
