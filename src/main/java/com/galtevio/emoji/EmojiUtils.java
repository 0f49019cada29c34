package com.galtevio.emoji;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.galtevio.utils.ImageUtils;

/**
 * Shows emoji in text. A platform that draws emoji itself gets the text back unchanged; an older
 * one gets each emoji drawn as a placeholder image of the given size.
 */
public class EmojiUtils {

    /**
     * Placeholder colour for emoji the platform can't draw: one solid dot, readable on light and
     * dark chat backgrounds.
     */
    private static final int PLACEHOLDER_COLOR = 0xFFFFB300;

    public enum Size {
        NORMAL(20);

        final int dp;

        Size(int dp) {
            this.dp = dp;
        }
    }

    /**
     * Colour emoji fonts came with KitKat.
     */
    public static boolean supportsNativeEmoji() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static Spannable emojify(String text, Size size) {
        final SpannableString result = new SpannableString(text);
        if (supportsNativeEmoji()) {
            return result;
        }

        final int px = ImageUtils.dpToPx(size.dp);
        int i = 0;
        while (i < text.length()) {
            final int codePoint = text.codePointAt(i);
            final int length = Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                final ShapeDrawable placeholder = new ShapeDrawable(new OvalShape());
                placeholder.getPaint().setColor(PLACEHOLDER_COLOR);
                placeholder.setBounds(0, 0, px, px);
                result.setSpan(new ImageSpan(placeholder), i, i + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += length;
        }
        return result;
    }

    /**
     * The emoticon, pictograph, transport and supplemental symbol blocks, and the older
     * miscellaneous symbols and dingbats.
     */
    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F300 && codePoint <= 0x1F6FF)
                || (codePoint >= 0x1F900 && codePoint <= 0x1F9FF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF);
    }
}
