/*
 * Grid adapter over an image list owned by the caller, with a separate selection list. select,
 * unSelect, remove and clean change state and call notifyDataSetChanged, and toggleSelect goes
 * through the first two. getView then redraws each cell; when the indicator is on, a selected
 * image shows a tick badge and a tinted, bordered overlay. Cells are built in code on first use
 * and reused afterwards, with the photo as child 0 and the badge as child 1.
 */
package com.syravia.xshare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syravia.xshare.R;
import com.syravia.xshare.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Square photo cells; the selection holds the Image objects themselves, in the order picked.
 */
public class ImageGridAdapter extends BaseAdapter {
    private static final int MARK_COLOR = 0xFF1E9BE9;

    private final Context mContext;
    private final boolean mShowSelectIndicator;
    private final int mItemWidth;
    /**
     * Held by reference: remove() also deletes from the caller's list. It is null until setData is
     * called, and getCount treats that as empty.
     */
    private List<Image> mData;
    /**
     * Kept in pick order; contains and remove use Image.equals, which Image does not override, so
     * matching is by identity.
     */
    private final List<Image> mSelected = new ArrayList<>();

    public ImageGridAdapter(Context context, boolean showSelectIndicator, int itemWidth) {
        mContext = context;
        mShowSelectIndicator = showSelectIndicator;
        mItemWidth = itemWidth;
    }

    public void setShowCamera(boolean showCamera) {
        // No camera cell: every caller passes false.
    }

    public void setData(List<Image> data) {
        mData = data;
    }

    public List<Image> getData() {
        return mData;
    }

    public void select(Image image) {
        // Selecting an image twice keeps one entry, at its first position.
        if (!mSelected.contains(image)) {
            mSelected.add(image);
        }
        notifyDataSetChanged();
    }

    public void unSelect(Image image) {
        mSelected.remove(image);
        notifyDataSetChanged();
    }

    public void toggleSelect(Image image) {
        if (isSelected(image)) {
            unSelect(image);
        } else {
            select(image);
        }
    }

    public boolean isSelected(Image image) {
        return mSelected.contains(image);
    }

    public List<Image> getSelectedImages() {
        // Returns a copy, so callers can't change the adapter's selection through it.
        return new ArrayList<>(mSelected);
    }

    public void remove(Image image) {
        mData.remove(image);
        mSelected.remove(image);
        notifyDataSetChanged();
    }

    public void clean() {
        mSelected.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Image getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast straight to FrameLayout, so any convertView must be a cell this
        // method built.
        FrameLayout cell = (FrameLayout) convertView;
        if (cell == null) {
            cell = new FrameLayout(mContext);
            cell.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemWidth));
            ImageView photo = new ImageView(mContext);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(photo, new FrameLayout.LayoutParams(mItemWidth, mItemWidth));
            View mark = new View(mContext);
            mark.setBackground(checkMark());
            // The badge is a quarter of the cell wide and sits a quarter of its own size from the
            // top and right edges; for example, a 240 px cell gets a 60 px badge inset 15 px.
            int size = mItemWidth / 4;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
            params.setMargins(0, size / 4, size / 4, 0);
            cell.addView(mark, params);
            GradientDrawable border = new GradientDrawable();
            border.setColor(0x33000000);
            // The stroke is 1/40 of the cell width but at least 2 px, so a 240 px cell gets 6 px;
            // the fill is a translucent black tint.
            border.setStroke(Math.max(2, mItemWidth / 40), MARK_COLOR);
            cell.setForeground(border);
        }
        Image image = getItem(position);
        Glide.with(mContext)
                .load(new File(image.getPath()))
                .placeholder(R.drawable.image_default)
                .error(R.mipmap.default_error)
                .override(mItemWidth, mItemWidth)
                .centerCrop()
                .into((ImageView) cell.getChildAt(0));
        // With the indicator off, no cell looks selected, even if the selection list holds its
        // image.
        boolean marked = mShowSelectIndicator && isSelected(image);
        cell.getChildAt(1).setVisibility(marked ? View.VISIBLE : View.GONE);
        // Alpha 0 hides the whole overlay, border and tint together, without removing it from the
        // reused cell.
        cell.getForeground().setAlpha(marked ? 255 : 0);
        return cell;
    }

    /** A white tick on a round badge. */
    private static Drawable checkMark() {
        // Each call builds new drawables, so each cell owns its own badge.
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(MARK_COLOR);
        badge.setStroke(3, Color.WHITE);
        Path path = new Path();
        path.moveTo(27, 52);
        path.lineTo(43, 67);
        path.lineTo(73, 35);
        // PathShape scales the path from a 100 by 100 box to the drawable's bounds before drawing,
        // so the tick and its stroke width of 10 grow with the badge.
        ShapeDrawable tick = new ShapeDrawable(new PathShape(path, 100, 100));
        tick.getPaint().setColor(Color.WHITE);
        tick.getPaint().setStyle(Paint.Style.STROKE);
        tick.getPaint().setStrokeWidth(10);
        tick.getPaint().setAntiAlias(true);
        return new LayerDrawable(new Drawable[]{badge, tick});
    }
}
