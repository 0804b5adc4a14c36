/*
 * Hosts the web-based project editor in a WebView and links it to native features. onCreate builds
 * the editor address from the project JSON passed in, and onResume loads it once. The page calls
 * back by navigating to the custom iosaddimage, ioschangeimage and iossaveprojectover schemes,
 * which MyWebViewClient intercepts. The first two open a PickerImageWin filled by the MediaStore
 * loader, and onConfirm sends the chosen picture back into the page as a base64 data URL. Saving
 * runs the page's saveProjectByApp, and mIsShare, set just before, decides whether the save-over
 * callback opens sharing or closes the editor.
 */
package com.syravia.xshare.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syravia.app.AppData;
import com.syravia.xshare.R;
import com.syravia.xshare.componets.PickerImageWin;
import com.syravia.xshare.model.Image;
import com.syravia.xshare.model.Project;
import com.syravia.xshare.utils.ImageUtil;
import com.syravia.xshare.utils.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewGalleryActivity extends FragmentActivity {

	/**
	 * Loader ids. Only LOADER_ALL is started in this activity; LOADER_CATEGORY would need a "path"
	 * string in its Bundle argument.
	 */
	private static final int LOADER_ALL = 0;
	private static final int LOADER_CATEGORY = 1;
	private final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult to start the
	 * image loader.
	 */
	private final int requestPermissionCode = 1;

	/**
	 * Set when the picker was opened from ioschangeimage rather than iosaddimage; onConfirm reads
	 * it to choose changeImageByApp or addImgInCanvas.
	 */
	private boolean mIsChangeImageFromWeb;
	private WebView mWebView;
	private String mUrl;
	private MyChromeClient mChromeClient;
	private ProgressBar mProgressBar;
	private PickerImageWin mPickerImageWin;
	/**
	 * True when the pending save came from onShare; the iossaveprojectover callback then opens
	 * ShareActivity instead of finishing.
	 */
	private boolean mIsShare;
	/**
	 * Raw project JSON and file name from the launching intent, forwarded unchanged to
	 * ShareActivity.
	 */
	private String mProjectJson;
	private String mFileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_gallery);
		mWebView = findViewById(R.id.webView);

		// Rendering uses a software layer, and colour 0 makes the WebView background fully
		// transparent.
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mWebView.setBackgroundColor(0);
		MyWebViewClient webViewClient = new MyWebViewClient();
		mWebView.setWebViewClient(webViewClient);
		mChromeClient = new MyChromeClient();
		mWebView.setWebChromeClient(mChromeClient);

		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setSupportZoom(false);

		// 设置可以支持localStorage
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true); //设置适应Html5的一些方法，比如localStorage

		// 应用可以有数据库
		mWebView.getSettings().setDatabaseEnabled(true);

		// Only before API 19 does the WebView use setDatabasePath, so the app's own databases
		// directory is set there.
		if(Build.VERSION.SDK_INT < 19) {
			String packageName = mWebView.getContext().getPackageName();
			mWebView.getSettings().setDatabasePath("/data/data/" + packageName + "/databases/" );
		}

		// The "data" extra must hold a Project JSON; a missing extra makes fromJson return null
		// and the hash-id lookup throw.
		mProjectJson = getIntent().getStringExtra("data");
		mFileName = getIntent().getStringExtra("fileName");
		
		// Only the project hash id and AppData.IKEID vary; every other query parameter is fixed.
		mUrl = "https://m.photomaker.example/xshare/process/edit?id=" + new Gson().fromJson(mProjectJson, Project.class).getProject_hash_id() + "&ikeid=" + AppData.IKEID + "&source=xshare_app_ios&update=1&no_relay=1&share=0";

		Log.d("PreviewGalleryActivity", "url:" + mUrl);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("PreviewGalleryActivity", "onResume:" + mUrl);
		
		// The editor is loaded on the first resume only; later ones keep the page and its unsaved
		// edits, which onPause merely paused.
		mWebView.onResume();
		if (mWebView.getUrl() == null)
			mWebView.loadUrl(mUrl);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Super is not called for Back, so Back never finishes the activity directly. It closes an
		// open picker first, and otherwise leaving goes through the save dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mPickerImageWin != null && mPickerImageWin.isShowing()) {
				mPickerImageWin.cleanData();
				mPickerImageWin.dismiss();
				mPickerImageWin = null;
			} else {
				onSave(null);
			}

			return false;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		
		mWebView.onPause();

		super.onPause();

	}

	@Override
	public void onDestroy() {
		
		mWebView.destroy();
		
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		// Halts any in-progress load while the activity is hidden; the page already shown is kept.
		mWebView.stopLoading();

		Log.d("PreviewGallery", "onStop.....");
		
		super.onStop();
	}

	/**
	 * The flag is set before the save is requested, because the page answers later through
	 * iossaveprojectover.
	 */
	public void onShare(View view) {
		mIsShare = true;
		mWebView.loadUrl("javascript:saveProjectByApp()");
	}
	
	/**
	 * Also reached from the Back key with a null view. The confirming button sits in the negative
	 * slot. It marks AutoMakePhotosPickerActivity.gIsFinished and saves with sharing off, so the
	 * save callback finishes this activity.
	 */
	public void onSave(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定退出编辑?");
		builder.setMessage("退出后作品会自动保存到我的作品");
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				AutoMakePhotosPickerActivity.gIsFinished = true;
				mIsShare = false; 
				mWebView.loadUrl("javascript:saveProjectByApp()");
			}
		});
		
		builder.setNeutralButton("取消",  
				new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();  
				}}).show(); 
	}


	public void finish() {


		super.finish();
	}

	public void onReturn(View view) {
		finish();
	}

	/**
	 * Precondition: a picker is open, because mPickerImageWin is null otherwise.
	 */
	public void onCancel(View view) {
		
		mPickerImageWin.dismiss();
		mPickerImageWin = null;
	}
	
	/**
	 * Only the first selected image is sent to the page.
	 */
	public void onConfirm(View view) {
		List<Image> images = mPickerImageWin.getSelected();

		Log.d("PreveiwGallery", "Selected Image size:" + String.valueOf(images.size()));

		if(images == null || images.size() == 0) {
			
			Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mPickerImageWin.dismiss();
		mPickerImageWin = null;
		
		Image image = images.get(0);
		String binaryUrl = null;
		
		// The conversion is tried up to four times with the same arguments. Only if every attempt
		// fails is a toast shown and the first exception logged; binaryUrl then stays null and
		// nothing is sent.
		try {
			binaryUrl = ImageUtil.resizeImageToBase64(image.getPath(), 1024);

			Log.d("PreviewGallery", "Image path:" + image.getPath());
		} catch (Exception e) {
			try {
				binaryUrl = ImageUtil.resizeImageToBase64(image.getPath(), 1024);
			} catch (Exception e1) {
				try {
					binaryUrl = ImageUtil.resizeImageToBase64(image.getPath(), 1024);
				} catch (Exception e2) {
					try {
						binaryUrl = ImageUtil.resizeImageToBase64(image.getPath(), 1024);
					} catch (Exception e3) {
						Toast.makeText(this, "图片转换出错，请重试！", Toast.LENGTH_SHORT).show();
						Log.e("PreviewGalleryActivity", "error", e);
					}
				}
			}
		}
		
		if(binaryUrl != null) {
			// Example: a base64 body "AAA" becomes "data:image/jpg;base64,AAA", which is passed as
			// a single-quoted JavaScript string argument.
			binaryUrl = "data:image/jpg;base64," + binaryUrl;
			
			if(mIsChangeImageFromWeb) {
				mWebView.loadUrl("javascript:changeImageByApp('" + binaryUrl + "')");
			} else {
				mWebView.loadUrl("javascript:addImgInCanvas('" + binaryUrl + "')");
			}
			
		}
	}
	
	private class MyChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}

	/**
	 * Every URL is consumed here because each branch returns true. The three app schemes are
	 * handled natively, and any other URL is loaded into this same WebView.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url != null) {
				// Add and change open the same picker and differ only in mIsChangeImageFromWeb.
				// The loader starts now only if permission is already granted; otherwise
				// onRequestPermissionsResult starts it, and the picker shows no images until then.
				if(url.startsWith("iosaddimage://")) {
					mPickerImageWin = new PickerImageWin(PreviewGalleryActivity.this);
					if(checkPermission()) {
						getSupportLoaderManager().initLoader(LOADER_ALL, null, new ImageLoaderCallBack());
					}

					mPickerImageWin.setFocusable(true);
					mPickerImageWin.setBackgroundDrawable(new BitmapDrawable());
					mPickerImageWin.showPopupWindow(findViewById(R.id.topLine));
					
					mIsChangeImageFromWeb = false;
					
					Log.d("PreviewGalleryActivity", url);
					
					return true;
				} else if(url.startsWith("ioschangeimage://")) {
					mPickerImageWin = new PickerImageWin(PreviewGalleryActivity.this);

					if(checkPermission()) {
						getSupportLoaderManager().initLoader(LOADER_ALL, null, new ImageLoaderCallBack());
					}

					mPickerImageWin.setFocusable(true);
					mPickerImageWin.setBackgroundDrawable(new BitmapDrawable());
					mPickerImageWin.showPopupWindow(findViewById(R.id.topLine));
					
					mIsChangeImageFromWeb = true;
					
					Log.d("PreviewGalleryActivity", url);
					
					return true;
				} else if(url.startsWith("iossaveprojectover://")) {
					Log.d("PreviewGalleryActivity", url);
					
					if(mIsShare) {
						Intent intent = new Intent(PreviewGalleryActivity.this, ShareActivity.class);
						intent.putExtra("data", mProjectJson);
						intent.putExtra("fileName", mFileName);
						PreviewGalleryActivity.this.startActivity(intent);
					} else {
						// Sets the flag that SampleListActivity checks in onResume, so that screen
						// closes as well.
						new Settings(PreviewGalleryActivity.this).setFromMake(true);

						PreviewGalleryActivity.this.finish();
					}
					
					return true;
				}
			}

			view.loadUrl(url);
			return true;
		}
	}
	
	private class ImageLoaderCallBack implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Order matters: the code below reads index 0 as the path, 1 as the name and 2 as the date
		 * added.
		 */
		private final String[] IMAGE_PROJECTION = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media._ID,
		};

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// For LOADER_ALL each ternary adds " and " because the builder is already non-empty.
			// This gives "width >= 300 and height >= 300 and _size >= 102400", so images must be
			// at least 300 px on each side and 100 KiB in size. Results are sorted newest first by
			// DATE_ADDED.
			final StringBuilder selection = new StringBuilder();

			if (id == LOADER_ALL) {
				selection.append(MediaStore.Images.Media.WIDTH + " >= 300");
				selection.append("".equals(selection.toString()) ? "" : " and ");

				selection.append(MediaStore.Images.Media.HEIGHT + " >= 300");
				selection.append("".equals(selection.toString()) ? "" : " and ");
				
				selection.append(MediaStore.Images.Media.SIZE + " >= 102400");
			}


			if (id == LOADER_ALL) {
				return new CursorLoader(PreviewGalleryActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_PROJECTION, selection.toString(), null, IMAGE_PROJECTION[2] + " DESC");
			} else if (id == LOADER_CATEGORY) {
				// selection is empty for this id, so condition is "" and the query is a prefix
				// match on the file path. Example: path "/a/b" matches every row whose path starts
				// with "/a/b".
				String condition = selection.toString();
				condition = "".equals(condition) ? "" : " and " + condition;
				String where = IMAGE_PROJECTION[0] + " like ? " + condition;

				Log.d("AutoMakePhotosPicker", "Query Path:" + where);
				
				return new CursorLoader(PreviewGalleryActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_PROJECTION, where, new String[]{args.getString("path") + "%"}, IMAGE_PROJECTION[2] + " DESC");
			}

			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Rows whose file no longer exists on disk are skipped, and the list is delivered only
			// if a picker is still open.
			if (data != null) {
				ArrayList<Image> images = new ArrayList<>();

				if (data.getCount() > 0) {
					data.moveToFirst();
					do {
						String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));

						Log.d("AutoMakePhoto", "path:" + path);

						File imageFile = new File(path);
						if (imageFile.exists()) {
							String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
							long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));

							Image image = new Image();
							image.setTitle(name);
							image.setDateTimeSeconds(dateTime);
							image.setPath(path);

							images.add(image);

						}
					} while (data.moveToNext());
				}
				
				if(mPickerImageWin != null) {
					mPickerImageWin.setData(images);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}
	}

	/**
	 * Returns true only when the permission is already granted; otherwise it starts a request and
	 * returns false.
	 */
	private boolean checkPermission() {
		// The request code here must match the case handled in onRequestPermissionsResult.
		return requestPermission(PERMISSION_READ_EXTERNAL_STORAGE, requestPermissionCode);
	}

	/**
	 * A RuntimeException from the check shows a toast and counts as not granted. When a rationale
	 * should be shown, a dialog asks first and the request is made only from its confirm button;
	 * otherwise the system request starts at once. Either way the method returns false, and the
	 * answer arrives in onRequestPermissionsResult.
	 */
	private boolean requestPermission(final String permissionName, final int requestCode) {
		int permissionCheck;

		try {
			permissionCheck = ActivityCompat.checkSelfPermission(PreviewGalleryActivity.this, permissionName);
		} catch(RuntimeException e) {
			Toast.makeText(PreviewGalleryActivity.this, "缺少权限：" + permissionName, Toast.LENGTH_LONG).show();

			return false;
		}

		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(PreviewGalleryActivity.this, permissionName)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PreviewGalleryActivity.this);
				builder.setTitle("提示");
				builder.setMessage("缺少权限，是否马上去打开？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(PreviewGalleryActivity.this, new String[]{permissionName}, requestCode);
					}
				});

				builder.setNegativeButton("取消", null);

				builder.show();
			} else { //申请授权
				ActivityCompat.requestPermissions(PreviewGalleryActivity.this, new String[]{permissionName}, requestCode);
			}

			return false;
		} else {
			return true;
		}
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case requestPermissionCode:
				// An empty grantResults array, as for a cancelled request, counts as refused.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意权限申请
					Toast.makeText(PreviewGalleryActivity.this, "已获得授权！", Toast.LENGTH_SHORT).show();

					getSupportLoaderManager().initLoader(LOADER_ALL, null, new ImageLoaderCallBack());
				} else {//拒绝权限申请
					Toast.makeText(PreviewGalleryActivity.this, "未获得授权！", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	public void onMake(View view) {
		
	}
	
}
