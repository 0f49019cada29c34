/*
 * Checks the message list of an open chat on a phone prepared by ChatHost. The tests cover how a
 * group thread's messages become rows, paging in older messages and receiving a new one, retry and
 * long-press actions, and a reused picture row. Each test adds rows, opens the main screen on the
 * thread, then reads the adapter through ChatHost.entries or the private helpers. Those helpers
 * find rows by text, count SMS rows by selection and build views by position. Loading, marking
 * read and sending are waited for with Await.until rather than taken as done.
 */
package com.galtevio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.chat.entries.ChatEntry;
import com.galtevio.chat.entries.ChatEntryAttachment;
import com.galtevio.chat.entries.ChatEntryImage;
import com.galtevio.chat.entries.ChatEntryLabel;
import com.galtevio.chat.entries.ChatEntryName;
import com.galtevio.chat.entries.ChatEntrySeparator;
import com.galtevio.chat.entries.ChatEntryTapImage;
import com.galtevio.chat.entries.ChatEntryText;
import com.galtevio.host.CameraHost;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.mmssms.MMSSendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private final ChatHost host = new ChatHost();

    @Test
    public void aGroupThreadShowsItsTextsPicturesAttachmentsAndTapsInOrderWithNamesAndATimestamp() {
        long threadId = MMSSMSUtils.getOrCreateThreadId(new String[] { ChatHost.ANN, ChatHost.BOB });
        long now = System.currentTimeMillis();
        // Inserted out of time order: ANN's text four minutes ago, BOB's picture three, BOB's
        // audio two and a sent tap one; the list is expected to show them by time.
        host.mms(threadId, ChatHost.BOB, "t1", "image/jpeg", null, now - 3 * 60000);
        host.mms(threadId, ChatHost.ANN, "t0", "text/plain", "Hi all", now - 4 * 60000);
        host.mms(threadId, ChatHost.BOB, "t2", "audio/amr", null, now - 2 * 60000);
        // A null sender makes this a sent message, and this transaction id goes with the tap-image
        // row the test expects last.
        host.mms(threadId, null, "HELLO_MESSAGE_TAP_3", "image/jpeg", null, now - 60000);

        MainActivity activity = host.open(threadId);

        List<ChatEntry> entries = ChatHost.entries(activity);
        List<Class<?>> kinds = new ArrayList<Class<?>>();
        for (ChatEntry entry : entries) {
            kinds.add(entry.getClass());
        }
        // Expected rows: a time label, ANN's name and text, a separator, one name row for BOB over
        // both his picture and his attachment, a separator, then the sent tap with no name row.
        assertEquals(Arrays.asList(ChatEntryLabel.class, ChatEntryName.class, ChatEntryText.class,
                ChatEntrySeparator.class, ChatEntryName.class, ChatEntryImage.class, ChatEntryAttachment.class,
                ChatEntrySeparator.class, ChatEntryTapImage.class), kinds);
        assertEquals("Hi all", ((ChatEntryText) entries.get(2)).getText());
        assertEquals(MMSSMSUtils.formatNumberForDisplay(ChatHost.ANN), text(activity, 1));
        assertEquals(MMSSMSUtils.formatNumberForDisplay(ChatHost.BOB), text(activity, 4));
        // Only the shape of a clock time such as 3:07 is checked, so the exact current time does
        // not matter.
        assertTrue(text(activity, 0).matches(".*\\d:\\d\\d.*"));

        // A text to a group goes as one MMS to all of it.
        ((EditText) activity.findViewById(R.id.composer_text)).setText("See you both");
        activity.findViewById(R.id.send_button).performClick();
        // Expected as one start of the send-text service addressed to both numbers.
        ChatHost.assertStarted(MMSSendService.getSendText(host.context, "See you both",
                new String[] { ChatHost.ANN, ChatHost.BOB }));
    }

    @Test
    public void olderMessagesLoadAtTheTopAndANewOneAppearsIsMarkedReadAndSounds() {
        long now = System.currentTimeMillis();
        // 25 sent texts one minute apart: m0 is the oldest at 25 minutes ago and m24 the newest at
        // one minute ago.
        for (int i = 0; i < 25; i++) {
            host.sms("sent", ChatHost.ANN, "m" + i, now - (25 - i) * 60000);
        }
        long threadId = MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN);
        List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
        // Every media player that gets created is recorded, so the latest one's sound can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        MainActivity activity = host.open(threadId);

        // Scrolling to the top is expected to load the older messages until all 25 texts show.
        ChatHost.list(activity).setSelection(0);
        Await.until(() -> texts(activity).size() == 25);
        assertEquals("m0", texts(activity).get(0));
        assertEquals("m24", texts(activity).get(24));

        host.sms("inbox", ChatHost.ANN, "news", now);
        Await.until(() -> texts(activity).contains("news"));
        // The new inbox text starts unread; the screen is expected to mark it read, leaving no
        // rows with read = 0.
        Await.until(() -> count("read = 0") == 0);
        // The latest player must hold the new-message sound.
        assertEquals(R.raw.new_message, sounds.get(sounds.size() - 1).getSourceResId());
    }

    @Test
    public void aFailedMessageOffersRetryAndDeleteAndALongPressCopiesOrDeletes() {
        long now = System.currentTimeMillis();
        host.sms("inbox", ChatHost.ANN, "keep me", now - 120000);
        host.sms("failed", ChatHost.ANN, "did not go", now - 60000);
        MainActivity activity = host.open(MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN));
        // The shadow records the last multipart send, which a retry is expected to fill.
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());

        View failed = row(activity, "did not go");
        assertEquals(View.VISIBLE, failed.findViewById(R.id.error_icon).getVisibility());
        failed.findViewById(R.id.error_icon).performClick();
        // Item 0 of the failed message's dialog is taken as retry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Await.until(() -> smsManager.getLastSentMultipartTextMessageParams() != null);
        assertEquals("did not go", smsManager.getLastSentMultipartTextMessageParams().getParts().get(0));
        // Once the message has been resent, its error icon is expected to be gone.
        Await.until(() -> row(activity, "did not go").findViewById(R.id.error_icon).getVisibility() == View.GONE);

        row(activity, "keep me").performLongClick();
        // The positive button of the long-press dialog copies the text; the negative one, used
        // below, deletes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("keep me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(activity, "keep me").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.until(() -> !texts(activity).contains("keep me"));
        // Only the resent message is left in the SMS provider.
        assertEquals(1, count(null));
    }

    @Test
    public void aRowReusedForAPictureBeingSentDropsTheEarlierPicturesLoad() throws Exception {
        host.sms("inbox", ChatHost.ANN, "Hi", System.currentTimeMillis());
        MainActivity activity = host.open(MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN));
        ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        File picture = File.createTempFile("picture", ".jpg");
        CameraHost.jpeg(picture, 400, 300);
        // Async tasks run inline, so the first picture's load starts right away during getView.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Builds a row for a real 400x300 JPEG, then the next line rebinds that same row to an
        // entry with no picture.
        View row = new ChatEntryImage(Uri.fromFile(picture), new LruCache<Uri, Bitmap>(5), null, true, chat, chat)
                .getView(activity, null);
        new ChatEntryImage(null, null, null, true, chat, chat).getView(activity, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The rebound row must show a drawable with no bitmap, meaning the earlier picture's load
        // did not land in it.
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.image_view)).getDrawable()).getBitmap());
    }

    private static View row(MainActivity activity, String text) {
        ListView list = ChatHost.list(activity);
        // Finds the entry by its text, then builds a fresh view for that position instead of using
        // the row on screen.
        int position = ChatHost.entries(activity).indexOf(entry(activity, text));
        return list.getAdapter().getView(position, null, list);
    }

    private static ChatEntryText entry(MainActivity activity, String text) {
        for (ChatEntry entry : ChatHost.entries(activity)) {
            // The first text entry whose text is equal is returned, and null if none matches.
            if (entry instanceof ChatEntryText && text.equals(((ChatEntryText) entry).getText())) {
                return (ChatEntryText) entry;
            }
        }
        return null;
    }

    private int count(String selection) {
        // A null selection counts every SMS row, whatever its box.
        Cursor c = host.context.getContentResolver().query(Uri.parse("content://sms"), null, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<String>();
        for (ChatEntry entry : ChatHost.entries(activity)) {
            if (entry instanceof ChatEntryText) {
                texts.add(((ChatEntryText) entry).getText());
            }
        }
        return texts;
    }

    private static String text(MainActivity activity, int position) {
        // The row at the position is cast to a TextView, as the label and name rows read here are.
        return ((TextView) ChatHost.list(activity).getAdapter().getView(position, null, ChatHost.list(activity)))
                .getText().toString();
    }
}
