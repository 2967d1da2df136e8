/*
 * Puts a set of overlay windows above other apps through WindowManager: a draggable main button
 * with a pop-out menu, a separate shot button, a blinking intelli button and a small bitmap
 * preview. The single instance must get init() before anything else, which builds five
 * FabImageViews, each in its own RelativeLayout and its own LayoutParams, kept in three parallel
 * lists where index 0 is the main button and 1 to 4 are menu items. Touches on the main button
 * drag it and dock it to the nearer side. Taps open a two-, three- or four-item menu, or in fast
 * mode post record events through a main-looper Handler. EventBus ResultEvents show, hide and
 * restyle the buttons, and each button's layout callback re-places it after a screen rotation. An
 * idle timer shrinks the main button after about six seconds without touches.
 */
package com.pelnemex.apowerrec.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelnemex.common.thread.ThreadPoolManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.Counter;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.ui.fab.camera.CameraFabManager;
import com.pelnemex.apowerrec.util.AppConstants;
import com.pelnemex.apowerrec.util.CommonUtil;
import com.pelnemex.apowerrec.util.DisplayUtils;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Only one instance exists; the constructor is private and getInstance() returns the object held
 * by InstanceHolder, which is created the first time that holder class is used.
 */
public class FloatActionBtnManager {
    private Context context;
    private WindowManager windowManager;
    /**
     * Holds the last Counter posted by the shot and intelli gesture handlers; each gesture
     * replaces it with a new object.
     */
    private Counter pendingEvent;
    /**
     * Index 0 is the main button and 1 to 4 are menu items; the same index in menuLayouts and
     * menuParams gives that button's window and its position, so the three lists must stay the
     * same length and order.
     */
    private List<FabImageView> fabImages;
    private ArrayList<WindowManager.LayoutParams> menuParams;
    private FabImageView shotFab;
    private RelativeLayout shotLayout;
    private ImageView previewView;
    private WindowManager.LayoutParams previewParams;
    private WindowManager.LayoutParams shotParams;
    /**
     * Guards showShotFab and hideShotFab so the shot window is added or removed at most once per
     * show; it becomes true only after addView succeeds.
     */
    private boolean shotShown;
    /**
     * Same guard for the preview window.
     */
    private boolean previewShown;
    private FabImageView intelliFab;
    private RelativeLayout intelliLayout;
    private WindowManager.LayoutParams intelliParams;
    /**
     * Same guard for the intelli window; it becomes true only after addView succeeds.
     */
    private boolean intelliShown;
    /**
     * Created by showIntelliFab; pauseIntelliBlink and resumeIntelliBlink do nothing while it is
     * null, that is before the first show.
     */
    private AlphaAnimation intelliBlink;

    private FloatActionBtnManager() {
    }

    public static FloatActionBtnManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Must run once before showFab or any other window call, since it sets context, windowManager,
     * fabSize and the button lists. Calling it a second time without destroy() makes EventBus
     * register throw, because the instance is already registered.
     */
    public void init(Context ct) {
        context = ct;
        EventBus.getDefault().register(this);
        Log.d("FloatActionBtnManager", "init");
        windowManager = (WindowManager)ct.getSystemService(Context.WINDOW_SERVICE);
        menuParams = new ArrayList();
        fabImages = new ArrayList();
        // fabSize is the pixel edge of every button window and the unit for all offsets below, for
        // example docking at -fabSize/5 and menu spacing in calcMenuPosition.
        fabSize = context.getResources().getDimensionPixelSize(R.dimen.fab_size);
        Logger.log("FloatActionBtnManager", "mFABSize :" + fabSize);
        FabImageView fabImage;

        // Builds maxFabs (5) buttons. Only button 0 gets touch and long-press handling here; items
        // 1 to 4 get their click listeners each time a menu opens, because the same item serves
        // different actions in different menu modes.
        for(int i = 0; i < maxFabs; ++i) {
            fabImage = createFabImage(ct);
            fabImage.setId(i);
            if(i == 0) {
                fabImage.setOnTouchListener(touchListener);
                fabImage.setOnLongClickListener(menuLongClickListener);
            }


            // Each button sits in its own full-size RelativeLayout, and that layout, not the
            // button, is what gets added to WindowManager as a separate window.
            RelativeLayout relativeLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            relativeLayout.addView(fabImage, params);

            fabImage.setType(9);

            menuLayouts.add(relativeLayout);

            fabImages.add(fabImage);

            // Each item gets its own LayoutParams object, so moving one window never moves
            // another; the animators write straight into these objects.
            menuParams.add(createDefaultParams());
        }

        // menuFab stands in for the main button while a menu is open (see openMenu). It is a
        // separate view with menuClickListener, so a tap on it closes the menu.
        menuFab = new FabImageView(ct);
        menuFab.setType(9);
        menuFab.setOnClickListener(menuClickListener);
    }

    /**
     * Re-places the main button after a rotation. It is called from the button's layout callback,
     * and it returns at once when the rotation is unchanged, so repeated layouts do no work.
     */
    private void updateMenuRotation(int rotation) {
        Log.d("FloatActionBtnManager", "updateRotation mRotation:" + this.rotation + "rotation:" + rotation);
        if(this.rotation == rotation) {
            return;
        }

        // Menu item targets were computed from the old anchor, so any open menu is torn down
        // before the anchor moves.
        removeMenuViews();

        // Only a y kept from portrait is scaled; one landscape rotation to the other keeps it.
        boolean fromPortrait = this.rotation == Surface.ROTATION_0;
        this.rotation = rotation;

// 计算位置
        int x = menuParams.get(0).x;
        int y = menuParams.get(0).y;
        int newX, newY;

        if(rotation == Surface.ROTATION_0) {
            // The y offset is scaled by the ratio of the two screen sizes. Example: y=400 with
            // screenHeight 1920 and screenWidth 1080 gives 400*1920/1080 = 711. The multiplication
            // comes before the division so integer division does not truncate the ratio first.
            newY = y *  AppConstants.screenHeight / AppConstants.screenWidth;
            // -fabSize/5 is the exact left-docked x that showFab and the touch release set, so a
            // left-docked button keeps its x. Any other x is treated as right-docked and re-pinned
            // to the right edge of the new orientation.
            if(x == - fabSize / 5)
                newX = x;
            else
                newX = AppConstants.screenWidth - fabSize * 4 / 5;
        } else {
            // Coming from portrait, y shrinks by the inverse ratio. Example: 711*1080/1920 = 399,
            // so a round trip from 400 comes back one pixel short because of integer truncation.
            newY = fromPortrait ? y * AppConstants.screenWidth / AppConstants.screenHeight : y;
            // In landscape the code uses AppConstants.screenHeight as the horizontal extent, less
            // getHorizontalInset(). Example: fabSize 150 gives x = extent - inset - 120, so a
            // fifth of the button hangs off the edge.
            if(x == - fabSize / 5)
                newX = x;
            else
                newX = AppConstants.screenHeight - getHorizontalInset() - fabSize * 4 / 5;
        }

        menuParams.get(0).x = newX;
        menuParams.get(0).y = newY;
        // The rescaled y may fall outside the new orientation's limits, so it is clamped before
        // the window is updated.
        clampFabY();

        // updateViewLayout throws when the layout is not attached, for example if the callback
        // fires after hideFab; the exception is only printed.
        try {
            windowManager.updateViewLayout(menuLayouts.get(0), menuParams.get(0));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters from EventBus and releases every button it knows of, then empties fabImages and
     * menuLayouts. Later calls that check for an empty fabImages list (closeMenu, onIdleTimeout,
     * the label update) return early.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        for(FabImageView fabImageView : fabImages) {
            fabImageView.release();
        }
        fabImages.clear();
        menuLayouts.clear();
        if(shotFab != null) {
            shotFab.release();
        }
        if(intelliFab != null) {
            intelliFab.release();
        }
    }

    private FabImageView createFabImage(Context context) {
        return new FabImageView(context);
    }

    /**
     * Shared template for every overlay window here; the preview overrides width and height after
     * calling it.
     */
    private WindowManager.LayoutParams createDefaultParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The window type comes from CommonUtil.getOverlayWindowType(), so whatever value that method
        // returns sets the overlay window type.
        params.type = CommonUtil.getOverlayWindowType();
        params.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE keeps key input with the app underneath, NOT_TOUCH_MODAL lets touches
        // outside the small window reach other windows, and LAYOUT_NO_LIMITS allows the negative x
        // used to tuck the button partly off screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner, which all the
        // position arithmetic in this class assumes.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.height = fabSize;
        params.width = fabSize;
        return params;
    }

    /**
     * Opens the menu in the given mode (MENU_THREE, MENU_TWO or MENU_NORMAL). Nothing happens if
     * it is already open, or if item 1 is still selected, which animateMenuOpen sets and
     * animateMenuClose or removeMenuViews clears.
     */
    public void openMenu(int mode) {
        if(menuOpen) {
            return;
        }

        if(fabImages.get(1).isSelected()) {
            return;
        }

        menuOpen = true;

        // Pulls the anchor fully on screen (x 0 on the left, flush against the right edge
        // otherwise) so the items fly out from a button that is entirely visible. The side test
        // always uses screenWidth/2.
        if(menuParams.get(0).x < AppConstants.screenWidth / 2) {
            menuParams.get(0).x = 0;
        } else {
            if(isPortrait()) {
                menuParams.get(0).x = AppConstants.screenWidth - fabSize;
            } else {
                menuParams.get(0).x = AppConstants.screenHeight - getHorizontalInset() - fabSize;
            }
        }
        try {
            // Failure is ignored here; the item animations still start from whatever menuParams(0)
            // now holds.
            windowManager.updateViewLayout(menuLayouts.get(0), menuParams.get(0));
        } catch(Exception ignored) {

        }
        // A mode outside the three constants opens no items, but menuOpen stays true and menuFab
        // is still added.
        switch(mode) {
            case MENU_THREE:
                menuMode = MENU_THREE;
                openThreeMenu();
                break;
            case MENU_TWO:
                menuMode = MENU_TWO;
                openTwoMenu();
                break;
            case MENU_NORMAL:
                menuMode = MENU_NORMAL;
                showFullMenu();
                break;
        }
        // menuFab copies the main button's current type and label so the swap below is not
        // visible.
        menuFab.setType(fabImages.get(0).getType());
        menuFab.setText(fabImages.get(0).getText());
        // menuFab is added at the anchor's position. The main layout is then removed, hidden and
        // added again, so it sits above menuFab in INVISIBLE state until closeMenu or
        // removeMenuViews makes it VISIBLE. An exception at any step leaves the later steps undone
        // and is only logged.
        try {
            windowManager.addView(menuFab, menuParams.get(0));
            windowManager.removeView(menuLayouts.get(0));
            menuLayouts.get(0).clearAnimation();
            menuLayouts.get(0).setVisibility(View.INVISIBLE);
            windowManager.addView(menuLayouts.get(0), menuParams.get(0));

        } catch(Exception e) {
            Logger.logException(e, "add other fab error!");
        }
    }

    /**
     * Animated close. When the menu is not open, or its items never reached the selected state, it
     * falls back to removeMenuViews, which drops any windows at once without animation.
     */
    public void closeMenu() {
        if(!menuOpen || fabImages == null || fabImages.size() == 0) {
            removeMenuViews();
            return;
        }

        if(!fabImages.get(1).isSelected()) {
            removeMenuViews();
            return;
        }

        // Undoes the INVISIBLE state set by openMenu.
        menuLayouts.get(0).setVisibility(View.VISIBLE);

        // The main button's look depends on isRecordingState(): type 16 while recording, paused or
        // in screensaver state, type 9 otherwise. The same choice appears in showFab and
        // removeMenuViews.
        if(isRecordingState()) {
            fabImages.get(0).setType(16);
        } else {
            fabImages.get(0).setType(9);

        }

        menuOpen = false;

        // menuMode was saved by openMenu, so the close animations run over the same items the open
        // animations used.
        switch(menuMode) {
            case MENU_THREE:
                closeThreeMenu();
                break;
            case MENU_TWO:
                closeTwoMenu();
                break;
            case MENU_NORMAL:
                closeFullMenu();
                break;
        }

        // menuFab is removed at once while the item windows are removed only when their own close
        // animation ends.
        windowManager.removeView(menuFab);
    }

    /**
     * Reads the current configuration each time, so it follows rotation without any cached state.
     */
    public boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Starts a repeating task at once and every 1000 ms. It does nothing if a timer already
     * exists, so repeated calls never stack timers.
     */
    private void startIdleTimer() {
        if(idleTimer == null) {
            idleTimer = new Timer();
            idleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timeline: ticks at 0 s to 5 s raise idleSeconds from 0 to 6; the tick at 6 s
                    // sees 6 > 5 and posts the timeout, so the button shrinks about 6.1 s after
                    // the last touch.
                    if(idleSeconds > 5) {
                        // TimerTask runs on the Timer's own thread, so the view work is posted to
                        // the main-looper handler.
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onIdleTimeout();
                            }
                        }, 100);
                    }
                    idleSeconds++;
                }
            }, 0, 1000);
        }
    }

    /**
     * Called on every touch of the main button. It resets the idle count, and only when the timer
     * was cancelled (the button shrank) does it restart the timer and grow the button back.
     */
    private void onUserActivity() {
        idleSeconds = 0;
        if(idleTimer == null) {
            startIdleTimer();
            if(fabImages == null || fabImages.size() == 0) {
                return;
            }
            showFabAnimation(fabImages.get(0));
        }
    }

    /**
     * Resetting idleSeconds here as well means a restart later counts from zero.
     */
    private void cancelIdleTimer() {
        idleSeconds = 0;
        if(idleTimer != null) {
            try {
                idleTimer.cancel();
            } catch(Exception e) {
                Log.e("FloatActionBtnManager", "FAB定时器取消失败");

            }
            idleTimer = null;
        }
    }

    /**
     * Cancelling first stops further ticks, so the timeout runs once per idle period.
     */
    private void onIdleTimeout() {
        cancelIdleTimer();

        closeMenu();

        if(fabImages == null || fabImages.size() == 0) {
            return;
        }
        hideFabAnimation(fabImages.get(0));
    }

    /**
     * Sets scaleX, scaleY and alpha to 1.0 over 10 ms, undoing the 0.88 shrink from
     * hideFabAnimation almost at once.
     */
    public void showFabAnimation(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.0f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.play(scaleY).with(alpha);
        animatorSet.setDuration(10);
        animatorSet.start();
    }

    /**
     * Shrinks the view to 88% over 300 ms; alpha is not changed.
     */
    public void hideFabAnimation(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.88f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.88f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    /**
     * Adds the main button window from the saved settings. It returns at once if already visible,
     * so repeated MSG_ADD_FAB messages add one window only.
     */
    public void showFab() {
        if(fabVisible) {
            return;
        }

        Log.d("FloatActionBtnManager", " show fab");

        startIdleTimer();

        boolean hadErr = false;
        fabVisible = true;
        String fabPosition = SettingManager.getInstance().getFabPosition();
        // The saved position has the form side_y. Example: "1_400" gives the right side at y 400;
        // "0_250" gives the left side at y 250.
        String[] ps = fabPosition.split("_");
        boolean isLeft = "0".equals(ps[0]);
        if(isLeft) {
            // Left docking at -fabSize/5 hides a fifth of the button. Example: fabSize 150 gives x
            // -30, and the right side then uses screenWidth - 120.
            menuParams.get(0).x = -fabSize / 5;
        } else {
            if(isPortrait()) {
                menuParams.get(0).x = AppConstants.screenWidth - fabSize * 4 / 5;
            } else {
                menuParams.get(0).x = AppConstants.screenHeight - getHorizontalInset() - fabSize * 4 / 5;
            }
        }
        try {
            // A missing or non-numeric y part (for example "0_" splits to a single element)
            // throws, and the button falls back to 130 dp from the top.
            menuParams.get(0).y = Integer.valueOf(ps[1]);
        } catch(Exception e) {
            e.printStackTrace();
            menuParams.get(0).y = DisplayUtils.dip2px(context, 130);
        }
        // The setting is a transparency percent, so a value of 30 gives window alpha 0.7 and 100
        // gives a fully clear window.
        menuParams.get(0).alpha = 1.0f - SettingManager.getInstance().getFabTran() * 1.0f / 100f;
        if(isRecordingState()) {
            fabImages.get(0).setType(16);
        } else {
            fabImages.get(0).setType(9);
        }
        try {
            menuLayouts.get(0).clearAnimation();
            menuLayouts.get(0).setVisibility(View.VISIBLE);
            windowManager.addView(menuLayouts.get(0), menuParams.get(0));
            // The layout callback is what calls updateMenuRotation, so rotation handling works
            // only while this listener is set; hideFab clears it.
            fabImages.get(0).setLayoutListener(new FabImageView.LayoutListener() {
                @Override
                public void onLayoutDone() {
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    Log.d("FloatActionBtnManager", "onGlobalLayout rotation:" + rotation);
                    updateMenuRotation(rotation);
                }
            });
            // Persisting the shown state only after addView succeeded means a failed add never
            // records the button as shown.
            SettingManager.getInstance().setShowFab(context, true);
        } catch(Exception e) {
            e.printStackTrace();
            Logger.log("FloatActionBtnManager", "悬浮按钮添加失败！");
            hadErr = true;
        }
        // On failure the visible flag is rolled back so a later showFab can try again, and any
        // half-added window is removed.
        if(hadErr) {
            fabVisible = false;
            try {
                windowManager.removeView(menuLayouts.get(0));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes any open menu without animation, saves the position and removes the main window. It
     * returns at once when the button is not visible.
     */
    public void hideFab() {
        if(!fabVisible) {
            return;
        }
        Logger.log("FloatActionBtnManager", "hide fab");
        cancelIdleTimer();
        fabVisible = false;
        removeMenuViews();
        // Saves in the same side_y form showFab parses. Example: x -30, y 400 gives "0_400". The
        // side test always uses screenWidth/2.
        String fabPosition = "1_";
        if(menuParams.get(0).x < AppConstants.screenWidth / 2)
            fabPosition = "0_";
        fabPosition += menuParams.get(0).y;
        SettingManager.getInstance().setFabPosition(context, fabPosition);

        try {
            windowManager.removeView(menuLayouts.get(0));
            fabImages.get(0).clearLayoutListener();
        } catch(Exception e) {
            Logger.logError("悬浮按钮移除异常");
        }
    }

    /**
     * tran is a transparency percent, as in showFab. An open menu is removed first, and the call
     * does nothing while the button is hidden.
     */
    public void setFabAlpha(int tran) {
        if(!fabVisible) {
            return;
        }
        removeMenuViews();
        try {
            menuParams.get(0).alpha = 1.0f - tran * 1.0f / 100f;
            windowManager.updateViewLayout(menuLayouts.get(0), menuParams.get(0));
        } catch(Exception e) {
            Logger.logError("悬浮按钮移除异常");
        }
    }

    /**
     * Four-item menu used while recording: item 1 stop, item 2 pause or resume (type 6 when
     * already paused, 7 otherwise), item 3 gets settingsClickListener and item 4 camera.
     */
    private void showFullMenu() {
        fabImages.get(1).setType(8);
        fabImages.get(1).setOnClickListener(stopClickListener);
        if(RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED) {
            fabImages.get(2).setType(6);
        } else {
            fabImages.get(2).setType(7);
        }
        fabImages.get(2).setOnClickListener(pauseClickListener);
        fabImages.get(3).setType(4);
        fabImages.get(3).setOnClickListener(settingsClickListener);
        fabImages.get(4).setType(2);
        fabImages.get(4).setOnClickListener(cameraClickListener);
// 添加菜单Layout
        for(int i = 1; i < maxFabs; ++i) {
            try {
                windowManager.addView(menuLayouts.get(i), menuParams.get(i));
                animateMenuOpen(fabImages.get(i), menuParams.get(i), i, MENU_NORMAL);
            } catch(Exception e) {
                e.printStackTrace();
                Logger.log("FloatActionBtnManager", "悬浮按钮添加失败！476!");
                break;
            }
        }
    }

    /**
     * Animates every item 1 to 4 back to the anchor; each removes its own window when its
     * animation ends.
     */
    private void closeFullMenu() {
        for(int i = 1; i < maxFabs; ++i) {
            animateMenuClose(fabImages.get(i), menuParams.get(i), i, MENU_NORMAL);
        }
    }

    /**
     * Three-item menu used when not recording: item 1 starts recording, item 2 camera, item 3 gets
     * settingsClickListener; item 4 is not used.
     */
    private void openThreeMenu() {
        Log.d("FloatActionBtnManager", "startOpenThreeMenu");

        fabImages.get(1).setType(5);
        fabImages.get(1).setOnClickListener(recordClickListener);
        fabImages.get(2).setType(2);
        fabImages.get(2).setOnClickListener(cameraClickListener);
        fabImages.get(3).setType(4);
        fabImages.get(3).setOnClickListener(settingsClickListener);
        for(int i = 1; i < maxFabs - 1; ++i) {
            try {
                windowManager.addView(menuLayouts.get(i), menuParams.get(i));
                animateMenuOpen(fabImages.get(i), menuParams.get(i), i, MENU_THREE);
            } catch(Exception e) {
                e.printStackTrace();
                Logger.log("FloatActionBtnManager", "悬浮按钮添加失败！");
                break;
            }
        }
    }

    /**
     * Must cover the same indices 1 to 3 that openThreeMenu added.
     */
    private void closeThreeMenu() {
        for(int i = 1; i < maxFabs - 1; ++i) {
            animateMenuClose(fabImages.get(i), menuParams.get(i), i, MENU_THREE);
        }
    }

    /**
     * Two-item menu opened by a long press: item 1 gets settingsClickListener and item 2 posts the
     * close-app event; items 3 and 4 are not used.
     */
    private void openTwoMenu() {
        Log.d("FloatActionBtnManager", "startOpenTwoMenu");

        fabImages.get(1).setType(4);
        fabImages.get(1).setOnClickListener(settingsClickListener);
        fabImages.get(2).setType(17);
        fabImages.get(2).setOnClickListener(closeAppClickListener);
        for(int i = 1; i < maxFabs - 2; ++i) {
            try {
                windowManager.addView(menuLayouts.get(i), menuParams.get(i));
                animateMenuOpen(fabImages.get(i), menuParams.get(i), i, MENU_TWO);
            } catch(Exception e) {
                e.printStackTrace();
                Logger.log("FloatActionBtnManager", "悬浮按钮添加失败！");
                break;
            }
        }
    }

    /**
     * Must cover the same indices 1 and 2 that openTwoMenu added.
     */
    private void closeTwoMenu() {
        Log.d("FloatActionBtnManager", "startCloseTwoMenu");

        for(int i = 1; i < maxFabs - 2; ++i) {
            animateMenuClose(fabImages.get(i), menuParams.get(i), i, MENU_TWO);
        }
    }

    /**
     * Flies one item from the anchor to its calcMenuPosition target while scaling it from 0 to
     * full size over 300 ms. params must be that item's own menuParams entry, since each frame
     * writes into it and moves the item's window.
     */
    public void animateMenuOpen(final View v, WindowManager.LayoutParams params,
                                final int menuIndex, int menuMode) {
        v.clearAnimation();
        // Selecting the main button makes touchListener ignore touches until the animation ends,
        // so the button cannot be dragged mid-flight.
        fabImages.get(0).setSelected(true);
        v.setVisibility(View.VISIBLE);
        v.setSelected(true);
        // The item cannot be clicked until it reaches its spot; onAnimationEnd turns clicking back
        // on.
        v.setClickable(false);

        ValueAnimator animator = new ValueAnimator();
        // The start point is read from menuParams(0) now, after openMenu has already pulled the
        // anchor on screen.
        animator.setObjectValues(new Point(menuParams.get(0).x, menuParams.get(0).y),
                calcMenuPosition(menuIndex, menuMode));
        animator.setInterpolator(new LinearInterpolator());
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return interpolate(fraction, (Point)startValue, (Point)endValue);
            }

            public Point interpolate(float fraction, Point start, Point end) {
                Point point = new Point();
                // Linear interpolation truncated to int. Example: start (0,500), end (0,320),
                // fraction 0.5 gives (0,410).
                point.x = (int)(start.x + (end.x - start.x) * fraction);
                point.y = (int)(start.y + (end.y - start.y) * fraction);
                return point;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point)animation.getAnimatedValue();
                // Writing into params leaves the item's final target stored in its menuParams
                // entry when the animation ends.
                params.x = point.x;
                params.y = point.y;
                try {
                    windowManager.updateViewLayout(menuLayouts.get(menuIndex), params);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.0f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.0f, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new LinearInterpolator());
        // The window move and both scale animators share the 300 ms duration and linear timing, so
        // the item grows exactly as it travels.
        animatorSet.playTogether(scaleX, scaleY, animator);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setClickable(true);
                // Checked because destroy() may have emptied fabImages before the animation
                // finishes.
                if(fabImages != null && fabImages.size() > 0 && fabImages.get(0) != null)
                    fabImages.get(0).setSelected(false);
            }
        });

        animatorSet.start();
    }

    /**
     * Reverse of animateMenuOpen: the item flies from its calcMenuPosition target back to the
     * anchor and shrinks to nothing, then its window is removed.
     */
    public void animateMenuClose(final View v, WindowManager.LayoutParams params,
                                 final int menuIndex, int menuMode) {
        v.setClickable(false);
        fabImages.get(0).setSelected(true);
        v.setSelected(false);
        ValueAnimator animator = new ValueAnimator();
        // The start is recomputed from the current anchor rather than read from the item's params,
        // so it matches the open target only if the anchor has not moved since.
        animator.setObjectValues(calcMenuPosition(menuIndex, menuMode),
                new Point(menuParams.get(0).x, menuParams.get(0).y));
        animator.setInterpolator(new LinearInterpolator());
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return interpolate(fraction, (Point)startValue, (Point)endValue);
            }

            public Point interpolate(float fraction, Point start, Point end) {
                Point point = new Point();
                point.x = (int)(start.x + (end.x - start.x) * fraction);
                point.y = (int)(start.y + (end.y - start.y) * fraction);
                return point;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point)animation.getAnimatedValue();
                params.x = point.x;
                params.y = point.y;
                try {
                    windowManager.updateViewLayout(menuLayouts.get(menuIndex), params);
                } catch(Exception e) {
                    Logger.logError("更新控件失败， 控件可能不存在 error:" + e.getLocalizedMessage());
                }
            }
        });

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 0.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 0.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    v.setVisibility(View.GONE);
                    // The bounds check covers menuLayouts emptied by destroy() during the
                    // animation; a window that is no longer attached makes removeView throw, which
                    // is logged.
                    if(menuIndex >= 0 && menuLayouts.size() > menuIndex && menuLayouts.get(menuIndex) != null) {
                        windowManager.removeView(menuLayouts.get(menuIndex));
                    }
                } catch(Exception e) {
                    Logger.logError("移除控件失败 error:" + e.getLocalizedMessage());
                }
                // Clears the main button's selected state so touchListener handles touches again.
                fabImages.get(0).setSelected(false);
            }
        });
        animatorSet.playTogether(scaleX, scaleY, animator);
        animatorSet.start();
    }

    // Target position of the menu item at the given index for the given menu mode
    private Point calcMenuPosition(int offset, int menu) {
        // All targets are offsets from the anchor's current x and y, and each horizontal offset
        // points toward the screen interior using isOnLeftEdge().
        int oldX = menuParams.get(0).x;
        int oldY = menuParams.get(0).y;
        int defDistance = 2 * fabSize / 4;
        int defXSpace = context.getResources().getDimensionPixelSize(R.dimen.fab_end_point_marginX);
        // Roughly the height of an equilateral triangle with side fabSize, less a margin. Example:
        // fabSize 150 gives (int)(150*1.732*2/4) = 129, then minus fab_end_point_marginY.
        int defYSpace = (int)(fabSize * Math.sqrt(3) * 2 / 4) - context.getResources().getDimensionPixelSize(R.dimen.fab_end_point_marginY);
        switch(offset) {
            // Item 1: straight above the anchor in the three- and four-item menus; in the two-item
            // menu, 1.5 fabSize sideways. Example: left edge, x 0, fabSize 150 gives x 225.
            case 1:
                if(menu == MENU_NORMAL || menu == MENU_THREE) {
                    oldY = oldY - defYSpace + context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_x);
                } else if(menu == MENU_TWO) {
                    if(isOnLeftEdge()) {
                        oldX += 3 * fabSize / 2;
                    } else {
                        oldX -= 3 * fabSize / 2;
                    }
                }
                break;
            // Item 2: up and inward diagonally in the four-item menu, one fabSize inward in the
            // three-item menu, and 0.75 fabSize inward and defYSpace down in the two-item menu.
            case 2:
                if(menu == MENU_NORMAL) {
                    if(isOnLeftEdge()) {
                        oldX = oldX + 2 * fabSize / 2 + context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_x);
                        oldY = oldY - fabSize / 2 - context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_y);
                    } else {
                        oldX = oldX - 2 * fabSize / 2 - context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_x);
                        oldY = oldY - fabSize / 2 - context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_y);
                    }
                } else if(menu == MENU_THREE) {
                    if(isOnLeftEdge()) {
                        oldX += 2 * fabSize / 2;
                    } else {
                        oldX -= 2 * fabSize / 2;
                    }
                } else if(menu == MENU_TWO) {
                    if(isOnLeftEdge()) {
                        oldX += 3 * fabSize / 4;
                        oldY += defYSpace;
                    } else {
                        oldX -= 3 * fabSize / 4;
                        oldY += defYSpace;
                    }
                }
                break;
            // Item 3: down and inward diagonally in the four-item menu, or straight below in the
            // three-item menu; the two-item menu never uses it.
            case 3:
                if(menu == MENU_NORMAL) {
                    if(isOnLeftEdge()) {
                        oldX = oldX + 2 * fabSize / 2 + context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_x);
                        oldY = oldY + fabSize / 2 + context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_y);
                    } else {
                        oldX = oldX - 2 * fabSize / 2 - context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_x);
                        oldY = oldY + fabSize / 2 + context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_y);
                    }
                } else if(menu == MENU_THREE) {
                    oldY = oldY + defYSpace - context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_x);
                }
                break;
            // Item 4 exists only in the four-item menu, straight below the anchor. Any index and
            // mode pair not handled returns the anchor itself.
            case 4:
                if(menu == MENU_NORMAL) {
                    oldY = oldY + defYSpace - context.getResources().getDimensionPixelSize(R.dimen.fab_fourMenu_x);
                }
                break;
        }
        return new Point(oldX, oldY);
    }

    /**
     * Menu modes passed to openMenu and stored in menuMode.
     */
    private final int MENU_NORMAL = 0;
    private final int MENU_THREE = 1;
    private final int MENU_TWO = 2;
    private final int MENU_ITEM_COUNT = 5;
    private int fabSize;
    FabImageView menuFab;
    /**
     * Windows for the buttons in fabImages, same index order.
     */
    private List<RelativeLayout> menuLayouts = new ArrayList();
    /**
     * what-codes for messageHandler; MSG_RECORD_TOGGLE and MSG_DOUBLE_CLICK are sent by the
     * fast-mode tap logic in touchListener.
     */
    final int MSG_ADD_FAB = 1;
    final int MSG_HIDE_FAB = 2;
    final int MSG_SET_ALPHA = 3;
    final int MSG_RECORD_TOGGLE = 9;
    final int MSG_DOUBLE_CLICK = 17;
    /**
     * Last display rotation the main button was placed for; it starts at 0 (Surface.ROTATION_0),
     * so the first layout in portrait does nothing.
     */
    int rotation = 0;
    boolean menuOpen = false;
    int menuMode = 0;
    final int maxFabs = MENU_ITEM_COUNT;
    /**
     * Seconds without a touch, counted by the idle timer and reset by onUserActivity and
     * cancelIdleTimer.
     */
    int idleSeconds;
    Timer idleTimer;
    /**
     * Times of the previous and latest fast-mode tap, used to find a double tap.
     */
    long lastClickTime;
    long clickTime;
    boolean fabVisible = false;
    /**
     * Set only inside menuLongClickListener; while true, moves are ignored and the next ACTION_UP
     * just resets the drag flags.
     */
    boolean suppressClick = false;
    boolean fabMoved = false;
    /**
     * downX and downY are the touch point inside the button and rawDownX and rawDownY are screen
     * coordinates; the first keeps the finger at the same spot on the button while dragging, the
     * second measures the drag threshold.
     */
    float downX, downY;
    float rawDownX, rawDownY;

    /**
     * Runs on the main looper, so work coming from the timer thread and from EventBus subscribers
     * (called on the posting thread by default) reaches the windows on the UI thread.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Each button is shown only if its setting says so; the show methods return at
                // once when already shown.
                case MSG_ADD_FAB:
                    Logger.log("FloatActionBtnManager", "add fab!");
                    if(SettingManager.getInstance().isShowFab())
                        FloatActionBtnManager.getInstance().showFab();
                    if(SettingManager.getInstance().isShowFabShot())
                        FloatActionBtnManager.getInstance().showShotFab();
                    break;
                case MSG_HIDE_FAB:
                    hideFab();
                    hideShotFab();
                    break;
                // Sent 310 ms after a fast-mode single tap. While recording it posts Counter 5 and
                // ResultEvent 5, while paused Counter 7 and ResultEvent 7, the same pairs
                // pauseClickListener posts; any other state does nothing.
                case MSG_RECORD_TOGGLE:

                    if(RecordServiceManager.getInstance().getRecordState() == RecordState.RECORDING) {
                        Counter counter5 = new Counter();
                        counter5.count = 5;
                        EventBus.getDefault().post(counter5);

                        ResultEvent resultEvent = new ResultEvent();
                        resultEvent.code = 5;
                        EventBus.getDefault().post(resultEvent);
                    } else if(RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED) {
                        Counter counter7 = new Counter();
                        counter7.count = 7;
                        EventBus.getDefault().post(counter7);

                        ResultEvent resultEvent = new ResultEvent();
                        resultEvent.code = 7;
                        EventBus.getDefault().post(resultEvent);
                    }
                    break;
                // Not recording: saves the current orientation as the screen type, then posts
                // Counter 1, as recordClickListener does. Recording: posts Counter 9, as
                // stopClickListener does.
                case MSG_DOUBLE_CLICK:
                    Logger.log("FloatActionBtnManager", "MENU_DOUBLE_CLICK");
                    if(!isRecordingState()) {
                        if(GlobalApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            Logger.log("FloatActionBtnManager", "横屏");
                            SettingManager.getInstance().setScreenType(GlobalApplication.getAppContext(), Configuration.ORIENTATION_LANDSCAPE);
                        } else {
                            Logger.log("FloatActionBtnManager", "竖屏");
                            SettingManager.getInstance().setScreenType(GlobalApplication.getAppContext(), Configuration.ORIENTATION_PORTRAIT);
                        }
                        Counter counter = new Counter();
                        counter.count = 1;
                        EventBus.getDefault().post(counter);
                    } else {
                        Counter counter = new Counter();
                        counter.count = 9;
                        EventBus.getDefault().post(counter);
                    }
                    break;
                // arg1 carries the transparency percent read when the event arrived.
                case MSG_SET_ALPHA:
                    FloatActionBtnManager.this.setFabAlpha(msg.arg1);
                    break;
            }
        }
    };
    /**
     * Drag and tap handling for the main button. A selected button (a menu animation is running)
     * ignores the touch here. It returns false, so the button's own long-press detection
     * (menuLongClickListener) sees every touch as well.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch, including ones ignored below, counts as activity, so the idle timer
            // restarts and a shrunk button grows back.
            onUserActivity();
            if(v.isSelected()) {
                return false;
            } else {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Also restores a layout left INVISIBLE by openMenu.
                        menuLayouts.get(0).setVisibility(View.VISIBLE);
                        downX = event.getX();
                        downY = event.getY();
                        rawDownX = event.getRawX();
                        rawDownY = event.getRawY();
                        Log.d("FloatActionBtnManager", "downX:" + downX + "downY:" + downY);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        if(suppressClick) {
                            return false;
                        }

                        // Moves under 20 px in both axes count as a tap. Example: a 15 px jitter
                        // leaves fabMoved false, so ACTION_UP still acts as a click.
                        float dX = Math.abs(event.getRawX() - rawDownX);
                        float dY = Math.abs(event.getRawY() - rawDownY);
                        if(dX > 20 || dY > 20) {
                            removeMenuViews();
                            fabMoved = true;
                            // Window position is finger minus the touch offset inside the button.
                            // Example: down at (40,50) inside the button and finger at (300,700)
                            // gives window (260,650).
                            menuParams.get(0).x = (int)(event.getRawX() - downX);
                            menuParams.get(0).y = (int)(event.getRawY() - downY);
                            Log.d("FloatActionBtnManager", "move x:" + menuParams.get(0).x + "y:" + menuParams.get(0).y);
                            windowManager.updateViewLayout(menuLayouts.get(0), menuParams.get(0));
                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        if(suppressClick) {
                            suppressClick = false;
                            fabMoved = false;
                            break;
                        }

                        // Only a tap, not the end of a drag, triggers a click action.
                        if(!fabMoved) {
                            if(SettingManager.getInstance().isFabFast()) {
                                // Double-tap test. Example: a tap at 1000 ms schedules the toggle
                                // for 1310; a second tap at 1200 is 200 ms later, so it cancels
                                // the toggle and sends the double-click. clickTime reset to 0
                                // means a third tap at 1350 is not read as another double.
                                lastClickTime = clickTime;
                                clickTime = System.currentTimeMillis();
                                if(clickTime - lastClickTime < 300) {
                                    messageHandler.removeMessages(MSG_RECORD_TOGGLE);
                                    messageHandler.sendEmptyMessage(MSG_DOUBLE_CLICK);
                                    clickTime = 0;
                                } else {
                                    // The 310 ms delay is just longer than the 300 ms double-tap
                                    // window, so a second tap always arrives in time to cancel it.
                                    messageHandler.sendEmptyMessageDelayed(MSG_RECORD_TOGGLE, 310);
                                }
                            } else {
                                menuClickListener.onClick(fabImages.get(0));
                            }
                        }
                        // On release the button snaps to the nearer side of the current
                        // orientation and is clamped vertically. This runs for taps as well as
                        // drags.
                        if(menuParams.get(0).x < (isPortrait() ? AppConstants.screenWidth : AppConstants.screenHeight) / 2)
                            menuParams.get(0).x = -fabSize / 5;
                        else {
                            if(isPortrait()) {
                                menuParams.get(0).x = AppConstants.screenWidth - fabSize * 4 / 5;
                            } else {
                                menuParams.get(0).x = AppConstants.screenHeight - getHorizontalInset() - fabSize * 4 / 5;
                            }
                        }
                        clampFabY();
                        Log.d("FloatActionBtnManager", "move x:" + menuParams.get(0).x + "y:" + menuParams.get(0).y);
                        windowManager.updateViewLayout(menuLayouts.get(0), menuParams.get(0));
                        fabMoved = false;
                        suppressClick = false;
                        break;
                }
                return false;
            }
        }
    };
    /**
     * Attached to menuFab and also called directly for taps outside fast mode. A closed menu opens
     * in three-item form when not recording and four-item form when recording; an open one is
     * closed.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("FloatActionBtnManager", "MenuClick isOpen：" + menuOpen);
            if(!menuOpen) {
                if(!FloatActionBtnManager.this.isRecordingState()) {
                    openMenu(MENU_THREE);
                } else {
                    openMenu(MENU_NORMAL);
                }
            } else {
                closeMenu();
            }
        }
    };
    /**
     * The two-item menu opens only for a still, closed, non-recording button; otherwise it returns
     * false and does not consume the long press.
     */
    View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Log.d("FloatActionBtnManager", "onLongClick isMove:" + fabMoved + "select:" + v.isSelected());
            if(fabMoved || menuOpen) {
                return false;
            }

            if(FloatActionBtnManager.this.isRecordingState()) {
                return false;
            }
            // Selecting the main button makes touchListener ignore the rest of this gesture while
            // the menu animates out.
            suppressClick = true;

            v.setSelected(true);
            FloatActionBtnManager.this.openMenu(MENU_TWO);

            suppressClick = false;
            return true;
        }
    };
    /**
     * Starts recording only when not already recording: it saves the orientation as the screen
     * type and posts Counter 1. The menu closes in either case.
     */
    View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("FloatActionBtnManager", "RecordingClick");
            if(!FloatActionBtnManager.this.isRecordingState()) {
                if(GlobalApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Logger.log("FloatActionBtnManager", "横屏");
                    SettingManager.getInstance().setScreenType(GlobalApplication.getAppContext(), Configuration.ORIENTATION_LANDSCAPE);
                } else {
                    Logger.log("FloatActionBtnManager", "竖屏");
                    SettingManager.getInstance().setScreenType(GlobalApplication.getAppContext(), Configuration.ORIENTATION_PORTRAIT);
                }

                Counter counter = new Counter();
                counter.count = 1;
                EventBus.getDefault().post(counter);
            }
            closeMenu();
        }
    };
    /**
     * Posts Counter 9 only while isRecordingState() is true, then closes the menu.
     */
    View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(FloatActionBtnManager.this.isRecordingState()) {
                Counter counter9 = new Counter();
                counter9.count = 9;
                EventBus.getDefault().post(counter9);
            }
            closeMenu();
        }
    };
    /**
     * Switches the item's icon at once instead of waiting for onFabChangeEvent. Pausing leaves the
     * menu open; resuming closes it. In any other state the tap does nothing.
     */
    View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FabImageView fabImageView = ((FabImageView)v);

            if(RecordServiceManager.getInstance().getRecordState() == RecordState.RECORDING) {
                fabImageView.setType(6);

                Counter counter5 = new Counter();
                counter5.count = 5;
                EventBus.getDefault().post(counter5);

                ResultEvent resultEvent = new ResultEvent();
                resultEvent.code = 5;
                EventBus.getDefault().post(resultEvent);
            } else if(RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED) {
                fabImageView.setType(7);


                Counter counter7 = new Counter();
                counter7.count = 7;
                EventBus.getDefault().post(counter7);

                ResultEvent resultEvent = new ResultEvent();
                resultEvent.code = 7;
                EventBus.getDefault().post(resultEvent);
                closeMenu();
            }
        }
    };
    View.OnClickListener screenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Counter counter = new Counter();
            counter.count = 11;
            EventBus.getDefault().post(counter);
            closeMenu();
        }
    };
    /**
     * The menu closes first on the UI thread; the camera check and posting run on a pool thread,
     * so subscribers that use the default EventBus mode receive ResultEvent 35 (camera present) or
     * 33 (no camera) on that thread.
     */
    View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeMenu();
            ThreadPoolManager.getInstance("cameraShowOrHide").execute(new Runnable() {
                @Override
                public void run() {
                    if(CameraFabManager.getInstance().hasCamera()) {
                        Logger.logInfo("FloatActionBtnManager", "移除摄像头");
                        ResultEvent cameraEvent = new ResultEvent();
                        cameraEvent.code = 35;
                        EventBus.getDefault().post(cameraEvent);
                    } else {//添加摄像头
                        Logger.logInfo("FloatActionBtnManager", "添加摄像头");
                        ResultEvent cameraEvent = new ResultEvent();
                        cameraEvent.code = 33;
                        EventBus.getDefault().post(cameraEvent);
                    }
                }
            });
        }
    };
    /**
     * Hides the main button and stores it as not shown, so MSG_ADD_FAB will not bring it back
     * until that setting turns true again.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideFab();
            SettingManager.getInstance().setShowFab(context, false);
        }
    };
    /**
     * Posts Counter 257 and leaves the menu as it is.
     */
    View.OnClickListener closeAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.log("FloatActionBtnManager", "CloseAppClick");
            Counter counter = new Counter();
            counter.count = 257;
            EventBus.getDefault().post(counter);
        }
    };
    /**
     * Latest label from a code-11 event; the delayed runnable reads this field, not the event.
     */
    String labelText = "";
    private boolean shotDragged = false;
    private boolean intelliDragged = false;
    /**
     * Gestures of the shot button. A single tap is confirmed only once no second tap follows, so a
     * double tap, consumed here with no action, never also counts as a tap.
     */
    private GestureDetector shotGesture = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {
        // 单击
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("FloatActionBtnManager", "onSingleTapConfirmed x,y=" + e.getRawX() + " " + e.getRawY());
            // A confirmed single tap posts Counter 11.
            pendingEvent = new Counter();
            pendingEvent.count = 11;
            EventBus.getDefault().post(pendingEvent);
            return true;
        }

        // 双击
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("FloatActionBtnManager", "onDoubleTap");
            return true;
        }

        // 长按
        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("FloatActionBtnManager", "onLongPress");
            // A long press gives a 200 ms vibration when a vibrator exists, then removes the shot
            // window and stores it as not shown.
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator != null) {
                vibrator.vibrate(200);
            }
            hideShotFab();
            SettingManager.getInstance().setShowFabShot(context, false);
        }

        // 滚动
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            shotDragged = true;
            // Centers the button under the finger. Example: finger at (500,800) with a 150 px
            // button gives window (425,725).
            shotParams.x = (int)(e2.getRawX() - shotFab.getWidth() / 2);
            shotParams.y = (int)(e2.getRawY() - shotFab.getHeight() / 2);
            Log.d("FloatActionBtnManager", "onScroll,(x,y)=" + shotParams.x + " " + shotParams.y);

            windowManager.updateViewLayout(shotLayout, shotParams);
            return true;
        }
    });

    //聪明插件的手势响应
    private GestureDetector intelliGesture = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {
        // 双击
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap posts Counter 9, shows a short toast and removes the intelli window;
            // this listener has no single-tap handler, so single taps do nothing.
            Log.d("FloatActionBtnManager", "onDoubleTap");
            pendingEvent = new Counter();
            pendingEvent.count = 9;
            EventBus.getDefault().post(pendingEvent);
            Toast.makeText(context, R.string.toast_saving, Toast.LENGTH_SHORT).show();
            hideIntelliFab();
            return true;
        }

        // 长按
        @Override
        public void onLongPress(MotionEvent e) {
            // A long press posts Counter 17, gives a 200 ms vibration when possible and removes
            // the window.
            Log.d("FloatActionBtnManager", "onLongPress");
            pendingEvent = new Counter();
            pendingEvent.count = 17;
            EventBus.getDefault().post(pendingEvent);
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator != null) {
                vibrator.vibrate(200);
            }
            hideIntelliFab();
        }

        // 滚动
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            intelliDragged = true;
            // Same centering under the finger as the shot button.
            intelliParams.x = (int)(e2.getRawX() - intelliFab.getWidth() / 2);
            intelliParams.y = (int)(e2.getRawY() - intelliFab.getHeight() / 2);
            Log.d("FloatActionBtnManager", "onScroll,(x,y)=" + intelliParams.x + " " + intelliParams.y);

            windowManager.updateViewLayout(intelliLayout, intelliParams);
            return true;
        }
    });
    /**
     * Static cache shared by all callers; 0 means not yet found.
     */
    private static int statusBarHeight;

    /**
     * Reads the resource id through reflection and caches the pixel size. If the lookup fails the
     * value stays 0, so every later call tries again and the clamps that use it add no status bar
     * margin.
     */
    private int getStatusBarHeight() {
        if(statusBarHeight == 0) {
            try {
                Class<?> clazz = Class.forName("com.android.internal.R$dimen");
                Object obj = clazz.newInstance();
                Field field = clazz.getField("status_bar_height");
                int resourceId = (Integer) field.get(obj);
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * AppConstants.screenHeight minus the current display width. Example: stored 1920 with a
     * landscape width of 1794 gives 126, which the landscape x values subtract.
     */
    private int getHorizontalInset() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return AppConstants.screenHeight - dm.widthPixels;
    }

    /**
     * AppConstants.screenHeight minus the current display height, used for the portrait bottom
     * limit of the shot and intelli buttons.
     */
    private int getVerticalInset() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return AppConstants.screenHeight - dm.heightPixels;
    }

    /**
     * The split is always screenWidth/2, whatever the orientation; an x exactly at the middle
     * counts as left.
     */
    private boolean isOnLeftEdge() {
        return menuParams.get(0).x <= AppConstants.screenWidth / 2;
    }

    /**
     * Immediate close with no animation, used before drags, rotation, alpha changes and hiding. It
     * does nothing when the menu is not open.
     */
    private void removeMenuViews() {
        if(!menuOpen) {
            return;
        }

        // Items never reached the selected state, so only the flag is reset and no windows are
        // touched.
        if(!fabImages.get(1).isSelected()) {
            menuOpen = false;
            return;
        }
        fabImages.get(1).setSelected(false);
        menuOpen = false;
        // Undoes the INVISIBLE set in openMenu, as closeMenu does.
        menuLayouts.get(0).setVisibility(View.VISIBLE);
        if(isRecordingState()) {
            fabImages.get(0).setType(16);
        } else {
            fabImages.get(0).setType(9);
        }

        // Tries to remove items 1 to 4 whether or not the current mode added them. Removing a
        // window that is not attached throws, and that is only logged.
        for(int i = 1; i < maxFabs; ++i) {
            View v = menuLayouts.get(i);
            if(v.getVisibility() == View.VISIBLE)
                try {
                    windowManager.removeView(v);
                } catch(Exception e) {
                    Logger.logError("移除其他的悬浮按钮失败 error:" + e.getLocalizedMessage());
                }
        }

        // menuFab was added by openMenu; a failed remove is only printed.
        try {
            windowManager.removeView(menuFab);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the main button's y within the screen. Example: fabSize 150 gives squareHeight 112 and
     * a minimum y of 224. In portrait with height 1920 and a 72 px status bar the maximum is 1920
     * - (112 + 300 + 72) = 1436.
     */
    private void clampFabY() {
        int squareHeight = 3 * fabSize / 4;
        int topMargin = menuParams.get(0).y;
        if(topMargin < squareHeight * 2) {
            menuParams.get(0).y = squareHeight * 2;
        }
        // Landscape uses screenWidth as the vertical extent. Example: fabSize 150 and status bar
        // 72 give a margin of 150 + 112 + 72 + 75 = 409, so with width 1080 the maximum y is 671.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int generalTopMargin = fabSize + squareHeight + getStatusBarHeight() + fabSize / 2;
            if(menuParams.get(0).y > AppConstants.screenWidth - generalTopMargin) {
                menuParams.get(0).y = AppConstants.screenWidth - generalTopMargin;
            }
        }
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int generalTopMargin = squareHeight + (fabSize * 2) + getStatusBarHeight();
            if(menuParams.get(0).y > AppConstants.screenHeight - generalTopMargin) {
                menuParams.get(0).y = AppConstants.screenHeight - generalTopMargin;
            }
        }
    }

    /**
     * Paused and screensaver states count as recording, so the menu in those states is the
     * four-item one and the button keeps its recording look.
     */
    private boolean isRecordingState() {
        return RecordServiceManager.getInstance().getRecordState() == RecordState.PAUSED
                || RecordServiceManager.getInstance().getRecordState() == RecordState.RECORDING
                || RecordServiceManager.getInstance().getRecordState() == RecordState.SCREENSAVER;
    }

    /**
     * Both subscribers receive every ResultEvent and each handles only its own codes: 39 shows the
     * buttons, 41 hides them and 49 applies the transparency setting, all through the main-looper
     * handler.
     */
    @Subscribe
    public void onFabAddOrRemoveEvent(ResultEvent event) {
        switch(event.code) {
            case 39:
                messageHandler.sendEmptyMessage(MSG_ADD_FAB);
                break;
            case 41:
                messageHandler.sendEmptyMessage(MSG_HIDE_FAB);
                break;
            case 49:
                // The transparency is read now and carried in arg1, so setFabAlpha applies the
                // value current at event time.
                Message message = new Message();
                message.what = MSG_SET_ALPHA;
                message.arg1 = SettingManager.getInstance().getFabTran();
                messageHandler.sendMessage(message);
                break;
        }
    }

    /**
     * Updates button looks for codes 1, 5, 7, 9 and 11, each 50 ms later on the main looper; this
     * also catches ResultEvents 5 and 7 that this class posts itself.
     */
    @Subscribe
    public void onFabChangeEvent(ResultEvent event) {
        switch(event.code) {
            case 1: {
                // Code 1 gives the main button the recording look and closes any menu.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fabImages.get(0).setType(16);
                        closeMenu();
                    }
                }, 50);
                break;
            }
            case 5: {

                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Codes 5 and 7 set item 2's icon to 6 and 7, so it matches a pause or
                        // resume done from outside the menu.
                        if(fabImages.get(2).getType() != 6)
                            fabImages.get(2).setType(6);
                    }
                }, 50);
                break;
            }
            case 7: {

                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(fabImages.get(2).getType() != 7)
                            fabImages.get(2).setType(7);
                    }
                }, 50);
                break;
            }
            case 9: {
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Code 9 clears the label, gives the button its idle look and closes any
                        // menu.
                        labelText = "";
                        if(fabImages.size() > 0)
                            fabImages.get(0).setType(9);
                        closeMenu();
                    }
                }, 50);
                break;
            }
            case 11: {

                // event.data must be a String or this cast throws. If two code-11 events arrive
                // within 50 ms, both runnables show the later text, since they read the field.
                labelText = (String)event.data;
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(fabImages == null || fabImages.size() == 0) {
                            return;
                        }
                        // The label is shown only while the main button has the recording look
                        // (type 16), and on menuFab too when a menu is open, since menuFab then
                        // stands in for it.
                        if(fabImages.get(0).getType() == 16) {
                            fabImages.get(0).setText(labelText);
                            if(menuOpen) {
                                menuFab.setText(labelText);
                            }
                        }
                        // Item 1 is set to type 8 on every label update, the same look it gets in
                        // the four-item menu.
                        fabImages.get(1).setType(8);
                    }
                }, 50);
                break;
            }
        }
    }


    //悬浮截图按钮部分--------------------------------------------------------------------------------
    private int shotRotation = 0;
    /**
     * -10001 marks a position not yet set; the first show replaces it with a default, and later
     * shows reuse the last dropped or rotated position.
     */
    private int shotX = -10001, shotY = -10001;

    /**
     * A new button and layout are built on every show, so listeners and the blink-free button
     * start fresh; only shotX and shotY carry over.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showShotFab() {
        if(shotShown) {
            return;
        }
        if(context == null) {
            context = GlobalApplication.getAppContext();
        }
        Logger.log("FloatActionBtnManager", "showShotFab");
        shotFab = new FabImageView(context);
        shotFab.setType(19);
        shotFab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // All events go to the gesture detector first; the snap below runs only on the
                // ACTION_UP that ends a drag.
                shotGesture.onTouchEvent(event);
                if(shotDragged && event.getAction() == MotionEvent.ACTION_UP) {
                    shotDragged = false;
                    //贴边，上下也要判断
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    // Snaps to the nearer side and clamps y. Example in portrait, width 1080,
                    // height 1920, no inset, fabSize 150: a drop at (900,1800) gives x 1080 - 4/5
                    // of the button width and y 1620. Left drops go to 5 dp.
                    if(isPortrait()) {
                        if(rawX > AppConstants.screenWidth / 2)
                            shotParams.x = AppConstants.screenWidth - shotFab.getWidth() * 4 / 5;
                        else
                            shotParams.x = DisplayUtils.dip2px(context, 5);
                        if(rawY < fabSize) {
                            rawY = fabSize;
                        } else if(rawY > AppConstants.screenHeight - getVerticalInset() - fabSize * 2) {
                            rawY = AppConstants.screenHeight - getVerticalInset() - fabSize * 2;
                        }
                    } else {
                        if(rawX > AppConstants.screenHeight / 2)
                            shotParams.x = AppConstants.screenHeight - getHorizontalInset() - shotFab.getHeight() * 4 / 5;
                        else
                            shotParams.x = DisplayUtils.dip2px(context, 5);
                        if(rawY < fabSize) {
                            rawY = fabSize;
                        } else if(rawY > AppConstants.screenWidth - fabSize * 3) {
                            rawY = AppConstants.screenWidth - fabSize * 3;
                        }
                    }
                    // y is the clamped finger y itself, not offset by half the button as during
                    // the drag.
                    shotParams.y = (int)rawY;

                    Log.d("FloatActionBtnManager", "up,(x,y)=" + shotParams.x + " " + shotParams.y);
                    // The snapped position is remembered so the next showShotFab puts the button
                    // back there.
                    shotX = shotParams.x;
                    shotY = shotParams.y;
                    windowManager.updateViewLayout(shotLayout, shotParams);
                }
                // Returning true consumes every touch, so the window receives the whole gesture.
                return true;
            }
        });

        shotFab.setLayoutListener(new FabImageView.LayoutListener() {
            @Override
            public void onLayoutDone() {
                int rotation = windowManager.getDefaultDisplay().getRotation();
                Log.d("FloatActionBtnManager", "onGlobalLayout rotation:" + rotation);
                updateShotRotation(rotation);
            }
        });

        shotLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shotLayout.addView(shotFab, params);
        shotParams = createDefaultParams();
        // First show: right edge with a fifth hidden, 130 dp from the top.
        if(shotX < -10000 || shotY < -10000) {
            shotX = AppConstants.screenWidth - fabSize * 4 / 5;
            shotY = DisplayUtils.dip2px(GlobalApplication.getAppContext(), 130);
        }
        shotParams.x = shotX;
        shotParams.y = shotY;
        try {
            // The shown flag and setting change only when addView succeeds, so a failed add can be
            // retried.
            windowManager.addView(shotLayout, shotParams);
            shotShown = true;
            SettingManager.getInstance().setShowFabShot(context, true);
        } catch(Exception e) {
            Logger.logMessage("Shot Fab add error");
        }
    }

    /**
     * Does nothing when not shown; the shown flag clears only if removeView succeeds.
     */
    public void hideShotFab() {
        //判断window存不存在
        if(!shotShown) {
            return;
        }
        Logger.log("FloatActionBtnManager", "hideShotFab");
        try {
            windowManager.removeView(shotLayout);
            shotShown = false;
        } catch(Exception e) {
            Logger.logMessage("Shot Fab remove error");
        }
    }

    /**
     * Like updateMenuRotation, but it decides the side by comparing x with half the previous
     * orientation's width. A right-side button is re-pinned to the new right edge and a left one
     * keeps its x.
     */
    private void updateShotRotation(int rotation) {
        Log.d("FloatActionBtnManager", "updateRotation2 mShotRotation:" + this.rotation + "rotation:" + rotation);
        if(this.shotRotation == rotation) {
            return;
        }
        boolean fromPortrait = this.shotRotation == Surface.ROTATION_0;
        this.shotRotation = rotation;
// 计算位置
        int x = shotParams.x;
        int y = shotParams.y;
        int newX, newY;
        if(rotation == Surface.ROTATION_0) {
            newY = y *  AppConstants.screenHeight / AppConstants.screenWidth;
            // Going back to portrait the old x is a landscape value, so it is compared with half
            // of screenHeight.
            if(x > AppConstants.screenHeight / 2)
                newX = AppConstants.screenWidth - fabSize * 4 / 5;
            else
                newX = x;
        } else {
            newY = fromPortrait ? y * AppConstants.screenWidth / AppConstants.screenHeight : y;
            if(x > AppConstants.screenWidth / 2)
                newX = AppConstants.screenHeight - getHorizontalInset() - fabSize * 4 / 5;
            else
                newX = x;
        }
        shotParams.x = newX;
        shotParams.y = newY;
        // Saved so a later showShotFab uses the rotated position.
        shotX = newX;
        shotY = newY;
        try {
            Log.d("FloatActionBtnManager", "updateRotation2: x,y=" + newX + "," + newY);
            windowManager.updateViewLayout(shotLayout, shotParams);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //聪明插件部分开始-------------------------------------------------------------------------------
    private int intelliRotation = 0;
    /**
     * Same not-yet-placed marker as the shot button.
     */
    private int intelliX = -10001, intelliY = -10001;

    /**
     * Built afresh on every show, like the shot button, and starts blinking right away.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showIntelliFab() {
        if(intelliShown) {
            return;
        }
        if(context == null) {
            context = GlobalApplication.getAppContext();
        }
        Logger.log("FloatActionBtnManager", "showIntelliFab");
        intelliFab = new FabImageView(context);
        intelliFab.setType(21);
        intelliFab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drop snapping below mirrors the shot button's.
                intelliGesture.onTouchEvent(event);
                if(intelliDragged && event.getAction() == MotionEvent.ACTION_UP) {
                    intelliDragged = false;
                    //贴边，上下也要判断
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    if(isPortrait()) {
                        if(rawX > AppConstants.screenWidth / 2)
                            intelliParams.x = AppConstants.screenWidth - intelliFab.getWidth() * 4 / 5;
                        else
                            intelliParams.x = DisplayUtils.dip2px(context, 5);
                        if(rawY < fabSize) {
                            rawY = fabSize;
                        } else if(rawY > AppConstants.screenHeight - getVerticalInset() - fabSize * 2) {
                            rawY = AppConstants.screenHeight - getVerticalInset() - fabSize * 2;
                        }
                    } else {
                        if(rawX > AppConstants.screenHeight / 2)
                            intelliParams.x = AppConstants.screenHeight - getHorizontalInset() - intelliFab.getHeight() * 4 / 5;
                        else
                            intelliParams.x = DisplayUtils.dip2px(context, 5);
                        if(rawY < fabSize) {
                            rawY = fabSize;
                        } else if(rawY > AppConstants.screenWidth - fabSize * 3) {
                            rawY = AppConstants.screenWidth - fabSize * 3;
                        }
                    }
                    intelliParams.y = (int)rawY;

                    Log.d("FloatActionBtnManager", "up,(x,y)=" + intelliParams.x + " " + intelliParams.y);
                    intelliX = intelliParams.x;
                    intelliY = intelliParams.y;
                    windowManager.updateViewLayout(intelliLayout, intelliParams);
                }
                return true;
            }
        });

        intelliFab.setLayoutListener(new FabImageView.LayoutListener() {
            @Override
            public void onLayoutDone() {
                int rotation = windowManager.getDefaultDisplay().getRotation();
                Log.d("FloatActionBtnManager", "onGlobalLayout rotation:" + rotation);
                updateIntelliRotation(rotation);
            }
        });

        intelliLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        intelliLayout.addView(intelliFab, params);
        intelliParams = createDefaultParams();
        // First show: right edge, four button heights above the bottom. Example: height 1920 and
        // fabSize 150 gives y 1320.
        if(intelliX < -10000 || intelliY < -10000) {
            intelliX = AppConstants.screenWidth - fabSize * 4 / 5;
            intelliY = AppConstants.screenHeight - fabSize * 4;
        }
        intelliParams.x = intelliX;
        intelliParams.y = intelliY;
        try {
            windowManager.addView(intelliLayout, intelliParams);
            intelliShown = true;
        } catch(Exception e) {
            Logger.logMessage("Intelli Fab add error");
        }

        // Fades from clear to opaque over 1 s, then back, without end.
        intelliBlink = new AlphaAnimation(0.0f, 1.0f);
        intelliBlink.setDuration(1000);
        intelliBlink.setRepeatMode(Animation.REVERSE);
        intelliBlink.setRepeatCount(Animation.INFINITE);
        intelliFab.startAnimation(intelliBlink);
    }

    /**
     * Same rotation handling as updateShotRotation, applied to the intelli button and
     * intelliRotation.
     */
    private void updateIntelliRotation(int rotation) {
        Log.d("FloatActionBtnManager", "updateRotation3 mIntelliRotation:" + this.rotation + "rotation:" + rotation);
        if(this.intelliRotation == rotation) {
            return;
        }
        boolean fromPortrait = this.intelliRotation == Surface.ROTATION_0;
        this.intelliRotation = rotation;
// 计算位置
        int x = intelliParams.x;
        int y = intelliParams.y;
        int newX, newY;
        if(rotation == Surface.ROTATION_0) {
            newY = y *  AppConstants.screenHeight / AppConstants.screenWidth;
            if(x > AppConstants.screenHeight / 2)
                newX = AppConstants.screenWidth - fabSize * 4 / 5;
            else
                newX = x;
        } else {
            newY = fromPortrait ? y * AppConstants.screenWidth / AppConstants.screenHeight : y;
            if(x > AppConstants.screenWidth / 2)
                newX = AppConstants.screenHeight - getHorizontalInset() - fabSize * 4 / 5;
            else
                newX = x;
        }
        intelliParams.x = newX;
        intelliParams.y = newY;
        intelliX = newX;
        intelliY = newY;
        try {
            windowManager.updateViewLayout(intelliLayout, intelliParams);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when not shown; the flag clears only if removeView succeeds.
     */
    public void hideIntelliFab() {
        //判断window存不存在
        if(!intelliShown) {
            return;
        }
        Logger.log("FloatActionBtnManager", "hideIntelliFab");
        try {
            windowManager.removeView(intelliLayout);
            intelliShown = false;
        } catch(Exception e) {
            Logger.logMessage("Intelli Fab remove error");
        }
    }

    /**
     * Stops the blink on the current intelli button; resumeIntelliBlink restarts the same
     * animation object.
     */
    public void pauseIntelliBlink() {
        if(intelliBlink == null) return;
        intelliFab.clearAnimation();
    }

    public void resumeIntelliBlink() {
        if(intelliBlink == null) return;
        intelliFab.startAnimation(intelliBlink);
    }

    /**
     * Shows the bitmap stretched to fill the window (FIT_XY) inside 3 dp padding; a second call
     * while shown does nothing, so the first bitmap stays. It also stores the shot button setting
     * as shown.
     */
    public void showPreview(Bitmap bitmap) {
        if(previewShown) {
            return;
        }
        SettingManager.getInstance().setShowFabShot(GlobalApplication.getAppContext(), true);
        Logger.log("FloatActionBtnManager", "showPreview");
        previewView = new ImageView(context);
        previewView.setImageBitmap(bitmap);
        int margin = DisplayUtils.dip2px(context, 3);
        previewView.setPadding(margin, margin, margin, margin);
        previewView.setBackgroundResource(R.drawable.bg_shot_preview);
        previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        previewParams = createDefaultParams();
        // A 90 x 160 dp window, 9:16, placed 15 dp from both the left and top edges.
        previewParams.width = DisplayUtils.dip2px(context, 90);
        previewParams.height = DisplayUtils.dip2px(context, 160);
        previewParams.x = DisplayUtils.dip2px(context, 15);
        previewParams.y = previewParams.x;
        try {
            windowManager.addView(previewView, previewParams);
            previewShown = true;
        } catch(Exception e) {
            Logger.log("FloatActionBtnManager", "Preview add error");
        }
    }

    /**
     * Does nothing when not shown; the flag clears only if removeView succeeds.
     */
    public void hidePreview() {
        //判断window存不存在
        if(!previewShown) {
            return;
        }
        Logger.log("FloatActionBtnManager", "hidePreview");
        try {
            windowManager.removeView(previewView);
            previewShown = false;
        } catch(Exception e) {
            Logger.log("FloatActionBtnManager", "Preview remove error");
        }
    }

    /**
     * The JVM creates INSTANCE once, when getInstance first uses this holder class.
     */
    private static class InstanceHolder {
        public final static FloatActionBtnManager INSTANCE = new FloatActionBtnManager();
    }
}
