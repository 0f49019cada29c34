/*
 * Plays a URI in a loop on this view's surface through a MediaPlayer that it creates and releases
 * itself. A player is built only once both the URI and a Surface exist, by whichever of them
 * arrives last. Preparation is asynchronous, so a start() made before it is remembered and acted
 * on in the prepared callback. Errors and loss of the surface release the player.
 */
package com.galtevio.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A TextureView that plays a video URI in a loop. Playback is prepared as soon as both the URI
 * and the view's surface are there; start() before that plays once prepared.
 */
@TargetApi(14)
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private Uri uri;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean startRequested;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        // Releasing first drops any previous player and clears a pending start, so a new URI does
        // not play until start() is called again.
        release();
        this.uri = uri;
        openVideo();
    }

    public void start() {
        startRequested = true;
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        }
    }

    public void stopPlayback() {
        release();
        uri = null;
    }

    private void openVideo() {
        // Either half may still be missing. This returns quietly, and the setter or the surface
        // callback calls again when its half arrives.
        if (uri == null || surface == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (startRequested) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Releasing here discards the failed player. The return value tells MediaPlayer
                // whether the error was handled, and it is false when no listener is set or the
                // listener declines.
                release();
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        mediaPlayer.setLooping(true);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Kept before release() nulls the field, so the listener still gets the player that
            // failed, reported as an unknown error with extra 0.
            MediaPlayer failed = mediaPlayer;
            release();
            if (onErrorListener != null) {
                onErrorListener.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startRequested = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // A start request outlives the loss of the surface, so once a new surface arrives and
        // openVideo prepares a fresh player, the prepared callback starts it again.
        boolean resume = startRequested;
        release();
        startRequested = resume;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture, since nothing draws into it
        // any more.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
