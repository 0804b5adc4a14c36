// Stand-in for the support library's LinearLayoutManager, for the ListView-based RecyclerView stand-in
// beside it (which always lays out a vertical list).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public int findLastVisibleItemPosition() {
		return mRecyclerView == null ? -1 : mRecyclerView.getLastVisiblePosition();
	}
}
