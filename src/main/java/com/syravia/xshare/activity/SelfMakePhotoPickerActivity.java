/*
 * Lets the user spread photos, passed in as JSON, across numbered pages of eight image slots each,
 * then hands the page assignment to an upload screen. The grid adapter holds the candidate images
 * and their selected state. Each page's ImageViews carry the chosen path as a tag under
 * R.string.tag, and onItemClick, removeImage and onActivityResult keep the two in step.
 * mCurrentSelectedPage is set by gallery swipes and page taps, and decides which page an add or
 * remove acts on. onCreate builds nine pages with eight hidden; more are revealed or inflated as
 * the last visible page gets its first image, and onNext reads the tags back into Image objects.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syravia.xshare.R;
import com.syravia.xshare.adapter.ImageGridAdapter;
import com.syravia.xshare.componets.Gallery;
import com.syravia.xshare.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义制作照片的页面
 */
public class SelfMakePhotoPickerActivity extends Activity  implements AdapterView.OnItemClickListener {
	
	/**
	 * Static flag checked on every resume: when true, it sets AutoMakePhotosPickerActivity's flag
	 * and finishes this screen, so a chain of pickers can close together; it is reset to false on
	 * each resume either way.
	 */
	public static boolean gIsFinished = false;
	
	private ImageGridAdapter mPhotoAdapter;
	
	private Gallery  mSelectedGallery ;
	
	/**
	 * One entry per gallery page, holding the inner imagePager view with that page's eight slots;
	 * the list index equals the page number and the view's tag.
	 */
	private ArrayList<View> mImagePager ;
	
	/**
	 * Zero-based index of the page that taps in the grid add images to or remove them from.
	 */
	private int mCurrentSelectedPage = 0;
	
	private static final int REQUEST_CODE_EDIT_IMAGES = 1;
	
	private static final int REQUEST_CODE_RE_SELECT   = 2;
	
	/**
	 * Slots per page; must match the eight ids that getPagerImageIdByIndex maps for indexes 0 to
	 * 7.
	 */
	private static final  int PAGE_IMAGE_COUNT   = 8;
	
	private LinearLayout mContainer ;

	private GridView mGridView;
	
	private  LayoutInflater mInflater;
	
	private RelativeLayout mGalleryParentView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_make_select_photos);
        
        mSelectedGallery = this.findViewById(R.id.selectedGallery);
        mGalleryParentView = this.findViewById(R.id.selectedItems);
        mGridView = this.findViewById(R.id.gridPhotos);
        // Item width is computed so that four columns plus the gaps between them fill the screen
        // width.
        mPhotoAdapter  = new ImageGridAdapter(this, true,  getItemImageWidth() );
        mPhotoAdapter.setShowCamera(false);
		mGridView.setAdapter(mPhotoAdapter);
		mGridView.setNumColumns(getNumColumns());
		mGridView.setOnItemClickListener(this);
		mSelectedGallery.setScale(0.36f);
		mSelectedGallery.setOffsetY(16);
		
		mImagePager = new ArrayList<View>();
		// Sizes the gallery region from the screen width before any page is added.
		layoutChildElement();
        
		mContainer = this.findViewById(R.id.container);
        // The inflater must exist before addGalleryPageFromStart runs below, because that method
        // inflates each page with it.
        mInflater = LayoutInflater.from(this);
        mSelectedGallery.init();
        mSelectedGallery.setOnChangeListener(
        		new Gallery.OnSelectChangeListener() {
					
					@Override
					public void onChange(int oldPosition, View oldPage, int position, View newPage) {
						// Keeps the target page in step when the user swipes the gallery.
						mCurrentSelectedPage = position;
					}
				});
        
        String imagesListJson = getIntent().getStringExtra("data");
        // The images arrive as a JSON array in the "data" extra; their page fields are later
        // overwritten by selection.
        List<Image> dataList = new Gson().fromJson(imagesListJson, new TypeToken<ArrayList<Image>>() {}.getType());
        
        mPhotoAdapter.setData(dataList);
        mPhotoAdapter.notifyDataSetChanged();
        
		// Children of the container slide in from 500 px to the right, as built by
		// getAnimationController.
		mContainer.setLayoutAnimation( getAnimationController() );
		
		// Only the first page starts visible; the other eight are created hidden so onItemClick
		// can reveal them one at a time with setChildVisible.
		addGalleryPageFromStart();
		addGalleryPageFromStart().setVisibility(View.INVISIBLE);
		addGalleryPageFromStart().setVisibility(View.INVISIBLE);
		addGalleryPageFromStart().setVisibility(View.INVISIBLE);
		addGalleryPageFromStart().setVisibility(View.INVISIBLE);
		addGalleryPageFromStart().setVisibility(View.INVISIBLE);
		addGalleryPageFromStart().setVisibility(View.INVISIBLE);
		addGalleryPageFromStart().setVisibility(View.INVISIBLE);
		addGalleryPageFromStart().setVisibility(View.INVISIBLE);
		
		// Posted so the gallery scrolls to page 0 after the queued layout pass and the per-page
		// scroll posts have run.
		mContainer.postDelayed(new Runnable() {	
			@Override
			public void run() {
				mSelectedGallery.scrollToPositionNow(0);
			}
		}, 0);
    }
    
    public void onGallery(View v){
    	// Sends the whole candidate list, not only the selected images, to the re-select screen;
    	// its answer is merged under REQUEST_CODE_RE_SELECT.
    	List<Image> imageList = mPhotoAdapter.getData();
        String reSelectData = new Gson().toJson(imageList);
        
        Intent intent = new Intent(this,ReSelectPhotoActivity.class);
        intent.putExtra("data", reSelectData);
		startActivityForResult(intent, REQUEST_CODE_RE_SELECT);
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	if(gIsFinished){
    		AutoMakePhotosPickerActivity.gIsFinished = true;
    		finish();
    	}
    	gIsFinished = false;
    }
    
    /**
     * Inflates one page, appends it to the gallery and to mImagePager, sizes its slots and labels
     * it with its 1-based number, while its pager's tag holds the 0-based index that onPagerClick
     * reads. Returns the outer container so callers can hide it.
     */
    private View addGalleryPageFromStart(){
    	final View pageContainer = mInflater.inflate(R.layout.gallery_page, null);
    	int width  = this.getResources().getDisplayMetrics().widthPixels;
    	mSelectedGallery.addView(pageContainer );
    	//计算每页的尺寸.
    	View pager = pageContainer.findViewById(R.id.imagePager);
    	mImagePager.add(pager);
    	
    	// Example: on a 1080 px wide screen the pager is 540 px wide and each slot is (540 - 12) /
    	// 2 - 20 = 244 px square.
    	int halfScaleWidth  = width / 2;
    	int imageWidth      = (halfScaleWidth - 12) / 2 - 20;
    	
    	for(int i=0; i < PAGE_IMAGE_COUNT; i++ ){
    		View child = pager.findViewById( getPagerImageIdByIndex(i) );
    		child.getLayoutParams().width  = imageWidth;
    		child.getLayoutParams().height = imageWidth;
    	}
    	pageContainer.findViewById(R.id.imagePager).getLayoutParams().width = halfScaleWidth;
    	
    	TextView pageNum = pageContainer.findViewById(R.id.pageNum);
    	// The label is 1-based, so the third page added reads 第3页 while its tag below is 2.
    	pageNum.setText("第"+String.valueOf( mImagePager.size() )+"页");
    	pageContainer.findViewById(R.id.imagePager).setTag( mImagePager.size() -1 );
    	// Re-scrolls after layout so that adding a page leaves the gallery on the current page.
    	mContainer.post(new Runnable() {
			@Override
			public void run() {
				mSelectedGallery.scrollToPositionNow(mCurrentSelectedPage);
			}
		});
    	return pageContainer;
    }
    
    private int  getItemImageWidth(){
    	int numColumn   = getNumColumns();
    	int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
    	int spaceSize   = this.getResources().getDimensionPixelOffset(R.dimen.space_size);
    	// Example: a 1080 px screen with space_size of 8 px gives (1080 - 8 * 3) / 4 = 264 px per
    	// column.
    	int itemWidth   = (screenWidth - spaceSize * (  numColumn -1) ) / numColumn ;
    	return itemWidth;
    }
    
    private int getNumColumns(){
    	return 4;
    }
    
    private void measureView(View view,int[] dimension){
		 // Unspecified specs let the view report its natural size, returned in dimension[0] and
		 // dimension[1].
		 view.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
		        View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
		      dimension[0] = view.getMeasuredWidth();
		      dimension[1] = view.getMeasuredHeight();
	}
    
    private ImageView getPagerImageByIndex(int page,int index){
    	// Resolves a slot through the page's view and the index-to-id mapping; page must be a
    	// valid index into mImagePager.
    	View pagerView = mImagePager.get(page);
 		return pagerView.findViewById(getPagerImageIdByIndex(index));
    }
    
    /**
     * 添加照片
     * @param page
     * @param imagePath
     * @return 图片所在的位置
     */
    private int addImage(int page,String imagePath){
    	View pagerView = mImagePager.get(page);
 		ImageView childView = null;
    	// Fills the first untagged slot, so slots stay packed from index 0 once removeImage has
    	// compacted a page. Returns -1 when all eight are taken, which onItemClick reports as a
    	// full page.
    	int freeChildViewIndex = -1;
    	for(int i=0; i< PAGE_IMAGE_COUNT; i++){
    		childView = getPagerImageByIndex(page, i);
    		//找到一个可以添加的图片.
    		if(i >= PAGE_IMAGE_COUNT)
    			return -1;
    		if( childView.getTag(R.string.tag) == null ){
    			freeChildViewIndex = i;
    			break;
    		}
    	}
    	if( freeChildViewIndex >= 0 ){
    		// The tag is set before loading and is the only record of which image sits in the
    		// slot; removeImage, onNext and this search read it.
    		childView.setTag(R.string.tag, imagePath);
	    	// Glide decodes at 200x200 and shows default_error while loading and on failure.
	    	Glide.with(this)
			.load( imagePath )
			.placeholder(R.mipmap.default_error)
			.error(R.mipmap.default_error)
			.override(200, 200)
			.fitCenter()
			.into(childView);
    	}
    	
    	//位置超过3时滚动到底部.
    	if(freeChildViewIndex > 3 ){
    		// Scrolls down only when the pager's direct parent is a ScrollView, so that a fifth or
    		// later slot (index 4 or more) comes into view.
    		ViewParent myParent = pagerView.getParent();
    		if(myParent instanceof  ScrollView ){
    			ScrollView scroll = (ScrollView) myParent;
    			scroll.fullScroll(ScrollView.FOCUS_DOWN);
    		}
    	}
    	
    	return freeChildViewIndex;
    }
    
    
    /**
     * 移除照片.
     * @param page
     * @param imagePath
     * @return
     */
    private int removeImage(int page,String imagePath){
    	// Removes by rebuilding: it gathers the tags of the other images in slot order, clears all
    	// eight slots, then reloads the survivors from slot 0, so no gap is left. Example: slots
    	// A, B, C with B removed become A, C and an empty third slot. Every slot holding imagePath
    	// is dropped, and the result is 0 in every case.
    	View pagerView = mImagePager.get(page);
    	//寻找所有已经添加的图片.
    	//1.清理
    	//2.重新添加.
    	
    	ArrayList<String> imageList = new ArrayList<String>();
    	for(int i=0; i < PAGE_IMAGE_COUNT; i++){
    		ImageView childView = getPagerImageByIndex(page, i);
    		String selfTag = (String) childView.getTag(R.string.tag);
    		if( selfTag != null ){
    			if( selfTag.equals(imagePath) ){
    				Log.d("removeImage", "remove image from view:" + imagePath );
    				childView.setImageResource(R.drawable.image_empty);
    				childView.setTag(R.string.tag, null);
    			}else{
    				imageList.add(selfTag);
    			}
    		}
    	}
    	
    	// Survivor count, which decides the scroll-to-top step at the end.
    	Log.d("removeImage", "Existing Image Size:" + imageList.size() );
    	//清除所有的内容.
    	for(int i=0; i < PAGE_IMAGE_COUNT; i++){
    		ImageView childView = getPagerImageByIndex(page, i);
    		childView.setTag(R.string.tag, null);
    		childView.setImageResource(R.drawable.image_empty);
    	}
    	
    	//重新显示.
    	for(int i=0; i<imageList.size(); i++){
    		ImageView childView = getPagerImageByIndex(page, i);
    		String selfTag = imageList.get(i);
    		childView.setTag(R.string.tag, selfTag);
    		Glide.with(this)
			.load( selfTag )
			.placeholder(R.mipmap.default_error)
			.error(R.mipmap.default_error)
			.override(200, 200)
			.fitCenter()
			.into(childView);
    	}
    	
    	// Reapplies the empty drawable to every slot that is still untagged, 10 ms later, after
    	// the reloads above have been started.
    	for(int i=0; i < PAGE_IMAGE_COUNT; i++){
    		final ImageView tmpImg = getPagerImageByIndex(page, i);
    		if(tmpImg.getTag(R.string.tag) == null){
    			tmpImg.postDelayed(new Runnable() {
					@Override
					public void run() {
						tmpImg.setImageResource(R.drawable.image_empty);
					}
				}, 10);
    		}
    	}
    	
    	//剩余图片少于6张时滚动到顶部.
    	if(imageList.size() < 6 ){
    		ViewParent myParent = pagerView.getParent();
    		if(myParent instanceof  ScrollView ){
    			ScrollView scroll = (ScrollView) myParent;
    			scroll.fullScroll(ScrollView.FOCUS_UP);
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * Example at 1080 px width: the parent region becomes (1080 / 4) * 3 + 60 = 870 px tall and
     * the gallery (540 - 50) - 60 = 430 px.
     */
    private void layoutChildElement(){
    	DisplayMetrics metrics = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	final int heightOfSelectedGallery = metrics.widthPixels / 2 - 50;
    	
    	//显示全尺寸的情况下，高度应该是3/4高度
    	int width = this.getResources().getDisplayMetrics().widthPixels; 
    	int scaleHeight =	(width / 4 ) * 3 + 60;
    	
    	mGalleryParentView.getLayoutParams().height = scaleHeight;
    	mGalleryParentView.getLayoutParams().width  = RelativeLayout.LayoutParams.MATCH_PARENT;
    	mSelectedGallery.getLayoutParams().height   = heightOfSelectedGallery - 60 ;
    }
    
    /**
     * Each child slides in over 500 ms with an overshoot, and children start in layout order with
     * a 0.5 delay, which is 250 ms apart.
     */
    protected LayoutAnimationController getAnimationController() {
		int duration = 500;
		Animation inAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 500, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

		inAnimation.setDuration(duration);
		inAnimation.setInterpolator(new OvershootInterpolator());
		
		LayoutAnimationController controller = new LayoutAnimationController(
				inAnimation, 0.5f);
		
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		
		controller.getAnimation().setAnimationListener( 
		new Animation.AnimationListener(){
			private int count = 0;
			@Override
			public void onAnimationEnd(Animation animation) {
				count++;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});

		return controller;
	}

    /**
     * Gathers every tagged slot across all pages into Image objects carrying the zero-based page
     * index, in page order and then slot order.
     */
    public void onNext(View v){
    	int pageSize = mImagePager.size();
    	ArrayList<Image>  images = new ArrayList<Image>();
    	for(int page=0; page < pageSize; page++){
    		for(int i=0; i < PAGE_IMAGE_COUNT; i++ ){
    			Object tagValue = getPagerImageByIndex(page, i).getTag(R.string.tag);
    			if( tagValue != null ){
    				  Image im = new Image();
    				  im.setPath( (String) tagValue);
    				  im.setPage(page);
    				  images.add(im);
    			}
    		}
    	}
    	
    	//如果images的尺寸为零，使用备用方案.
    	if( images.size() == 0 && mPhotoAdapter.getData().size() == 0 ){
    		Toast.makeText(this,"请先选择照片", Toast.LENGTH_SHORT).show();
    		return ;
    	}
    	
    	String selectedImages = null;
    	// Fallback when nothing was placed: each candidate gets its own page, numbered from 1
    	// unlike the zero-based pages above. The adapter's objects are serialized and then set
    	// back to page 0.
    	if( images.size() == 0 && mPhotoAdapter.getData().size() > 0 ){
    		List<Image> tmpObjectArray = mPhotoAdapter.getData();
    		int currPage = 1;
    		for(Image tmpObject : tmpObjectArray){
    			tmpObject.setPage(currPage++);
    		}
    		
    		selectedImages = new Gson().toJson( tmpObjectArray );
    		
    		for(Image tmpObject : tmpObjectArray){
    			tmpObject.setPage(0);
    		}
    	}else{
    		selectedImages = new Gson().toJson( images );
    	}
    	
    	// The upload screen receives the JSON in "data" and this picker finishes.
    	Intent intent = new Intent(this,UploadActivity.class);
    	intent.putExtra("data", selectedImages);
		startActivity(intent);
		finish();
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A selected image is removed only when it sits on the current page; an unselected one
		// goes into the current page's first free slot.
		Image item =  mPhotoAdapter.getItem(position);
		if( mPhotoAdapter.isSelected(item) ){
			
			if ( item.getPage() ==  mCurrentSelectedPage ){
				mPhotoAdapter.unSelect(item);
				removeImage( mCurrentSelectedPage,item.getPath() );
			}else{
				Toast.makeText(this, "该图片已经在其他页!", Toast.LENGTH_SHORT).show();
			}
		} else{
			int index = addImage( mCurrentSelectedPage,item.getPath() );
			if (index >= 0 ){
				item.setPage( mCurrentSelectedPage );
				mPhotoAdapter.select(item);
				int count = mImagePager.size();
				int lastPage = mSelectedGallery.getLastVisibleChildIndex();
				// Slot 0 filling means the current page just became non-empty. If it is the last
				// visible page and hidden pages remain, the next one is shown; if it is the last
				// page of all, a new page is inflated. Example: with 9 pages and page 8 current,
				// page 10 is added.
				if(index == 0){
					if(lastPage < count -1 && mCurrentSelectedPage == lastPage){
						mSelectedGallery.setChildVisible( lastPage+1 ,View.VISIBLE);
					} else if (mCurrentSelectedPage ==  count -1){
						addGalleryPageFromStart();
					}
				}
			}else{
				Toast.makeText(this, "每页最多可以添加" + PAGE_IMAGE_COUNT +"张照片", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Result from the edit screen: on the current page, any selected image whose path is
		// missing from the returned list is removed from its slot and deselected.
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_EDIT_IMAGES){
			String reSelectJsonData = data.getStringExtra("data");
			if( reSelectJsonData != null ){
				ArrayList<Image> reSelectImageArray = new Gson().fromJson(reSelectJsonData, new TypeToken<ArrayList<Image>>(){}.getType());
				//循环取得所有的已经选择的图片.
				int index = mPhotoAdapter.getCount();
				// Walks the adapter from the end; only images whose page field equals the current
				// page are compared.
				for(int i= index -1; i >=0 ; i--	){
					Image tmpObject = mPhotoAdapter.getItem(i);
					if( tmpObject.getPage() != mCurrentSelectedPage )
						continue;
					//查询在路径中是否存在.
					boolean isUnSelect = true;
					for(Image tmpSelectImage : reSelectImageArray){
						if( tmpSelectImage.getPath().equals( tmpObject.getPath() ) ){
							isUnSelect = false;
						}
					}
					if(isUnSelect){
						//删除在最终选择结果中不存在的图片.
						removeImage( mCurrentSelectedPage, tmpObject.getPath() );
						mPhotoAdapter.unSelect(tmpObject);
					}
				}
				
				mPhotoAdapter.notifyDataSetChanged();
			}
		}else if ( resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_RE_SELECT ){
			String reSelectJsonData = data.getStringExtra("data");
			if( reSelectJsonData != null ){
				ArrayList<Image> reSelectImageArray = new Gson().fromJson(reSelectJsonData, new TypeToken<ArrayList<Image>>(){}.getType());
				//循环取得所有的已经选择的图片.
				List<Image> rawImages     = mPhotoAdapter.getData();
				
				for(Image selectedTmp : reSelectImageArray  ){
					boolean isSelected = false;//是否已存在
					for(Image rawTmp : rawImages){
						//存在，使用原来的对象.
						if( selectedTmp.getPath().equals(rawTmp.getPath()) ){
							isSelected = true;
						}
					}
					//不存在的才被加入.
					if(!isSelected){
						rawImages.add(selectedTmp);
					}
				}
				
				mPhotoAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the page and scrolls to it 5 ms later with scrollToPosition, unlike the
	 * scrollToPositionNow used elsewhere.
	 */
	private void setCurrentSelectedPage(int page){
		mCurrentSelectedPage = page;
		mContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSelectedGallery.scrollToPosition(mCurrentSelectedPage);
			}
		}, 5);
	}
	
	
	/**
	 * 选择照片页.
	 * @param v
	 */
	public void onPagerClick(View v){
		// A tap on a visible pager makes it current. A tap on the page that is already current
		// opens the editor with that page's selected images, and the answer comes back under
		// REQUEST_CODE_EDIT_IMAGES.
		Log.d("SelfMake", "onPagerClick");
		if(v.getVisibility() != View.VISIBLE)
			return;
		Object tag = v.getTag();
		if(tag == null)
			return;
		Integer pageId = (Integer) tag;
		if( mCurrentSelectedPage != pageId ){
			setCurrentSelectedPage(pageId);
		}else{
			//已经选择的页面, 选中该页面所有的图片.
			//选中的图片，并且页id等于当前页的全部放进去。
			List<Image> selectImages = mPhotoAdapter.getSelectedImages();
			ArrayList<Image> filter = new ArrayList<Image>();
			for(Image tmpImage : selectImages ){
				if( tmpImage.getPage() == pageId  ){
					filter.add(tmpImage);
				}
			}
			
			if(filter.size() > 0  ){
				Intent intent = new Intent(this,EditSelfMakePhotoActivity.class);
				String editImages = new Gson().toJson(filter);
				
				intent.putExtra("data", editImages);
				startActivityForResult(intent, REQUEST_CODE_EDIT_IMAGES);
				filter.clear();
			}
		}
	}
	
	/**
	 * Maps slot indexes 0 to 7 onto the page layout's ids; any other index gives 0.
	 */
	private int getPagerImageIdByIndex(int index){
		switch(index){
		case 0:{
			return R.id.image_0;
		}
		case 1:{
			return R.id.image_1;
		}
		case 2:{
			return R.id.image_2;
		}
		case 3:{
			return R.id.image_3;
		}
		case 4:{
			return R.id.image_4;
		}
		case 5:{
			return R.id.image_5;
		}
		case 6:{
			return R.id.image_6;
		}
		case 7:{
			return R.id.image_7;
		}
		}
		return 0;
	}
}
