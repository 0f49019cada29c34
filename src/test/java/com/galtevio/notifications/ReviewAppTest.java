/*
 * Checks when ReviewAppService.onMessageSent raises the review prompt: at the twentieth sent
 * message, then at every three hundredth until it is tapped. Tapping the prompt opens
 * ReviewAppActivity, which starts the store intent and clears the notification. After that, later
 * counts raise no prompt.
 */
package com.galtevio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galtevio.utils.PlayStoreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReviewAppTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Test
    public void promptsAtTheTwentiethSentMessageAndItsTapOpensTheStoreOnce() throws Exception {
        sendMessages(19);
        assertEquals(0, shadowOf(notifications).size());
        sendMessages(1);
        // Posted with tag review_notification and id 0.
        Notification prompt = shadowOf(notifications).getNotification("review_notification", 0);
        assertNotNull(prompt);

        prompt.contentIntent.send();
        Intent tapped = shadowOf(context).getNextStartedActivity();
        ActivityController<ReviewAppActivity> screen = Robolectric.buildActivity(ReviewAppActivity.class, tapped).setup();
        ReviewAppActivity activity = screen.get();
        // The started activity's data must equal that of PlayStoreUtils.createIntent, the store
        // page.
        assertEquals(PlayStoreUtils.createIntent().getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(0, shadowOf(notifications).size());
        // Runs the activity through to destroy before more messages are counted.
        screen.pause().stop().destroy();

        // Once tapped, the 300th message asks no more.
        sendMessages(280);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void promptsAgainAtEveryThreeHundredthMessageUntilTapped() {
        sendMessages(20);
        notifications.cancelAll();
        // 20 + 279 = 299 messages give no prompt; the 300th prompts again because the first prompt
        // was only cancelled, not tapped.
        sendMessages(279);
        assertEquals(0, shadowOf(notifications).size());
        sendMessages(1);
        assertNotNull(shadowOf(notifications).getNotification("review_notification", 0));
    }

    private void sendMessages(int count) {
        for (int i = 0; i < count; i++) {
            ReviewAppService.onMessageSent(context);
        }
    }
}
