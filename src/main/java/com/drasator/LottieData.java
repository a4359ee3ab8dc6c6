package com.drasator;

import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.util.TimerTask;

/**
 * One shown animation: its overlay layer, its view and the pending reveal, if any.
 */
class LottieData {
    final String mAnimName;
    final RelativeLayout mRelativeLayout;
    final LottieAnimationView mAnim;
    TimerTask mTimerTask;

    LottieData(String animName, RelativeLayout relativeLayout, LottieAnimationView anim, TimerTask timerTask) {
        mAnimName = animName;
        mRelativeLayout = relativeLayout;
        mAnim = anim;
        mTimerTask = timerTask;
    }
}
