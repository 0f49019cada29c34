package com.galtevio.appupdate;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallOffLayoutTest {

    @Test
    public void inflatesTheAppsOwnLayoutWithItsMessageView() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_wall_off, null);
        assertTrue(root.findViewById(R.id.message) instanceof TextView);
    }
}
