// Stand-in for the support library's RecyclerView, which no registry serves at a version that fits
// support-v4 r7; built on ListView (vertical list, holders per view type, onScrolled on scroll and layout).
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class RecyclerView extends ListView {
	private static final int MAX_VIEW_TYPES = 16;
	private OnScrollListener mScrollListener;
	private int mFirst = -1;
	private int mLast = -1;
	private int mOffset;

	public static abstract class Adapter<VH extends ViewHolder> {
		final DataSetObservable mObservable = new DataSetObservable();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public int getItemViewType(int position) {
			return 0;
		}

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			mObservable.notifyChanged();
		}
	}

	public static abstract class ViewHolder {
		public final View itemView;
		int mPosition = -1;
		int mViewType;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return mPosition;
		}
	}

	public static abstract class LayoutManager {
		RecyclerView mRecyclerView;
	}

	public static abstract class OnScrollListener {
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(null);
		// ListView reports here on every scroll step and at the end of every layout pass.
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int count, int total) {
				// Offsets assume every row is as tall as the first visible one, so with rows of
				// mixed heights dy is not the exact pixel scroll the library's RecyclerView
				// reports.
				int offset = count == 0 ? 0 : first * getChildAt(0).getHeight() - getChildAt(0).getTop();
				int last = first + count - 1;
				if (first == mFirst && last == mLast && offset == mOffset)
					return;
				int dy = offset - mOffset;
				mFirst = first;
				mLast = last;
				mOffset = offset;
				if (mScrollListener != null)
					mScrollListener.onScrolled(RecyclerView.this, 0, dy);
			}
		});
	}

	/**
	 * Unlike the library's RecyclerView, which lays out nothing without a layout manager, this
	 * list lays out vertically whether one is set or not.
	 */
	public void setLayoutManager(LayoutManager layout) {
		layout.mRecyclerView = this;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	public void setAdapter(final Adapter adapter) {
		final ArrayList<Integer> types = new ArrayList<>();
		super.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				return MAX_VIEW_TYPES;
			}

			// The adapter's types (any ints) as indexes 0..MAX_VIEW_TYPES-1; beyond that -1, not recycled.
			@Override
			public int getItemViewType(int position) {
				int type = adapter.getItemViewType(position);
				int i = types.indexOf(type);
				if (i < 0 && types.size() < MAX_VIEW_TYPES) {
					i = types.size();
					types.add(type);
				}
				return i;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int type = adapter.getItemViewType(position);
				ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag();
				if (holder == null || holder.mViewType != type) {
					holder = adapter.onCreateViewHolder(parent, type);
					holder.mViewType = type;
					holder.itemView.setTag(holder);
				}
				holder.mPosition = position;
				adapter.onBindViewHolder(holder, position);
				return holder.itemView;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.mObservable.registerObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.mObservable.unregisterObserver(observer);
			}
		});
	}
}
