/*
 * Lets the user revise a photo selection in a four-column grid of device images. The current
 * selection arrives as a JSON Image list in the "data" extra, and once the MediaStore loader
 * delivers images, those with matching paths are marked selected. Tapping an image toggles it, and
 * onConfirm returns the new selection as JSON in the result's "data" extra with RESULT_OK. On the
 * first load, images are also grouped by parent folder into mResultFolder.
 */
package com.syravia.xshare.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syravia.xshare.R;
import com.syravia.xshare.adapter.ImageGridAdapter;
import com.syravia.xshare.model.Folder;
import com.syravia.xshare.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReSelectPhotoActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

	private static final int LOADER_ALL = 0;
	private static final int LOADER_CATEGORY = 1;

	private GridView mGridView;

	private ImageGridAdapter mPhotoAdapter;

	/**
	 * Selection passed in by the caller; it stays null when the extra is missing, and then nothing
	 * is preselected.
	 */
	private ArrayList<Image> mSelectedImages;

	private boolean hasFolderGenerated = false;
	private ArrayList<Folder> mResultFolder = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.re_select_photos);

		mGridView = findViewById(R.id.gridPhotos);

		mPhotoAdapter = new ImageGridAdapter(this, true,
				getItemImageWidth());
		mPhotoAdapter.setShowCamera(false);

		mGridView.setAdapter(mPhotoAdapter);
		mGridView.setNumColumns(getNumColumns());
		mGridView.setOnItemClickListener(this);

		String data = getIntent().getStringExtra("data");
		if(data != null) {
			Gson gson = new Gson();
			mSelectedImages = gson.fromJson(data, new TypeToken<ArrayList<Image>>() {
			}.getType());
		}

		getSupportLoaderManager().initLoader(LOADER_ALL, null, new ImageLoaderCallBack());
	}
	
	/**
	 * Each cell gets the screen width minus the gaps between columns, split evenly. Example: 1080
	 * px with a 10 px space_size gives (1080 - 10*3) / 4 = 262 px after integer division.
	 */
	private int getItemImageWidth() {
		int numColumns = getNumColumns();

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		int imageWidth = (displayMetrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.space_size) * (numColumns - 1))
				/ numColumns;

		return imageWidth;
	}

	/**
	 * Always returns 4, whatever the screen size.
	 */
	private int getNumColumns() {
		return 4;
	}
	
	public void onConfirm(View view) {
		List<Image> images = mPhotoAdapter.getSelectedImages();
		
		String data = new Gson().toJson(images);
		
		Intent intent = new Intent();
		intent.putExtra("data", data);
		setResult(RESULT_OK, intent);
		
		finish();
	}
	
	/**
	 * No result is set here, so the caller receives RESULT_CANCELED.
	 */
	public void onCancel(View view) {
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Image image = mPhotoAdapter.getItem(position);

		mPhotoAdapter.toggleSelect(image);
	}
	
	private class ImageLoaderCallBack implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Order matters: index 0 is the path, 1 the name and 2 the date added.
		 */
		private final String[] IMAGE_PROJECTION = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media._ID,
		};

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Same filter as the editor's picker: at least 300 px on each side and 100 KiB in
			// size, newest first.
			final StringBuilder selection = new StringBuilder();

			if (id == LOADER_ALL) {
				selection.append(MediaStore.Images.Media.WIDTH + " >= 300");
				selection.append("".equals(selection.toString()) ? "" : " and ");

				selection.append(MediaStore.Images.Media.HEIGHT + " >= 300");
				selection.append("".equals(selection.toString()) ? "" : " and ");
				
				selection.append(MediaStore.Images.Media.SIZE + " >= 102400");
			} 
			
			if (id == LOADER_ALL) {
				return new CursorLoader(ReSelectPhotoActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_PROJECTION, selection.toString(), null, IMAGE_PROJECTION[2] + " DESC");
			} 
			
			if (id == LOADER_CATEGORY) {
				// selection is empty for this id, so the query reduces to a prefix match on the
				// path argument from args.
				String condition = selection.toString();
				condition = "".equals(condition) ? "" : " and " + condition;
				String where = IMAGE_PROJECTION[0] + " like ? " + condition;

				Log.d("AutoMakePhotosPicker", "Query Path:" + where);
				
				return new CursorLoader(ReSelectPhotoActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_PROJECTION, where, new String[]{args.getString("path") + "%"}, IMAGE_PROJECTION[2] + " DESC");
			}

			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (data != null) {
				ArrayList<Image> images = new ArrayList<>();

				if (data.getCount() > 0) {
					data.moveToFirst();
					do {
						// Every row becomes an Image, even when its file is no longer on disk.
						String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));

						Log.d("AutoMakePhoto", "path:" + path);

						String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
						long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));

						Image image = new Image();
						image.setTitle(name);
						image.setDateTimeSeconds(dateTime);
						image.setPath(path);

						images.add(image);

						// Folders are grouped only on the first load; hasFolderGenerated stops later
						// reloads from adding the same images twice. contains and indexOf rely on
						// how Folder defines equality.
						if (!hasFolderGenerated) {
							File imageFile = new File(path);
							File folderFile = imageFile.getParentFile();

							Folder folder = new Folder();
							folder.name = folderFile.getName();
							folder.path = folderFile.getAbsolutePath();
							folder.cover = image;
							if (!mResultFolder.contains(folder)) {
								List<Image> imageList = new ArrayList<>();
								imageList.add(image);
								folder.images = imageList;
								mResultFolder.add(folder);
							} else { // 更新
								Folder f = mResultFolder.get(mResultFolder.indexOf(folder));
								f.images.add(image);
							}

						}

					} while (data.moveToNext());

					mPhotoAdapter.setData(images);

					// Matching is by path, so only images present in the fresh results can be
					// preselected.
					if (mSelectedImages != null) {


						for(Image si: mSelectedImages) {
							for(Image i : images) {
								if(i.getPath().equals(si.getPath())) {
									mPhotoAdapter.select(i);
								}
							}
						}
					}

					// Notified after both setData and the select calls, so the grid redraws once
					// with the marks in place.
					mPhotoAdapter.notifyDataSetChanged();

					hasFolderGenerated = true;
				} else {
					// No images left: the grid is emptied, not left showing the old ones.
					mPhotoAdapter.setData(images);
					mPhotoAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}
	}
	
}
