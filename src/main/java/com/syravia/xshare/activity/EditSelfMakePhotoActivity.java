/*
 * Shows a list of images, received as JSON in the "data" extra, in a two-column grid. The user can
 * select and delete images, and the remaining list goes back as JSON under "data" when the screen
 * closes. The adapter holds both the list and the selection: onDelete reads the selection from it,
 * and finish serialises its data.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syravia.xshare.R;
import com.syravia.xshare.adapter.ImageGridAdapter;
import com.syravia.xshare.model.Image;

import java.util.LinkedList;

public class EditSelfMakePhotoActivity extends Activity implements AdapterView.OnItemClickListener {

    private ImageGridAdapter mPhotoAdapter;
    private GridView mGridView;
    private LinkedList<Image> mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_self_make_activity);

        mGridView = findViewById(R.id.gridPhotos);
        mPhotoAdapter = new ImageGridAdapter(this, true, getItemImageWidth());
        mPhotoAdapter.setShowCamera(false);
        mGridView.setAdapter(mPhotoAdapter);
        mGridView.setNumColumns(getNumColumns());
        mGridView.setOnItemClickListener(this);


        String data = getIntent().getStringExtra("data");

        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<LinkedList<Image>>() {
        }.getType();
        // The type token keeps the element type, so each entry becomes an Image rather than a
        // generic map.
        mImages = gson.fromJson(data, type);
        mPhotoAdapter.setData(mImages);
        mPhotoAdapter.notifyDataSetChanged();
    }


    private int getItemImageWidth() {
        int numColumns = getNumColumns();
        // Takes 320 px and the column gaps off the screen width. For example, 1080 px with an 8 px
        // space_size gives (1080 - 320 - 8) / 2 = 376 px per cell.
        return (getResources().getDisplayMetrics().widthPixels - 320 - getResources().getDimensionPixelOffset(R.dimen.space_size) * (numColumns - 1)) / numColumns;
    }

    private int getNumColumns() {
        // Always 2, whatever the screen size.
        return 2;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Image imageInfo = mPhotoAdapter.getItem(position);
        mPhotoAdapter.toggleSelect(imageInfo);
    }

    public void onDelete(View v) {

        boolean hasDelete = false;
        // Walks backwards so that removing an item does not shift the positions still to be
        // visited.
        for (int i = mPhotoAdapter.getCount() - 1; i >= 0; i--) {
            Image chooseImage = mPhotoAdapter.getData().get(i);
            if (mPhotoAdapter.isSelected(chooseImage)) {
                mPhotoAdapter.remove(chooseImage);
                hasDelete = true;
            }

        }

        // With nothing selected, the list stays unchanged and the user is only prompted to choose
        // images.
        if (hasDelete) {
            mPhotoAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, "请选择要删除的图片!", Toast.LENGTH_SHORT).show();
        }
    }

    public void onReturn(View v) {
        finish();
    }

    @Override
    public void finish() {
        // Every close that goes through finish, including onReturn, returns the current list. When
        // the adapter has no data, no result is set and the caller sees RESULT_CANCELED.
        if (mPhotoAdapter.getData() != null) {
            Intent data = new Intent();
            Gson gson = new Gson();
            data.putExtra("data", gson.toJson(mPhotoAdapter.getData()));
            this.setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
