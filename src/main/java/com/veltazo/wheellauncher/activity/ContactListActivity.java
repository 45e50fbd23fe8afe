/*
 * Shows the device's contacts in a list with one section per first letter, with names starting
 * with a digit grouped under "#". Typing in the search view rebuilds the list to show only
 * contacts whose names contain the text, and colours the matched part. Picking a contact saves it
 * as an icon through IconEditor, along with its name, id, chosen number and email, direct-dial
 * flag and a photo or letter avatar. The activity then broadcasts an update for the slot given by
 * the "pos" extra and closes. It also broadcasts RESUMED on resume and ZERO_DELAY and PAUSED on
 * pause, unless the finishing flag suppresses them.
 */
package com.veltazo.wheellauncher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.contacts.Contact;
import com.veltazo.wheellauncher.contacts.ContactList;
import com.veltazo.wheellauncher.contacts.ContactLoader;
import com.veltazo.wheellauncher.contacts.EmailAddress;
import com.veltazo.wheellauncher.contacts.PhoneNumber;
import com.veltazo.wheellauncher.utils.BitmapUtils;
import com.veltazo.wheellauncher.utils.LetterAvatar;
import com.veltazo.wheellauncher.wrapper.IconEditor;

import java.util.ArrayList;
import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

public class ContactListActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Created in init and reused by applySearch, which clears its sections and refills them on
     * every query.
     */
    private SectionedRecyclerViewAdapter sectionAdapter;
    private RecyclerView recyclerView;

    /**
     * Filled by ContactLoader.load() and read by every section builder. Each contact's name must
     * be non-empty, because the first character is taken with charAt(0).
     */
    private ContactList contactList;
    private ContactLoader contactLoader;

    /**
     * The latest search text; onBindItemViewHolder reads it to highlight matches, and when it is
     * null no highlight is drawn.
     */
    private String query;

    /**
     * Slot position taken from the "pos" extra; it is passed to IconEditor.save and to the
     * UPDATE_CURRENT_LIST broadcast.
     */
    private int pos = 0;
    private long resumeId = 0;

    /**
     * When true, onPause sends no broadcasts; it is set before finish() and while the permission
     * request is showing.
     */
    private boolean finishing = false;
    private boolean directDial;

    /**
     * One list section: a header showing sectionTitle, followed by one row for each contact in the
     * given list.
     */
    private class ContactSectionAdapter extends StatelessSection {

        String sectionTitle;
        List<Contact> contacts;


        ContactSectionAdapter(String sectionTitle, List<Contact> contacts) {
            super(SectionParameters.builder().itemResourceId(R.layout.contact_list_item).headerResourceId(R.layout.contact_list_header).build());
            this.sectionTitle = sectionTitle;
            this.contacts = contacts;
        }


        @Override public int getContentItemsTotal() {
            return contacts.size();
        }

        @Override public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.title.setText(sectionTitle);
        }

        @Override public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final Contact contact = contacts.get(position);
            ContactViewHolder itemHolder = (ContactViewHolder) holder;

            itemHolder.textView.setText(contact.name);
            Spannable name = new SpannableString(contact.name);

            // Matching ignores case, so for the name "Anna Bell" and the query "bel" the index is
            // 5 and the span covers characters 5 to 8 of the original name. The bounds check keeps
            // the span inside the name.
            if (query != null && query.length() > 0) {
                int index = contact.name.toLowerCase().indexOf(query.toLowerCase());
                if (index >= 0 && index + query.length() <= contact.name.length()) {
                    name.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                            index, index + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            itemHolder.textView.setText(name, TextView.BufferType.SPANNABLE);

            // When there is a photo URI it is loaded with a center-crop transform; without one, a
            // generic contact drawable is shown instead.
            String photoUri = contact.photoUri;
            if (photoUri != null) {
                com.veltazo.wheellauncher.AppImageLoader.with(getApplicationContext()).applyDefaultRequestOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform()).load(photoUri).into(itemHolder.icon);
            } else {
                itemHolder.icon.setImageResource(R.drawable.ic_popup_contact);
            }

            // The phone and email badges only show whether the contact has at least one number or
            // address; they do not show how many.
            if (contact.phoneNumbers.size() > 0) {
                itemHolder.phoneIcon.setVisibility(View.VISIBLE);
            } else {
                itemHolder.phoneIcon.setVisibility(View.GONE);
            }
            if (contact.emailAddresses.size() > 0) {
                itemHolder.emailIcon.setVisibility(View.VISIBLE);
            } else {
                itemHolder.emailIcon.setVisibility(View.GONE);
            }

            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The click is recorded through the loader before the branch below, so it is
                    // counted even when the contact has nothing to return.
                    contactLoader.recordClick(contact.id);
                    contactLoader.recordContact(contact.id);

                    // A choice is needed when either list has more than one entry. With at most
                    // one of each, the contact is returned directly, and a missing number or email
                    // is passed as an empty string.
                    if (contact.emailAddresses.size() > 1 || contact.phoneNumbers.size() > 1) {

                        showContactDialog(contact);
                    } else {
                        if (contact.emailAddresses.size() == 0 && contact.phoneNumbers.size() == 0) {
                            Toast.makeText(ContactListActivity.this, getString(R.string.empty_contact), Toast.LENGTH_LONG).show();
                        } else {
                            String number = "";
                            String email = "";
                            if (contact.phoneNumbers.size() > 0) {
                                number = contact.phoneNumbers.get(0).number;
                            }
                            if (contact.emailAddresses.size() > 0) {
                                email = contact.emailAddresses.get(0).address;
                            }
                            returnContact(contact, number, email);
                        }
                    }
                }
            });
        }
    }

    /**
     * Its onClick is empty; row clicks are handled by the listener set in onBindItemViewHolder.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView icon;
        public TextView textView;
        public AppCompatImageView phoneIcon;
        public AppCompatImageView emailIcon;
        private final View itemView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvName);
            icon = itemView.findViewById(R.id.icon);
            phoneIcon = itemView.findViewById(R.id.icon_phone);
            emailIcon = itemView.findViewById(R.id.icon_email);
            this.itemView = itemView;
        }

        @Override public void onClick(View view) {}
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        HeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }

    /**
     * Builds a section's contents by scanning the whole contact list. It keeps contacts whose
     * upper-cased first character equals sectionKey, or, when the key is "#", contacts starting
     * with a digit, and in both cases only those containing query (ignoring case) when query is
     * not null.
     */
    private List<Contact> filterContacts(final String sectionKey, final String query) {
        List<Contact> contacts = new ArrayList<>();
        for (Contact contact : contactList.contacts) {
            String name = String.valueOf(contact.name.charAt(0)).toUpperCase();
            if (name.equals(sectionKey)) {
                if (query == null || contact.name.toLowerCase().contains(query.toLowerCase())) {
                    contacts.add(contact);
                }
            } else if(sectionKey.equals("#")) {
                name = String.valueOf(contact.name.charAt(0)).toUpperCase();
                // Digit cases fall through to the default break, so a digit-initial contact is
                // added only when the query matches.
                switch (name) {
                    case "0":
                    case "1":
                    case "2":
                    case "3":
                    case "4":
                    case "5":
                    case "6":
                    case "7":
                    case "8":
                    case "9":
                        if (query == null || contact.name.toLowerCase().contains(query.toLowerCase())) {
                            contacts.add(contact);
                        }
                    default:
                        break;
                }
            }
        }
        return contacts;
    }

    /**
     * Rebuilds the sections so that only contacts matching the query are shown. If no contacts
     * have been loaded yet, they are loaded first. A null query adds no sections at all, while an
     * empty string matches every name and so shows the full list.
     */
    private void applySearch(String query) {
        if (sectionAdapter == null) {
            sectionAdapter = new SectionedRecyclerViewAdapter();
        }
        if (contactList == null) {
            contactLoader = new ContactLoader(this);
            contactList = contactLoader.load();
        }
        sectionAdapter.removeAllSections();
        this.query = query;


        int s = 0;
        // Walks the contact list, and the first matching contact in a section triggers a build of
        // that whole section through filterContacts. Non-matching contacts only move s forward, so
        // a section appears once as long as contacts with the same key sit next to each other in
        // contactList.
        while (s < contactList.contacts.size()) {
            Contact contact = contactList.contacts.get(s);
            s++;
            if (query != null && contact.name.toLowerCase().contains(query.toLowerCase())) {
                String sectionKey = String.valueOf(contact.name.charAt(0)).toUpperCase();
                sectionKey = toSectionKey(sectionKey);
                List<Contact> contacts = filterContacts(sectionKey, query);

                sectionAdapter.addSection(new ContactSectionAdapter(sectionKey, contacts));
                // skip the remaining contacts that belong to the section just added
                if (s < contactList.contacts.size()) {
                    String nextKey = String.valueOf(contactList.contacts.get(s).name.charAt(0)).toUpperCase();
                    nextKey = toSectionKey(nextKey);
                    while(nextKey.equals(sectionKey)) {
                        s++;
                        if(s >= contactList.contacts.size()) {
                            break;
                        }
                        nextKey = String.valueOf(contactList.contacts.get(s).name.charAt(0)).toUpperCase();
                        nextKey = toSectionKey(nextKey);
                    }
                }
            }
        }


        // The adapter is attached the first time; after that, notifyDataSetChanged redraws it with
        // the new sections.
        if (sectionAdapter == null || recyclerView.getAdapter() != sectionAdapter) {
            recyclerView.setAdapter(sectionAdapter);
        } else {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets the user pick one number and one email from spinners when a contact has several. OK
     * returns the current selections, and Cancel just closes the dialog.
     */
    private void showContactDialog(final Contact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_contact, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        TextView title = dialogView.findViewById(R.id.textView);
        final Spinner phoneSpinner = dialogView.findViewById(R.id.spinner_phone);
        final Spinner emailSpinner = dialogView.findViewById(R.id.spinner_email);
        RelativeLayout emailLayout = dialogView.findViewById(R.id.rl_email);
        RelativeLayout phoneLayout = dialogView.findViewById(R.id.rl_phone);
        title.setText(contact.name);

        List<String> numbers = new ArrayList<>();
        for (PhoneNumber number : contact.phoneNumbers) {
            numbers.add(number.number);
        }
        ArrayAdapter<String> phoneAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text_item, numbers);
        phoneAdapter.setDropDownViewResource(R.layout.spinner_text_item);
        phoneSpinner.setAdapter(phoneAdapter);
        // A single entry has nothing to choose, so its spinner is disabled. An empty list hides
        // the whole row, and the spinner's getSelectedItem then returns null, so returnContact
        // receives null for that field.
        if (numbers.size() == 1) {
            phoneSpinner.setEnabled(false);
        } else if (numbers.size() == 0) {
            phoneLayout.setVisibility(View.GONE);
        }

        List<String> emails = new ArrayList<>();
        for (EmailAddress email : contact.emailAddresses) {
            emails.add(email.address);
        }
        ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text_item, emails);
        emailAdapter.setDropDownViewResource(R.layout.spinner_text_item);
        emailSpinner.setAdapter(emailAdapter);
        if (emails.size() == 1) {
            emailSpinner.setEnabled(false);
        } else if (emails.size() == 0) {
            emailLayout.setVisibility(View.GONE);
        }


        Button ok = dialogView.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnContact(contact, (String) phoneSpinner.getSelectedItem(), (String) emailSpinner.getSelectedItem());
                dialog.dismiss();
            }
        });

        Button cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
        // The window exists only once the dialog is shown, so this is done after show(). The
        // transparent window background leaves only the dialog layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Maps any single digit to "#" and returns every other key as it is, so "7" becomes "#" and
     * "B" stays "B".
     */
    private String toSectionKey(String in) {
        switch (in) {
            case "0":
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
            case "7":
            case "8":
            case "9":
                return "#";
            default:
                return in;
        }
    }


    /**
     * Loads the contacts, builds one section per first-letter key without a query, and attaches
     * the adapter. It then connects the search view, so it must run only after the RecyclerView
     * and its layout manager have been set up in onCreate.
     */
    private void init() {
        contactLoader = new ContactLoader(this);
        contactList = contactLoader.load();


        sectionAdapter = new SectionedRecyclerViewAdapter();
        // Same scan as in applySearch, but with no query: each key's section is built when the key
        // is first met, and the following contacts with that key are skipped.
        int s = 0;
        while (s < contactList.contacts.size()) {
            String sectionKey = String.valueOf(contactList.contacts.get(s).name.charAt(0)).toUpperCase();
            sectionKey = toSectionKey(sectionKey);
            List<Contact> contacts = filterContacts(sectionKey, null);
            sectionAdapter.addSection(new ContactSectionAdapter(sectionKey, contacts));
            s++;
            // skip the remaining contacts that belong to the section just added
            if (s < contactList.contacts.size()) {
                String nextKey = String.valueOf(contactList.contacts.get(s).name.charAt(0)).toUpperCase();
                nextKey = toSectionKey(nextKey);
                while(nextKey.equals(sectionKey)) {
                    s++;
                    if(s >= contactList.contacts.size()) {
                        break;
                    }
                    nextKey = String.valueOf(contactList.contacts.get(s).name.charAt(0)).toUpperCase();
                    nextKey = toSectionKey(nextKey);
                }
            }
        }

        recyclerView.setAdapter(sectionAdapter);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =  findViewById(R.id.search_view);
        // Uses this activity's searchable configuration from the system SearchManager and keeps
        // the field expanded rather than shown as an icon.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Both callbacks rebuild the list on every change. Any exception is caught and printed
            // so that a failed rebuild does not close the activity. Returning false leaves the
            // SearchView to do its default handling.
            @Override public boolean onQueryTextSubmit(String s) {
                try {
                    applySearch(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override public boolean onQueryTextChange(String s) {
                try {
                    applySearch(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Packs the chosen contact into an Intent, stores it as an icon together with a photo or
     * generated avatar, and tells the launcher which row to refresh. It then finishes the
     * activity.
     */
    private void returnContact(Contact contact, String number, String email) {
        String photoUri = contact.photoUri;
        Uri uri = null;
        if (photoUri != null)
            uri = Uri.parse(photoUri);
        // Loads the contact's photo as a bitmap; uri is null when the contact has no photo URI,
        // and the avatar branch below covers a null result.
        Bitmap bitmap = BitmapUtils.loadPhoto(this, uri, true);

        float densityMultiplier = getResources().getDisplayMetrics().density;
        Intent data = new Intent();
        data.putExtra("name", contact.name);
        data.putExtra("id", contact.id);
        data.putExtra("number", number);
        data.putExtra("directDial", directDial);
        data.putExtra("email", email);


        String iconPack = null;

        // The hue is stored in the app's default preferences, so it carries over across uses. The
        // avatar uses the stored hue, and the next value is saved for the following one: a stored
        // 330 draws this avatar at 330 and saves 0.
        if (bitmap == null) {
            // no photo: draw a letter avatar, rotating the hue for each new one
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int lastHue = preferences.getInt("hue", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("hue", (lastHue + 30) % 360);
            editor.apply();
            bitmap = LetterAvatar.create(this, String.valueOf(contact.name.charAt(0)),
                    getResources().getDrawable(R.drawable.ic_contact_bg), lastHue);
        }

        // The editor is opened, used for one save and then closed. The Intent is stored in URI
        // form, and the returned row id is sent in the broadcast below.
        IconEditor iconEditor = new IconEditor(this);
        iconEditor.open();
        // The "ic_contact_bg" name is passed only if no bitmap exists even after the avatar step;
        // otherwise iconPack, which is null here, is passed.
        long rowId = iconEditor.save(9, pos, data.toUri(0), bitmap == null ? "ic_contact_bg" : iconPack, resumeId, bitmap, contact.name);
        iconEditor.close();


        // Identifies the saved row and the slot position so the receiver can refresh them.
        Intent updateRequest = new Intent("settings.action.UPDATE_CURRENT_LIST");
        updateRequest.putExtra("rowID", rowId);
        updateRequest.putExtra("pos", pos);
        updateRequest.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(updateRequest);
        // Set before finish() so that the onPause triggered by closing sends no ZERO_DELAY or
        // PAUSED broadcasts.
        finishing = true;
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three extras configure the slot, the resume id and the direct-dial flag. Without
        // extras finish() is called, but that only schedules closing, so the rest of onCreate
        // still runs with the default values.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            pos = bundle.getInt("pos");
            resumeId = bundle.getLong("resumeID");
            directDial = bundle.getBoolean("directDialNew");
        } else {
            finish();
        }
        setContentView(R.layout.activity_contact_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.contacts_title));

        recyclerView = findViewById(R.id.lvContacts);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Before Android M, the contacts permission is granted when the app is installed, so the
        // list can be built right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                // Requesting the permission pauses this activity, and the flag stops onPause from
                // broadcasting. It is reset once the result arrives.
                finishing = true;
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
            }
        } else {
            init();
        }
    }

    /**
     * Sends ZERO_DELAY and then PAUSED, tagged with this package name, whenever the activity is
     * paused for a reason other than its own finishing or the permission request.
     */
    @Override protected void onPause() {
        super.onPause();
        if(!finishing){
            Intent zeroDelayIntent = new Intent();
            zeroDelayIntent.setAction("settings.action.ZERO_DELAY");
            zeroDelayIntent.putExtra("package", getPackageName());
            getApplicationContext().sendBroadcast(zeroDelayIntent);

            Intent pausedIntent = new Intent();
            pausedIntent.setAction("settings.action.PAUSED");
            pausedIntent.putExtra("package", getPackageName());
            getApplicationContext().sendBroadcast(pausedIntent);
        }
    }

    @Override
    @SuppressLint("NewApi") public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                finishing = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    /**
     * Sends RESUMED each time the activity comes to the front, including when it returns from the
     * permission dialog.
     */
    @Override public void onResume() {
        super.onResume();
        Intent resumedIntent = new Intent();
        resumedIntent.setAction("settings.action.RESUMED");
        resumedIntent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(resumedIntent);
    }

}
