/*
 * Builds the folder list once in onCreate from a single media store query, then shows it in a
 * ListView whose adapter reads mFolders directly. Entry 0 is a synthetic folder that holds every
 * image. Each further entry groups images by parent directory, in the order in which each
 * directory's newest image appears. A tap hands the chosen path back to the caller and finishes;
 * the synthetic entry returns an empty path.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syravia.xshare.R;
import com.syravia.xshare.model.Folder;
import com.syravia.xshare.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Image folders of the media store, "all photos" first; a tap returns the folder path in "data"
 * and "is_all" with RESULT_OK, back cancels.
 */
public class PhotoAlbumActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Filled once before the adapter is set and not changed afterwards, so list positions are
     * indexes into this list.
     */
    private final List<Folder> mFolders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_album);

        loadFolders();
        ListView albumList = findViewById(R.id.albumList);
        albumList.setAdapter(new AlbumAdapter());
        albumList.setOnItemClickListener(this);
    }

    private void loadFolders() {
        Folder all = new Folder();
        all.name = "所有照片";
        // An empty path never equals a real parent directory, so the indexOf lookup below can't
        // merge a directory into this entry.
        all.path = "";
        all.images = new ArrayList<>();
        mFolders.add(all);

        // Same size filter as the pickers, newest first, so each folder's first image is its cover.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA},
                "width >= ? and height >= ? and _size >= ?", new String[]{"300", "300", "102400"},
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With no cursor, the list holds only the empty "all" entry.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            File file = new File(cursor.getString(0));
            // Rows whose file no longer exists on disk are skipped, so the counts cover only
            // existing files.
            if (!file.exists()) {
                continue;
            }
            Image image = new Image();
            image.setPath(file.getPath());

            Folder folder = new Folder();
            folder.path = file.getParentFile().getAbsolutePath();
            // Folder.equals compares paths only, so this probe object finds an existing entry; for
            // example, two images in one directory give a single entry, and the second image joins
            // the first one's list.
            int index = mFolders.indexOf(folder);
            if (index < 0) {
                folder.name = file.getParentFile().getName();
                folder.cover = image;
                folder.images = new ArrayList<>();
                mFolders.add(folder);
            } else {
                folder = mFolders.get(index);
            }
            folder.images.add(image);
            // The "all" entry takes the first surviving row as its cover and never replaces it
            // after that.
            if (all.cover == null) {
                all.cover = image;
            }
            all.images.add(image);
        }
        cursor.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("data", mFolders.get(position).path);
        // Position 0 is always the synthetic entry added first, so is_all is true only there.
        data.putExtra("is_all", position == 0);
        setResult(RESULT_OK, data);
        finish();
    }

    public void onReturn(View v) {
        finish();
    }

    private class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFolders.size();
        }

        @Override
        public Folder getItem(int position) {
            return mFolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.photo_album_item, parent, false);
            }
            // The count is the size of the folder's image list, so the "all" entry shows the total
            // across every folder.
            Folder folder = getItem(position);
            ((TextView) convertView.findViewById(R.id.albumName)).setText(folder.name);
            ((TextView) convertView.findViewById(R.id.albumCount)).setText(folder.images.size() + "张");
            // A cover is null only on the "all" entry, and only when no image survived the filter.
            Glide.with(PhotoAlbumActivity.this)
                    .load(folder.cover == null ? null : new File(folder.cover.getPath()))
                    .placeholder(R.drawable.image_default)
                    .error(R.mipmap.default_error)
                    .centerCrop()
                    .into((ImageView) convertView.findViewById(R.id.albumCover));
            return convertView;
        }
    }
}
