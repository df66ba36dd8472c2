/*
 * Shows a four-column grid of image-and-label tiles and routes taps on them to a listener set on
 * each tile. StyleboxView is a GridView whose adapter hands back the StyleboxItem objects
 * themselves as the cell views, so each tile is built once and never recycled. A grid click or
 * long click at a position is passed on to that tile's ImageView through performClick or
 * performLongClick. The ImageView's own listeners then call the tile's OnStyleboxItemListener if
 * one is set. Adding or removing a tile builds a new array and installs a fresh adapter over it.
 */
package com.sylaza.mobile.ui.comp.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylaza.mobile.util.Utility;

public class StyleboxView extends GridView {

	/**
	 * Read only by createLayout, so changing it later has no effect unless createLayout runs
	 * again.
	 */
	private int columnNum = 4;
	
	/**
	 * Shared by the grid's click listeners and the adapter. addItem and removeItem replace the
	 * whole array and never edit it in place, so the listeners always index the array the current
	 * adapter shows.
	 */
	private StyleboxItem[] styleboxItems;
	
	public StyleboxView(Context context, StyleboxItem[] styleboxItems) {
		super(context);
		this.styleboxItems = styleboxItems;
		initialize();
	}

	private void initialize() {
		createLayout();
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Forwards the grid's item click to the item's image view, which holds the
				// StyleboxItem's click handlers.
				styleboxItems[position].getImageView().performClick();
			}
		});
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The image view's long-click listener returns true even when no
				// OnStyleboxItemListener is set, so the grid treats every long click as handled.
				return styleboxItems[position].getImageView().performLongClick();
			}
		});
	}
	
	/**
	 * Applies fill-parent size, 20-pixel padding on left, top and right, and 20-pixel gaps between
	 * cells, then installs an adapter over the current array. It returns this for chaining.
	 */
	public StyleboxView createLayout() {
		super.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		super.setNumColumns(columnNum);
		super.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		super.setGravity(Gravity.CENTER);
		super.setPadding(20, 20, 20, 0);
		super.setHorizontalSpacing(20);
		super.setVerticalSpacing(20);
		super.setAdapter(new StyleBoxAdapter(styleboxItems));
		return this;
	}
	
	private class StyleBoxAdapter extends BaseAdapter {
		
		private StyleboxItem[] styleboxItems;
		
		public StyleBoxAdapter(StyleboxItem[] styleboxItems) {
			this.styleboxItems = styleboxItems;
		}
		
		@Override
		public int getCount() {
			return styleboxItems.length;
		}

		@Override
		public Object getItem(int position) {
			return styleboxItems[position];
		}

		@Override
		public long getItemId(int position) {
			// Returns the tile's own view id, which is not the image view's id, and returns -1 for
			// an out-of-range position or a null entry.
			if(position>=0 && position<getCount() && styleboxItems[position]!=null) {
				return styleboxItems[position].getId();
			}
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The tile itself is the cell and convertView is ignored, so each tile keeps its own
			// listeners and backgrounds.
			return styleboxItems[position];
		}
	}
	
	/**
	 * Scans every entry and keeps the last match. When nothing matches it returns 0, the same as a
	 * match at the first position.
	 */
	public int getItemPosition(ImageView view) {
		int position = 0;
		for(int j=0;j<styleboxItems.length;j++) {
			if(styleboxItems[j].getImageView()==view) {
				position = j;
			}
		}
		return position;
	}
	
	/**
	 * Copies the entries before position unchanged and shifts the rest down by one. For example,
	 * with four tiles and position 1, the result holds the old entries 0, 2 and 3. A position at
	 * or past the end calls Utility.error and leaves the tiles as they were.
	 */
	public void removeItem(int position) {
		if(position<styleboxItems.length) {
			StyleboxItem[] _styleboxItems = new StyleboxItem[styleboxItems.length-1];
			for(int j=0;j<styleboxItems.length-1;j++) {
				if(j<position) {
					_styleboxItems[j] = styleboxItems[j];
				} else {
					_styleboxItems[j] = styleboxItems[j+1];
				}
			}
			styleboxItems = _styleboxItems;		
			// The old adapter still holds the old array, so a new one is needed for the grid to
			// show the shorter list.
			setAdapter(new StyleBoxAdapter(styleboxItems));
		} else {
			Utility.error("传入的值非法！");
		}
	}
	
	/**
	 * Appends at the end. For example, three tiles become four, and the new tile sits at index 3.
	 */
	public void addItem(StyleboxItem item) {
		StyleboxItem[] _styleboxItems = new StyleboxItem[styleboxItems.length+1];
		for(int i=0;i<styleboxItems.length;i++) {
			_styleboxItems[i] = styleboxItems[i];
		}
		_styleboxItems[styleboxItems.length] = item;
		styleboxItems = _styleboxItems;		
		setAdapter(new StyleBoxAdapter(styleboxItems));
	}
	
	/**
	 * One grid cell: the image is centred at the top and the label is centred below it. The image
	 * view carries all the click handling.
	 */
	public static class StyleboxItem extends RelativeLayout {
		
		private ImageView imageView;
		
		private TextView textView;
		
		private Drawable image;
		
		private String label;
		
		private Context context;
		
		private int resId;
		
		private OnStyleboxItemListener onStyleboxItemListener;
		
		public StyleboxItem(Context context, Drawable image, String label) {
			super(context);
			this.context = context;
			this.image = image;
			// The image must not be null. Its hash code serves as the image view's id, so the
			// label's BELOW rule has an id to anchor to.
			this.resId = image.hashCode();
			this.label = label;
			initialize();
		}
		
		public StyleboxItem(Context context, int resId, String label) {
			super(context);
			this.context = context;
			this.image = context.getResources().getDrawable(resId);
			this.resId = resId;
			this.label = label;
			initialize();
		}
		
		private void initialize() {
			createLayout();
			// The listener receives the image view, not the tile.
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(getOnStyleboxItemListener()!=null) {
						getOnStyleboxItemListener().onStyleboxItemClick(view);
					}
				}
			});
			imageView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if(getOnStyleboxItemListener()!=null) {
						getOnStyleboxItemListener().onStyleboxItemLongClick(view);
					}
					// Returning true consumes the long click even with no listener, so no normal
					// click follows it.
					return true;
				}
			});
		}
		
		private StyleboxItem createLayout() {
			this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			imageView = new ImageView(context);	
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imageView.setId(resId);
			imageView.setImageDrawable(image);
			this.addView(imageView, layoutParams);

			textView = new TextView(context);
			textView.setText(label);
			textView.setTextSize(18);
			textView.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Places the label under the view whose id is resId, which is the image view set up
			// above.
			layoutParams1.addRule(RelativeLayout.BELOW, resId);
			layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			this.addView(textView, layoutParams1);
			return this;
		}
		
		public StyleboxItem setTextColor(int textColor) {
			// A value of 0 is ignored, so fully transparent black cannot be set through this
			// method.
			if(textColor!=0) {
				textView.setTextColor(textColor);
			}
			return this;
		}
		
		public StyleboxItem setTextSize(int textSize) {
			// Zero and negative sizes are ignored. The value is passed to TextView.setTextSize in
			// its default unit.
			if(textSize>0) {
				textView.setTextSize(textSize);
			}
			return this;
		}
		
		public StyleboxItem setImageBackground(int resid) {
			// The context must be an Activity, or the cast throws ClassCastException.
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			imageView.setClickable(true);
			imageView.setBackgroundResource(resid);
			imageView.setAdjustViewBounds(true);
			// Caps the image height at a quarter of the screen width; with a 720-pixel-wide screen
			// that is 180 pixels. Adjusting view bounds keeps the image's aspect ratio under that
			// cap.
			imageView.setMaxHeight(screenWidth/4);
			return this;
		}

		private Drawable bgInDrawable;

		private Drawable bgOutDrawable;

		public StyleboxItem setImageBackground(Drawable bgInDrawable, Drawable bgOutDrawable) {
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			imageView.setAdjustViewBounds(true);
			imageView.setMaxHeight(screenWidth/4);
			// Starts in the released look. The pressed look appears only through the gesture
			// callbacks below.
			imageView.setBackgroundDrawable(bgOutDrawable);
			this.bgInDrawable = bgInDrawable;
			this.bgOutDrawable = bgOutDrawable;
			imageView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					if(event.getAction()==MotionEvent.ACTION_CANCEL) {
						imageView.setBackgroundDrawable(bgOutDrawable);
					}
					// Returning false lets the image view's own touch handling go on, so its click
					// and long-click listeners still fire.
					return false;
				}
			});
			return this;
		}
		
		/**
		 * Built when the tile is constructed, but fed events only by the touch listener from the
		 * two-drawable setImageBackground. So both drawables are set before any callback here uses
		 * them.
		 */
		private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public void onShowPress(MotionEvent e) {
				// The pressed background is shown on press and tap-up. It is restored on long
				// press, scroll, cancel, the end of a double tap or once a single tap is confirmed.
				imageView.setBackgroundDrawable(bgInDrawable);
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				imageView.setBackgroundDrawable(bgOutDrawable);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				imageView.setBackgroundDrawable(bgInDrawable);
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				imageView.setBackgroundDrawable(bgOutDrawable);
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				imageView.setBackgroundDrawable(bgOutDrawable);
				return false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				// Only the up event of the second tap restores the released look. The earlier
				// events of the double tap leave the background as it is.
				if(e.getAction()==MotionEvent.ACTION_UP) {
					imageView.setBackgroundDrawable(bgOutDrawable);
				}
				return false;
			}
			
		});

		public void setOnStyleboxItemListener(
				OnStyleboxItemListener onStyleboxItemListener) {
			this.onStyleboxItemListener = onStyleboxItemListener;
		}

		public OnStyleboxItemListener getOnStyleboxItemListener() {
			return onStyleboxItemListener;
		}

		public ImageView getImageView() {
			return imageView;
		}

		/**
		 * Both callbacks receive the tile's image view.
		 */
		public interface OnStyleboxItemListener {
			
			public void onStyleboxItemClick(View view);
			
			public void onStyleboxItemLongClick(View view);
			
		}
	}
}
