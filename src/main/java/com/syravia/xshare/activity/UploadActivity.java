/*
 * Shows progress while a list of photos, passed in as JSON under the "data" extra, is resized into
 * a scratch folder and then uploaded through Api. onCreate parses the list and calls startUpload,
 * whose worker thread rewrites each photo's path, width and height to match a resized copy and
 * then hands the whole list to Api. The worker and the Api listener only post messages to
 * mHandler, which alone updates the views. The state those messages leave behind (the next-button
 * tag, mCurrentProjectJson, mFileName) is read by onNext, which either opens the preview screen or
 * restarts the upload.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syravia.xshare.R;
import com.syravia.xshare.model.Image;
import com.syravia.xshare.network.Api;
import com.syravia.xshare.utils.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.quanqi.circularprogress.CircularProgressView;

public class UploadActivity extends Activity {
    private static final String TAG = "UploadActivity";

    /**
     * Codes for mHandler: MSG_READ_IMAGE_INFO and MSG_START_UPLOAD come from the worker thread,
     * MSG_LOADING and MSG_FINISHED from the Api listener, and MSG_FAILURE from either.
     */
    private static final int MSG_LOADING = 11;
    private static final int MSG_FINISHED = 12;
    private static final int MSG_FAILURE = 13;
    private static final int MSG_READ_IMAGE_INFO = 14;
    private static final int MSG_START_UPLOAD = 15;

    private View mButtonBar;

    private ProgressBar mProgressBar;
    private CircularProgressView mLoadingIndicator;
    private TextView mUploadMsg;
    private TextView mNextBtnText;

    /**
     * Parsed from the "data" extra; processImage changes each element in place, so after
     * processing the list points at the scratch copies rather than the originals.
     */
    private ArrayList<Image> images;
    /**
     * Static, so every instance shares one value; onCreate overwrites it with the real scratch
     * path before any other use.
     */
    private static String TMP_DIR="temp";

    private Api mApi;

    /**
     * Set only when MSG_FINISHED arrives and then passed to the preview screen; it stays null if
     * no upload has finished.
     */
    private String mCurrentProjectJson;
    /**
     * Last file name reported by onUploading, also handed to the preview screen.
     */
    private String mFileName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        mProgressBar = this.findViewById(R.id.uploadProgress);
        mLoadingIndicator = this.findViewById(R.id.loadingIndicator);
        mUploadMsg = this.findViewById(R.id.uploadMsg);
        mButtonBar = this.findViewById(R.id.bottomBar);
        mButtonBar.setVisibility(View.INVISIBLE);

        mNextBtnText = this.findViewById(R.id.nextBtnText);

        // The scratch folder sits under external storage (else the app's cache) and is wiped on create and
        // when the screen closes, so files from an earlier run never get into a new upload.
        TMP_DIR=getSDPath()+"/xshare/tmp";
        deleteDir(new File(TMP_DIR));

        mCurrentProjectJson=null;
        if(mApi == null){
            mApi = new Api(new Api.ApiListener() {

                @Override
                public void onFinished(String projectInfo) {
                    // The listener methods only post messages, so all view changes run in
                    // handleMessage on the main thread, where the Handler field was created.
                    Message msg = mHandler.obtainMessage(MSG_FINISHED,projectInfo);
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onFailure() {
                    mHandler.sendEmptyMessage(MSG_FAILURE);
                }

                @Override
                public void onUploading(int current, int total,String fileName) {
                    mFileName = fileName;
                    Message msg = mHandler.obtainMessage(MSG_LOADING, current, total);
                    mHandler.sendMessage(msg);
                }

            });
        }

        //load photos
        String projectJson = getIntent().getStringExtra("data");
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Image>>(){}.getType();
        // The list must be read before startUpload, because the worker thread iterates it straight
        // away.
        images = gson.fromJson(projectJson, type);
        startUpload();
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every message first resets the button to the "next" state, so a failure state lasts
            // only until the next message; only MSG_FAILURE switches it to "reupload".
            mNextBtnText.setText("下一步");
            mNextBtnText.setTag("next");
            switch(msg.what) {
                case MSG_READ_IMAGE_INFO:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLoadingIndicator.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    mUploadMsg.setText("正在读取照片信息...");
                    mButtonBar.setVisibility(View.INVISIBLE);
                    break;
                case MSG_START_UPLOAD:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLoadingIndicator.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    mUploadMsg.setText("正在预处理照片...");
                    mButtonBar.setVisibility(View.INVISIBLE);
                    break;
                case MSG_LOADING:
                    int success=msg.arg1;
                    int total = msg.arg2;
                    // The reported index is shown one higher: current 2 of total 5 displays 3
                    // photos and (3 / 5) * 100 = 60%.
                    success++;
                    int progress=(int) ((((float) success) / ((float) total)) * 100);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLoadingIndicator.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                    mButtonBar.setVisibility(View.INVISIBLE);
                    mUploadMsg.setText("已经上传完成"+String.valueOf(success)+"张照片("+String.valueOf(progress)+"%)，总共"+String.valueOf(total)+"张");
                    break;
                case MSG_FINISHED:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLoadingIndicator.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(100);
                    mUploadMsg.setText("所有照片已经上传完成(100%)");
                    mButtonBar.setVisibility(View.VISIBLE);
                    // The Api result is kept for onNext, and the scratch files are removed because
                    // the upload no longer reads them.
                    mCurrentProjectJson = (String) msg.obj;
                    clean();
                    break;
                case MSG_FAILURE:
                    Toast.makeText(UploadActivity.this, "上传出错！", Toast.LENGTH_SHORT).show();
                    mButtonBar.setVisibility(View.VISIBLE);
                    mNextBtnText.setText("重新上传");
                    mNextBtnText.setTag("reupload");
                    // clean() removes the files that the photos in images now point at, which is
                    // why onNext parses the extra again before retrying.
                    clean();
                    break;
            }
        }
    };

    /**
     * All the work runs off the main thread; an exception outside the per-photo retries, including
     * one from uploadImages, ends in MSG_FAILURE.
     */
    private void startUpload() {
        new Thread(new Runnable() {
            // 启动线程来执行任务
            public void run() {
                try
                {
                    mHandler.sendEmptyMessage(MSG_READ_IMAGE_INFO);
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Number of the next scratch file, starting at 1, so the copies are named
                    // 1.jpg, 2.jpg and so on.
                    int i=1;
                    File f=new File(TMP_DIR);
                    // The folder was deleted in onCreate, so it is created again here before the
                    // first copy is written.
                    if(!f.exists())
                      f.mkdirs();
                    for(Image photo:images) {
                        // Each photo gets up to three attempts, with a 100 ms pause before each
                        // retry.
                        try {
                            processImage(photo, options, i);
                        } catch (Exception e) {
                            Log.e("UpdateActivity","Upload Image Error",e);
                            try {
                                Thread.sleep(100);
                                processImage(photo, options, i);
                            } catch (Exception e1){
                                try {
                                    Thread.sleep(100);
                                    processImage(photo, options, i);
                                } catch (Exception e2){
                                    // 三次都失败则跳过该照片，序号不递增
                                    continue;
                                }
                            }
                        }
                        // Reached only after a successful attempt; a photo skipped above keeps its
                        // original path and size and stays in the list given to uploadImages.
                        i++;
                    }

                    mHandler.sendEmptyMessage(MSG_START_UPLOAD);

                    // Api receives the list whose paths now point at the scratch copies.
                    mApi.uploadImages(images, null);
                }
                catch(Exception e)
                {
                    mHandler.sendEmptyMessage(MSG_FAILURE);
                    Log.e("AutoMakePhoto", "error", e);
                }
            }
        }).start();
    }

    /**
     * Writes a copy of the photo to TMP_DIR/<i>.jpg through ImageUtil, points the photo at that
     * copy and decodes only the copy's bounds (the caller's options set inJustDecodeBounds) to
     * record its width and height. Each decode rewrites outWidth and outHeight, so one options
     * object serves every photo.
     */
    private void processImage(Image photo, BitmapFactory.Options options,int i) throws IOException {
        String path = photo.getPath();
        String fileName = String.valueOf(i) + ".jpg";
        String newPath = TMP_DIR + "/" + fileName;
        ImageUtil.resizeImageTo(path, newPath, 1024);
        File normalFile = new File(newPath);
        Log.d(TAG, "fileSize:" + String.valueOf(normalFile.length() / 1024));
        photo.setPath(newPath);
        BitmapFactory.decodeFile(photo.getPath(), options);
        photo.setWidth(options.outWidth);
        photo.setHeight(options.outHeight);
        Log.d(TAG, "new w:" + String.valueOf(photo.getWidth()) + ", new h:" + String.valueOf(photo.getHeight()));
        Log.d(TAG, "change image path to:" + photo.getPath());
    }

    /**
     * Depth-first delete of a file or a folder tree: it returns false at the first entry it cannot
     * delete and leaves the remaining entries in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Only when the screen closes: pausing does not stop the worker thread, and a running
        // upload still reads the folder's files.
        if (isFinishing())
            deleteDir(new File(TMP_DIR));
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Returns the external storage root when it is mounted, otherwise the app's cache folder.
     */
    public String getSDPath(){
        File sdDir = getCacheDir();
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                                                            Environment.MEDIA_MOUNTED);
        if(sdCardExist)
        {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir.toString();

    }

    /**
     * The tag is "reupload" only after a failure; any other tag, including null, opens the preview
     * screen with the stored project JSON and file name and closes this screen.
     */
    public void onNext(View view) {
        if (mNextBtnText.getTag() == null || !mNextBtnText.getTag().equals("reupload")) {
            Intent intent = new Intent(this, PreviewGalleryActivity.class);
            intent.putExtra("data", mCurrentProjectJson);
            intent.putExtra("fileName", mFileName);
            startActivity(intent);
            finish();
        } else {
            clean();
            // The photos were repointed at temp copies that clean() just removed; start again
            // from the photos this screen was given.
            images = new Gson().fromJson(getIntent().getStringExtra("data"), new TypeToken<ArrayList<Image>>(){}.getType());
            startUpload();
            // The bar stays hidden until the next MSG_FINISHED or MSG_FAILURE shows it again.
            mButtonBar.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes only the folder's direct files and keeps the folder itself and any subfolders.
     */
    private void clean() {
        File f=new File(TMP_DIR);
        if(f.exists()){
             String[] files = f.list();
             if (files != null) {
                 for (int i = 0; i < files.length; i++) {
                     File file = new File(f, files[i]);
                     file.delete();
                 }
             }
        }
    }

}
