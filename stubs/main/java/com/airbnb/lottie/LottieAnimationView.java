// Stand-in for com.airbnb.lottie.LottieAnimationView (the Lottie renderer, not served as a jar). It
// draws nothing: it loads the animation JSON from the app's assets (failing as the library does when
// the asset is missing or unreadable), takes its length from the in/out frames and frame rate, and
// runs an animator of that length that repeats and tells its listeners start, repeat and end. As the
// library does, an animation asked to play while the view is not shown waits, and starts when it is
// resumed or shown; resumeAnimation continues it and does not start a finished one over.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LottieAnimationView extends ImageView {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private boolean playWhenShown;

    public LottieAnimationView(Context context) {
        super(context);
    }

    public void setAnimation(String assetName) {
        try (InputStream in = getContext().getAssets().open(assetName)) {
            JSONObject composition = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            double frames = composition.getDouble("op") - composition.optDouble("ip", 0);
            animator.setDuration((long) (frames * 1000 / composition.getDouble("fr")));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to parse composition " + assetName, e);
        }
    }

    /** Images are not drawn here, so the folder is not read. */
    public void setImageAssetsFolder(String folder) {
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public void playAnimation() {
        playWhenShown = !isShown();
        if (!playWhenShown) {
            animator.start();
        }
    }

    public void resumeAnimation() {
        if (playWhenShown) {
            playWhenShown = false;
            animator.start();
        } else if (animator.isPaused()) {
            animator.resume();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (playWhenShown && isShown()) {
            resumeAnimation();
        }
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }
}
