package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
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

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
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
import java.util.List;

/**
 * The contact slot: the contact list in letter sections with search, the choice of number, and
 * the contact saved as a wheel item.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    /** Contacts: id, name; numbers and addresses by contact id. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            if (path.startsWith("/contacts")) {
                for (String[] c : new String[][]{{"1", "Anna"}, {"2", "Bob"}, {"3", "Dan"}, {"4", "7 Eleven"}, {"5", "Alex"}}) {
                    cursor.addRow(new Object[]{c[0], c[1], null});
                }
            } else if (path.contains("phones")) {
                for (String[] p : new String[][]{{"1", "111"}, {"1", "112"}, {"2", "222"}, {"4", "444"}, {"5", "555"}}) {
                    cursor.addRow(new Object[]{p[0], p[1]});
                }
            } else if (path.contains("emails")) {
                cursor.addRow(new Object[]{"2", "bob@example.com"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private AppService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        WheelData.getInstance(app).wrapperList = null;
        service = Robolectric.buildService(AppService.class).create().startCommand(0, 1).get();
        service.showWheel();
    }

    private ContactListActivity open(boolean directDial) {
        Intent intent = new Intent(app, ContactListActivity.class)
                .putExtra("pos", 1).putExtra("resumeID", -2L).putExtra("directDialNew", directDial);
        return Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
    }

    /** Section titles and names in list order, each bound as the list binds it. */
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, type);
            adapter.onBindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(type % 2 == 0 ? R.id.title : R.id.tvName);
            rows.add((type % 2 == 0 ? "#" : "") + text.getText());
        }
        return rows;
    }

    private static void tap(RecyclerView list, String name) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            if (type % 2 == 0) continue;
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, type);
            adapter.onBindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.tvName)).getText().toString().equals(name)) {
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no contact " + name);
    }

    @Test
    public void pickedContactBecomesAContactItemOnTheWheel() {
        ContactListActivity activity = open(false);
        tap(activity.findViewById(R.id.lvContacts), "Bob");
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, service.wheelActivity.getWheelView().getChildCount());
        WrapperInfo item = WheelData.getInstance(app).wrapperList.get(1);
        assertEquals(9, item.getType());
        assertEquals("Bob", item.getLabel());
        assertEquals("222", item.getIntent().getStringExtra("number"));
        assertEquals("bob@example.com", item.getIntent().getStringExtra("email"));
        assertFalse(item.getIntent().getBooleanExtra("directDial", true));
        // No photo: a letter avatar is the item's own icon.
        assertEquals(WrapperInfo.SOURCE_FINAL, item.getIconSource());
        assertTrue(item.getIconFile(app).exists());
    }

    @Test
    public void severalNumbersAskWhichOneAndDirectDialIsKept() {
        ContactListActivity activity = open(true);
        tap(activity.findViewById(R.id.lvContacts), "Anna");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.spinner_phone)).setSelection(1);
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WrapperInfo item = WheelData.getInstance(app).wrapperList.get(1);
        assertEquals("Anna", item.getLabel());
        assertEquals("112", item.getIntent().getStringExtra("number"));
        assertTrue(item.getIntent().getBooleanExtra("directDial", false));
    }

    @Test
    public void contactsAreInLetterSectionsAndSearchNarrowsThem() {
        ContactListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.lvContacts);
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("##", "#A", "#B", "#D")));
        assertEquals(rows.indexOf("#A") + 1, Math.min(rows.indexOf("Alex"), rows.indexOf("Anna")));
        assertEquals(rows.indexOf("##") + 1, rows.indexOf("7 Eleven"));

        SearchView search = activity.findViewById(R.id.seаrch_view);
        search.setQuery("an", false);
        assertEquals(java.util.Arrays.asList("#A", "Anna", "#D", "Dan"), rows(list));
        search.setQuery("", false);
        assertEquals(rows, rows(list));

        // A contact with neither number nor address gives nothing.
        tap(list, "Dan");
        assertFalse(activity.isFinishing());
    }
}
