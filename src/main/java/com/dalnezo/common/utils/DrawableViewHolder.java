/*
 * Builds a floating ImageView that shows one of three age-rating drawables and places it as an
 * application-type window through WindowManager. The constructors fill in defaults (40 by 40,
 * position -100,-100) and work out the window's x and y. buildIcon then creates the view and sizes
 * the layout params, and it must run before postShowView or postHideView, which add or remove the
 * view on the UI thread. Clicks are forwarded to the listener given to setOnClick.
 */
package com.dalnezo.common.utils;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalnezo.common.R;

public class DrawableViewHolder implements OnTouchListener {	
	public void setOnClick(OnClickListener onClick) {
		this.onClick = onClick;
	}

	Activity mActivity;
	ImageView ivIcon;
	WindowManager wm;
	WindowManager.LayoutParams wmLp;
	/**
	 * 图片路径名
	 */
	String icon_file_name = "feed_back.png";
	/**
	 * 图片宽度
	 */
	int icon_width = 40;
	
	/**
	 * 图片高度
	 */
	int icon_height = 40;
	
	/**
	 * 是否有权限绘制
	 */
	public boolean canDraw = true;
	
	/**
	 * 默认x坐标，-100自动处理
	 */
	int default_x = -100;
	
	/**
	 * 默认y坐标，-100自动处理
	 */
	int default_y = -100;
	/**
	 * 按钮是否被点击
	 */
	boolean onclick ;
	OnClickListener onClick;
	
	/**
	 * 设置按钮初始位置
	 */
	public DrawableViewHolder(Activity activity){
		this(activity, new Point(-100,-100));
	}
	
	public DrawableViewHolder(Activity activity, Point defaultPosition){		
		this(activity, "feed_back.png", 40, defaultPosition);		
	}
	
	public DrawableViewHolder(Activity activity, String resName, int wh, Point defaultPosition
			) {		
		this(activity, resName, wh, wh, defaultPosition);		
	}
	
	public DrawableViewHolder(Activity activity, String resName, int w, int h, Point defaultPosition
			) {		
		this(activity, resName, w, h, defaultPosition, true);		
	}
	
	/**
	 * 构造
	 */	
	@SuppressLint("WrongConstant")
	public DrawableViewHolder(Activity activity, String resName, 
			int w, int h, Point defaultPosition, boolean canDraw) {		
		this.canDraw = canDraw;
		this.icon_width = w;
		this.icon_height = h;
		this.icon_file_name = resName;
		this.default_x = defaultPosition.x;
		this.default_y = defaultPosition.y;
		this.mActivity = activity;
		wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		wmLp = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION,LayoutUtil.windowManagerFlags);
		// -100 on an axis means automatic placement: y becomes the icon height and x the screen
		// width minus the icon width, both via dip2px. E.g. if dip2px turns 40 into 80 on a
		// 1080-px-wide screen, then x = 1000 and y = 80, so the icon sits against the right edge,
		// one icon-height down.
		if(default_y == -100){
			wmLp.y = LayoutUtil.dip2px(mActivity, icon_height);
		}else{
			wmLp.y = default_y;
		}
		if(default_x == -100){
			wmLp.x = LayoutUtil.getScreenWidth(mActivity) - LayoutUtil.dip2px(mActivity, icon_width);
		}else{
			wmLp.x = default_x;
		}		
	}	
	
	public void buildIcon(int ageType) {
		ivIcon = new ImageView(mActivity);
		try {
			// 8 and 12 pick their own drawables; every other value, such as 16 or 0, shows
			// ym_age_m16. A failed lookup is only printed, leaving the view without an image.
			if(ageType == 8){
				ivIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ym_age_m8));
			}else if (ageType == 12){
				ivIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ym_age_m12));
			}else {
				ivIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ym_age_m16));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// LEFT|TOP gravity makes x and y offsets from the top-left corner, which the constructor's
		// placement assumes.
		wmLp.gravity = Gravity.LEFT | Gravity.TOP;
		wmLp.width = LayoutUtil.dip2px(mActivity, icon_width);
		wmLp.height = LayoutUtil.dip2px(mActivity, icon_height);
		wmLp.format = PixelFormat.TRANSLUCENT;
		ivIcon.setBackgroundColor(Color.TRANSPARENT);
		ivIcon.setLayoutParams(wmLp);
		ivIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads onClick at click time, so setOnClick may be called after buildIcon.
				onClick.onClick(v);
			}
		});
	}

	private static void setAnimation(View iconView) {
		// Fades alpha from 0.3 to 1.0 over 1.5 s and back again without end, since REVERSE
		// combined with INFINITE repeats.
		ObjectAnimator anim = ObjectAnimator.ofFloat(iconView, "alpha", 0.3f, 1.0f);
	    anim.setDuration(1500);//动画时间
	    anim.setRepeatCount(ObjectAnimator.INFINITE);//循环次数(无限)  
	    anim.setRepeatMode(ObjectAnimator.REVERSE);//循环方式
	    anim.start();
	}

	public void postShowView(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// buildIcon must have run first; adding a view that is already shown throws.
				wm.addView(ivIcon, wmLp);
			}
		});
	}
	
	public void postHideView(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removes the view synchronously on the UI thread; removing a view that isn't
				// attached throws.
				wm.removeViewImmediate(ivIcon);
			}
		});
	}

	/**
	 * Moves the view by half of each delta with integer division, e.g. l = 10 and t = -3 shift it
	 * 5 right and 1 up.
	 */
	private void updateLayout(View v, int l, int t) {
		int left = v.getLeft()+l/2;          
		int top =  v.getTop()+t/2;
		int right = v.getRight()+l/2;
		int bottom = v.getBottom()+t/2;           
		v.layout(left, top, right, bottom);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
