/*
 * Robolectric tests of the chat screen's composer, each driven through a fresh ChatHost. Each test
 * first stores an incoming text from ANN with host.sms, opens that thread with host.open, and then
 * clicks composer controls. It checks the chat entries, the shadow SmsManager, the activity
 * started for a result, or the service started for a send. The cases are: sending an empty and a
 * typed text, the camera button and its result, the emoji picker toggle, and the per-chat location
 * checkbox, which needs a registered install.
 */
package com.galtevio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.galtevio.CurrentInstall;
import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.backend.BackendServer;
import com.galtevio.camera.CameraGalleryActivity;
import com.galtevio.chat.entries.ChatEntry;
import com.galtevio.chat.entries.ChatEntryImage;
import com.galtevio.chat.entries.ChatEntryText;
import com.galtevio.host.Started;
import com.galtevio.mediasms.LocationTextSendService;
import com.galtevio.mmssms.MMSSMSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    /**
     * Each test gets its own host, since JUnit builds a new instance of the class for every test
     * method.
     */
    private final ChatHost host = new ChatHost();

    @Test
    public void aTypedTextIsSentAndShownAtOnceWhileAnEmptyFieldSendsNothing() {
        // An incoming text gives the thread a message before the chat is opened on its id.
        host.sms("inbox", ChatHost.ANN, "Where are you?", System.currentTimeMillis());
        MainActivity activity = host.open(MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN));
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        EditText field = activity.findViewById(R.id.composer_text);
        // The entry count before any send, used to show that clicking with an empty field adds
        // nothing.
        int shown = ChatHost.entries(activity).size();

        activity.findViewById(R.id.send_button).performClick();
        assertEquals(shown, ChatHost.entries(activity).size());

        field.setText("On my way");
        activity.findViewById(R.id.send_button).performClick();
        // The typed text shows at once as a last entry that has no stored message yet, and the
        // field is emptied.
        ChatEntryText placeholder = last(activity);
        assertEquals("On my way", placeholder.getText());
        assertNull(placeholder.getMessage());
        assertEquals("", field.getText().toString());

        // The send happens after the click returns, so the test polls until the shadow SmsManager
        // records a multipart send.
        Await.until(() -> smsManager.getLastSentMultipartTextMessageParams() != null);
        assertEquals(ChatHost.ANN, smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The parts are joined because a text may be split into several parts for sending.
        assertEquals("On my way", String.join("", smsManager.getLastSentMultipartTextMessageParams().getParts()));
        // Once sent, the same last entry gets its stored message, with the same text, marked as
        // sent.
        Await.until(() -> last(activity).getMessage() != null);
        assertEquals("On my way", last(activity).getText());
        assertTrue(last(activity).getMessage().isSent());
    }

    @Test
    public void theCameraButtonOpensTheChatsCameraWhosePictureShowsAtOnce() {
        host.sms("inbox", ChatHost.ANN, "Show me", System.currentTimeMillis());
        long threadId = MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN);
        MainActivity activity = host.open(threadId);

        activity.findViewById(R.id.camera_button).performClick();
        // The click starts CameraGalleryActivity for a result, built with ANN as the only
        // recipient.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent expected = CameraGalleryActivity.newIntent(activity, new String[] { ChatHost.ANN });
        // filterEquals ignores extras, so the extras are compared separately on the next line.
        assertTrue(camera.filterEquals(expected));
        Started.assertSameExtras(expected, camera);

        // Returning RESULT_OK with the thread id and the show-placeholder flag makes the chat add
        // an image entry that has no message yet.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent()
                .putExtra(CameraGalleryActivity.EXTRA_THREAD_ID, threadId)
                .putExtra(CameraGalleryActivity.EXTRA_SHOW_PLACEHOLDER, true));
        List<ChatEntry> entries = ChatHost.entries(activity);
        ChatEntryImage placeholder = (ChatEntryImage) entries.get(entries.size() - 1);
        assertNull(placeholder.getMessage());
    }

    @Test
    public void theEmojiPickerTakesTheKeyboardsPlaceAndPutsAnEmojiIntoTheText() {
        host.sms("inbox", ChatHost.ANN, "Smile", System.currentTimeMillis());
        MainActivity activity = host.open(MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN));
        EditText field = activity.findViewById(R.id.composer_text);
        field.setText("Hi ");
        // The cursor sits after "Hi ", so the picked emoji goes in at the end.
        field.setSelection(3);

        activity.findViewById(R.id.emoji_button).performClick();
        // The picker is the first child of its container.
        GridView picker = (GridView) ((ViewGroup) activity.findViewById(R.id.emoji_picker_container)).getChildAt(0);
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emoji_shadow).getVisibility());
        // Clicking item 0 inserts the first emoji at the cursor; the expected value is written as
        // a UTF-16 surrogate pair.
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);
        assertEquals("Hi \uD83D\uDE00", field.getText().toString());

        // A second click on the same button hides both the picker and its shadow.
        activity.findViewById(R.id.emoji_button).performClick();
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emoji_shadow).getVisibility());
    }

    @Test
    public void theLocationCheckboxAddsTheLocationToThisChatsTexts() throws Exception {
        // Only a registered install may send locations.
        BackendServer server = BackendServer.start();
        try {
            // Registers this install's secret with the test server and saves the returned id as
            // the install id.
            CurrentInstall.saveInstallId(host.context,
                    server.installs.register(CurrentInstall.getOrCreateSecret(host.context), null).id);
            host.sms("inbox", ChatHost.ANN, "Where?", System.currentTimeMillis());
            MainActivity activity = host.open(MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN));
            CheckBox box = activity.findViewById(R.id.location_checkbox);
            assertEquals(View.VISIBLE, box.getVisibility());
            assertFalse(box.isChecked());

            // The box opens the tooltip, whose checkbox turns the setting on for this chat.
            box.performClick();
            // The first click only opens the tooltip and leaves the box unchecked.
            assertFalse(box.isChecked());
            // The tooltip's own checkbox is what turns the setting on and checks the composer's
            // box.
            activity.findViewById(R.id.checkbox).performClick();
            assertTrue(box.isChecked());

            ((EditText) activity.findViewById(R.id.composer_text)).setText("Here");
            // With the box on, a send is expected to start LocationTextSendService with the text
            // and ANN.
            activity.findViewById(R.id.send_button).performClick();
            ChatHost.assertStarted(LocationTextSendService.newIntent(host.context, "Here", ChatHost.ANN));
        } finally {
            server.stop();
        }
    }

    /**
     * Casts the last entry to a text entry, so it fails with a ClassCastException if the last
     * entry is an image.
     */
    private static ChatEntryText last(MainActivity activity) {
        List<ChatEntry> entries = ChatHost.entries(activity);
        return (ChatEntryText) entries.get(entries.size() - 1);
    }
}
