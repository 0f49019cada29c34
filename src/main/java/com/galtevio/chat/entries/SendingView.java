/*
 * Shows a message's sending indicator as a pulsing image, then turns it into a sent icon that
 * fades away. The constructor starts the pulse; showSentAnimation replaces it and reports back
 * through SentAnimationShownListener once the fade ends.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.galtevio.R;
import com.galtevio.utils.ThemeUtils;

public class SendingView extends FrameLayout {

    private static final int SENDING_ANIMATION_DURATION = 200;
    private static final int SENT_ANIMATION_OFFSET = 1000;
    private static final int SENT_ANIMATION_DURATION = 400;

    private final SendingImageView imageView;

    public SendingView(Context context) {
        super(context);

        setId(R.id.sending);
        setBackgroundColor(ThemeUtils.getColor(context, R.attr.color_chat_background));

        LayoutInflater.from(context).inflate(R.layout.chat_entry_sending, this, true);

        // Fades 0 to 1 in 200 ms, then reverses forever, so one full pulse takes 400 ms.
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(SENDING_ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(false);

        imageView = (SendingImageView) findViewById(R.id.image_view);
        imageView.startAnimation(animation);
    }

    public void showSentAnimation(final SentAnimationShownListener listener) {
        // Clearing the pulse first stops the infinite animation before the one-shot fade starts.
        imageView.clearAnimation();

        // Waits 1000 ms, then fades over 400 ms, so the listener is called about 1.4 s after this
        // call; fillAfter keeps the icon hidden afterwards.
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(SENT_ANIMATION_DURATION);
        animation.setStartOffset(SENT_ANIMATION_OFFSET);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onSentAnimationShown();
            }
        });

        imageView.setImageResource(ThemeUtils.getResourceId(getContext(), R.attr.drawable_ic_indicator_sent));
        imageView.startAnimation(animation);
    }

    /**
     * Notified when the sent icon's fade has ended.
     */
    public interface SentAnimationShownListener {

        public void onSentAnimationShown();

    }

}
