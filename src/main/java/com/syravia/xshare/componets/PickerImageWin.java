/*
 * Full-screen popup that shows images in a four-column grid, where tapping an image makes it the
 * only selected one. The grid's ImageGridAdapter holds both the images and the selection: setData
 * replaces them, cleanData empties them and getSelected reads the selection back. A key event on
 * the content view clears the data and closes the popup.
 */
package com.syravia.xshare.componets;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.syravia.xshare.R;
import com.syravia.xshare.adapter.ImageGridAdapter;
import com.syravia.xshare.model.Image;

import java.util.List;

public class PickerImageWin extends PopupWindow implements AdapterView.OnItemClickListener{
    private Activity mContext;
    private GridView mGridView;
    private ImageGridAdapter mPhotoAdapter;

    private View mContentView;

    public PickerImageWin(Activity context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.picker_win_layout, null);
        // The cell width is computed from mContext, so mContext has to be assigned before the
        // adapter is built.
        mPhotoAdapter = new ImageGridAdapter(mContext, true, getItemImageWidth());
        setContentView(mContentView);

        mGridView = mContentView.findViewById(R.id.gridPhotos);
        mPhotoAdapter.setShowCamera(false);
        mGridView.setAdapter(mPhotoAdapter);
        mGridView.setNumColumns(4);

        mGridView.setOnItemClickListener(this);
        //设置Popwindow的宽
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        //设置Popwindow的高
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        //设置Popwindow可聚焦
     
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        this.setAnimationStyle(R.style.AnimationPreview);

        mContentView.setOnKeyListener(new View.OnKeyListener(){
        	@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key event, down or up and for any key, clears the grid and closes the popup;
				// returning false leaves the event unconsumed.
				cleanData();
				dismiss();
				return false;
			}
        });
    }

    public void setData(List<Image> data) {
        mPhotoAdapter.clean();

        mPhotoAdapter.setData(data);
        mPhotoAdapter.notifyDataSetChanged();
    }

    public void cleanData() {
        mPhotoAdapter.clean();
        mPhotoAdapter.notifyDataSetChanged();
    }

    public List<Image> getSelected() {
        return mPhotoAdapter.getSelectedImages();
    }

    /**
     * Screen width minus three gaps, split over four columns: 1080 px with a 12 px gap gives (1080
     * - 36) / 4 = 261 px.
     */
    private int getItemImageWidth(){
        return (mContext.getResources().getDisplayMetrics().widthPixels
                    - mContext.getResources().getDimensionPixelOffset(R.dimen.space_size) * 3) / 4;
    }

    /**
     * Acts as a toggle: a second call while the popup is showing closes it.
     */
    public void showPopupWindow(View anchor) {
        if(!isShowing()) {
            showAsDropDown(anchor, 0, 0);
        } else {
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Image selectedImg = mPhotoAdapter.getItem(position);
        mPhotoAdapter.toggleSelect(selectedImg);
        // A tap on a selected image unselects it; a tap on an unselected image selects it and
        // unselects every image with a different path.
        if(mPhotoAdapter.isSelected(selectedImg)) {
            for(Image image:mPhotoAdapter.getData()) {
                if(!image.getPath().equals(selectedImg.getPath())) {
                    mPhotoAdapter.unSelect(image);
                }
            }
        }
    }
}
