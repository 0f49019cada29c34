/*
 * Robolectric tests of the help screen's list. They check that tapping a row opens and closes its
 * answer, and that an open answer stays open when the activity is recreated. They also check that
 * a feedback row appears only when an app can handle a message/rfc822 send, and that tapping it
 * starts an email. Each test stores its own activity controller in the shared field, and the
 * @After method ends the activity through it. click builds a row from the adapter, performs the
 * item click and advances the main looper so the row reaches its final state.
 */
package com.galtevio.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private ActivityController<HelpActivity> screen;

    @After
    public void close() {
        // Runs the activity through the rest of its lifecycle so the next test starts without a
        // resumed activity.
        screen.pause().stop().destroy();
    }

    @Test
    public void anAnswerExpandsAndCollapsesAndStaysOpenAcrossRecreation() {
        screen = Robolectric.buildActivity(HelpActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.help_list_view);
        // No mail app here, so the feedback entry is left out.
        assertEquals(3, list.getCount());

        View row = click(list, 0);
        assertEquals(screen.get().getString(R.string.help_default_app_title),
                ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Whether an answer is open is read from its summary's layout height: above 0 when open,
        // and exactly 0 after a second tap on the same row closes it.
        assertTrue(row.findViewById(R.id.summary).getLayoutParams().height > 0);
        assertEquals(0, click(list, 0).findViewById(R.id.summary).getLayoutParams().height);

        click(list, 1);
        // Recreation replaces the activity and its views, so the list must be looked up again
        // before its entry at position 1 is checked.
        screen.recreate();
        list = screen.get().findViewById(R.id.help_list_view);
        assertTrue(((HelpEntry) list.getItemAtPosition(1)).isExpanded());
    }

    @Test
    public void theFeedbackEntryWritesAnEmailWithThePhoneDetails() {
        // A fake mail activity is registered for this send intent before the screen is built, so
        // the screen finds a mail app and the list grows from 3 to 4 entries.
        Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mailApp);

        HelpActivity activity = (screen = Robolectric.buildActivity(HelpActivity.class).setup()).get();
        ListView list = activity.findViewById(R.id.help_list_view);
        assertEquals(4, list.getCount());
        // Opens the feedback entry at position 3 first, then taps its summary, which starts the
        // email.
        click(list, 3).findViewById(R.id.summary).performClick();

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(activity.getString(R.string.pref_email_support_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Phone: "));
    }

    /**
     * Taps the row at the position and lets its animation run.
     */
    private static View click(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, and that row is the one handed
        // to the click and returned to the caller.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        // Advances the main looper's clock by one second so that work posted within that time,
        // such as the row's animation, runs before the caller reads the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return row;
    }
}
