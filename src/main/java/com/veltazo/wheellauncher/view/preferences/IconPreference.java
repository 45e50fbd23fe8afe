/*
 * A Preference row that can tint its icon and dim itself. setActive() stores a flag and triggers a
 * rebind, and onBindViewHolder() applies it as alpha.
 */
package com.veltazo.wheellauncher.view.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Preference row whose icon is tinted; an inactive row is shown dimmed but stays clickable.
 */
public class IconPreference extends Preference {

    /**
     * Starts active, so rows are fully opaque until setActive(false) is called.
     */
    private boolean active = true;

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconColor(int color) {
        setIcon(tint(getIcon(), color));
    }

    public void setActive(boolean active) {
        this.active = active;
        // notifyChanged() makes the list rebind this row, which is when the new alpha is applied.
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Only the alpha changes. The enabled state is untouched, so an inactive row still
        // receives clicks.
        holder.itemView.setAlpha(active ? 1f : 0.5f);
    }

    static Drawable tint(Drawable icon, int color) {
        if (icon != null) {
            // mutate() keeps the tint from spreading to other rows that load the same icon
            // resource; a null icon is returned unchanged.
            icon = icon.mutate();
            icon.setTint(color);
        }
        return icon;
    }
}
