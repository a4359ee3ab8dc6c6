/*
 * Positions and plays named Lottie animations over the current activity, each in its own
 * full-screen RelativeLayout that stays hidden until a delay elapses. show parses a JSON
 * description on the UI thread, closes any animation already using the same name, and builds the
 * container and the animation view, placed by parsePosLayoutParams and parseSize. A shared Timer
 * then posts the reveal back to the UI thread. mLottieDataMap links show, doClose and the pending
 * reveal by animation name. activityInit must run before show or close, because both post through
 * mActivity.
 */
package com.drasator;

import android.animation.Animator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.manager.Logger;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LottieManip extends SDKClass {
    private static final String TAG = "LottieManip";
    /**
     * Set only by activityInit; show and close dereference it to reach the UI thread, so calling
     * them earlier throws.
     */
    private static Activity mActivity;
    private static LottieManip sInstance;

    /**
     * One Timer is shared by every animation; its background thread only waits out the delay, and
     * all view work is posted back to the UI thread.
     */
    private static Timer mTimer = new Timer();
    /**
     * Holds one entry per shown or pending animation name: show replaces the entry and doClose
     * removes it.
     */
    private static Map<String, LottieData> mLottieDataMap = new HashMap<>();

    private static boolean mIsShow = false;

    /**
     * Removes views, so it must run on the UI thread; an unknown name is a no-op, which lets show
     * call it unconditionally before reusing a name.
     */
    public static void doClose(String animName){
        Logger.i(TAG, "close:" + animName);
        if (!mLottieDataMap.containsKey(animName)) {
            return;
        }
        LottieData lottieData = mLottieDataMap.get(animName);
        // Cancelling the pending reveal keeps the timer from queueing a reveal for a container
        // that is being removed.
        if (null != lottieData.mTimerTask) {
            lottieData.mTimerTask.cancel();
            lottieData.mTimerTask = null;
        }
        lottieData.mRelativeLayout.removeView(lottieData.mAnim);
        ((ViewGroup)lottieData.mRelativeLayout.getParent()).removeView(lottieData.mRelativeLayout);

        // Once the entry is gone, a reveal runnable that was already queued finds no name and
        // returns without showing anything.
        mLottieDataMap.remove(animName);
    }

    public static void close(final String animName) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doClose(animName);
            }
        });
    }

    public static LottieManip getInstance() {
        return sInstance;
    }

    /**
     * Builds RelativeLayout params from a position object; any value of the wrong type throws
     * inside the try, and the caller then gets null.
     */
    public static RelativeLayout.LayoutParams parsePosLayoutParams(JSONObject pos) {
        try {
            /**
             * 如果需要动画的最终尺寸自动计算放在全面屏手机中的最终要放置的位置，否则放在不需要计算的位置上了。
             * 例如需要动画放置到底部，用这个计算出来就是和底部的距离是屏幕底部位置的，如果某些屏幕由于留海或者虚拟按键遮挡，多出来的那些不是放正式内容的
             * 区域（上面或者下面），这部分高度就是不应该处理的，将isCalcUnnecessaryHeight设置成false，就会让这部分无效高度不参与计算了。
             */
            boolean isCalcUnnecessaryHeight = pos.has("isCalcUnnecessaryHeight") ?  pos.getBoolean("isCalcUnnecessaryHeight") : true;
            float scale = SDKManager.getInstance().getScreenScale();
            // Worked example: screen height 2340, design height 1920 and scale 1.125 give 2340 -
            // 2160 = 180 extra pixels, which are split evenly between top and bottom.
            float heightExtra = SDKManager.getInstance().getScreenHeight() - SDKManager.getInstance().getDesignHeight() * scale;
            if (!isCalcUnnecessaryHeight) {
                heightExtra = 0;
            }
            // parseSize returns scaled sizes run through px2dp, which are turned back into pixels
            // with dp2px just below.
            Point posSize = parseSize(pos);
            // As in parseSize, layout constants such as WRAP_CONTENT are passed on unscaled.
            RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams(
                    posSize.x > 0 ? SDKManager.getInstance().dp2px(posSize.x) : posSize.x,
                    posSize.y > 0 ? SDKManager.getInstance().dp2px(posSize.y) : posSize.y);
            // BOTTOM HEIGHT
            if (pos.has("bottom")) {
                ret.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Worked example with the numbers above: bottom 100 becomes 100 * 1.125 + 90 =
                // 202.5, truncated to 202.
                ret.bottomMargin = (int)(pos.getInt("bottom") * scale + heightExtra / 2);
                Logger.i(TAG, "bottom:" + ret.bottomMargin);
            }

            // 顶部状态栏占用的高度要排除在外
            if (pos.has("top")) {
                ret.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // 顶部状态栏是不是存在
                boolean statusBarIsShow = SDKManager.getInstance().getStatusBarIsShow();
                int statusBarHeight = 0;
                if (statusBarIsShow) {
                    // The status-bar height is added only when the bar is showing and
                    // isCalcStatusBarHeight is absent or true.
                    if (!pos.has("isCalcStatusBarHeight") || pos.getBoolean("isCalcStatusBarHeight")) {
                        statusBarHeight = SDKManager.getInstance().getStatusBarHeight();
                    }
                }
                // The same half of the extra height is added here as for bottom, and then the
                // status bar is added on top.
                ret.topMargin = (int)(pos.getInt("top") * scale + heightExtra / 2) + statusBarHeight;
            }
            // LEFT  WIDTH
            if (pos.has("left")) {
                ret.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ret.leftMargin = (int)(pos.getInt("left") * scale);
                Logger.i(TAG, "left:" + ret.leftMargin);
            }
            // RIGHT
            if (pos.has("right")) {
                ret.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ret.rightMargin = (int)(pos.getInt("right") * scale);
                Logger.i(TAG, "right:" + ret.rightMargin);
            }

            // 如果没有设置left或者right则居中对齐
            if (!pos.has("left") && !pos.has("right")) {
                // A missing axis is centred, so an empty position object centres the animation on
                // both axes.
                ret.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            // 如果没设置top或者bottom则居中对齐
            if (!pos.has("bottom") && !pos.has("top")) {
                ret.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception:" + e);
        }

        return null;
    }

    /**
     * Returns design sizes multiplied by the screen scale and passed through px2dp; a missing
     * width or height falls back to WRAP_CONTENT.
     */
    public static Point parseSize(JSONObject pos) {
        try {
            float scale = SDKManager.getInstance().getScreenScale();
            Point ret = new Point();
            int width = pos.has("width") ? pos.getInt("width") : ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = pos.has("height") ? pos.getInt("height") : ViewGroup.LayoutParams.WRAP_CONTENT;
            // Only positive sizes are scaled, so WRAP_CONTENT, MATCH_PARENT and 0 pass through
            // unchanged; for example, width 200 at scale 1.5 sends 300 to px2dp.
            if (width > 0) {
                width = SDKManager.getInstance().px2dp((int)(width * scale));
            }
            if (height > 0) {
                height = SDKManager.getInstance().px2dp((int)(height * scale));
            }

            ret.set(width, height);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception:" + e);
        }

        return null;
    }

    /**
     * Everything runs in one UI-thread runnable; any exception, such as a missing animName or
     * posJson, is logged and ends the setup at that point.
     */
    public static void show(final String animJsonStr, final String animationFinishedCallback) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.i(TAG, "show:" + animJsonStr);
                    JSONObject animObject = new JSONObject(animJsonStr);
                    // The name is both the map key and the asset folder name, so two show calls
                    // with the same name replace each other.
                    final String animName = animObject.getString("animName");

                    // 如果存在的话先关闭
                    doClose(animName);

                    // 创建Relative把这个加入到activity
                    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    final RelativeLayout relativeLayout = new RelativeLayout(mActivity);
                    // The container starts hidden, and only the timer's reveal makes it visible.
                    relativeLayout.setVisibility(View.GONE);
                    if (animObject.has("backgroundColor")) {
                        String backgroundColor = animObject.getString("backgroundColor");
                        // Color.parseColor throws IllegalArgumentException on an unrecognised
                        // string, and the catch below handles it.
                        int colorInt = Color.parseColor(backgroundColor);
                        relativeLayout.setBackgroundColor(colorInt);
                    }
                    mActivity.addContentView(relativeLayout, relativeLayoutParams);

                    // 创建动画加入到上面创建的Relative布局中
                    final LottieAnimationView anim = new LottieAnimationView(mActivity);
                    // For the name "coin", this loads "coin/coin.json" and looks for images in the
                    // "coin" asset folder.
                    anim.setAnimation(animName + "/" + animName + ".json");
                    anim.setImageAssetsFolder(animName);
                    if (animObject.has("repeatCount")) {
                        anim.setRepeatCount(animObject.getInt("repeatCount"));
                    }
                    if (animObject.has("scale")) {
                        anim.setScale((float)animObject.getDouble("scale"));
                    }
                    JSONObject posJson = animObject.getJSONObject("posJson");
                    relativeLayout.addView(anim, parsePosLayoutParams(posJson));
                    LottieData lottieData = new LottieData(animName, relativeLayout, anim, null);
                    mLottieDataMap.put(animName, lottieData);
                    // Playback starts while the container is still hidden; the reveal later calls
                    // resumeAnimation on the same view.
                    anim.playAnimation();

                    // 添加动画播放结束的回调
                    anim.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            Logger.i(TAG, "onAnimationStart:");
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            Logger.i(TAG, "onAnimationEnd:");
                            // A callback name such as "onDone" becomes the string "onDone();",
                            // which is passed to evalString each time the animator reports an end.
                            if (null != animationFinishedCallback) {
                                String jsString = String.format(Locale.US, "%s();", animationFinishedCallback);
                                SDKManager.getInstance().evalString(jsString);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            Logger.i(TAG, "onAnimationCancel:");
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            Logger.i(TAG, "onAnimationRepeat:");
                        }
                    });

                    // 设置定时器在定时器时间的时候把动画显示出来
                    int showDelayTimeMs = animObject.has("showDelayTimeMs") ? animObject.getInt("showDelayTimeMs") : 0;
                    // The task hops from the timer thread to the UI thread, because views may only
                    // be changed there.
                    lottieData.mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The name can be closed during the delay, so the map is
                                    // checked again before anything is shown.
                                    if (!mLottieDataMap.containsKey(animName)) {
                                        Logger.e(TAG, "animName:" + animName + " 已经关闭了");
                                        return;
                                    }
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    lottieData.mTimerTask = null;
                                    lottieData.mAnim.resumeAnimation();
                                }
                            });
                        }
                    };
                    // A delay of 0 still reveals the animation asynchronously: timer thread first,
                    // then a posted UI runnable.
                    mTimer.schedule(lottieData.mTimerTask, showDelayTimeMs);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, "Exception:" + e);
                }
            }
        });
    }

    @Override
    public void applicationInit(Application application, boolean isMainProcess) {
        // getInstance returns null until this runs.
        sInstance = this;
    }

    @Override
    public void activityInit(Context activity) {
        mActivity = (Activity)activity;
    }
}
