/*
 * Builds a tab host entirely in code: a vertical LinearLayout holds a TabWidget, optionally inside
 * a HorizontalScrollView, and a FrameLayout of content views, with the bar above or below the
 * content. The constructors create the layout and add the content views; setTabBarItem must come
 * afterwards to turn TabBarItem descriptors into tabs. Each tab is tagged with its index as a
 * string and shows the content view at that index modulo the content count. A tab change goes
 * through setCurrentTab, which can start direction-dependent animations. TabHost then calls the
 * listener that setTabBarItem installs, which swaps "in" and "out" styling between the old and new
 * indicators, records the new index and notifies listeners. Optional fling gestures on the content
 * views move one tab left or right.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sylaza.mobile.ui.anim.AnimationManager;
import com.sylaza.mobile.ui.anim.AnimationTool;

public class TabBar extends TabHost
{

	/**
	 * Compared against barGravity in createLayout; any value other than BAR_TOP puts the bar below
	 * the content.
	 */
	public static final int		BAR_TOP			= 0;

	public static final int		BAR_BOTTOM		= 1;

	/**
	 * Animation presets chosen through setAnimation(int).
	 */
	public static final int		ANIM_LEFT_RIGHT	= 1;

	public static final int		ANIM_SHUT_OPEN	= 2;
	
	public static final int		ANIM_ALPHA		= 3;

	private FrameLayout				frameLayout;

	private TabWidget				tabWidget;

	/**
	 * inLeft plays on the entering view when moving to a lower index, and inRight when moving to a
	 * higher one.
	 */
	private Animation				inLeft;
	private Animation				inRight;

	/**
	 * outLeft plays on the leaving view when moving to a higher index, and outRight when moving to
	 * a lower one.
	 */
	private Animation				outLeft;
	private Animation				outRight;

	private OnTabBarChangeListener	tabBarChangeListener;

	/**
	 * Built by setTabBarItem and registered with the TabHost; it applies all in/out indicator
	 * styling on each change.
	 */
	private android.widget.TabHost.OnTabChangeListener	tabChangeListener;

	private int					barGravity	= BAR_TOP;	// 控制栏体的位置(顶部还是底部)

	/**
	 * Display width in pixels, read in createLayout; a seventh of it is the minimum horizontal
	 * fling distance.
	 */
	private int					screenWidth;

	/**
	 * Read by createLayout, so the four-argument constructor assigns it and barGravity before
	 * calling createLayout.
	 */
	private boolean				isScroll	= false;

	private Context				context;

	/**
	 * The array passed to the constructor; a tab's content is found at tab index modulo its
	 * length.
	 */
	private View[]					contents;

	/**
	 * Index of the tab currently styled as "in". It is updated at the end of onTabChanged and read
	 * by setCurrentTab to pick the animation direction and by the fling handler.
	 */
	private int						currTabIndex			= 0;

	/**
	 * Set by setTabBarItem; while it is zero the fling handler's bounds checks stop any tab
	 * change.
	 */
	private int						itemCount;

	/**
	 * Turned on by setIsAnimation(true) or any setAnimation call; transitions also need
	 * AnimationManager.isAnimation() to be true.
	 */
	private boolean					isAnimation				= false;
	
	GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A horizontal travel longer than screenWidth / 7 switches one tab. For example, on a
			// 700-pixel display, a fling from x=500 to x=350 covers 150 > 100, so it goes to the
			// next tab. Nothing happens at the first or last tab.
			int index = currTabIndex;
			if (e1 != null && e2 != null) {
				if (e1.getX() - e2.getX() > screenWidth / 7) {
					// Fling left

					// 判断tab边界,是否作下一个的滑动
					if (index < itemCount - 1)
						TabBar.this.setCurrentTab(index + 1);
				} else if (e2.getX() - e1.getX() > screenWidth / 7) {
					// Fling right
					if (index > 0)
						TabBar.this.setCurrentTab(index - 1);
				}
			}

			// SimpleOnGestureListener.onFling returns false, so the fling is reported as
			// unconsumed even when the tab changed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	});

	/**
	 * 构造
	 * 
	 * @param context
	 * @param contents
	 */
	public TabBar(Context context, View[] contents)
	{
		super(context, null);
		this.context = context;
		// createLayout must run before setContents, because setContents adds views to the
		// frameLayout that createLayout creates.
		createLayout();
		setContents(contents);
	}

	/**
	 * 
	 * @param context
	 * @param contents
	 * @param isScroll
	 * @param barGravity
	 */
	public TabBar(Context context, View[] contents, boolean isScroll, int barGravity)
	{
		super(context, null);
		this.context = context;
		this.isScroll = isScroll;
		this.barGravity = barGravity;
		createLayout();
		setContents(contents);
	}

	/**
	 * 创建界面
	 */
	private void createLayout()
	{
		// Relative layout weights of the bar and the content area; the scroll view uses weight 1
		// in place of the widget's 2.
		int horWeight = 2;
		int verWeight = 23;
		
		// The context must be an Activity, or this cast throws ClassCastException.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		this.screenWidth = display.getWidth();
		
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.TOP);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = horWeight; // 设置权重
		tabWidget = new TabWidget(context);
		// TabHost.setup() looks up these fixed ids, so they must be set before setup() is called
		// at the end of this method.
		tabWidget.setId(android.R.id.tabs);
		tabWidget.setLayoutParams(layoutParams);
		LinearLayout.LayoutParams layoutParams_bc = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams_bc.weight = verWeight; // 设置权重
		frameLayout = new FrameLayout(context);
		frameLayout.setId(android.R.id.tabcontent);
		frameLayout.setLayoutParams(layoutParams_bc);

		View addView; // 设置布局
		if (this.isScroll)
		{
			LinearLayout.LayoutParams layoutParams_hsv = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams_hsv.weight = 1;

			HorizontalScrollView hsv = new HorizontalScrollView(context);
			hsv.setLayoutParams(layoutParams_hsv);
			// Stretches the widget to at least the scroll view's width when the tabs would not
			// fill it.
			hsv.setFillViewport(true);
			hsv.setHorizontalScrollBarEnabled(false);
			hsv.setVerticalScrollBarEnabled(false);
			hsv.addView(tabWidget);
			addView = hsv;
		} else
		{
			addView = tabWidget;
		}

		// The order in which views are added decides whether the bar sits above or below the
		// content.
		if (barGravity == BAR_TOP) // 位置,top或bottom
		{
			ll.addView(addView);
			ll.addView(frameLayout);
		} else
		{
			ll.addView(frameLayout);
			ll.addView(addView);
		}
		addView(ll);
		// Must follow addView(ll), because setup() finds the tab widget and content frame by id
		// among the children.
		setup();
	}


	/**
	 * Forces a change event even when tabIndex is already current, because TabHost ignores a
	 * request for the tab it already shows. It first switches to the lowest other index through
	 * super, which skips animation, and then switches back. With tabs 0..3 and tab 0 current,
	 * initCurrentTab(0) visits 1 and then 0. With a single tab there is no other index, so only
	 * the final call runs.
	 */
	public void initCurrentTab(int tabIndex)
	{
		if(getCurrentTab()==tabIndex){
			int childLength = getTabWidget().getChildCount();
			for(int i=0;i<childLength;i++){
				if(i!=tabIndex){
					super.setCurrentTab(i);
					break;
				}
			}
		}
		super.setCurrentTab(tabIndex);
	}
	
	@Override
	public void setCurrentTab(int tabIndex)
	{
		// currTabIndex still holds the previous tab here because onTabChanged updates it only
		// after super.setCurrentTab fires the change, so the comparisons below give the direction.
		if (AnimationManager.isAnimation() && isAnimation && tabIndex != currTabIndex)
		{
			if (getCurrentView() != null)
			{
				Animation currOutAnimation = null;
				Animation tabInAnimation = null;

				if (tabIndex > currTabIndex) // 索引大于当前的
				{
					currOutAnimation = outLeft;
					tabInAnimation = inRight;
				} else if (tabIndex < currTabIndex) // 索引小于当前的
				{
					currOutAnimation = outRight;
					tabInAnimation = inLeft;
				}

				// The modulo matches the tab-to-content mapping used in setTabBarItem; with 3
				// contents, tab 4 animates contents[1].
				if (getCurrentView() != contents[tabIndex % contents.length])
				{
					getCurrentView().startAnimation(currOutAnimation);
					contents[tabIndex % contents.length].startAnimation(tabInAnimation);
				} else
				{
					getCurrentView().startAnimation(currOutAnimation);
					contents[tabIndex % contents.length].startAnimation(tabInAnimation);
				}
			}
		}
		// The animations are started before the switch, so the incoming view is shown with its
		// animation already attached.
		super.setCurrentTab(tabIndex);
	}

	/**
	 * 设置标签内容
	 * 
	 * @param contents
	 */
	private void setContents(View[] contents)
	{
		int contentsLength = contents.length; // 添加内容
		for (int i = 0; i < contentsLength; i++)
		{
			View content = contents[i];
			// View.NO_ID is -1. Views without an id get |hashCode| so a TabSpec can refer to them,
			// and all views go into the frame in array order.
			if (content.getId() < 0)
			{
				content.setId(Math.abs(content.hashCode()));
			}
			frameLayout.addView(content);
		}
		this.contents = contents;
	}

	/**
	 * 
	 * @param tabBarItems
	 */
	public void setTabBarItem(final TabBarItem[] tabBarItems)
	{
		// Indicator child i is read right after addTab, so the widget must hold no earlier tabs
		// for child i to be the tab just added.
		TabSpec tabSpec = null;

		itemCount = tabBarItems.length;
		for (int i = 0; i < itemCount; i++)
		{
			TabBarItem tabBarItem = tabBarItems[i];

			// The content id must match the id given in setContents, which is the absolute hash
			// code when a view had no id. A view that already had its own id keeps it, so the
			// view's current id is used.
			int contentId = contents[i % contents.length].getId();
			switch (tabBarItem.getBarType()) // 创建tabSpec
			{
				case TabBarItem.TEXT_BAR:
					// The tag String.valueOf(i) is parsed back to the index in onTabChanged.
					tabSpec = newTabSpec(String.valueOf(i)).setIndicator(tabBarItem.getText()).setContent(contentId);
					break;
				case TabBarItem.ICON_BAR:
					tabSpec = newTabSpec(String.valueOf(i)).setIndicator(null, tabBarItem.getIcon()).setContent(contentId);
					break;
				case TabBarItem.TEXT_ICON_BAR:
					tabSpec = newTabSpec(String.valueOf(i)).setIndicator(tabBarItem.getText(), tabBarItem.getIcon()).setContent(contentId);
					break;
				case TabBarItem.DEFINE_BAR:
					// A custom indicator layout gets its index as a tag only when it has no tag
					// yet.
					if(tabBarItem.getItemLayout().getTag()==null)
						tabBarItem.getItemLayout().setTag(String.valueOf(i));
					tabSpec = newTabSpec(String.valueOf(i)).setIndicator(tabBarItem.getItemLayout()).setContent(contentId);
					break;
			}			

			addTab(tabSpec);

			View childView = tabWidget.getChildAt(i);

			
			switch (tabBarItem.getBarType())
			{
				case TabBarItem.TEXT_ICON_BAR:
					ImageView iv = (ImageView) childView.findViewById(android.R.id.icon);
					// Limits the icon to half the indicator's layout height; setAdjustViewBounds
					// keeps its aspect ratio.
					int height = childView.getLayoutParams().height;
					iv.setAdjustViewBounds(true);
					iv.setMaxHeight(height / 2);
					break;
				case TabBarItem.DEFINE_BAR:
					// A custom layout must contain views with android.R.id.icon and
					// android.R.id.title, which are filled from the item's icon and text.
					ImageView iv2 = (ImageView) childView.findViewById(android.R.id.icon);
					iv2.setImageDrawable(tabBarItem.getIcon());
					TextView tv2 = (TextView) childView.findViewById(android.R.id.title);
					tv2.setText(tabBarItem.getText());
					break;
			}

			// 设置初始值
			if (tabBarItem.getOutTextColor() != 0)
			{
				TextView tv = (TextView) childView.findViewById(android.R.id.title);
				tv.setTextColor(tabBarItem.getOutTextColor());
			}

			// A background color takes precedence; the drawable is used only when the color is 0.
			if (tabBarItem.getOutBackgroundColor() != 0)
			{
				childView.setBackgroundColor(tabBarItem.getOutBackgroundColor());
			} else if (tabBarItem.getOutBackgroundDrawable() != null)
			{
				childView.setBackgroundDrawable(tabBarItem.getOutBackgroundDrawable());
			}

			// 左右边距设为-3
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) childView.getLayoutParams();
			// Negative margins make neighbouring indicators overlap by 3 pixels on each side.
			lp.leftMargin = -3;
			lp.rightMargin = -3;
			childView.setLayoutParams(lp);

		}

		// 添加事件
		tabChangeListener = new OnTabChangeListener()
		{

			@Override
			public void onTabChanged(String tabId)
			{
				// tabId is the index string given to newTabSpec in the loop above.
				int tabIndex = Integer.parseInt(tabId);
				TabBarItem tabBarItem = tabBarItems[tabIndex]; // 得到旧的和当前的tabBarItem
				// currTabIndex still names the previous tab, so this is the item that loses its
				// "in" styling.
				TabBarItem oldTabBarItem = tabBarItems[currTabIndex];

				View childView = tabWidget.getChildAt(tabIndex); // 通过index获得旧的和当前的widget.
				View oldChildView = tabWidget.getChildAt(currTabIndex);

				// 取得各元件:text_title和icon
				TextView tv = (TextView) childView.findViewById(android.R.id.title);
				ImageView iv = (ImageView) childView.findViewById(android.R.id.icon);

				TextView otv = (TextView) oldChildView.findViewById(android.R.id.title);
				ImageView oiv = (ImageView) oldChildView.findViewById(android.R.id.icon);

				// 字体颜色
				if (tabBarItem.getInTextColor() != 0)
				{
					tv.setTextColor(tabBarItem.getInTextColor());
				}

				if (oldTabBarItem.getOutTextColor() != 0)
				{
					otv.setTextColor(oldTabBarItem.getOutTextColor());
				}

				// icon图片
				if (tabBarItem.getInIcon() != null)
				{
					iv.setImageDrawable(tabBarItem.getInIcon());
				}

				if (oldTabBarItem.getOutIcon() != null)
				{
					oiv.setImageDrawable(oldTabBarItem.getOutIcon());
				}

				// 背景颜色
				if (tabBarItem.getInBackgroundColor() != 0)
				{
					childView.setBackgroundColor(tabBarItem.getInBackgroundColor());
				} else if (tabBarItem.getInBackgroundDrawable() != null)
				{
					childView.setBackgroundDrawable(tabBarItem.getInBackgroundDrawable());
				}

				if (oldTabBarItem.getOutBackgroundColor() != 0)
				{
					oldChildView.setBackgroundColor(oldTabBarItem.getOutBackgroundColor());
				} else if (oldTabBarItem.getOutBackgroundDrawable() != null)
				{
					oldChildView.setBackgroundDrawable(oldTabBarItem.getOutBackgroundDrawable());
				}

				// Read after the styling is done, so the next change treats this tab as the old
				// one.
				currTabIndex = getCurrentTab(); // 记录标签index
				
				if (tabBarChangeListener != null)  //事件接口调用
				{
					// The bar-level listener runs before the item's own listener.
					tabBarChangeListener.onTabBarChanged(tabIndex);
				}
				
				if(tabBarItem.getTabBarItemListener()!=null) //实现接口事件
				{					
					// Receives the content view at tabIndex together with the index.
					tabBarItem.getTabBarItemListener().onTabBarItemClick(contents[tabIndex], tabIndex);
				}
			}
		};
		setOnTabChangedListener(tabChangeListener);

	}

	/**
	 * Returns the widget built in createLayout.
	 */
	@Override
	public TabWidget getTabWidget()
	{
		return tabWidget;
	}
	
	public FrameLayout getFrameLayout()
	{
		return frameLayout;
	}

	public TabBar setTabBarBackgroundColor(int color)
	{
		this.getTabWidget().setBackgroundColor(color);
		return this;
	}
	
	public TabBar setTabBarSetPadding(int aPaddingLeft,int aPaddingTop, int aRight,int aBottom)
	{
		// Applies only to indicators that exist now, so it takes effect only if called after
		// setTabBarItem.
		int childViews = tabWidget.getChildCount();
		for (int i = 0; i < childViews; i++)
		{
			View child = tabWidget.getChildAt(i);
			child.setPadding(aPaddingLeft, aPaddingTop, aRight, aBottom);
		}
		return this;
	}
	
	/**
	 * 创建指示器,当前返回null
	 * @return
	 */
	public View createTabCndicator() 
	{
        return null;
	}
	
	
	
	/**
	 * 动画:控制过渡动画是否有效
	 * 
	 * @param isAnimation
	 */
	public void setIsAnimation(boolean isAnimation)
	{
		this.isAnimation = isAnimation;
		// Default animations are created only when none have been set yet, which is detected
		// through inLeft being null.
		if (isAnimation && inLeft == null)
		{
			initAnimation();
		}
	}

	/**
	 * 初始化Animation,并应用默认的动画
	 */
	public void initAnimation()
	{
		// Platform slide animations; the boolean argument selects the side they slide from or to.
		inLeft = AnimationUtils.makeInAnimation(context, false);
		inRight = AnimationUtils.makeInAnimation(context, true);

		outLeft = AnimationUtils.makeOutAnimation(context, true);
		outRight = AnimationUtils.makeOutAnimation(context, false);
	}

	/**
	 * 设置动画
	 * 
	 * @param inLeft
	 * @param inRight
	 * @param outLeft
	 * @param outRight
	 */
	public void setAnimation(Animation inLeft, Animation inRight, Animation outLeft, Animation outRight)
	{
		this.inLeft = inLeft;
		this.inRight = inRight;
		this.outLeft = outLeft;
		this.outRight = outRight;
		// Supplying animations also enables them.
		this.isAnimation = true;
	}

	/**
	 * 
	 * @param in
	 * @param out
	 */
	public void setAnimation(Animation in, Animation out)
	{
		// The same animation is used for both directions.
		setAnimation(in, in, out, out);
	}

	/**
	 * 
	 * @param animType
	 */
	public void setAnimation(int animType)
	{
		// An unknown type leaves the four animation fields unchanged but still enables animation.
		switch (animType)
		{
			case ANIM_LEFT_RIGHT:
				inLeft = AnimationTool.createInLeft();
				inRight = AnimationTool.createInRight();
				outLeft = AnimationTool.createOutLeft();
				outRight = AnimationTool.createOutRight();
				break;
			case ANIM_SHUT_OPEN:
				inLeft = AnimationTool.createOpen();
				inRight = AnimationTool.createOpen();
				outLeft = AnimationTool.createShut();
				outRight = AnimationTool.createShut();
				break;
			case ANIM_ALPHA:
				inLeft = AnimationTool.createInAlpha();
				inRight = AnimationTool.createInAlpha();
				outLeft = AnimationTool.createOutAlpha();
				outRight = AnimationTool.createOutAlpha();
				break;
		}
		this.isAnimation = true;
	}

	/**
	 * 
	 * @param l
	 */
	public void setOnTabBarChangedListener(OnTabBarChangeListener l)
	{
		tabBarChangeListener = l;
	}

	public void setGesture(boolean isGesture)
	{
		if (isGesture)
		{
			// Replaces any touch listener already on each content view; passing false clears all
			// of them.
			int contentsLength = contents.length;
			for (int i = 0; i < contentsLength; i++)
			{
				contents[i].setOnTouchListener(new OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// The content handles the touch itself first (clicks, scrolling); the detector's
						// onDown keeps the gesture coming for content that takes no touches.
						return v.onTouchEvent(event) | gestureDetector.onTouchEvent(event);
					}
				});
			}
		} else
		{
			int contentsLength = contents.length;
			for (int i = 0; i < contentsLength; i++)
			{
				contents[i].setOnTouchListener(null);
			}
		}
	}

	/**
	 * Notified with the new index after the indicator styling has been updated.
	 */
	public static abstract class OnTabBarChangeListener
	{

		public abstract void onTabBarChanged(int tabIndex);
	}

	/**
	 * tabBarItem
	 */
	public static class TabBarItem
	{
		/**
		 * Bar type constants that setTabBarItem switches on to choose the indicator form.
		 */
		public static final int		TEXT_BAR		= 1;

		public static final int		ICON_BAR		= 2;

		public static final int		TEXT_ICON_BAR	= 3;
		
		public static final int		DEFINE_BAR		= 4;

		/**
		 * A value of 0 means unset for every color field, and the matching drawable or no change
		 * applies.
		 */
		private int				inTextColor				= 0;

		private int				outTextColor			= 0;

		private int				inBackgroundColor		= 0;

		private int				outBackgroundColor		= 0;

		private Drawable		inBackgroundDrawable;

		private Drawable		outBackgroundDrawable;

		private Drawable		inIcon;

		private Drawable		outIcon;

		private int				barType;

		private String			text;

		private Drawable		icon;

		private View			itemLayout;
		
		private OnTabBarItemListener tabBarItemListener;	
		
		/**
		 * The layout itself becomes the indicator; text and icon are written into its title and
		 * icon children.
		 */
		public TabBarItem(String text, Drawable icon, View itemLayout)
		{
			super();
			this.text = text;
			this.icon = icon;
			this.itemLayout = itemLayout;
			this.barType = DEFINE_BAR;
		}

		public TabBarItem(String text)
		{
			super();
			this.text = text;
			this.barType = TEXT_BAR;
		}

		public TabBarItem(Drawable icon)
		{
			super();
			this.icon = icon;
			this.barType = ICON_BAR;
		}

		public TabBarItem(String text, Drawable icon)
		{
			super();
			this.text = text;
			this.icon = icon;
			this.barType = TEXT_ICON_BAR;
		}

		public int getBarType()
		{
			return barType;
		}
		
		public String getText()
		{
			return text;
		}

		public Drawable getIcon()
		{
			return icon;
		}
		
		public View getItemLayout()
		{
			return itemLayout;
		}
		
		/**
		 * "In" values apply when the tab becomes current; "out" values apply when it stops being
		 * current and when tabs are created.
		 */
		public TabBarItem setTextColor(int inTextColor, int outTextColor)
		{
			this.inTextColor = inTextColor;
			this.outTextColor = outTextColor;
			return this;
		}

		public TabBarItem setBackgroundColor(int inBackgroundColor, int outBackgroundColor)
		{
			this.inBackgroundColor = inBackgroundColor;
			this.outBackgroundColor = outBackgroundColor;
			return this;
		}

		public TabBarItem setBackgroundDrawable(Drawable inBackgroundDrawable, Drawable outBackgroundDrawable)
		{
			this.inBackgroundDrawable = inBackgroundDrawable;
			this.outBackgroundDrawable = outBackgroundDrawable;
			return this;
		}

		/**
		 * These icons are applied only on tab changes; the initial icon comes from the
		 * constructor.
		 */
		public TabBarItem setIcon(Drawable inIcon, Drawable outIcon)
		{
			this.inIcon = inIcon;
			this.outIcon = outIcon;
			return this;
		}

		public int getInTextColor()
		{
			return inTextColor;
		}

		public int getOutTextColor()
		{
			return outTextColor;
		}

		public int getInBackgroundColor()
		{
			return inBackgroundColor;
		}

		public int getOutBackgroundColor()
		{
			return outBackgroundColor;
		}

		public Drawable getInBackgroundDrawable()
		{
			return inBackgroundDrawable;
		}

		public Drawable getOutBackgroundDrawable()
		{
			return outBackgroundDrawable;
		}

		public Drawable getInIcon()
		{
			return inIcon;
		}

		public Drawable getOutIcon()
		{
			return outIcon;
		}

		public OnTabBarItemListener getTabBarItemListener() 
		{
			return tabBarItemListener;
		}

		public void setTabBarItemListener(OnTabBarItemListener tabBarItemListener) 
		{
			this.tabBarItemListener = tabBarItemListener;
		}



		public interface OnTabBarItemListener
		{
			public void onTabBarItemClick(View contentView,int tabIndex);
		}

	}
}
