/*
 * Shows incoming chat comments as a short stack of rows inside a LinearLayout. Each new row slides
 * in from the left, older rows are dimmed by their position, and every row fades out and is
 * removed 7 seconds after it appears. The resource ids come from setters and must be set before
 * addMessage; until the holder id is set, messages are silently dropped. A message that arrives
 * while the shared slide-in animation is still running is queued. Each row it shows starts a
 * background timer that, after 500 ms, takes the next queued message and shows it through the same
 * path.
 */
package level.stream.streamingScreen.ui;

import android.animation.Animator;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.concurrent.ConcurrentLinkedQueue;

import level.stream.CommentMessage;
import level.stream.R;
import level.stream.mainScreen.model.User;

public class MessageStackHandler {
    private final Activity activity;
    private final Animation fadeAnimation;
    private final Animation appearAnimation;

    static boolean isAnimationEnded = true;

    int counter = 0;
    int messageHolderId = -1;
    int messageViewId = -1;
    int avatarViewId = -1;
    int messageTextViewId = -1;
    int userNameTextViewId = -1;
    /**
     * The queue is concurrent because addMessage adds to it from the caller's thread while
     * TimerRunnable polls it from its own thread.
     */
    ConcurrentLinkedQueue<CommentMessage> animationQueue = new ConcurrentLinkedQueue<>();
    /**
     * This flag lets the very first message skip the hasEnded check on the shared appear
     * animation, which has never been started at that point.
     */
    private boolean firstFire=true;

    public MessageStackHandler(Activity activity) {
        this.activity = activity;
        fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.message_fade);
        appearAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
        appearAnimation.setDuration(200);
    }

    public void setMessageHolderId(int messageHolderId) {
        this.messageHolderId = messageHolderId;
    }

    public void setMessageViewId(int messageViewId) {
        this.messageViewId = messageViewId;
    }

    public void setAvatarViewId(int avatarViewId) {
        this.avatarViewId = avatarViewId;
    }

    public void setMessageTextViewId(int messageTextViewId) {
        this.messageTextViewId = messageTextViewId;
    }

    public void setUserNameTextViewId(int userNameTextViewId) {
        this.userNameTextViewId = userNameTextViewId;
    }

    public void addMessage(String messageText, User senderUser) {
        if(messageHolderId == -1)
            return;

        // appearAnimation is a single shared instance, so "not ended" means the latest row is
        // still sliding in and the new message has to wait in the queue.
        if (!appearAnimation.hasEnded() && !firstFire) {
            animationQueue.add(new CommentMessage(messageText, senderUser));
        } else {
            firstFire = false;
            animateMessage(new CommentMessage(messageText, senderUser));
        }
    }

    private void animateMessage(final CommentMessage message) {
        // The work is posted to the UI thread because animateMessage is also called from
        // TimerRunnable's background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final User senderUser = message.sender;
                final String messageText = message.messageText;
                final LinearLayout messageHolder = (LinearLayout) activity.findViewById(messageHolderId);

                // When the stack already holds five or more rows, the oldest one gets the fade
                // animation. Its removal is posted as soon as that fade starts.
                if (messageHolder.getChildCount() > 4) {
                    final View firstChild = messageHolder.getChildAt(0);
                    fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    messageHolder.removeView(firstChild);
                                }
                            });
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    firstChild.startAnimation(fadeAnimation);
                }

                LayoutInflater inflater = LayoutInflater.from(activity);
                // The row is inflated without a parent, so its own root layout parameters are not
                // applied until addView.
                final View messageView = inflater.inflate(messageViewId, null);

                TextView txt = (TextView) messageView.findViewById(messageTextViewId);

                txt.setText(messageText);

                TextView userName = (TextView) messageView.findViewById(userNameTextViewId);
                userName.setText(senderUser.name);

                ImageView avatarView = (ImageView) messageView.findViewById(avatarViewId);

                // A blank drawable is shown while the avatar loads. dontAnimate stops a cross-fade
                // from mixing with the row's own animations.
                Glide.with(activity).load(senderUser.getAvatar()).placeholder(R.drawable.blank).dontAnimate().into(avatarView);

                messageHolder.addView(messageView);

                // Alphas are recalculated after adding the row so that the new row is counted as
                // the newest.
                recalculateAlphas(messageHolder);

                messageView.startAnimation(appearAnimation);

                // Each row shown starts one timer, and the queue is drained one message per timer.
                new Thread(new TimerRunnable()).start();
                // After 7000 ms the row fades out over 500 ms and is then removed. The removal is
                // posted through a Handler rather than done inside the animator callback.
                messageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageView.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageHolder.removeView(messageView);
                                    }
                                });
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).start();
                    }
                }, 7000);

                counter++;
            }
        });
    }

    /**
     * Walks from the last (newest) child to the first, lowering alpha by 0.25 at each step and
     * never going below 0. Example: with three rows, the newest gets 0.75, the middle 0.5 and the
     * oldest 0.25; a fifth row back would get 0.
     */
    private void recalculateAlphas(ViewGroup parent) {
        float alpha = 1;
        for (int i = parent.getChildCount(); i > 0; i--) {
            alpha -= 0.25f;
            if (alpha < 0)
                alpha = 0;

            View child = parent.getChildAt(i - 1);
            child.setAlpha(alpha);
        }
    }

    class TimerRunnable implements Runnable {

        @Override
        public void run() {
            // While the thread sleeps, isAnimationEnded is false.
            isAnimationEnded = false;

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            isAnimationEnded = true;

            // Only one queued message is taken per timer. Showing it starts another timer, which
            // forms a chain that empties the queue at about one message every 500 ms.
            CommentMessage next = animationQueue.poll();
            if (next != null) {
                animateMessage(next);
            }
        }

    }
}
