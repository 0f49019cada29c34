/*
 * Robolectric tests of the new-chat screen, which MainActivity opens when it is given -1 as its
 * thread id. In one test, a contact added to a registered contacts provider is picked from the
 * recipients field's suggestions and becomes a RecipientSpan with its number and name. In the
 * other, a typed number becomes a span when focus moves to the composer. The first send then goes
 * out by SMS and switches the activity to that number's thread, shown in a ChatFragment.
 */
package com.galtevio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.backend.Await;
import com.galtevio.chat.recipients.RecipientSpan;
import com.galtevio.host.ContactsHost;
import com.galtevio.host.ContactsProvider;
import com.galtevio.mmssms.MMSSMSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class NewChatTest {

    private final ChatHost host = new ChatHost();

    /**
     * A thread id of -1 opens the new-chat screen; setup() runs the activity through create, start
     * and resume, and idling the main looper runs anything it posted.
     */
    private MainActivity openNewChat() {
        Intent intent = new Intent(host.context, MainActivity.class).putExtra(MainActivity.EXTRA_THREAD_ID, -1L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pickingAContactSuggestionMakesARecipient() {
        // Registers the contacts provider under the contacts authority so that suggestion lookups
        // reach it.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        ContactsHost.add(host.context, "Bob Builder", ChatHost.BOB);
        MainActivity activity = openNewChat();
        MultiAutoCompleteTextView recipients = activity.findViewById(R.id.recipients);

        // Suggestions load after typing, so each poll clears and retypes "buil" until the adapter
        // holds exactly one match, "Bob Builder".
        Await.until(() -> {
            recipients.getText().clear();
            recipients.append("buil");
            return recipients.getAdapter().getCount() == 1;
        });
        // The drop-down is shown and laid out before item 0 is selected and completed into a span.
        recipients.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        recipients.setListSelection(0);
        recipients.performCompletion();

        Editable typed = recipients.getText();
        RecipientSpan[] spans = typed.getSpans(0, typed.length(), RecipientSpan.class);
        assertEquals(1, spans.length);
        assertEquals(ChatHost.BOB, spans[0].address.number);
        assertEquals("Bob Builder", spans[0].address.getName());
    }

    @Test
    public void aTypedNumberBecomesARecipientAndTheFirstSendOpensTheNewThread() {
        MainActivity activity = openNewChat();
        MultiAutoCompleteTextView recipients = activity.findViewById(R.id.recipients);
        EditText text = activity.findViewById(R.id.composer_text);

        // The number alone is typed; moving focus to the composer is what turns it into a span.
        recipients.setText(ChatHost.ANN);
        text.requestFocus();
        Editable typed = recipients.getText();
        RecipientSpan[] spans = typed.getSpans(0, typed.length(), RecipientSpan.class);
        assertEquals(1, spans.length);
        assertEquals(ChatHost.ANN, spans[0].address.number);
        // The span replaces the whole number with a single character in the field.
        assertEquals(1, typed.length());

        text.setText("Hello Ann");
        activity.findViewById(R.id.send_button).performClick();
        // Runs work the click posted before waiting for the send.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        Await.until(() -> smsManager.getLastSentMultipartTextMessageParams() != null);
        assertEquals(ChatHost.ANN, smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The activity's active thread is now ANN's thread, and its content area holds a
        // ChatFragment.
        long threadId = MMSSMSUtils.getOrCreateThreadId(ChatHost.ANN);
        assertEquals(threadId, MainActivity.getActiveThreadId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ChatFragment);
    }
}
