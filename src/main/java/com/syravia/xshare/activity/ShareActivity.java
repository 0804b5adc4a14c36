/*
 * Shows a project's cover and an editable title, then shares a web link to the project through the
 * WeChat SDK, to a chat or to the timeline. The project arrives as JSON in "data", and the
 * "fileName" extra supplies the cover path when the project has none. Each share also sends the
 * title to the server on a background thread. On resume, a static message code in Config equal to
 * REQUEST_CODE_SHARE shows a success dialog once and is reset to -1.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.syravia.app.AppConfig;
import com.syravia.app.AppData;
import com.syravia.xshare.R;
import com.syravia.xshare.model.Project;
import com.syravia.xshare.network.Api;
import com.syravia.xshare.utils.Config;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ShareActivity extends Activity {
	private Project mShareProject; 
	private ImageView mShareImage;
	private EditText mShareText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);
		
		mShareImage = findViewById(R.id.shareIcon);
		mShareText  = findViewById(R.id.shareText);
		
		String projectJson = this.getIntent().getStringExtra("data");
		String fileName    = this.getIntent().getStringExtra("fileName");
		mShareProject = new Gson().fromJson(projectJson, Project.class);
		String url = "";
		// The cover URL joins the image server with the project's cover path, or with fileName
		// when that is null, plus a fixed suffix.
		if( mShareProject.getProject_cover() != null ){
			url = AppConfig.IMAGE_SERVER + "/"+mShareProject.getProject_cover() + "@!small";
		}else{
			url = AppConfig.IMAGE_SERVER + "/"+fileName+ "@!small";
		}
		
		mShareText.setText( mShareProject.getProject_name() );
		
		Log.d("ShareActivity", "url:" + url );
		Glide.with(this)
		.load(url)
		.placeholder( R.drawable.image_default)
		.error( R.drawable.image_default )
		.override(130, 130)
		.centerCrop().into( mShareImage );
	}
	
	public void onShare(View v){
		
		String shareURL = "https://mobile.example-site.example/xshare/process/view"
						+ "?id=" + mShareProject.getProject_hash_id() 
						+ "&ikeid="+AppData.IKEID
						+ "&source="+"xshare_app_android"
						+ "&update=1&no_relay=1&share=0&appview=1";
		  
		
		// The button's tag picks the target: "0" a chat session and "1" the timeline; any other
		// tag or a missing one does nothing.
		String type = (String) v.getTag();
		
		String title=mShareText.getText().toString();
		// A blank or whitespace-only title falls back to the app's default slogan.
		if(title == null || title.trim().length() == 0  ){
			title = "炫分享，用图片打动世界。";
		}
		
		if(type != null && type.equals("0")){
			share2weixin(SendMessageToWX.Req.WXSceneSession,shareURL,title);
			updateDesc(v,title,mShareProject.getProject_hash_id() );
		}else if(type != null && type.equals("1")){
			updateDesc(v,title,mShareProject.getProject_hash_id() );
			share2weixin(SendMessageToWX.Req.WXSceneTimeline,shareURL,title);
		}
	}
	/**
	 * Starts a new thread on each call; the server's answer is only logged, and any exception is
	 * logged and dropped.
	 */
	private void updateDesc(final   View v,final String text,final String projectHashId ){
		final Api api = new Api(null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = api.updateTitle(text, projectHashId );
					Log.d("ShareActivity", "updateTitle result:" + result );
				} catch (Exception e) {
					Log.e("ShareActivity", "updateTitle Error", e );
				}
			}
		}).start();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The code is cleared before the dialog so that the success message appears once.
		if(Config.gMessageCode == Config.REQUEST_CODE_SHARE){
			Config.gMessageCode = -1;
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示");
			builder.setMessage("分享成功");
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShareActivity.this.finish();
				}
			});
			builder.show();
		}
	}
	
	public void onCancel(View v){
		finish();
	}
	
	private void share2weixin(int target,String url,String title){
		// Creates and registers the shared API handle in Config on first use; later shares reuse
		// it.
		if(Config.gWXApi == null ){
			Config.gWXApi = WXAPIFactory.createWXAPI( this, "YOUR_WX_APP_ID", true);
			Config.gWXApi.registerApp( "YOUR_WX_APP_ID" );
		}
		
		if( !Config.gWXApi.isWXAppInstalled() ){
			Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		
		msg.title = title;
		msg.description = title;
		msg.messageExt  = title;
		msg.messageAction = title;
		
		// The thumbnail is taken from the ImageView's drawing cache, so it is whatever Glide shows
		// there: the 130x130 crop or the placeholder.
		mShareImage.buildDrawingCache();
		Bitmap icon = mShareImage.getDrawingCache(false);
		
		msg.setThumbImage(icon);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = target;
		Config.gWXApi.sendReq(req);
	}
}
