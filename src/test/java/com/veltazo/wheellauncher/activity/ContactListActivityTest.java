/*
 * Drives the contact-picking screen under Robolectric against a fake contacts provider and checks
 * what reaches the wheel. setUp grants the contacts permission, registers Contacts under the
 * contacts authority, and starts and shows the wheel before any screen opens, so every query the
 * activity makes lands on the fake tables. open builds the activity for wheel slot 1. rows binds
 * every list row by hand, returns the row texts and taps one of them. The first test follows a tap
 * through the number dialog to the saved item; the second checks the sections, the no-number case
 * and search.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.QueryProvider;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelTestSupport;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contact slot: letter sections with search, the choice of number, the saved contact item. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest extends WheelTestSupport {

    /** Anna (two numbers), Bob (number and address), Dan (nothing), 7 Eleven, Alex. */
    public static class Contacts extends QueryProvider {
        /**
         * Selection, arguments and sort order are ignored, so the path alone picks the table:
         * contacts, phones, or anything else, which gets one address row. Each row string splits
         * into its first character, the id column, and the rest, the value.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Example: "1112" gives id 1 and number 112, so Anna owns 111 and 112. "47 Eleven"
            // gives id 4 and the name 7 Eleven. No phone or address row has id 3, so Dan has
            // neither.
            String[] rows = uri.getPath().startsWith("/contacts") ? new String[]{"1Anna", "2Bob", "3Dan", "47 Eleven", "5Alex"}
                    : uri.getPath().contains("phones") ? new String[]{"1111", "1112", "2222", "4444", "5555"}
                    : new String[]{"2b@c.d"};
            for (String row : rows) {
                // A three-column projection gets a null third value and every other width gets two
                // values; MatrixCursor.addRow throws when the value count differs from the column
                // count.
                cursor.addRow(projection.length == 3 ? new Object[]{row.substring(0, 1), row.substring(1), null}
                        : new Object[]{row.substring(0, 1), row.substring(1)});
            }
            return cursor;
        }

    }

    private Application app;
    private AppService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The provider is registered before open is ever called, so the activity's first query
        // already reaches Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        service = startWheel(null);
        service.showWheel();
    }

    /**
     * pos 1 is the slot read back later through wrapperList.get(1), and directDialNew comes back
     * as the saved intent's directDial extra.
     */
    private ContactListActivity open(boolean directDial) {
        return Robolectric.buildActivity(ContactListActivity.class, new Intent(app, ContactListActivity.class)
                .putExtra("pos", 1).putExtra("resumeID", -2L).putExtra("directDialNew", directDial)).setup().get();
    }

    /** The rows as the list binds them: "#" before a section title; taps the contact named tap. */
    private static List<String> rows(ContactListActivity activity, String tap) {
        RecyclerView list = activity.findViewById(R.id.lvContacts);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Holders are created and bound straight from the adapter, without a layout pass, so every
        // row is read whatever the screen height.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, type);
            adapter.onBindViewHolder(holder, i);
            // Even view types are section titles, read from title; odd types are contacts, read
            // from tvName. A null tap never equals a text, so then nothing is clicked.
            String text = ((TextView) holder.itemView.findViewById(type % 2 == 0 ? R.id.title : R.id.tvName)).getText().toString();
            rows.add((type % 2 == 0 ? "#" : "") + text);
            if (text.equals(tap)) holder.itemView.performClick();
        }
        return rows;
    }

    @Test
    public void pickedContactWithItsChosenNumberBecomesAContactItemOnTheWheel() {
        ContactListActivity activity = open(true);
        rows(activity, "Anna");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_phone)).setSelection(1);
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        // Drains the main looper so anything the save posted has run before the wheel is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isWheelShown());
        assertEquals(4, service.wheelController.getWheelView().getChildCount());
        WrapperInfo item = WheelData.getInstance(app).wrapperList.get(1);
        assertEquals(9, item.getType());
        assertEquals("Anna", item.getLabel());
        assertEquals("112", item.getIntent().getStringExtra("number"));
        assertTrue(item.getIntent().getBooleanExtra("directDial", false));
        // No photo: a letter avatar is the item's own icon.
        assertTrue(item.getIconFile(app).exists());
    }

    @Test
    public void contactsAreInLetterSectionsAndSearchNarrowsThem() {
        ContactListActivity activity = open(false);
        List<String> rows = rows(activity, "Dan");
        // Dan has neither number nor address: nothing is saved.
        assertFalse(activity.isFinishing());
        // "##" is the title row "#", under which 7 Eleven, starting with a digit, falls.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("##", "#A", "#B", "#D")));
        // Whichever of Alex and Anna comes first must sit right under the A title.
        assertEquals(rows.indexOf("#A") + 1, Math.min(rows.indexOf("Alex"), rows.indexOf("Anna")));
        assertEquals(rows.indexOf("##") + 1, rows.indexOf("7 Eleven"));

        SearchView search = activity.findViewById(R.id.search_view);
        // "an" keeps Anna and Dan but not Alex, so matching ignores case and looks inside the
        // name; the B and # sections, left empty, drop out.
        search.setQuery("an", false);
        assertEquals(Arrays.asList("#A", "Anna", "#D", "Dan"), rows(activity, null));
        search.setQuery("", false);
        // Clearing the query must give back exactly the rows first bound.
        assertEquals(rows, rows(activity, null));
    }
}
