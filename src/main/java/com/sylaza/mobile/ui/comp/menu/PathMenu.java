/*
 * A full-screen RelativeLayout that builds one Button per drawable plus a menu button, starts
 * hidden, and fans the item buttons out along an arc around the menu button when opened.
 * setPosition, or openMenu with coordinates, sizes the buttons from the screen width and anchors
 * them all on the menu button through margins. openMenu and shutMenu animate each button, and
 * ButtonAnimationListener re-lays out the button where its animation ended, because a view
 * animation alone does not move the view's layout. The menu button's touch listener toggles the
 * menu on a tap, or drags the button when dragging is allowed. The shared isOpen flag decides
 * whether finished animations hide the item buttons.
 */
package com.sylaza.mobile.ui.comp.menu;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sylaza.mobile.ui.anim.AnimationTool;

import java.util.HashMap;
import java.util.Map;

/**
 * 路径菜单按钮组件,支持自定义路径按钮菜单图片和菜单按钮图片
 */
public class PathMenu extends RelativeLayout {

    private Window window;
    private int[] drawables;
    private int menuDrawable;
    private Button menuBtn;
    private Button[] buttons;
    private int leftMargin;
    private int bottomMargin;
    /**
     * Angle between neighbouring item buttons, circle / (count - 1). For example, the default
     * circle of π with 4 buttons gives π/3.
     */
    private float angle;
    private boolean isOpen;
    /**
     * Set by the constructor, cleared by the no-argument openMenu, and set again by shutMenu and
     * reset.
     */
    private boolean isCanDrag;
    // 按钮的大小
    private int buttonRadius;
    // 可移动节点到中心点的距离
    private int radius;
    // 按钮的移动速度
    private int timeSpent = 300;
    // 背景透明度
    private int alpha = 127;
    // 所占的弧度：π
    private double circle = Math.PI;
    /**
     * Becomes true once a move goes more than buttonRadius from the press point, so the following
     * ACTION_UP ends the drag instead of toggling the menu.
     */
    private boolean isDrag;
    /**
     * Menu button's left and bottom, in layout coordinates, captured on ACTION_DOWN.
     */
    private int menuBtnX;
    private int menuBtnY;
    /**
     * Top of the window's content view, cached on the first setPosition; it converts raw screen Y
     * into this layout's Y.
     */
    private int contentTopHeight;
    private Map<String, Animation> animCache;

    public PathMenu(Window window, Context context, int[] drawables, int menuDrawable, boolean isCanDrag) {
        super(context);
        this.window = window;
        this.drawables = drawables;
        this.menuDrawable = menuDrawable;
        this.isCanDrag = isCanDrag;
        animCache = new HashMap<String, Animation>();
        // Called directly because the view is built in code, not inflated; the buttons and the
        // angle exist only after this call.
        onFinishInflate();
    }

    public PathMenu(Window window, Context context, int[] drawables, int menuDrawable) {
        this(window, context, drawables, menuDrawable, false);
    }

    /**
     * Takes effect only while the current value is zero or less, so the first value sticks and
     * later setPosition calls cannot override it.
     */
    public PathMenu setButtonRadius(int buttonRadius) {
        if (this.buttonRadius <= 0) {
            this.buttonRadius = buttonRadius;
        }
        return this;
    }

    public PathMenu setRadius(int radius) {
        if (this.radius <= 0) {
            this.radius = radius;
        }
        return this;
    }

    public PathMenu setTimeSpent(int timeSpent) {
        this.timeSpent = timeSpent;
        return this;
    }

    public PathMenu setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * The fraction is clamped to 0..1 of a full turn. For example, 0.5 with 5 buttons gives circle
     * π and angle π/4.
     */
    public PathMenu setCircle(float circle) {
        if (circle < 0.0f) {
            circle = 0.0f;
        }
        this.circle = Math.PI * 2 * (circle > 1.0f ? 1 : circle);
        angle = (float) this.circle / (buttons.length - 1);
        return this;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        setLayoutParams(new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        Resources resources = getResources();
        int menuNum = drawables.length;
        buttons = new Button[menuNum];
        for (int i = 0; i < menuNum; i++) {
            buttons[i] = new Button(getContext());
            buttons[i].setTag(String.valueOf(i));
            buttons[i].setOnClickListener(clickListener);
            buttons[i].setBackgroundDrawable(resources.getDrawable(drawables[i]));
            addView(buttons[i]);
        }
        menuBtn = new Button(getContext());
        menuBtn.setTag(String.valueOf(menuNum));
        menuBtn.setOnTouchListener(touchListener);
        menuBtn.setBackgroundDrawable(resources.getDrawable(menuDrawable));
        addView(menuBtn);
        angle = (float) circle / (buttons.length - 1);
        // 隐藏
        setVisibility(View.INVISIBLE);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Example: screen width 800 gives buttonRadius 100 and radius 200; x=400, y=900 and
     * contentTopHeight 50 give leftMargin 350 and bottomMargin 750. bottomMargin is used as the
     * top margin, so the button's bottom sits at y and it is centred on x.
     */
    public void setPosition(int xposition, int yposition) {
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        if (contentTopHeight <= 0) {
            contentTopHeight = (window.findViewById(Window.ID_ANDROID_CONTENT)).getTop();
        }
        // 让按钮宽是屏幕的八分之一
        setButtonRadius(screenWidth / 8);
        // 让移动半径是按钮直径的两倍
        setRadius(buttonRadius * 2);
        leftMargin = xposition - buttonRadius / 2;
        bottomMargin = yposition - buttonRadius - contentTopHeight;
        // One params object is shared, so every item button starts stacked exactly on the menu
        // button.
        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.height = buttonRadius;
        params.width = buttonRadius;
        params.setMargins(leftMargin, bottomMargin, 0, 0);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].clearAnimation();
            buttons[i].setLayoutParams(params);
            buttons[i].setVisibility(View.INVISIBLE);
        }
        menuBtn.clearAnimation();
        menuBtn.setLayoutParams(params);
        // The menu button stays dimmed to alpha until the no-argument openMenu restores full
        // opacity.
        menuBtn.getBackground().setAlpha(alpha);
        // 显示
        setVisibility(View.VISIBLE);
    }

    /**
     * 在指定位置展开
     */
    public void openMenu(int xposition, int yposition) {
        // Unlike the no-argument openMenu, this leaves the menu button's alpha and isCanDrag
        // unchanged.
        setPosition(xposition, yposition);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setVisibility(View.VISIBLE);
            // Offsets on a circle of radius around the menu button. With 4 buttons and angle π/3,
            // i=0 gives (-radius, 0), straight left; i=1 gives about (-radius/2, 0.87·radius),
            // which becomes an upward move through -toY; i=3 gives (radius, 0).
            int toX = (int) (radius * Math.sin(i * angle - Math.PI / 2));
            int toY = (int) (radius * Math.cos(i * angle - Math.PI / 2));
            Animation animation = animOpen(toX, -toY, timeSpent);
            // Once the translation ends, the button is re-laid out at that point so it can be
            // clicked there.
            animation.setAnimationListener(new ButtonAnimationListener(buttons[i], leftMargin + toX, bottomMargin
                    - toY));
            buttons[i].startAnimation(animation);

        }
        isOpen = true;
    }

    /**
     * 展开菜单
     */
    public void openMenu() {
        // Fans out from the current leftMargin and bottomMargin, which come from setPosition or
        // from the last release of the closed menu button.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setVisibility(View.VISIBLE);
            int toX = (int) (radius * Math.sin(i * angle - Math.PI / 2));
            int toY = (int) (radius * Math.cos(i * angle - Math.PI / 2));
            Animation animation = animOpen(toX, -toY, timeSpent);
            animation.setAnimationListener(new ButtonAnimationListener(buttons[i], leftMargin + toX, bottomMargin
                    - toY));
            buttons[i].startAnimation(animation);
        }
        // 恢复菜单按钮的透明度
        menuBtn.getBackground().setAlpha(255);
        isOpen = true;
        isCanDrag = false;
    }

    /**
     * 关闭菜单
     */
    public void shutMenu() {
        // Recomputes the same offsets as openMenu. Each button is already laid out at its open
        // spot, so translating by the negated offset brings it back onto the menu button.
        for (int i = 0; i < buttons.length; i++) {
            float toX = (float) (radius * Math.sin(i * angle - Math.PI / 2));
            float toY = (float) (radius * Math.cos(i * angle - Math.PI / 2));
            buttons[i].startAnimation(animShut(buttons[i], -toX, toY, timeSpent));
        }
        isOpen = false;
        isCanDrag = true;
    }

    private Animation animOpen(float x, float y, long timeSpent) {
        return AnimationTool.createTranslate(0.0f, 0.0f, x, y, timeSpent);
    }

    private Animation animShut(final Button btn, final float toX, final float toY, final long timeSpent) {
        // The return translation starts only after this first animation ends.
        Animation aAnimation = AnimationTool.createRotate(-720.0f, 0.5f, 0.5f, timeSpent);
        aAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation tAnimation = AnimationTool.createTranslate(0.0f, 0.0f, toX, toY, timeSpent);
                // Holds the final frame until ButtonAnimationListener clears it and lays the
                // button out at the menu position.
                tAnimation.setFillAfter(true);
                tAnimation.setAnimationListener(new ButtonAnimationListener(btn, leftMargin, bottomMargin));
                btn.startAnimation(tAnimation);
                btn.setVisibility(View.INVISIBLE);
            }
        });
        return aAnimation;
    }

    /**
     * Scales by toX/toY and then returns the button to the menu position. isOpen is cleared right
     * away, so the end listener also hides the button and re-dims the menu button.
     */
    private Animation animClick(Button btn, float toX, float toY, long timeSpent) {
        Animation animation = AnimationTool.createScale(toX, toY, 0.5f, 0.5f, timeSpent);
        animation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        animation.setAnimationListener(new ButtonAnimationListener(btn, leftMargin, bottomMargin));
        isOpen = false;
        return animation;
    }

    OnClickListener clickListener = new OnClickListener() {

        public void onClick(View v) {
            // The tag holds the button's index as a string, assigned in onFinishInflate.
            int selectedItem = Integer.parseInt((String) v.getTag());
            for (int i = 0; i < buttons.length; i++) {
                if (i == selectedItem) {
                    // The chosen button grows to twice its size while the others shrink to a
                    // tenth.
                    buttons[i].startAnimation(animClick(buttons[i], 2f, 2f, timeSpent));
                } else {
                    buttons[i].startAnimation(animClick(buttons[i], 0.1f, 0.1f, timeSpent));
                }
            }
            if (onButtonClickListener != null) {
                onButtonClickListener.onButtonClick(v, selectedItem);
            }
        }
    };

    OnTouchListener touchListener = new OnTouchListener() {

        // Returns false so the Button's own touch handling still runs after this listener.
        public boolean onTouch(View view, MotionEvent event) {
            int btnWidth = menuBtn.getWidth();
            int btnHeight = menuBtn.getHeight();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    focusView(menuBtn);
                    menuBtnX = menuBtn.getLeft();
                    menuBtnY = menuBtn.getBottom();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // When closed, every item button is snapped to the menu button's current spot,
                    // and the margins are updated so the next open fans out from where the button
                    // was released.
                    if (!isOpen()) {
                        int x_up = menuBtn.getLeft();
                        int y_up = menuBtn.getBottom();
                        leftMargin = x_up;
                        bottomMargin = y_up - btnHeight;
                        for (int i = 0; i < buttons.length; i++) {
                            buttons[i].layout(x_up, y_up - btnHeight, x_up + btnWidth, y_up);
                            buttons[i].postInvalidate();
                            if (buttons[i].getVisibility() == View.VISIBLE) {
                                buttons[i].setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    // A release that ends a drag only clears the flag; any other release toggles
                    // the menu.
                    if (isDrag) {
                        isDrag = false;
                    } else {
                        if (isOpen()) {
                            shutMenu();
                        } else {
                            openMenu();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Raw coordinates are screen-based, so contentTopHeight is added to menuBtnY
                    // to compare with the finger. For example, with buttonRadius 100 a 120 px
                    // horizontal move starts a drag.
                    if (isCanDrag) {
                        int x_move = (int) event.getRawX();
                        int y_move = (int) event.getRawY();
                        // 是否突破中心点阈值
                        if (!isDrag
                                && (Math.abs(menuBtnX + btnWidth / 2 - x_move) > buttonRadius || Math
                                        .abs(menuBtnY + contentTopHeight - btnHeight / 2 - y_move) > buttonRadius)) {
                            isDrag = true;
                        }
                        if (isDrag) {
                            int top = y_move - btnHeight / 2 - contentTopHeight;
                            int bottom = y_move + btnHeight / 2 - contentTopHeight;
                            // A finger above the content area pins the button's centre at layout y
                            // 0.
                            if (y_move < contentTopHeight) {
                                top = -btnHeight / 2;
                                bottom = btnHeight / 2;
                            }
                            menuBtn.layout(x_move - btnWidth / 2, top, x_move + btnWidth / 2, bottom);
                            menuBtn.postInvalidate();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Lays the button out as a buttonRadius square with its top-left at (left, bottom). isOpen is
     * read when the animation ends, so buttons stay visible after opening but are hidden after
     * shutting or a click.
     */
    class ButtonAnimationListener implements Animation.AnimationListener {

        private Button button;
        private int left;
        private int bottom;

        public ButtonAnimationListener(Button button, int left, int bottom) {
            this.button = button;
            this.left = left;
            this.bottom = bottom;
        }

        public void onAnimationStart(Animation animation) {}

        public void onAnimationRepeat(Animation animation) {}

        public void onAnimationEnd(Animation animation) {
            button.clearAnimation();
            button.layout(left, bottom, left + buttonRadius, bottom + buttonRadius);
            button.postInvalidate();
            if (!isOpen()) {
                button.setVisibility(View.INVISIBLE);
                menuBtn.getBackground().setAlpha(alpha);
            }
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * 重置菜单
     */
    public void reset() {
        // Runs the shut animation only when open, then forces the closed, draggable state either
        // way.
        if (isOpen) {
            shutMenu();
        }
        isOpen = false;
        isCanDrag = true;
    }

    /**
     * Lets the menu button take focus on touch, even in touch mode.
     */
    private void focusView(View v) {
        if (v != null) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
        }
    }

    /**
     * position is the index of the clicked button's drawable in the array passed to the
     * constructor.
     */
    public interface OnButtonClickListener {
        public void onButtonClick(View view, int position);
    }

    private OnButtonClickListener onButtonClickListener;

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
