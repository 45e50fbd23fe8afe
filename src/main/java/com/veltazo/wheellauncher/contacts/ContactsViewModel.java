/*
 * Holds the contact list and its letter sections as LiveData and refreshes them with a
 * ContactsLoadTask. initContacts must run first, because it creates the LiveData with an empty
 * state and startLoading reads that state. The task fills copies of the current lists, so
 * observers see new data only when a new ContactsState is posted on success. The loading flag
 * keeps one task running at a time, and either callback clears it.
 */
package com.veltazo.wheellauncher.contacts;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.veltazo.wheellauncher.contacts.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactsViewModel extends AndroidViewModel {

    private MutableLiveData<ContactsState> contactsData;
    private boolean loading;

    public ContactsViewModel(Application application) {
        super(application);
        new MutableLiveData<>();
    }

    private void startLoading() {

        // One-element arrays let the anonymous listener clear these references after the load.
        final List<Contact>[] allContacts = new List[]{new ArrayList<>()};
        final List<ContactSection>[] allSections = new List[]{new ArrayList<>()};

        allContacts[0].addAll(contactsData.getValue().contacts);
        allSections[0].addAll(contactsData.getValue().sections);

        ContactsLoadTask contactsLoadTask = new ContactsLoadTask(getApplication(), allContacts[0], allSections[0]);
        contactsLoadTask.setListener(new ContactsLoadTask.ContactsListener() {
            @Override
            public void onLoadSucceeded(List<Contact> contacts, List<ContactSection> sections) {

                contactsData.setValue(new ContactsState(contacts, sections));

                loading = false;
                allContacts[0] = null;
                allSections[0] = null;
            }

            @Override
            public void onLoadFailed() {
                loading = false;
                allContacts[0] = null;
                allSections[0] = null;
            }
        });
        contactsLoadTask.execute();
    }

    public LiveData<ContactsState> getContacts() {
        return contactsData;
    }

    public void initContacts() {
        // Later calls keep the existing data and its observers.
        if (contactsData != null) {
            return;
        }
        contactsData = createContactsData(new ArrayList<>());
    }

    public MutableLiveData<ContactsState> createContactsData(ArrayList<Contact> contacts) {
        MutableLiveData<ContactsState> contactsData = new MutableLiveData<>();
        contactsData.setValue(new ContactsState(contacts,new ArrayList<>()));
        return contactsData;
    }

    public void refreshContacts() {
        // execute must be called on the main thread, and the callbacks arrive later on that same
        // thread, so loading is set before either callback can clear it.
        if (!loading) {
            startLoading();
            loading = true;
        }
    }


    public static class ContactsState {

        public List<Contact> contacts;
        public List<ContactSection> sections;

        public ContactsState(List<Contact> contacts, List<ContactSection> sections) {
            this.contacts = contacts;
            this.sections = sections;
        }

    }
}
