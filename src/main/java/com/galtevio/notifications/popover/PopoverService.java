package com.galtevio.notifications.popover;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.chat.ChatThreadQuery;
import com.galtevio.mmssms.Message;
import com.galtevio.utils.UnboundService;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Service to display tap & photo messages on top of the current activity.
 */
public class PopoverService extends UnboundService {

    private static final String EXTRA_THREAD_ID = "thread_id";
    private static final long DISPLAY_DURATION = 6000;
    private static final long ANIMATION_DURATION = 500;
    /**
     * This is 6000 + 2 × 500 = 7000 ms: one slide in, the display time, and one slide out.
     */
    public static final long TOTAL_DURATION = DISPLAY_DURATION + (ANIMATION_DURATION * 2);
    private static final String FADE_IN_TAG = "fade_in";
    private static final String FADE_OUT_TAG = "fade_out";

    private WindowManager windowManager;
    private ViewGroup popoverContainerView;
    private ViewGroup popoverView;
    private List<PopoverMessageView> messageViews = new ArrayList<PopoverMessageView>();
    private List<Message> pendingMessages = new ArrayList<Message>();
    private long visibleThreadId;
    private boolean containerAdded = false;
    private boolean popoverVisible = false;
    private ObjectAnimator hideAnimator;
    private float popoverHeight = 0f;

    public static Intent newIntent(Context context, long threadId) {
        Intent intent = new Intent(context, PopoverService.class);
        intent.putExtra(EXTRA_THREAD_ID, threadId);
        return intent;
    }

    public static boolean isPopoverAllowed() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        popoverContainerView = new FrameLayout(this);
        popoverView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.popover_view, null, false);
        popoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens the thread of the message currently shown.
                Intent launchChatIntent = DispatchActivity.newOpenChatIntent(PopoverService.this, visibleThreadId);
                launchChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchChatIntent);
                // Removing the timer keeps the popover up after a tap, leaving the
                // app-foregrounded broadcast to hide it.
                popoverView.setSelected(true);
                popoverView.removeCallbacks(hideRunnable);
            }
        });
        addStatusBarPaddingIfNeeded();
        popoverContainerView.addView(popoverView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final long threadId = intent.getLongExtra(EXTRA_THREAD_ID, 0L);
            // A thread id of 0 is treated as absent.
            if (threadId != 0L) {
                List<Message> unreadTapsAndPhotos = ChatThreadQuery.query(this, threadId, ChatThreadQuery.QueryType.UNREAD);
                if (unreadTapsAndPhotos.size() > 0) {
                    // Only the newest unread message of the thread is shown.
                    final Message message = unreadTapsAndPhotos.get(unreadTapsAndPhotos.size() - 1);
                    // The message is added before the async load, so the stopSelf check below
                    // keeps the service alive while images load.
                    pendingMessages.add(message);
                    Images.load(this, message, new Images.LoadedListener() {
                        @Override
                        public void onLoaded(Images images) {
                            final PopoverMessageView messageView = new PopoverMessageView(PopoverService.this, message, images);
                            showPopover(messageView, threadId);
                        }
                    });
                }
            }
        }

        // This covers a null intent, a missing thread id and a thread with nothing unread.
        if (pendingMessages.isEmpty()) {
            stopSelf();
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appForegroundedReceiver);
        popoverView.removeCallbacks(hideRunnable);
        messageViews.clear();
        popoverView.removeAllViews();
        popoverContainerView.removeView(popoverView);
        // Only remove the window if it was actually added, since WindowManager.removeView rejects
        // a view it does not hold.
        if (containerAdded) {
            windowManager.removeView(popoverContainerView);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private int getWindowLayoutParamsFlags() {
        // Not focusable, so key input keeps going to the app underneath.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        return flags;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addStatusBarPaddingIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Messages start below the status bar instead of under it.
            popoverView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    private void initContainerIfNeeded() {
        // The window is added once per service and removed in onDestroy. TYPE_PHONE windows need
        // the system alert window permission.
        if (!containerAdded) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    getWindowLayoutParamsFlags(),
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            windowManager.addView(popoverContainerView, layoutParams);
            containerAdded = true;
        }
    }

    /**
     * If the Popover panel isn't currently visible then animate in the given {@link PopoverMessageView},
     * otherwise add it to the popover container and cross-fade it with any {@link PopoverMessageView}s
     * that are currently visible.
     *
     * @param messageView The {@link PopoverMessageView} to display.
     * @param threadId The id of the thread the message was posted to.
     */
    private void showPopover(final PopoverMessageView messageView, final long threadId) {
        initContainerIfNeeded();
        popoverView.addView(messageView);

        if (!popoverVisible) {
            // Popover isn't visible, show it

            popoverVisible = true;
            // Views left over from a slide-up still in progress are snapshotted before the new
            // view joins messageViews, so only they are dropped.
            final List<PopoverMessageView> messageViewsToRemove = new ArrayList<PopoverMessageView>(messageViews);
            // This is deferred to the next frame so popoverView has been laid out and getHeight()
            // is meaningful.
            ViewCompat.postOnAnimation(popoverView, new Runnable() {
                @Override
                public void run() {
                    for (PopoverMessageView view : messageViewsToRemove) {
                        popoverView.removeView(view);
                        messageViews.remove(view);
                    }

                    // The largest height seen so far is kept, so the slide starts fully off-screen
                    // even if the current height reads smaller.
                    popoverHeight = Math.max(popoverHeight, popoverView.getHeight());
                    float startY = -popoverHeight;

                    // A slide-up is still running or was left behind. Starting from its current
                    // offset avoids a jump.
                    if (hideAnimator != null) {
                        // Reset running animation
                        startY = (Float) hideAnimator.getAnimatedValue();
                        hideAnimator.removeAllListeners();
                        hideAnimator.cancel();
                        hideAnimator = null;
                    }

                    // Slide down from the top of the screen
                    ObjectAnimator oa = ObjectAnimator.ofFloat(popoverView, "translationY", startY, 0F);
                    oa.setDuration(ANIMATION_DURATION);
                    oa.start();
                    // This is set when the slide starts, so a click opens the thread of the
                    // visible message.
                    visibleThreadId = threadId;
                }
            });

            // This is registered each time the popover becomes visible, paired with the unregister
            // in hidePopover.
            LocalBroadcastManager.getInstance(this).registerReceiver(appForegroundedReceiver, new IntentFilter("com.galtevio.hello.intent.action.APP_FOREGROUNDED"));
        } else {
            // Popover is already visible, simply a cross fade in the new view
            popoverView.removeCallbacks(hideRunnable);
            // Keeps the new view invisible during the frame before its fade-in starts.
            ViewHelper.setAlpha(messageView, 0F);

            ViewCompat.postOnAnimation(popoverView, new Runnable() {
                @Override
                public void run() {
                    // The new view is already in messageViews here. The fade-in below replaces the
                    // fade-out this loop gives it.
                    for (PopoverMessageView fadeOutMessageView : messageViews) {
                        final String tag = (String) fadeOutMessageView.getTag();

                        if (FADE_IN_TAG.equals(tag)) {
                            // A new message arrived while this message view was fading in
                            fadeOutMessageView.clearAnimation();
                        }

                        if (!FADE_OUT_TAG.equals(tag)) {
                            // Fade out all existing messages in the popover.
                            // If a message is already in the process of fading out then leave it be.
                            AlphaAnimation fadeOut = new AlphaAnimation(1F, 0F);
                            fadeOut.setDuration(ANIMATION_DURATION);
                            fadeOut.setFillAfter(true);
                            fadeOutMessageView.startAnimation(fadeOut);
                            fadeOutMessageView.setTag(FADE_OUT_TAG);
                        } else if (fadeOutMessageView.getAnimation() != null) {
                            // This message view was already faded out earlier, drop it
                            fadeOutMessageView.clearAnimation();
                            // The view leaves the layout but stays in messageViews, so hiding
                            // still clears its message from pending.
                            popoverView.removeView(fadeOutMessageView);
                        }
                    }

                    // Fade in the new message view displaying the most recent messages
                    ViewHelper.setAlpha(messageView, 1F);
                    AlphaAnimation fadeIn = new AlphaAnimation(0F, 1F);
                    fadeIn.setDuration(ANIMATION_DURATION);
                    fadeIn.setFillAfter(true);
                    messageView.startAnimation(fadeIn);
                    messageView.setTag(FADE_IN_TAG);
                    visibleThreadId = threadId;
                }
            });
        }

        // Keep track of all message views & hide the popover after a delay
        messageViews.add(messageView);
        // Each message shown re-arms the hide after DISPLAY_DURATION.
        popoverView.postDelayed(hideRunnable, DISPLAY_DURATION);
    }

    /**
     * Slide up the popover to hide it from the user.
     */
    private void hidePopover() {
        // This is cleared before sliding, so a message arriving mid-slide takes the slide-in path
        // and reverses from the current offset.
        popoverVisible = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appForegroundedReceiver);
        hideAnimator = ObjectAnimator.ofFloat(popoverView, "translationY", 0F, -popoverView.getHeight());
        hideAnimator.setDuration(ANIMATION_DURATION);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A fraction of exactly 1 marks the end of the slide.
                if (animation.getAnimatedFraction() == 1f) {
                    for (PopoverMessageView messageView : messageViews) {
                        pendingMessages.remove(messageView.getMessage());
                    }

                    // Messages still pending are ones whose images were still loading. The service
                    // stays and resets the popover for their slide-in.
                    if (pendingMessages.isEmpty()) {
                        stopSelf();
                    } else {
                        popoverView.setSelected(false);
                        messageViews.clear();
                        popoverView.removeAllViews();
                        hideAnimator = null;
                    }
                }
            }
        });
        hideAnimator.start();
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePopover();
        }
    };

    private BroadcastReceiver appForegroundedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hidePopover();
        }
    };

    private int getStatusBarHeight() {
        int result = 0;
        // Falls back to 0 when the platform does not define this dimension.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
