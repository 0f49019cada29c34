/*
 * Checks that emoji become ImageSpan placeholders only when SDK_INT is lowered to JELLY_BEAN_MR2,
 * both through EmojiUtils.emojify and through an EmojiFilter on an EditText. SDK_INT is changed by
 * reflection and put back after each test so later tests see the runner's real value.
 */
package com.galtevio.emoji;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmojiUtilsTest {

    private static final String GRIN = "\uD83D\uDE00";
    /**
     * JUnit builds a new instance for each test, so this holds the runner's real SDK level, read
     * before any test lowers it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // SDK_INT is static, so without this restore a lowered value would leak into later tests
        // in the same sandbox.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void withoutEmojiFonts() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    @Test
    public void withoutEmojiFontsEachEmojiIsDrawnAsOnePlaceholder() {
        withoutEmojiFonts();
        Spannable text = EmojiUtils.emojify("hi " + GRIN + " \u2600!", EmojiUtils.Size.NORMAL);

        assertEquals("hi " + GRIN + " \u2600!", text.toString());
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // "hi " takes indices 0 to 2, so the surrogate pair of GRIN covers 3 and 4 and its one
        // span runs 3 to 5; the sun is one char at index 6, giving the span 6 to 7.
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
        assertEquals(6, text.getSpanStart(spans[1]));
        assertEquals(7, text.getSpanEnd(spans[1]));
    }

    @Test
    public void typedEmojiShowLikeSentOnesAndNativeEmojiStayText() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] { new EmojiFilter() });

        // At the runner's own SDK level the filter leaves the typed emoji as plain text.
        field.setText("a" + GRIN);
        assertEquals(0, imageSpans(field.getText()));

        withoutEmojiFonts();
        // The filter sees only the appended text, so the GRIN already in the field gets no span
        // and just one span is expected.
        field.append(GRIN);
        assertEquals("a" + GRIN + GRIN, field.getText().toString());
        assertEquals(1, imageSpans(field.getText()));
    }

    private static int imageSpans(Spanned text) {
        return text.getSpans(0, text.length(), ImageSpan.class).length;
    }
}
