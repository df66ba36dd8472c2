/*
 * Manages a FrameLayout whose children are grouped into a tree of named flippers, so that one
 * child per flipper is shown at a time. Flipper paths are segments joined by "@@". Each level of
 * the tree maps child tags either to a shared placeholder, which marks a leaf view, or to a nested
 * table, which is a sub-flipper. A separate map keyed "path@@tag" records which entry at each
 * level is VISIBLE, and resolving an entry that is itself a flipper descends to that flipper's
 * visible entry. Views are registered with addView(path, child), showNext and showPrevious step
 * within currPath, and showView(int) applies the choice with the optional in and out animations.
 */
package com.sylaza.mobile.ui.comp.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.sylaza.mobile.util.HashTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LevelFlipperLayout extends FrameLayout {
	private final String TAG = LevelFlipperLayout.class.getSimpleName();
	private final String separator = "@@";
	private String currPath;
	private String searchPath;
	private Context context;
	/**
	 * Root of the flipper tree; each value is either another HashTable or the shared placeholder
	 * object.
	 */
	private HashTable hiberarchy = new HashTable();
	private HashMap<String, Integer> visible = new HashMap<String, Integer>();
	private View currView;
	/**
	 * The same placeholder is stored as the value for every leaf view, which is how leaves are
	 * told apart from nested flippers.
	 */
	private Object object = new Object();
	private LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	private Animation inAnim;
	private Animation outAnim;
	/**
	 * Keyed by animation resource id so repeated setAnimation calls reuse the same loaded
	 * Animation objects.
	 */
	private Map<Integer, Animation> animCache = new HashMap<Integer, Animation>();
	private boolean wrapEnabled = true;
	GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					int width =0;
					if(context instanceof Activity){
						width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
						// A fling counts only when horizontal travel exceeds a seventh of the
						// display width, e.g. 1080 px gives 154 px. Right-to-left goes to the next
						// entry and left-to-right to the previous one. Nothing happens when the
						// context is not an Activity.
						if (e1.getX() - e2.getX() > (width / 7)) {
							showNext();
						} else if (e2.getX() - e1.getX() > (width / 7)) {
							showPrevious();
						}       
					}
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});
	public LevelFlipperLayout(Context context) {
		super(context);
		this.context = context;
	}
	
	public LevelFlipperLayout(Context context, boolean enabled){
		this(context);
		this.wrapEnabled = enabled;
	}
	public LevelFlipperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	public LevelFlipperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

	}
	
	/**
	 * Only drops the stored animations, so later switches change visibility without animating.
	 */
	public void clearAnimation(){
		inAnim=null;
		outAnim=null;
	}
	
	public void setAnimation(int inAnim,int outAnim){
		if(animCache.get(inAnim)==null){
			animCache.put(inAnim, AnimationUtils.loadAnimation(context, inAnim));
		}
		if(animCache.get(outAnim)==null){
			animCache.put(outAnim, AnimationUtils.loadAnimation(context, outAnim));
		}
		this.inAnim=animCache.get(inAnim);
		this.outAnim=animCache.get(outAnim);
	}

	/**
	 * Finds the entry marked VISIBLE in currPath's flipper, marks it GONE and moves one index
	 * forward. With none marked, i stays -1 and the first entry is chosen.
	 */
	public void showNext() {
		HashTable<String, ?> flipper = searchFlipper(currPath);
		if(flipper!=null){
			int i=-1;
			int j = flipper.size();
			for (int k = 0; k < j; k++) {
				String key = flipper.indexOf(k);
				if(visible.get(currPath+separator+key)!=null && visible.get(currPath+separator+key)==View.VISIBLE){
					i = k;
					visible.put(currPath+separator+key, View.GONE);	
					break;
				}
			}
			View nextView=null;
			// Example with three entries and index 2 visible: i becomes 3, so with wrapping on it
			// goes back to 0, and with it off it stays on 2.
			if(++i<flipper.size()){
				String obj = flipper.indexOf(i);
				nextView = searchViewByTag(currPath, obj);
			}else if(wrapEnabled){
				i=0;
				//get first view
				String obj = flipper.indexOf(i);
				nextView = searchViewByTag(currPath, obj);
			}else{
				i=flipper.size()-1;
			}
			
			// The visible map is updated even when no view is found, so with wrap off at the end,
			// the last entry stays marked VISIBLE and the screen does not change.
			String obj = flipper.indexOf(i);
			visible.put(currPath+separator+obj, View.VISIBLE);
			
			if(nextView!=null){
				// The view may come from a nested flipper, resolved through that flipper's visible
				// entry.
				showView(indexOfChild(nextView));
			}	
		}else{
			Log.e(TAG, currPath+" flipper is null");
		}
	}

	public void showPrevious() {
		HashTable<String, ?> flipper = searchFlipper(currPath);
		if(flipper!=null){
			int i=-1;
			int j = flipper.size();
			for (int k = 0; k < j; k++) {
				String key = flipper.indexOf(k);
				if(visible.get(currPath+separator+key)!=null && visible.get(currPath+separator+key)==View.VISIBLE){
					i = k;
					visible.put(currPath+separator+key, View.GONE);
					break;
				}
			}
			// A visible index 0 becomes -1 here and takes the wrap branch; with nothing visible,
			// the first entry is used.
			i=(i<0)?0:--i;
			View preView=null;
			if(i>=0){
				String obj = flipper.indexOf(i);
				preView = searchViewByTag(currPath, obj);
			}else if(wrapEnabled){
				i=flipper.size()-1;
				String obj = flipper.indexOf(i);
				preView = searchViewByTag(currPath, obj);
			}else{
				i=0;
			}
			String obj = flipper.indexOf(i);
			visible.put(currPath+separator+obj, View.VISIBLE);
			
			if(preView!=null){
				showView(indexOfChild(preView));
			}	
		}else{
			Log.e(TAG, currPath+" flipper is null");
		}
	}
	
	public void showView(View view) {
		int index = indexOfChild(view);
		showView(index);
	}
	
	/**
	 * Shows the child at index and hides only the children that are currently visible, so an index
	 * of -1 hides all of them. The out animation plays on each child being hidden.
	 */
	private void showView(int index){
		int j = getChildCount();
		for (int i = 0; i < j; i++) {
			View child = getChildAt(i);
			if (i == index) {
				if (inAnim != null) {
					child.startAnimation(inAnim);
				}
				child.setVisibility(View.VISIBLE);
				currView = child;
			} else if (child.getVisibility() == View.VISIBLE) {
				if (outAnim != null) {
					child.startAnimation(outAnim);
				}
				child.setVisibility(View.GONE);
			}
		}
		
	}

	public void showView(String flipperPath, View view) {
		
		if(flipperPath.indexOf("@@")>-1){
			currPath = flipperPath.substring(0, flipperPath.indexOf("@@"));
		}else{
			currPath = flipperPath;
		}
		// The view's tag must be set because it is appended as the last segment.
		String[] paths = (flipperPath+separator+view.getTag().toString()).split("@@");
		String tmpPath = paths[0];
		for(int i=1;i<paths.length;i++){
			HashTable flipper = searchFlipper(tmpPath);
			int index = flipper.indexOf(paths[i]);
			if(index>-1){
				int j = flipper.size();
				for (int k = 0; k < j; k++) {
					Object obj = flipper.indexOf(k);
					if(index==k){
						visible.put(tmpPath+separator+obj, View.VISIBLE);
					}else{
						visible.put(tmpPath+separator+obj, View.GONE);
					}
				}
			}
			tmpPath+=separator+paths[i];
		}
		showView(view);
	}

	/**
	 * Resolves the stored visible entry of the given flipper to a view and shows it; if none
	 * resolves, index -1 hides every visible child. currPath is updated only afterwards.
	 */
	public void switchFlipper(String flipperPath){
		int index = searchVisible(flipperPath);
		View view = (index>-1)?searchViewByTag(flipperPath, searchFlipper(flipperPath).indexOf(index).toString()):null;
		showView((view==null)?-1:indexOfChild(view));
		currPath = flipperPath;
	}
	
	public void addView(String flipperPath, View child) {
		addView(flipperPath, child, params);
	}
	
	/**
	 * Creates any missing levels of the path, adds the child to this layout once and registers its
	 * tag. The first entry of a flipper starts visible and later ones start hidden, so each new
	 * flipper shows its first view.
	 */
	public void addView(String flipperPath, View child,
			ViewGroup.LayoutParams params) {
		HashTable flipper = createFlipper(flipperPath);
		if (flipper == null) {
			Log.e(TAG, "addView error :" + flipperPath + " flipper is null");
			return;
		}

		if (indexOfChild(child) < 0) {
			addView(child, params);
		}
		
		flipper.put(child.getTag(), object);
		
		if(flipper.size()==1){
			visible.put(flipperPath+separator+child.getTag(),View.VISIBLE);	
			child.setVisibility(View.VISIBLE);
		}else{
			visible.put(flipperPath+separator+child.getTag() ,View.GONE);
			child.setVisibility(View.GONE);
		}
		child.setLongClickable(true);
	}

	public void clearAll() {
		hiberarchy.clear();
		visible.clear();
		super.removeAllViews();
	}

	/**
	 * Removes the child views whose tags are direct keys of this flipper and empties it. It then
	 * drops each visible entry whose key starts with the path, and unlinks the flipper from its
	 * parent when the path has more than one segment.
	 */
	public void clearFlipper(String flipperPath) {
		HashTable flipper = searchFlipper(flipperPath);
		int j = (flipper==null)?0:flipper.size();
		for (int i = 0; i < j; i++) {
			Object obj = flipper.indexOf(i);
			View view = findViewWithTag(obj);
			removeView(view);
		}
		if (flipper != null) {
			flipper.clear();
			clearVisible(flipperPath);
			if(flipperPath.indexOf("@@")>-1){
				flipper = searchFlipper(flipperPath.substring(0, flipperPath.lastIndexOf("@@")));
				flipper.remove(flipperPath.substring(flipperPath.lastIndexOf("@@")+separator.length()));
			}	
		}
	}

	/**
	 * Removes the view with this tag from the layout even when the flipper does not exist; the
	 * table and visible entries are touched only when it does.
	 */
	public void clearView(String flipperPath, String url) {
		HashTable flipper = searchFlipper(flipperPath);
		View view = findViewWithTag(url);
		removeView(view);
		if (flipper != null) {
			flipper.remove(url);
		    visible.remove(flipperPath+separator+url);
		}
	}
	
	private void clearVisible(String key){
		Iterator<String> iterator = visible.keySet().iterator();
		while(iterator.hasNext()){
			String vKey = iterator.next();
			if(vKey.startsWith(key)){
				iterator.remove();
			}
		}
	}
	/**
	 * Walks the path one segment at a time from the root and returns null as soon as a segment has
	 * no nested table.
	 */
	public HashTable<String, ?> searchFlipper(String flipperPath) {
		String[] paths = flipperPath.split("@@");
		HashTable obj = hiberarchy;
		for (String path : paths) {
			obj = (HashTable) obj.get(path);
			if (!(obj instanceof HashTable)) {
				obj = null;
				break;
			}
		}
		return obj;
	}

	/**
	 * Works like searchFlipper but inserts an empty table for each missing segment, so it returns
	 * a flipper for the path.
	 */
	public HashTable createFlipper(String flipperPath) {
		String[] paths = flipperPath.split("@@");
		HashTable obj = hiberarchy;
		HashTable tmp;
		for (String path : paths) {
			tmp = (HashTable) obj.get(path);
			if (!(tmp instanceof HashTable)) {
				tmp = new HashTable();
				obj.put(path, tmp);
			}
			obj = tmp;
		}
		return obj;
	}

	public int searchVisible(String flipperPath){
		HashTable flipper = searchFlipper(flipperPath);
		return searchVisible(flipperPath, flipper);
	}
	
	/**
	 * Returns the position of the first entry marked VISIBLE in the given table, or -1.
	 */
	private int searchVisible(String flipperPath,HashTable flipper) {
		int j = flipper.size();
		for (int i = 0; i < j; i++) {
			Object obj = flipper.indexOf(i);
			if(visible.get(flipperPath+separator+obj)!=null && visible.get(flipperPath+separator+obj)==View.VISIBLE){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * A tag that names a child view is returned directly. Otherwise, if it names a nested flipper,
	 * the lookup recurses into that flipper's visible entry, e.g. path "a" with tag "b" holding a
	 * visible "c" resolves to the child tagged "c". searchPath is left at the deepest path tried.
	 */
	public View searchViewByTag(String flipperPath, String url) {
		View view = findViewWithTag(url);
		if (view == null) {
			HashTable flipper = searchFlipper(flipperPath);
			if (flipper.get(url) instanceof HashTable) {
				flipper = (HashTable) flipper.get(url);
				searchPath=flipperPath+separator+url;
				int index = searchVisible(searchPath, flipper);
				if(index>-1){
					view = searchViewByTag(searchPath, flipper.indexOf(index).toString());
				}else{
					view = null;
				}
				
			} else {
				return null;
			}
		}
		return view;
	}

	/**
	 * Position of the tag within the flipper's ordering, the same index used by showNext and
	 * showPrevious.
	 */
	public int indexOfView(String flipperPath, String url){
		HashTable flipper = searchFlipper(flipperPath);
		return flipper.indexOf(url);
	}
	
	public View getCurrView() {
		return currView;
	}

	public String getCurrPath() {
		return currPath;
	}
	public void setWrapEnabled(boolean enabled) {
		this.wrapEnabled = enabled;
	}
	
	public int getChildCount(String flipperPath){
		HashTable  flipper = searchFlipper(flipperPath);
		return (flipper==null)?0:flipper.size();
	}
	
	public void print() {
		StringBuilder sb = new StringBuilder();
		print(hiberarchy, sb);
		Log.d(TAG, "******************");
		Log.d(TAG, "visible=" + visible.toString());
		Log.d(TAG, "******************");
		Log.d(TAG, "******************");
		Log.d(TAG, "currPath=" + currPath);
		Log.d(TAG, "******************");
	}
	
	/**
	 * Logs each level with one more four-character marker as indent, and leaf entries get an "@"
	 * prefix. The marker is trimmed after returning from a nested table so that its siblings keep
	 * their depth.
	 */
	private void print(HashTable hiberarchy,StringBuilder sb){
		int j = hiberarchy.size();
		sb.append("————");
		for(int i=0;i<j;i++){
			Object obj = hiberarchy.indexOfValue(i);
			if(obj instanceof HashTable){
				Log.d(TAG,sb.toString() + hiberarchy.indexOf(i) + ":"
						+ hiberarchy.get(hiberarchy.indexOf(i)));
				print((HashTable)obj,sb);
				sb.setLength(sb.length()-4);
			}else{
				Log.d(TAG,sb.toString() +"@"+ hiberarchy.indexOf(i) + ":"
						+ hiberarchy.get(hiberarchy.indexOf(i)));
			}
		}
	}
	
	/**
	 * Clears currView when the shown child is removed, so getCurrView does not return a detached
	 * view.
	 */
	@Override
	public void removeView(View view) {
		if(view!=null && view.equals(currView)){
			currView=null;
		}
		super.removeView(view);
	}
}
