/*
 * Fetches a small JSON document from the given URL on a new thread, reads it into Update with Gson
 * and compares its versionCode with the installed package's. Only a strictly higher code posts
 * showDialog to the main looper. The dialog there offers to open the download URL through
 * ACTION_VIEW. Errors are logged and otherwise ignored.
 */
package com.syravia.xshare.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the update file and offers the download when it names a newer version code.
 */
public class CheckUpdateVersion {
    private static final String TAG = "CheckUpdateVersion";
    private final Context mContext;
    private final String mUrl;

    /**
     * Field names must match the JSON keys, because Gson fills them by reflection.
     */
    private static class Update {
        int versionCode;
        String versionName;
        String url;
    }

    public CheckUpdateVersion(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public void checkVersionForUpdate() {
        // Bound to the main looper, so the dialog is built on the UI thread whichever thread calls
        // this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                    String json;
                    try (InputStream in = conn.getInputStream()) {
                        json = new String(in.readAllBytes(), "UTF-8");
                    } finally {
                        conn.disconnect();
                    }
                    final Update update = new Gson().fromJson(json, Update.class);
                    int installed = mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    // An equal code counts as current: a file with 12 against an installed 12
                    // shows nothing, while 13 shows the dialog.
                    if (update.versionCode <= installed) {
                        Log.d(TAG, "up to date: " + installed);
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(update);
                        }
                    });
                } catch (Exception e) {
                    // A failed fetch, bad JSON or missing package info ends the check quietly with
                    // a log line.
                    Log.e(TAG, "update check failed", e);
                }
            }
        }).start();
    }

    private void showDialog(final Update update) {
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本")
                .setMessage("新版本 " + update.versionName + " 已发布，是否立即更新？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
