/*
 * Shows the user's gallery projects as a paged list fetched from the server, with pull-to-refresh,
 * loading more on reaching the end, and per-item open, edit and delete. Network calls run on plain
 * background threads and report back through mHandler, which runs on the main thread and is the
 * only place lists are changed and mIsLoading is cleared. mIsLoading stops a second load from
 * starting; a refresh asked for during a load sets mRefreshPending, which the handler acts on once
 * that load's message arrives. Pressing back twice within two seconds leaves to the home screen
 * and ends the process.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syravia.app.AppConfig;
import com.syravia.app.AppData;
import com.syravia.xshare.R;
import com.syravia.xshare.model.Project;
import com.syravia.xshare.model.Response;
import com.syravia.xshare.network.Api;
import com.syravia.xshare.utils.CheckUpdateVersion;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryListActivity extends Activity {

	private PhotoItemAdapter mAdapter;
	private RecyclerView mPhotoListView;

	private LinearLayoutManager mRecyclerViewLayoutManager;
	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Page index, not an item offset: loadProjects requests offset mCurrentStartIndex * 10, so
	 * after two non-empty pages it is 2 and the next request starts at item 20. Every refresh
	 * resets it to 0.
	 */
	private int mCurrentStartIndex = 0;
	private int mTotal = 0;
	/**
	 * Set from the last response as total > start + limit; with total 25, start 20 and limit 10 it
	 * becomes false and scrolling to the end stops loading.
	 */
	private boolean mHasMore = false;

	/**
	 * Set on the main thread just before a load thread starts, and cleared only by MSG_ERROR or
	 * MSG_FINISHED in mHandler.
	 */
	private boolean mIsLoading = false;
	/** A refresh asked for while a load was in flight; the handler starts it once that load ends. */
	private boolean mRefreshPending = false;
	/**
	 * Written by the load thread and read by mHandler at MSG_FINISHED; true when the response's
	 * start is 0, so the adapter is emptied before that page is appended.
	 */
	private boolean mIsLoadingFirstPage = false;

	private static final int MSG_ERROR = 11;
	private static final int MSG_FINISHED = 12;
	private static final int MSG_DELETED = 13;
	private static final int MSG_DELETE_FAILED = 14;

	private ProgressDialog mProgressDialog;
	/**
	 * True for two seconds after the first back press; a Timer thread resets it.
	 */
	private Boolean isExit = false;

	/**
	 * Gson target for the list response, so its field names must match the JSON keys.
	 */
	class ProjectList {
		private ArrayList<Project> projects;
		private int start;
		private int limit;
		private int total;

		public ArrayList<Project> getProjects() {
			return projects;
		}

		public void setProjects(ArrayList<Project> projects) {
			this.projects = projects;
		}

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}
	}

	interface ItemEventListener {
		void onItemClick(int position);

		void onUpdate(int position);

		void onDelete(int position);
	}

	/**
	 * Holds the projects plus at most one loading placeholder, a Project whose hash id is null;
	 * the view type doubles as the layout resource to inflate.
	 */
	class PhotoItemAdapter extends RecyclerView.Adapter {
		private LinkedList<Project> data = new LinkedList<>();
		private ItemEventListener mItemEventListener;

		public PhotoItemAdapter(ItemEventListener listener) {
			mItemEventListener = listener;
		}

		public Project getItem(int position) {
			return data.get(position);
		}

		public void add(Project item) {
			data.add(item);
		}

		public void clear() {
			data.clear();
		}

		/**
		 * Walks from the end backwards so removals don't shift indices still to be visited, reuses
		 * a removed placeholder if one was found, and appends exactly one placeholder at the tail.
		 */
		public void startLoadMore() {
			// 先查找有无加载占位项，如果有，则删除
			int i = data.size() - 1;
			Project info = null;
			while (i >= 0) {
				if (data.get(i).getProject_hash_id() == null) {
					info = data.remove(i);
				}
				i--;
			}

			// 插入一个空对象
			if (info == null) {
				info = new Project();
			}
			data.add(data.size(), info);
			notifyDataSetChanged();
		}

		/**
		 * Removes every placeholder, wherever it sits in the list.
		 */
		public void stopLoadMore() {
			int i = data.size() - 1;
			while (i >= 0) {
				if (data.get(i).getProject_hash_id() == null) {
					data.remove(i);
				}
				i--;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			Project item = data.get(position);
			int type;
			if (item.getProject_hash_id() == null)
				type = R.layout.load_more_layout;
			else
				type = R.layout.gallery_item;
			return type;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			// Inflated without a parent, so layout params are set afterwards to make the row fill
			// the width.
			View rootView = LayoutInflater.from(parent.getContext()).inflate(
					viewType, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rootView.setLayoutParams(lp);
			PhotoItemViewHolder holder = new PhotoItemViewHolder(rootView);
			holder.setItemEventListener(mItemEventListener);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			PhotoItemViewHolder photoItemHolder = (PhotoItemViewHolder) holder;
			// The placeholder layout has no photoDateTime view, so its holder's dateTime is null
			// and nothing is bound.
			if (photoItemHolder.dateTime == null)
				return;
			Project item = data.get(position);
			photoItemHolder.dateTime.setText(item.getCreateTime());
			photoItemHolder.name.setText(item.getProject_name());
			String iconUrl = AppConfig.IMAGE_SERVER + "/"
					+ item.getProject_cover() + "@!small";
			// The cover is loaded with a default drawable while loading and on error,
			// center-cropped and sized to 110 by 110.
			Glide.with(GalleryListActivity.this)
					.load(iconUrl)
					.placeholder(R.drawable.image_default)
					.error(R.drawable.image_default).centerCrop()
					.override(110, 110).into(photoItemHolder.icon);
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
	}

	/**
	 * Views are looked up by id; in the placeholder layout the buttons are null, hence the null
	 * checks before wiring clicks.
	 */
	class PhotoItemViewHolder extends RecyclerView.ViewHolder {
		TextView name;
		TextView dateTime;
		ImageView icon;
		ImageView btnUpdate;
		ImageView btnDelete;
		private ItemEventListener mItemEventListener;

		public void setItemEventListener(ItemEventListener listener) {
			mItemEventListener = listener;
		}

		public PhotoItemViewHolder(View view) {
			super(view);
			name = view.findViewById(R.id.photoTitle);
			dateTime = view.findViewById(R.id.photoDateTime);
			icon = view.findViewById(R.id.photoIcon);
			btnDelete = view.findViewById(R.id.btnDelete);
			btnUpdate = view.findViewById(R.id.btnUpdate);

			// 设置条目点击事件; the loading-more row (no photoDateTime view) opens nothing
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemEventListener != null && dateTime != null) {
						mItemEventListener
								.onItemClick(getAdapterPosition());
					}
				}
			});
			if (btnUpdate != null) {
				btnUpdate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mItemEventListener != null) {
							mItemEventListener
									.onUpdate(getAdapterPosition());
						}
					}
				});
			}
			if (btnDelete != null) {
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mItemEventListener != null) {
							mItemEventListener
									.onDelete(getAdapterPosition());
						}
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_list);
		mPhotoListView = findViewById(R.id.my_photos_list);
		mRefreshLayout = findViewById(R.id.refreshLayout);
		mRecyclerViewLayoutManager = new LinearLayoutManager(this);
		mPhotoListView.setLayoutManager(mRecyclerViewLayoutManager);
		mRefreshLayout.setColorSchemeResources(R.color.title_text,
				R.color.title_text, R.color.title_text);

		// Each event maps the adapter position back to its Project; open and edit hand it to the
		// next screen as JSON under the "data" extra.
		mAdapter = new PhotoItemAdapter(new ItemEventListener() {

			@Override
			public void onItemClick(int position) {
				Intent intent = new Intent(GalleryListActivity.this,
						GalleryDetailsActivity.class);
				Project item = mAdapter.getItem(position);
				Gson gson = new Gson();
				intent.putExtra("data", gson.toJson(item));
				startActivity(intent);

			}

			@Override
			public void onUpdate(int position) {
				Project item = mAdapter.getItem(position);
				Intent intent = new Intent(GalleryListActivity.this,
						PreviewGalleryActivity.class);
				Gson gson = new Gson();
				intent.putExtra("data", gson.toJson(item));
				startActivity(intent);
			}

			// Asks for confirmation first; the confirming choice sits on the negative button and
			// the neutral one only closes the dialog.
			@Override
			public void onDelete(int position) {
				final Project project = mAdapter.getItem(position);
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(
						GalleryListActivity.this);
				alertDlg.setTitle("注意");
				alertDlg.setMessage("是否确定删除该作品?");
				alertDlg.setNegativeButton("是",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// The delete request runs off the UI thread; the result always
								// comes back as MSG_DELETED, with or without a parsed Response, or
								// MSG_DELETE_FAILED on an exception.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Api api = new Api(null);
											String responseData = api
													.deleteGallery(project
															.getProject_id() + "");
											Response response = null;
											if (responseData != null) {
												Gson gson = new Gson();
												response = gson.fromJson(
														responseData,
														Response.class);
											}
											if (response != null) {
												Message message = mHandler
														.obtainMessage(
																MSG_DELETED,
																response);
												mHandler.sendMessage(message);
											} else {
												mHandler.sendEmptyMessage(MSG_DELETED);
											}

										} catch (Exception e) {
											mHandler.sendEmptyMessage(MSG_DELETE_FAILED);
											Log.e("GalleryListActivity",
													"Delete error", e);
										}
									}
								}).start();
								dialog.dismiss();
								// This dialog is assigned before the delete thread's message can
								// be handled, because mHandler runs on this same main thread only
								// after this click returns.
								mProgressDialog = ProgressDialog.show(
										GalleryListActivity.this, "",
										"正在处理...", true);
							}
						});
				alertDlg.setNeutralButton("否",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
		mPhotoListView.setAdapter(mAdapter);
		initRefreshLayout();

		// The static AppData flag limits the update check to once per process, not once per
		// activity instance.
		if (!AppData.hasCheckVersion) {
			CheckUpdateVersion checkUpdateVersion = new CheckUpdateVersion(
					this, AppConfig.CHECK_VERSION_UPDATE);
			checkUpdateVersion.checkVersionForUpdate();
			AppData.hasCheckVersion = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to this screen reloads from page 0, so edits or deletions made elsewhere
		// show up.
		refresh();
	}

	/**
	 * 刷新数据
	 */
	private void refresh() {
		// Runs on the main thread after 50 ms; it enables the refresh layout, which
		// initRefreshLayout left disabled, and if a load is running it only marks the refresh as
		// pending.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mRefreshLayout.setEnabled(true);
				mRefreshLayout.setRefreshing(true);
				if (mIsLoading) {
					mRefreshPending = true;
					return;
				}
				mCurrentStartIndex = 0;
				loadProjects();
			}
		}, 50);
	}

	/**
	 * Starts with swipe disabled; the scroll listener then enables it only while the first visible
	 * row's top is at or below the list's top, so a pull gesture works only when scrolled fully
	 * up.
	 */
	private void initRefreshLayout() {
		// 初始化数据
		mCurrentStartIndex = 0;
		mRefreshLayout.setRefreshing(false);
		mRefreshLayout.setEnabled(false);

		// 添加刷新事件
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mRefreshLayout.setRefreshing(true);
				if (mIsLoading) {
					mRefreshPending = true;
					return;
				}
				mCurrentStartIndex = 0;
				loadProjects();
			}
		});
		mPhotoListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int topRowVerticalPosition = (mPhotoListView == null || mPhotoListView
						.getChildCount() == 0) ? 0
						: mPhotoListView.getChildAt(0).getTop();
				mRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

				// Triggers when the last visible row is the last item and more data exists; the
				// placeholder is posted so it is added outside this scroll callback, while
				// loadProjects sets mIsLoading at once so later scroll events don't start another
				// load.
				if (mRecyclerViewLayoutManager.findLastVisibleItemPosition() == (mAdapter
						.getItemCount() - 1)
						&& mHasMore && !mIsLoading) {
					Log.d("MyPhotoActivity", "load more");
					mPhotoListView.post(new Runnable() {
						@Override
						public void run() {
							mAdapter.startLoadMore();
						}
					});
					loadProjects();
				}
			}
		});
	}

	// 加载项目列表
	private void loadProjects() {
		// Requests 10 items at offset mCurrentStartIndex * 10; page index 3 asks for items 30 to
		// 39. Any exception, including a null or unparsable response, ends as MSG_ERROR.
		mIsLoading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Api api = new Api(null);
					String responseData = api.getGalleryList(
							10001, mCurrentStartIndex * 10, 10);
					Log.d("MyPhotosActivity", responseData);
					// 解析JSON数据为 ProjectList 对象
					Gson gson = new Gson();
					ProjectList projectList = gson.fromJson(responseData,
							new TypeToken<ProjectList>() {
							}.getType());
					mIsLoadingFirstPage = projectList.getStart() == 0;
					// The page index advances only for a non-empty page, so an empty page leaves
					// the next request at the same offset.
					if (projectList.getProjects() != null
							&& projectList.getProjects().size() > 0)
						mCurrentStartIndex++;
					mTotal = projectList.getTotal();
					mHasMore = (mTotal > (projectList.getStart() + projectList
							.getLimit()));
					Message message = mHandler.obtainMessage(MSG_FINISHED,
							projectList.getProjects());
					mHandler.sendMessage(message);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread when the activity is built, so every message is handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DELETE_FAILED: {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					Toast.makeText(GalleryListActivity.this, "删除失败!",
							Toast.LENGTH_LONG).show();
				}
				break;
				case MSG_ERROR: {
					mIsLoading = false;
					mAdapter.stopLoadMore();
					mRefreshLayout.setRefreshing(false);
					Toast.makeText(GalleryListActivity.this, "获取作品失败，请重试！",
							Toast.LENGTH_SHORT).show();
				}
				break;
				case MSG_FINISHED: {
					mIsLoading = false;
					// The placeholder is removed before new items are appended so it never ends up
					// in the middle of the list.
					mAdapter.stopLoadMore();
					mRefreshLayout.setRefreshing(false);
					if (mIsLoadingFirstPage) {
						mAdapter.clear();
					}
					ArrayList<Project> list = (ArrayList<Project>) msg.obj;
					if (list != null) {
						for (Project info : list) {
							mAdapter.add(info);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
				case MSG_DELETED: {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					// A status containing "err", in any case, is a failure and its message is
					// shown; any other status, or no parsed Response at all, reloads the list.
					if (msg.obj != null && msg.obj instanceof Response) {
						Response response = (Response) msg.obj;
						if (response.getStatus().toLowerCase().indexOf("err") >= 0) {
							Toast.makeText(GalleryListActivity.this,
									response.getMsg(), Toast.LENGTH_LONG)
									.show();
						} else {
							refresh();
						}
					} else {
						refresh();
					}
				}
				break;
			}
			// Checked after every message, so a refresh deferred during a load runs as soon as
			// that load has ended.
			if (mRefreshPending && !mIsLoading) {
				mRefreshPending = false;
				refresh();
			}
		}
	};

	public void onGotoSample(View view) {
		Intent intent = new Intent(GalleryListActivity.this,
				SampleListActivity.class);
		startActivity(intent);
	}

	/**
	 * The first press only arms isExit for 2000 ms; a second press within that window opens the
	 * home screen and then ends the process.
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
			System.exit(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return false;
	}

	public void onHelpBtnClick(View btn) {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	public void goAbout(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	public void onMakeGallery(View v) {
		Intent intent = new Intent(this, AutoMakePhotosPickerActivity.class);
		startActivity(intent);
	}
}
