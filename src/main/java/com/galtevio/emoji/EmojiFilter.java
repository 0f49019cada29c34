package com.galtevio.emoji;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Shows typed or pasted emoji the way a sent message shows them (see EmojiUtils.emojify).
 */
public class EmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Null keeps the input as it is, which is all a platform with emoji fonts needs.
        if (EmojiUtils.supportsNativeEmoji()) {
            return null;
        }
        return EmojiUtils.emojify(source.subSequence(start, end).toString(), EmojiUtils.Size.NORMAL);
    }
}
