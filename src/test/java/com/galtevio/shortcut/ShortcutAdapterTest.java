/*
 * Checks how ShortcutAdapter keeps selections across a reload. Rows b and c are picked, then the
 * adapter is reset and reloaded with only a and b. clearInvalidSelected drops c, which is no
 * longer listed, and keeps b. The kept selection is then shown on top, and tapping it clears the
 * selection.
 */
package com.galtevio.shortcut;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import com.galtevio.contacts.Address;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutAdapterTest {

    @Test
    public void selectionsSurviveAReloadOnTopAndUnlistedOnesAreDropped() {
        Context context = RuntimeEnvironment.getApplication();
        Address a = new Address("+16502530401");
        Address b = new Address("+16502530402");
        Address c = new Address("+16502530403");
        ShortcutAdapter adapter = new ShortcutAdapter();
        // Positions are: 0 image, 1 header, 2 a, 3 b, 4 c.
        adapter.addSection(context, "People", new LinkedHashSet<>(Arrays.asList(a, b, c)));
        // Image, header, then the rows: tap b and c.
        adapter.getView(3, null, new ListView(context)).performClick();
        adapter.getView(4, null, new ListView(context)).performClick();

        // The selection outlives reset, so it is still present when the new section is added.
        adapter.reset();
        adapter.addSection(context, "People", new LinkedHashSet<>(Arrays.asList(a, b)));
        // c is absent from the new section and is removed here, leaving only b.
        adapter.clearInvalidSelected();

        assertEquals(Collections.singletonList(b), adapter.getSelected());
        // b now comes first: tapping the first row takes it off.
        adapter.getView(2, null, new ListView(context)).performClick();
        assertEquals(Collections.emptyList(), adapter.getSelected());
    }
}
