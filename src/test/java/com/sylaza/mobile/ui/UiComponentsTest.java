/*
 * Each test builds one UI component on a Robolectric activity and uses it the way a user would.
 * Where child positions matter, it forces layout with measure and layout, then acts through clicks
 * or the component's own methods and checks visibility, tags, adapter counts, layout params or
 * child order. tagged makes plain TextViews that are told apart by tag. The tab bar tests swap in
 * two empty shadows so that the framework's TabHost and TabSpec code runs.
 */
package com.sylaza.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.TabHost;
import android.widget.TextView;

import com.sylaza.mobile.R;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.ui.view.FlipperLayout;
import com.sylaza.mobile.ui.view.SlidingMenu;
import com.sylaza.mobile.ui.build.dialog.DefineAlertDialog;
import com.sylaza.mobile.ui.build.view.gallery.SimpleGallery;
import com.sylaza.mobile.ui.build.view.listview.SimpleListView;
import com.sylaza.mobile.ui.build.view.progressbar.SimpleProgressBar;
import com.sylaza.mobile.ui.comp.menu.PathMenu;
import com.sylaza.mobile.ui.comp.menu.StyleboxView;
import com.sylaza.mobile.ui.comp.menu.TabBar;
import com.sylaza.mobile.ui.comp.view.LevelFlipperLayout;

@RunWith(RobolectricTestRunner.class)
public class UiComponentsTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Returns a bare TextView whose tag alone identifies it in later assertions.
	 */
	private static View tagged(Activity activity, String tag) {
		View view = new TextView(activity);
		view.setTag(tag);
		return view;
	}

	@Test
	public void listBuilderShowsItsRowsInADialogAndMarksTheClickedRow() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String name : new String[] { "太原", "大同" }) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", name);
			rows.add(row);
		}
		// Each row is a map with a "name" key. The list is expected to show that value in
		// android.R.id.text1.
		SimpleListView builder = new SimpleListView(activity).setValues(rows);
		AlertDialog dialog = new DefineAlertDialog(builder).create();
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = builder.getListView();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(2, list.getAdapter().getCount());
		// measure(0, 0) passes UNSPECIFIED specs of size 0. The 400 by 400 layout then creates the
		// row views, so getChildAt(1) is the second row.
		list.measure(0, 0);
		list.layout(0, 0, 400, 400);
		View second = list.getChildAt(1);
		assertEquals("大同", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
		// Clicking row 1 must leave that row's view stored as the list's tag.
		list.performItemClick(second, 1, 1);
		assertSame(second, list.getTag());
	}

	@Test
	public void galleryWithOneViewShowsItOnceAtTheSelectedPosition() {
		TextView only = new TextView(activity);
		only.setText("太原");
		only.setLayoutParams(new Gallery.LayoutParams(100, 50));
		Gallery gallery = (Gallery) new SimpleGallery(activity).setAdapter(new View[] { only }).build();
		gallery.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		gallery.layout(0, 0, 480, 100);
		assertSame(only, gallery.getChildAt(0));
		// The view is 100 px wide in an exactly measured 480 px gallery, so the selected view sits
		// centred at left (480 - 100) / 2 = 190.
		assertEquals((480 - 100) / 2, only.getLeft());
		// Even with one source view the gallery shows more than one child. Every other child must
		// be a different view object, each 100 px wide.
		assertTrue(gallery.getChildCount() > 1);
		for (int i = 1; i < gallery.getChildCount(); i++) {
			assertTrue(gallery.getChildAt(i) != only);
			assertEquals(100, gallery.getChildAt(i).getWidth());
		}
	}

	@Test
	public void progressBarBuilderReturnsTheLayoutItWasPutIn() {
		LinearLayout layout = new LinearLayout(activity);
		ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		layout.addView(bar);
		View built = new SimpleProgressBar(activity).setLayout(layout).setProgressBar(bar).setMax(50)
				.setVisibility(View.VISIBLE).build();
		// When the bar has a parent, build returns that parent layout and applies the max of 50. A
		// bar with no parent is returned itself.
		assertSame(layout, built);
		assertEquals(50, bar.getMax());
		// a bar that is in no layout comes back bare
		ProgressBar lone = new ProgressBar(activity);
		assertSame(lone, new SimpleProgressBar(activity).setProgressBar(lone).build());
	}

	@Test
	public void pathMenuOpensItsItemsAndReportsTheClickedOne() {
		// Built with three item drawables plus one more. The menu stays INVISIBLE until openMenu,
		// and clicking child 1 reports position 1 and closes the menu.
		PathMenu menu = new PathMenu(activity.getWindow(), activity,
				new int[] { R.drawable.map_click, R.drawable.map_target, R.drawable.map_self }, R.drawable.map_bubble_ok_icon);
		activity.setContentView(menu);
		final int[] clicked = { -1 };
		menu.setOnButtonClickListener(new PathMenu.OnButtonClickListener() {
			public void onButtonClick(View view, int position) {
				clicked[0] = position;
			}
		});
		assertEquals(View.INVISIBLE, menu.getVisibility());
		menu.openMenu(200, 400);
		assertTrue(menu.isOpen());
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.getChildAt(1).performClick();
		assertEquals(1, clicked[0]);
		assertFalse(menu.isOpen());
	}

	@Test
	public void styleboxAddsAndRemovesItemsAndReportsATappedIcon() {
		final List<String> clicks = new ArrayList<String>();
		StyleboxView.StyleboxItem[] items = new StyleboxView.StyleboxItem[2];
		for (int i = 0; i < 2; i++) {
			items[i] = new StyleboxView.StyleboxItem(activity, R.drawable.map_click, "item" + i);
		}
		StyleboxView box = new StyleboxView(activity, items);
		StyleboxView.StyleboxItem third = new StyleboxView.StyleboxItem(activity, R.drawable.map_self, "item2");
		third.setOnStyleboxItemListener(new StyleboxView.StyleboxItem.OnStyleboxItemListener() {
			public void onStyleboxItemClick(View view) {
				clicks.add("click");
			}

			public void onStyleboxItemLongClick(View view) {
			}
		});
		box.addItem(third);
		// Two items, plus third, minus index 0, leaves two, with third at position 1. Tapping
		// third's image view calls its listener once.
		box.removeItem(0);
		assertEquals(2, box.getAdapter().getCount());
		assertEquals(1, box.getItemPosition(third.getImageView()));
		third.getImageView().performClick();
		assertEquals(1, clicks.size());
	}

	@Test
	public void levelFlipperShowsPagesByPathAndFlipsWithinALevel() {
		LevelFlipperLayout flipper = new LevelFlipperLayout(activity);
		View a = tagged(activity, "a"), b = tagged(activity, "b"), c = tagged(activity, "c");
		flipper.addView("main", a);
		flipper.addView("main", b);
		// The "@@" in the path puts c in a nested level "sub" under "main". In each level only the
		// first page added is VISIBLE and later ones are GONE.
		flipper.addView("main@@sub", c);
		assertEquals(View.VISIBLE, a.getVisibility());
		assertEquals(View.GONE, b.getVisibility());

		flipper.showView("main", b);
		assertSame(b, flipper.getCurrView());
		assertEquals(View.GONE, a.getVisibility());
		flipper.showNext();
		// after b comes the nested level "sub", whose visible page is c
		assertSame(c, flipper.getCurrView());
		// From c, showNext wraps back to a, the first page of "main".
		flipper.showNext();
		assertSame(a, flipper.getCurrView());
		assertEquals(1, flipper.getChildCount("main@@sub"));
		flipper.clearFlipper("main@@sub");
		// Clearing the nested level leaves the flipper itself with two children.
		assertEquals(2, flipper.getChildCount());
	}

	/** Robolectric's own TabHost and TabSpec shadows keep tabs in a list; these let the real ones run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void tabBarSwitchesContentAndColoursTheSelectedTab() {
		View[] pages = { tagged(activity, "p0"), tagged(activity, "p1") };
		TabBar bar = new TabBar(activity, pages);
		activity.setContentView(bar);
		TabBar.TabBarItem first = new TabBar.TabBarItem("首页").setTextColor(0xff0000ff, 0xff000000);
		TabBar.TabBarItem second = new TabBar.TabBarItem("我的").setTextColor(0xff0000ff, 0xff000000);
		bar.setTabBarItem(new TabBar.TabBarItem[] { first, second });
		bar.setCurrentTab(1);
		assertSame(pages[1], bar.getCurrentView());
		TextView title = (TextView) bar.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		// The title of the selected tab must take the first colour passed to setTextColor.
		assertEquals(0xff0000ff, title.getCurrentTextColor());
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void tabBarShowsContentThatHasItsOwnId() {
		View[] pages = { tagged(activity, "p0"), tagged(activity, "p1") };
		// Pages that carry ids of their own must still be shown by the tab bar.
		pages[0].setId(View.generateViewId());
		pages[1].setId(View.generateViewId());
		TabBar bar = new TabBar(activity, pages);
		activity.setContentView(bar);
		bar.setTabBarItem(new TabBar.TabBarItem[] { new TabBar.TabBarItem("首页"), new TabBar.TabBarItem("我的") });
		bar.setCurrentTab(1);
		assertSame(pages[1], bar.getCurrentView());
	}

	@Test
	public void slidingMenuOverlaysTheFlipperAndGivesItBack() {
		final FlipperLayout flipper = new FlipperLayout(activity);
		// The proxy answers only getActivity and getFlipperLayout; every other IWadeMobile method
		// returns null.
		IWadeMobile mobile = (IWadeMobile) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWadeMobile.class }, (proxy, method, args) -> method.getName().equals("getActivity")
						? activity : method.getName().equals("getFlipperLayout") ? flipper : null);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(flipper);
		View side = new TextView(activity);
		SlidingMenu menu = new SlidingMenu(mobile, side);
		root.addView(menu);
		// With 0.5 as the first argument, the side view gets width / 2 and a left margin of the
		// remainder. For example, a 481 px display gives a width of 240 and a margin of 241.
		// Opening puts the menu on top of root, and closing puts the flipper back as the last
		// child.
		menu.openSlidingMenu(0.5, 1, 1, 0);
		assertTrue(menu.isOpen());
		assertSame(menu, root.getChildAt(root.getChildCount() - 1));
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) side.getLayoutParams();
		assertEquals(width / 2, params.width);
		assertEquals(width - width / 2, params.leftMargin);
		menu.closeSlidingMenu();
		assertFalse(menu.isOpen());
		assertSame(flipper, root.getChildAt(root.getChildCount() - 1));
	}
}
