/*
 * Shows a swipeable image banner: the view inflates a ViewPager with an optional close button, and
 * AdAdapter supplies one remote-loaded image page per item and reports taps by index. startMove
 * posts a runnable on a Handler that moves one page forward after speed milliseconds, wrapping to
 * the first. The runnable does not re-post itself; the page listener set up by the first startMove
 * calls startMove again on each scroll-state change. setAdapter must come before startMove, since
 * the runnable reads the adapter's count.
 */
package com.leaf.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.leaf.library.R;

import java.util.ArrayList;
import java.util.List;

public class AdView extends RelativeLayout implements View.OnClickListener{
	/**
	 * Delay in milliseconds between automatic page moves.
	 */
	private int DEFAULT_SPEED = 3000;
	private int speed;
	private boolean closeAble = false;

	private Handler handler=null;
	private Runnable autoChangeRunner = null;
	private ViewPager adViewPaper;
	private AdAdapter adapter;
	
	private ViewPager.OnPageChangeListener onPageChangeListener;
	
	public AdView(Context context) {
		super(context);
		speed = DEFAULT_SPEED ;
		init(context);
	}
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 of the AdView attributes is the speed and index 1 whether a close button is
		// shown; both are read before init, which uses closeAble.
		TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.AdView);		
		speed = typedAttrs.getInt(0, DEFAULT_SPEED );
		closeAble = typedAttrs.getBoolean(1, false);
		init(context); 
		typedAttrs.recycle();
	}
	private void init(Context context){
		 View rootView = LayoutInflater.from(getContext()).inflate(R.layout.leaf_item_ad_view, null);
		 adViewPaper = (ViewPager) rootView.findViewById(R.id.viewPaper);
		 View adCloseBtn = rootView.findViewById(R.id.adCloseBtn);
		 if(closeAble){
			 adCloseBtn.setVisibility(View.VISIBLE);
			 adCloseBtn.setOnClickListener(this);
		 }else
			 adCloseBtn.setVisibility(View.GONE);
		 // The layout was inflated without a parent, so it is attached here filling this view.
		 this.addView(rootView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		 
		 
			autoChangeRunner = new Runnable() {
				public void run() {
					int count = adapter.getCount();
					if(count==0)
						return;
					//自动翻过
					int nextIndex = adViewPaper.getCurrentItem()+1;
					// Wraps past the end: with 3 pages and page 2 shown, 3 % 3 gives 0.
					if(nextIndex>=count){
						nextIndex = (nextIndex) % count;
					}
					Log.i("nextIndex",""+nextIndex);
					adViewPaper.setCurrentItem(nextIndex);
					adViewPaper.setSelected(true);
				}
			};
			this.handler = new Handler();
		 
	}
	public AdAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(AdAdapter adapter) {
		this.adapter = adapter;
		adViewPaper.setAdapter(adapter);
	}
	/**
	 * The close button calls this; it hides the whole banner and cancels the pending move.
	 */
	public void onClick(View v) {
		this.setVisibility(View.GONE);
		stopMove();
	}
	public void startMove(){
		// The listener is built once, so later calls only post another delayed move.
		if(onPageChangeListener == null){
			onPageChangeListener = new ViewPager.OnPageChangeListener(){
				private boolean first =true;
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// The first scroll callback is ignored; any later one cancels the queued move
					// until the next state change posts it again.
					if(first){
						first= false;
					}else{
						stopMove();
					}
				}
				public void onPageSelected(int i) {
					Log.i("info","onPageSelected,i="+i);
				}
				public void onPageScrollStateChanged(int i) {
					Log.i("info","onPageScrollStateChanged,i="+i);
					startMove();
				}
			}; 
			adViewPaper.setOnPageChangeListener(onPageChangeListener);
		}
		handler.postDelayed(autoChangeRunner,speed);
	}
	public void stopMove(){
		// Removes every pending post of the runnable.
		handler.removeCallbacks(autoChangeRunner);
	}
	/**
	 * A view taken off the window stops advancing, so no posted advance keeps it alive.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopMove();
	}
	
	/**
	 * images and datas are parallel lists, so a page's index in images is also its item's index in
	 * datas.
	 */
	public static class AdAdapter extends PagerAdapter implements View.OnClickListener{
		public OnAdClickListener onAdClick;
		public void setOnAdClickListener(OnAdClickListener listener) {
			this.onAdClick = listener;
}

		private Context context;
		private List<AdItem> datas;
		private List<ImageView> images;
		public AdAdapter(Context context){
			this.context = context;
			this.datas = new ArrayList<AdItem>();
			images = new ArrayList<ImageView>();
		}
		public void adAdItem(AdItem item){
			String url = item.getAdUrl();
			// Items without a URL are skipped, so indexes count only accepted items.
			if(TextUtils.isEmpty(url))
				return;
			ImageView imageView = new RemoteImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			((RemoteImageView)imageView).asyncLoadImage(url);
			imageView.setOnClickListener(this);
			images.add(imageView);
			datas.add(item);
			notifyDataSetChanged();
		}
		public void setAdItems(List<? extends AdItem> datas){
			// Fresh lists mean the old image views are no longer found, so the pager drops their
			// pages.
			this.datas = new ArrayList<AdItem>();
			images = new ArrayList<ImageView>();
			if(datas !=null){
				for(AdItem item : datas){
					adAdItem(item);
				}
			}
			notifyDataSetChanged();
		}
		public Object getInfo(int i){
			if(datas!=null&&i<datas.size() )
				return datas.get(i);
			else
				return null;
		}
		public final int getCount() {
			if(datas !=null)
				return datas.size();
			else
				return 0;
		}
		/**
		 * instantiateItem returns the page view itself as the key, so identity comparison is
		 * enough.
		 */
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		/**
		 * A page whose ImageView is no longer in images was replaced by new items and is removed.
		 */
		public int getItemPosition(Object object) {
			int i = images.indexOf(object);
			return i == -1 ? POSITION_NONE : i;
		}
		public final void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}

		public final Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(images.get(position));
			return images.get(position);
		}
		public void onClick(View v) {
			if(onAdClick!=null){
				// The tapped view's position in images is the index passed on, usable with
				// getInfo.
				int i = images.indexOf(v);
				if(i != -1)
					onAdClick.OnAdClick(i);
			}
			
		}
	}
	public static interface AdItem{
		public String getAdUrl();
	}

	public interface OnAdClickListener{
		public void OnAdClick(int i);
	}
}
