/*
 * Wheel item view for a single contact: an icon, a name label and a letter view from the
 * item_wheel_contact layout, scaled by the wheel and item scale settings. callContact checks
 * CALL_PHONE, records the call through PhoneUtils and then dials the contact's first phone number.
 * openContact passes the contact to the wheel controller. Both methods reach the controller by
 * casting the view's context to AppService.
 */
package com.veltazo.wheellauncher.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.contacts.Contact;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.util.PhoneUtils;
import com.veltazo.wheellauncher.wrapper.BaseItemView;

import android.widget.TextView;

public class ContactItemView extends BaseItemView {

    public AsyncTask<ResolveInfo, Void, Object> loadTask = null;
    public TextView letterView;

    public ContactItemView(Context context, int index) {
        super(context);
        setupView();
    }

    @Override
    protected void setupView() {
        // Inflating through a themed wrapper applies AppTheme attributes even when the host
        // context carries no such theme.
        final Context contextThemeWrapper = new ContextThemeWrapper(getContext(),
                R.style.AppTheme);

        FrameLayout.inflate(contextThemeWrapper, R.layout.item_wheel_contact, this);

        // Both axes use the same product, so the item scales evenly. For example, wheelScale 1.2
        // and itemScale 0.5 give 0.6.
        setScaleX(WheelData.getInstance(getContext()).wheelScale
                * WheelData.getInstance(getContext()).itemScale);

        setScaleY(WheelData.getInstance(getContext()).wheelScale
                * WheelData.getInstance(getContext()).itemScale);

        iconView = findViewById(R.id.app_icon);
        labelView = findViewById(R.id.app_name);
        letterView = findViewById(R.id.letter);

        // setLines fixes the label height at that many lines and setMaxLines caps the text, so
        // labels line up whatever the name length.
        labelView.setLines(WheelData.getInstance(getContext()).textLines);
        labelView.setMaxLines(WheelData.getInstance(getContext()).textLines);

        if (WheelData.getInstance(getContext()).hideLabels) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WheelData.getInstance(getContext()).iconTextSize);
            labelView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
            labelView.setShadowLayer(WheelData.getInstance(getContext()).density * 2, 0, 0, WheelData.getInstance(getContext()).wheelTextShadowColor);
        }
    }

    public void callContact(Contact contact) {
        // If CALL_PHONE is missing, this requests it, marks the wheel as interrupted and stops there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check uses the controller's context. Below Android M the permission is granted
            // at install time, so no check is made.
            if (((AppService) getContext()).wheelController.context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                ((AppService) getContext()).wheelController.interrupted = true;
                ((AppService) getContext()).wheelController.requestCallPermission();
                return;
            }
        }

        // The call is recorded and counted before the number check, so the stats are updated even
        // for a contact with no numbers.
        PhoneUtils.registerCall(getContext(), contact);
        PhoneUtils.updateCallStats(getContext(), contact);

        // Only the first stored number is dialled.
        if (contact.phoneNumbers.size() > 0) {
            try {
                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.fromParts("tel", contact.phoneNumbers.get(0).number, null));
                // NEW_TASK starts the call screen in its own task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ((AppService) getContext()).wheelController.launchIntent(i);
            } catch (Exception e) {
                ((AppService) getContext()).wheelController.interrupted = true;
                // A failed launch marks the wheel as interrupted and is only logged, with no
                // message to the user.
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when wheelController is null. Exceptions are only logged.
     */
    public void openContact(Contact contact) {
        try {
            // The cast throws if the context is not an AppService, and the catch below logs that
            // too.
            if (((AppService) getContext()).wheelController != null) {
                ((AppService) getContext()).wheelController.openContact(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
