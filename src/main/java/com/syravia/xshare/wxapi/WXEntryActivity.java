/*
 * Hands every intent it receives, at creation or later, to the shared SDK object and then
 * finishes, so it shows no screen of its own. The SDK object lives in Config.gWXApi and is created
 * here if nothing made it earlier. onResp records only successful answers.
 */
package com.syravia.xshare.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syravia.xshare.utils.Config;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers a share by starting this activity; a successful answer is left in
 * Config.gMessageCode for ShareActivity to show.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Config.gWXApi == null) {
			Config.gWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		}
		Config.gWXApi.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any other code leaves gMessageCode unchanged.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Config.gMessageCode = Config.REQUEST_CODE_SHARE;
		}
	}
}
