/*
 * Plays a tap video inside a chat row over a still thumbnail. setUri binds a uri, stops any
 * playback and loads the thumbnail from cache or a background extractor; only once a thumbnail is
 * set does a click toggle play and stop. Starting playback shows the video view, and once the
 * player is prepared a delayed runnable fades the freeze frame away. The caller's AutoPlayManager
 * lets at most one uri start by itself, once; detach, focus loss and rebinding all stop playback.
 */
package com.galtevio.chat.entries;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtevio.R;
import com.galtevio.chat.tapcam.TapUtils;
import com.galtevio.chat.tapcam.ThumbnailExtractor;
import com.galtevio.utils.AnimationAnimatedListener;
import com.galtevio.utils.TextureVideoView;
import com.galtevio.utils.ThemeUtils;

@TargetApi(14)
public class ChatTapVideoLayout extends FrameLayout {

    private static final long DELAY_AFTER_PLAYING = 100;
    private static final long ANIMATION_DURATION_FREEZE_FRAME = 300;

    /**
     * Tracks the one uri allowed to start by itself and whether that happened; shouldAutoPlay is
     * true only for that uri until dismissAutoPlay or a new setAutoPlayUri.
     */
    public static class AutoPlayManager {
        private Uri autoPlayUri = null;
        private boolean alreadyAutoPlayed = false;

        public boolean shouldAutoPlay(Uri uri) {
            // The argument must not be null; with no auto play uri set the answer is false.
            return uri.equals(autoPlayUri) && !alreadyAutoPlayed;
        }

        public void dismissAutoPlay(Uri uri) {
            if (uri.equals(autoPlayUri)) {
                alreadyAutoPlayed = true;
            }
        }

        public void setAutoPlayUri(Uri uri) {
            autoPlayUri = uri;
            alreadyAutoPlayed = false;
        }

        public Uri getAutoPlayUri() {
            return autoPlayUri;
        }
    }

    private final ImageView freezeFrameImageView;
    private final TextureVideoView videoView;

    /**
     * wasPlaying remembers playback across a window focus loss so it can resume when focus
     * returns.
     */
    private boolean playing = false;
    private boolean wasPlaying = false;

    private Uri uri;
    private ThumbnailExtractor.Task thumbnailTask;

    private AutoPlayManager autoPlayManager;

    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing) {
                stop();
            } else {
                play();
            }
        }
    };

    /**
     * Posted DELAY_AFTER_PLAYING ms after the player is prepared; fades the freeze frame out over
     * 300 ms to reveal the video beneath.
     */
    private final Runnable afterPlaying = new Runnable() {
        @Override
        public void run() {
            videoView.setVisibility(View.VISIBLE);

            AlphaAnimation animation =new AlphaAnimation(1, 0);
            animation.setDuration(ANIMATION_DURATION_FREEZE_FRAME);

            if (autoPlayManager.shouldAutoPlay(uri)) {
                // Captured so the dismissal applies to the video that was playing, even if setUri
                // rebinds this view before the animation callback runs.
                final Uri uriForAnimation = uri;

                animation.setAnimationListener(new AnimationAnimatedListener(freezeFrameImageView, animation) {
                    @Override
                    public void onAnimationAnimated() {
                        autoPlayManager.dismissAutoPlay(uriForAnimation);
                    }
                });
            }

            freezeFrameImageView.startAnimation(animation);
            freezeFrameImageView.setVisibility(View.GONE);
        }
    };

    public ChatTapVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.chat_tap_video_layout_contents, this);

        freezeFrameImageView = (ImageView) findViewById(R.id.freeze_frame_image_view);
        freezeFrameImageView.setClickable(false);

        videoView = (TextureVideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                postDelayed(afterPlaying, DELAY_AFTER_PLAYING);
            }

        });
        videoView.setOnErrorListener(new TapUtils.MediaPlayerErrorListener(context));
    }

    /**
     * Stops when the row is temporarily detached, so a recycled row never keeps playing another
     * entry's video.
     */
    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();

        stop();
    }

    void setUri(final Uri uri, final LruCache<Uri, Bitmap> thumbnailCache, AutoPlayManager autoPlayManager) {
        this.uri = uri;
        this.autoPlayManager = autoPlayManager;

        stop();
        // Clicks stay disabled until a thumbnail is set, so a tap before then starts nothing.
        setOnClickListener(null);

        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
        }

        Bitmap bitmap = thumbnailCache.get(uri);
        if (bitmap != null) {
            setBitmap(bitmap);
        } else {
            int resId = ThemeUtils.getResourceId(getContext(), R.attr.color_chat_image_background);
            freezeFrameImageView.setImageResource(resId);

            thumbnailTask = new ThumbnailExtractor.Task(getContext(), uri) {

                @Override
                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        thumbnailCache.put(uri, result);
                        setBitmap(result);
                    }
                }

            };
            thumbnailTask.executeInParallel();
        }
    }

    /**
     * Losing focus saves whether playback was on and stops; regaining focus restarts only if it
     * was.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            if (wasPlaying) {
                play();
            }
        } else {
            wasPlaying = playing;
            stop();
        }
    }

    void stop() {
        playing = false;

        freezeFrameImageView.clearAnimation();
        freezeFrameImageView.setVisibility(View.VISIBLE);
        // Removing the pending runnable keeps a late fade from hiding the freeze frame after
        // stopping.
        removeCallbacks(afterPlaying);
        videoView.setVisibility(View.GONE);
        videoView.stopPlayback();
    }

    private void play() {
        playing = true;

        freezeFrameImageView.clearAnimation();
        videoView.setVideoURI(uri);
        videoView.start();
        videoView.setVisibility(View.VISIBLE);
    }

    private void setBitmap(Bitmap bitmap) {
        freezeFrameImageView.setImageBitmap(bitmap);
        setOnClickListener(onClickListener);

        // Auto play starts as soon as the thumbnail is ready, whether it came from the cache or
        // from the extractor.
        if (autoPlayManager.shouldAutoPlay(uri)) {
            play();
        }
    }

}
