/*
 * Broadcast screen for confirming a photo before it is sent. newPhotoIntent puts the photo URI in
 * the intent data, plus a caption, an optional phone number to preselect and a flag that hides the
 * preview. The overrides read these back: getUri returns the intent data, and getInitialSelected
 * turns the phone number into at most one preselected recipient. On finish, the caller receives
 * RESULT_OK with a thread id and the delayed-send flag before the base class completes.
 */
package com.galtevio.photoconfirmation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galtevio.contacts.Address;
import com.galtevio.contacts.AddressUtils;
import com.galtevio.contacts.Addresses;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.peoplepicker.BroadcastActivity;
import com.galtevio.utils.TransitionUtils;

import java.util.ArrayList;

public class SelectableConfirmPhotoActivity extends BroadcastActivity {
    private static final String FLURRY_PHOTO_EVENT_PREFIX = "Broadcast photo ";

    /**
     * Extra keys are namespaced by the package name, so EXTRA_THREAD_ID becomes
     * "com.galtevio.photoconfirmation.thread_id".
     */
    private static final String PREFIX = SelectableConfirmPhotoActivity.class.getPackage().getName();

    public static final String EXTRA_THREAD_ID = PREFIX + ".thread_id";
    public static final String EXTRA_SHOW_PLACEHOLDER = PREFIX + ".show_placeholder";
    private static final String EXTRA_PHONE_NUMBER = PREFIX + ".phone_number";

    public static Intent newPhotoIntent(final Context context, final Uri data, final String caption) {
        // Passing a null number leaves getInitialSelected with nothing to preselect.
        return newPhotoIntent(context, data, null, caption);
    }

    public static Intent newPhotoIntent(final Context context, final Uri data, final String phoneNumberToPreselect, final String caption) {
        final Intent intent = new Intent(context, SelectableConfirmPhotoActivity.class);
        intent.setData(data);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumberToPreselect);
        intent.putExtra(EXTRA_CAPTION, caption);
        intent.putExtra(EXTRA_HIDE_PREVIEW, true);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit transition is applied after the base back handling has started finishing the
        // activity.
        TransitionUtils.setExitTransition(this);
    }

    @Override
    protected String getFlurryEventPrefix() {
        return FLURRY_PHOTO_EVENT_PREFIX;
    }

    @Override
    protected Uri getUri() {
        return getIntent().getData();
    }

    @Override
    protected ArrayList<Addresses> getInitialSelected() {
        final ArrayList<Addresses> selected = new ArrayList<Addresses>();
        final String phoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        // With no number, or when makeUsableAddress returns null, the result is an empty list
        // rather than null.
        if (phoneNumber != null) {
            final Address address = AddressUtils.makeUsableAddress(phoneNumber, null);
            if (address != null) {
                selected.add(new Addresses(address));
            }
        }
        return selected;
    }

    @Override
    protected void finish(String messageText, boolean shouldUseDelayedSend) {
        final Intent data = new Intent();
        // The thread id is looked up or created from messageText and is returned to the caller.
        data.putExtra(EXTRA_THREAD_ID, MMSSMSUtils.getOrCreateThreadId(messageText));
        data.putExtra(EXTRA_SHOW_PLACEHOLDER, shouldUseDelayedSend);
        setResult(Activity.RESULT_OK, data);
        // setResult runs before super.finish, because Android delivers a result only if it is set
        // before the activity finishes.
        super.finish(messageText, shouldUseDelayedSend);
    }
}
