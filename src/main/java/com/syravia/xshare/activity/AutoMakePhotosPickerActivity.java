/*
 * Lets the user pick photos from the device's media store and sends the chosen list, as JSON, to a
 * self-make screen or an automatic-make screen. Images load through a loader whose callback turns
 * cursor rows into Image objects for the grid adapter. The first load that finds images also
 * groups them by folder. Reading storage needs permission: onCreate and onSelectDir act only when
 * it is already granted, and otherwise onRequestPermissionsResult starts the load. Picking a
 * folder in PhotoAlbumActivity reloads the grid for that folder or for all images, and
 * mPreviewPath remembers the choice.
 */
package com.syravia.xshare.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syravia.xshare.R;
import com.syravia.xshare.adapter.ImageGridAdapter;
import com.syravia.xshare.model.Folder;
import com.syravia.xshare.model.Image;
import com.syravia.xshare.network.Api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoMakePhotosPickerActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Static, so every instance shares it. onResume reads it and then resets it.
     */
    public static boolean gIsFinished = false;

    public static final int API_TAG_GET_UPLOAD_INFO = 1;
    public static final int API_TAG_UPLOAD = 2;

    private Api mApi;

    /**
     * Loader ids: LOADER_ALL queries every qualifying image, and LOADER_CATEGORY queries only
     * those under the folder passed as the "path" argument.
     */
    private static final int LOADER_ALL = 0;
    private static final int LOADER_CATEGORY = 1;
    private static final int REQUEST_CODE_SELECT_DIR = 10;
    /**
     * Set after the first load that finds images, so folders are gathered from that load only and
     * later folder-filtered loads do not add to mResultFolder.
     */
    private boolean hasFolderGenerated = false;

    private ImageGridAdapter mPhotoAdapter;
    private GridView mGridView;
    private ArrayList<Folder> mResultFolder = new ArrayList<>();

    private int mCurrentUploadFile = 0;

    /**
     * Folder currently shown, or null when all images are shown.
     */
    private String mPreviewPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_make_select_photos);

        mGridView = findViewById(R.id.gridPhotos);

        mPhotoAdapter = new ImageGridAdapter(this, true, getItemImageWidth());
        mPhotoAdapter.setShowCamera(false);
        mGridView.setAdapter(mPhotoAdapter);
        mGridView.setNumColumns(getNumColumns());
        mGridView.setOnItemClickListener(this);

        if (checkPermission()) {
            getSupportLoaderManager().initLoader(LOADER_ALL, null, new ImageLoaderCallBack());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mPhotoAdapter.clean();
        mPhotoAdapter.notifyDataSetChanged();
        // Starts from the current folder, so a result that is not OK, or one for another request
        // code, reloads the same set: that folder, or all images when mPreviewPath is null.
        String path = mPreviewPath;
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_DIR) {
            if (data.hasExtra("data") && data.getStringExtra("data") != null) {
                // is_all set to true means the all-images entry was chosen. A missing or null
                // "data" extra is treated the same way.
                if (!data.getBooleanExtra("is_all", false)) {
                    // 指定了某一个文件夹
                    path = data.getStringExtra("data");
                } else {
                    path = null;
                }
            } else {
                path = null;
            }
        }

        if (path == null) {
            mPreviewPath = null;
            // restartLoader drops the previous query so the new selection takes effect, where
            // initLoader would reuse the existing loader.
            getSupportLoaderManager().restartLoader(LOADER_ALL, null, new ImageLoaderCallBack());

        } else {
            Bundle bundle = new Bundle();
            bundle.putString("path", path);
            mPreviewPath = path;
            getSupportLoaderManager().restartLoader(LOADER_CATEGORY, bundle, new ImageLoaderCallBack());
        }


    }

    public void onSelectDir(View v) {
        if (checkPermission()) {
            startActivityForResult(new Intent(this, PhotoAlbumActivity.class), REQUEST_CODE_SELECT_DIR);
        }
    }

    private int getItemImageWidth() {
        int numColumns = getNumColumns();
        // Splits the screen width, minus the gaps between columns, among the columns. For example,
        // a 1080 px screen with an 8 px space_size gives (1080 - 8*3) / 4 = 264 px per cell.
        return (getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelOffset(R.dimen.space_size) * (numColumns - 1)) / numColumns;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If gIsFinished was set while this screen was in the background, the screen closes on
        // return. Resetting the flag afterwards lets the next instance open normally.
        if (gIsFinished) {
            finish();
        }
        gIsFinished=false;
    }

    private int getNumColumns() {
        // Always 4, whatever the screen size.
        return 4;
    }


    public void onSelfMake(View v) {
        Intent intent = new Intent(this, SelfMakePhotoPickerActivity.class);
        Gson gson = new Gson();


        List<Image> imageList = mPhotoAdapter.getSelectedImages();
        // With nothing selected, a notice dialog appears and no screen is opened. The dialog's
        // button only dismisses it.
        if (imageList.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage("请先选择图片后制作");
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

            return;
        }

        // Groups the selection into pages by position: the first 3 images go to page 0, the next 4
        // to page 1 and the rest to page 2. For example, 9 images get pages 0,0,0,1,1,1,1,2,2.
        for (int i = 0; i < imageList.size(); i++) {

            Image image = imageList.get(i);
            if (i < 3) {
                image.setPage(0);
            } else if (i < 7) {
                image.setPage(1);
            } else {
                image.setPage(2);
            }
        }

        intent.putExtra("data", gson.toJson(imageList));
        startActivity(intent);
    }

    public void onAutoMake(View v) {
        Intent intent = new Intent(this, UploadActivity.class);
        Gson gson = new Gson();


        List<Image> imageList = mPhotoAdapter.getSelectedImages();
        if (imageList.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage("请先选择图片后制作");
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

            return;
        }

        // Unlike onSelfMake, each image gets its own page, numbered from 1 in selection order.
        int page = 1;
        for (Image img : imageList) {
            img.setPage(page++);
        }
        intent.putExtra("data", gson.toJson(imageList));

        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection lives in the adapter, and getSelectedImages later returns what these taps
        // toggled.
        Image imageInfo = mPhotoAdapter.getItem(position);
        mPhotoAdapter.toggleSelect(imageInfo);
    }

    private class ImageLoaderCallBack implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * Column order matters: onCreateLoader uses index 0 as the path and index 2 as the sort
         * key, and onLoadFinished reads the columns by these names.
         */
        private final String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media.DATA, //path file
                MediaStore.Images.Media.DISPLAY_NAME, //name file
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.ImageColumns._ID
        };

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Builds "width >= 300 and height >= 300 and _size >= 102400", so only images at least
            // 300 px in each dimension and at least 102400 bytes (100 KiB) are listed.
            StringBuilder selection = new StringBuilder();
            selection.append("width >= 300");
            boolean isFirstCondition = "".equals(selection.toString());
            selection.append(isFirstCondition ? "" : " and ").append("height >= 300");
            isFirstCondition = "".equals(selection.toString());
            selection.append(isFirstCondition ? "" : " and ").append("_size >= 102400");
            // Both queries sort by date added, newest first.
            if (id == LOADER_ALL) {
                return new CursorLoader(AutoMakePhotosPickerActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                        selection.toString(), null,
                        IMAGE_PROJECTION[2] + " DESC");
            } else if (id == LOADER_CATEGORY) {
                String select = selection.toString();
                if (!"".equals(select)) {
                    select = " and " + select;
                }
                // 文件夹路径作为参数传入，避免路径中的引号破坏查询
                select = "" + IMAGE_PROJECTION[0] + " like ? " + select;
                // The path with "/%" matches the folder's images and its subfolders', not a
                // sibling folder whose name starts the same.
                String[] selectionArgs = {args.getString("path") + "/%"};
                Log.d("AutoMakePhotosPicker", "Query Path:" + select);
                return new CursorLoader(AutoMakePhotosPickerActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                        select, selectionArgs,
                        IMAGE_PROJECTION[2] + " DESC");
            }
            // Any other id gets no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {

                ArrayList<Image> imageList = new ArrayList<>();
                if (data.getCount() > 0) {

                    // Runs only when rows exist, and the do-while then visits each row once.
                    data.moveToFirst();

                    do {
                        String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                        Log.d("AutoMakePhoto", "path:" + path);

                        // Rows whose file no longer exists on disk are skipped. In a do-while,
                        // continue still evaluates moveToNext, so the loop moves on.
                        if (!new File(path).exists()) {
                            continue;
                        }

                        String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                        long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                        Image imageInfo = new Image();
                        imageInfo.setTitle(name);
                        imageInfo.setDateTimeSeconds(dateTime);
                        imageInfo.setPath(path);
                        imageList.add(imageInfo);

                        // Folders are collected only until the first load that finds images has
                        // finished.
                        if (!hasFolderGenerated) {
                            // 获取文件夹名称
                            File folderFile = new File(path).getParentFile();


                            Folder folder = new Folder();
                            folder.name = folderFile.getName();
                            folder.path = folderFile.getAbsolutePath();
                            // A folder's cover is the first of its images met in the cursor, which
                            // is the newest given the date-descending order.
                            folder.cover = imageInfo;
                            // contains and indexOf depend on Folder.equals, which compares paths.
                            if (!mResultFolder.contains(folder)) {
                                List<Image> folderImages = new ArrayList<>();
                                folderImages.add(imageInfo);
                                folder.images = folderImages;
                                mResultFolder.add(folder);
                            } else {
                                // 更新
                                Folder f = mResultFolder.get(mResultFolder.indexOf(folder));
                                f.images.add(imageInfo);
                            }
                        }

                    } while (data.moveToNext());


                    // Replaces the adapter's list with the rows whose files still exist.
                    mPhotoAdapter.setData(imageList);
                    mPhotoAdapter.notifyDataSetChanged();

                    hasFolderGenerated = true;
                } else {
                    // No images left: the grid is emptied, not left showing the old ones.
                    mPhotoAdapter.setData(imageList);
                    mPhotoAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

    }


    /**
     * Returns true only when read access is already granted. Otherwise it starts a request, and
     * onRequestPermissionsResult loads the images instead.
     */
    private boolean checkPermission() {
        return requestPermission(PERMISSION_READ_EXTERNAL_STORAGE, requestPermissionCode);
    }


    private final String PERMISSION_READ_EXTERNAL_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    private final int requestPermissionCode = 1;

    /**
     * If checkSelfPermission fails with a runtime error, a toast reports the permission as
     * missing. When the system says a rationale should be shown, the request waits for the user to
     * confirm the dialog, and cancelling makes no request.
     */
    private boolean requestPermission(final String permissionName, final int requestCode) {
        int permission;
        try {
            permission = ActivityCompat.checkSelfPermission(this, permissionName);
        } catch (RuntimeException e) {
            Toast.makeText(this, "缺少权限：" + permissionName, Toast.LENGTH_LONG).show();
            return false;
        }
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("缺少权限，是否马上去打开？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat
                                        .requestPermissions(AutoMakePhotosPickerActivity.this, new String[]{permissionName},
                                                requestCode);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permissionName}, requestCode);
            }
            // false here means only that a request is pending, not that it was refused.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case requestPermissionCode:
                // Empty results count as refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "已获得授权！", Toast.LENGTH_SHORT).show();
                    // initLoader reuses a loader already made for LOADER_ALL instead of starting
                    // another.
                    getSupportLoaderManager().initLoader(LOADER_ALL, null, new ImageLoaderCallBack());
                } else {
                    Toast.makeText(this, "未获得授权！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
