/*
 * Tests InviteAdapter with one section of three addresses, one of them already selected. The
 * header checkbox selects and clears the whole section. Tapping a row toggles only that row and
 * passes the row view to the callback given to addSection.
 */
package com.galtevio.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galtevio.R;
import com.galtevio.contacts.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteAdapterTest {

    @Test
    public void theHeaderSelectsItsSectionAndRowsToggleThemselves() {
        Context context = RuntimeEnvironment.getApplication();
        ListView parent = new ListView(context);
        Address a = new Address("+16502530301");
        Address b = new Address("+16502530302");
        Address c = new Address("+16502530303");
        InviteAdapter adapter = new InviteAdapter();
        // Marks c as selected before the section exists, which is why c is listed first.
        adapter.setSelected(true, Collections.singleton(c));
        adapter.reset(context, R.string.invite_top);
        List<View> updated = new ArrayList<>();
        adapter.addSection(context, "People", new LinkedHashSet<>(Arrays.asList(a, b, c)), updated::add);

        // The summary, the header, then the selected address before the others.
        assertEquals(5, adapter.getCount());
        // Position 1 is the header. It is unchecked because only one of the three addresses is
        // selected.
        View header = adapter.getView(1, null, parent);
        assertFalse(((CheckBox) header.findViewById(R.id.checkbox)).isChecked());
        header.performClick();
        // The order follows the rows: c, then a and b.
        assertEquals(Arrays.asList(c, a, b), adapter.getSelectedOrdered());
        header = adapter.getView(1, null, parent);
        assertTrue(((CheckBox) header.findViewById(R.id.checkbox)).isChecked());
        // A second tap on the now-checked header clears the whole section.
        header.performClick();
        assertTrue(adapter.getSelected().isEmpty());

        // Rows take positions 2 to 4 in the order c, a, b, so position 4 is b.
        View row = adapter.getView(4, null, parent);
        row.performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.starContact)).isChecked());
        assertEquals(Collections.singletonList(b), adapter.getSelectedOrdered());
        // Only the row tap reached the callback; the two header taps added nothing to it.
        assertEquals(Collections.singletonList(row), updated);
    }
}
