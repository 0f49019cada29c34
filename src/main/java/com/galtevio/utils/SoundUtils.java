package com.galtevio.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.galtevio.settings.Settings;

/**
 * The short sounds played inside a chat (raw new_message and send_message).
 */
public class SoundUtils {

    public static boolean shouldPlayChatSounds(Context context) {
        return Settings.soundChat.getValue(context);
    }

    /**
     * Plays the raw sound once and releases the player when it ends. A sound the device cannot
     * play is skipped.
     */
    public static void playSound(Context context, int rawResId) {
        MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), rawResId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
