/*
 * Shows a "like" as a view that drops to the bottom of a holder layout, bounces, then flies up
 * past the top while fading out. Each showLike call inflates a fresh like view, adds it to the
 * holder invisible, and waits for the first layout pass so that measured sizes exist. It then
 * picks a random horizontal position and a random hue, runs the animation, and removes the view
 * from the holder when the animation ends. The holder is looked up once in the constructor, so the
 * activity's content view must already be set when this class is built.
 */
package level.stream.streamingScreen.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

import level.stream.R;

public class LikesAnimator {
    private final Activity activity;
    private final int likesHolderResId;
    private final int likeViewResId;

    private RelativeLayout holderView;

    public LikesAnimator(Activity activity, int likesHolderResId, int likeViewResId){
        this.activity = activity;
        this.likesHolderResId = likesHolderResId;
        this.likeViewResId = likeViewResId;

        init();
    }

    private void init() {
        holderView = (RelativeLayout)activity.findViewById(likesHolderResId);
    }

    public void showLike() {
        final View likeParentView = View.inflate(activity, likeViewResId, null);
        // The holder's width is read now, when showLike is called, while its height is read later
        // inside the layout callback.
        final int holderWidth = holderView.getMeasuredWidth();
        final ImageView likeView = (ImageView)likeParentView.findViewById(R.id.like_image);

        // The view starts fully transparent so it is not seen at its default spot before the
        // layout callback moves it.
        likeParentView.setAlpha(0.0f);
        holderView.addView(likeParentView);

        likeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so each like is positioned
                // and animated only once.
                likeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int likeViewWidth = likeView.getMeasuredWidth();
                int likeViewHeight = likeView.getMeasuredHeight();
                int holderHeight = holderView.getMeasuredHeight();

                float maxYPosition = holderHeight - likeViewHeight;
                // The holder must be wider than the like image, because nextInt needs a positive
                // bound. For example, a 300 px holder and a 60 px image give an x between 0 and
                // 239.
                int randomXPosition = new Random().nextInt(holderWidth - likeViewWidth);

                likeParentView.setX(randomXPosition);

                // The hue is random from 0 to 359, with saturation and value fixed at 0.8, so each
                // like gets a different but equally strong tint.
                float[] hsvRandomColor = new float[] { new Random().nextInt(360), 0.8f, 0.8f };
                likeView.setColorFilter(Color.HSVToColor(hsvRandomColor));

                // Example: with a 500 px holder and a 50 px image, the view drops to 450, bounces
                // up to 440, returns to 450, then rises to -50 while its alpha goes to 0.
                ObjectAnimator appearTranslationY = ObjectAnimator.ofFloat(likeParentView, "translationY", maxYPosition);
                appearTranslationY.setDuration(300);

                ObjectAnimator bounceUpTranslationY = ObjectAnimator.ofFloat(likeParentView, "translationY", maxYPosition - 10);
                bounceUpTranslationY.setDuration(100);

                ObjectAnimator bounceDownTranslationY = ObjectAnimator.ofFloat(likeParentView, "translationY", maxYPosition);
                bounceDownTranslationY.setDuration(100);

                ObjectAnimator disappearTranslationY = ObjectAnimator.ofFloat(likeParentView, "translationY", -likeViewHeight);
                disappearTranslationY.setDuration(300);

                ObjectAnimator alphaDisappear = ObjectAnimator.ofFloat(likeParentView, "alpha", 0);
                alphaDisappear.setDuration(300);

                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(appearTranslationY, bounceUpTranslationY, bounceDownTranslationY);
                // The rise and the fade run together, and both start only after the bounce-down
                // step of the sequence has finished.
                animatorSet.play(disappearTranslationY).with(alphaDisappear).after(bounceDownTranslationY);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removing the view when the animation ends stops finished likes from
                        // piling up in the holder.
                        holderView.removeView(likeParentView);
                    }
                });
                animatorSet.start();

                // The view becomes visible only after the animator has started. From then on, the
                // alpha animation controls it.
                likeParentView.setAlpha(1.0f);
            }
        });
    }
}
