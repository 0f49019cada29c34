package com.galtevio;

import android.app.Application;

import com.galtevio.analytics.Experiment;
import com.galtevio.analytics.Leanplum;
import com.galtevio.contacts.Contact;
import com.galtevio.contacts.Shortcode;
import com.galtevio.mmssms.ApnHelper;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.E164NormalizedNumber;
import com.galtevio.utils.ImageUtils;

/**
 * The application: gives the static helpers the application context and loads what they read,
 * once, before any activity, service or receiver runs.
 */
public class HelloApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        CrashlyticsWrapper.init(this);

        ImageUtils.setContext(this);
        E164NormalizedNumber.setContext(this);
        Contact.setContext(this);
        // The country the shortcodes are read for comes from MMSSMSUtils, so it starts first.
        MMSSMSUtils.setContext(this);
        MMSSMSUtils.init();
        ApnHelper.setContext(this);
        Shortcode.init(this);
        Experiment.setContext(this);
        Experiment.init();

        Leanplum.start(this);
    }
}
