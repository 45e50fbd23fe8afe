/*
 * Holds the item code that the popup menu's click handlers switch on.
 */
package com.veltazo.wheellauncher.popup;

/**
 * One row of the popup menu, identified by its item code (-12 is a section title).
 */
public class PopupItem {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
