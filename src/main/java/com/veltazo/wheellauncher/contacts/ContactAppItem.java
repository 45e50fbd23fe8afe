/*
 * Data holder for one contact action on the wheel. The resolveInfo names the target app activity,
 * the type picks the action, and the phone or email field supplies the address.
 * AppItemView.launchItem reads these fields, and ContactAdapter reads resolveInfo and label for
 * icons and text.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.pm.ResolveInfo;

import com.veltazo.wheellauncher.wrapper.BaseItem;

/**
 * Wheel entry for a contact action. The type selects the action in AppItemView.launchItem: 1 call,
 * 2 SMS, 3 WhatsApp, 4 Viber, 5 a phone utility, 6 e-mail.
 */
public class ContactAppItem extends BaseItem {

    /**
     * Public, and read directly by ContactAdapter. When it is null, no component is pinned at
     * launch and no thumbnail name is built.
     */
    public ResolveInfo resolveInfo;
    /**
     * Text shown under the icon. It is replaced by the package label when the icon has to be
     * loaded from the package manager.
     */
    public String label = "";
    private int type;
    private String phone = "";
    private String email = "";

    public ContactAppItem(ResolveInfo resolveInfo, int type, String title, String phone, String email, String label) {
        setResolveInfo(resolveInfo);
        setType(type);
        setTitle(title);
        setPhone(phone);
        setEmail(email);
        this.label = label;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public void setResolveInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
    }
}
