/*
 * Share target for an image: the inherited broadcast picker supplies recipients, and finishing
 * opens the conversation thread for the chosen number.
 */
package com.galtevio.share;

import android.content.Intent;
import android.net.Uri;

import com.galtevio.DispatchActivity;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.peoplepicker.BroadcastActivity;

public class SharePhotoActivity extends BroadcastActivity {

    private static final String FLURRY_SHARE_EVENT_PREFIX = "Broadcast share ";

    @Override
    protected String getFlurryEventPrefix() {
        return FLURRY_SHARE_EVENT_PREFIX;
    }

    @Override
    protected Uri getUri() {
        // Null when the share intent carries no stream extra.
        return getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Override
    protected void finish(String number, boolean showPlaceholder) {
        // The thread is opened before the parent's finish logic runs.
        startActivity(DispatchActivity.newTaskIntent(this, MMSSMSUtils.getOrCreateThreadId(number)));
        super.finish(number, showPlaceholder);
    }

}
