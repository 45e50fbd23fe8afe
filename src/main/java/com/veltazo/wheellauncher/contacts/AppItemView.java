/*
 * Wheel item view for contact actions. setupView styles the inherited label from the shared
 * WheelData settings, and launchItem turns a ContactAppItem into an intent and hands it to the
 * wheel controller of the hosting AppService. The view's context is cast to AppService at launch
 * time, so launching works only when the view was created with that service as its context.
 * ContactAdapter creates and recycles these views and keeps each view's pending icon task in
 * loadTask.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.util.PhoneUtils;
import com.veltazo.wheellauncher.utils.ContactUtils;
import com.veltazo.wheellauncher.wrapper.BaseItemView;

/**
 * Item display view.
 *
 */
public class AppItemView extends BaseItemView {

    /**
     * Pending icon and label load for this view. ContactAdapter sets it and cancels it before the
     * view is rebound, so a late result cannot land on a reused view. It is null when no load is
     * running.
     */
    public AsyncTask<ResolveInfo, Void, Object> loadTask = null;

    public AppItemView(Context context) {
        super(context);
        setupView();
    }

    @Override
    protected void setupView(){
        super.setupView();

        // When labels are hidden the style settings are skipped, since a GONE label is never
        // drawn.
        if (WheelData.getInstance(getContext()).hideLabels) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WheelData.getInstance(getContext()).iconTextSize);
            labelView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
            // The shadow radius scales with screen density and has no offset: 2 dp, so 6 px at
            // density 3.
            labelView.setShadowLayer(WheelData.getInstance(getContext()).density * 2, 0, 0, WheelData.getInstance(getContext()).wheelTextShadowColor);
        }

    }


    /**
     * Types 1 to 4 and 6 build an intent (3 WhatsApp, 4 Viber). Type 5 acts directly and builds
     * none. Any exception is shown as a toast and marks the wheel activity as interrupted.
     */
    public void launchItem(ContactAppItem item) {
        try {
            int type = item.getType();
            Intent intent = null;
            switch (type) {
                case 1:
                    // ACTION_CALL dials at once instead of opening the dialer. Uri.fromParts
                    // encodes the number, so characters such as '#' are not read as URI syntax.
                    intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.fromParts("tel", item.getPhone(), null));
                    break;
                case 2:
                    intent =
                            new Intent(Intent.ACTION_VIEW);
                    // VIEW with an sms: URI opens a messaging app addressed to the number. If the
                    // item has a resolveInfo, the component set below pins a specific app.
                    intent.setData(Uri.parse("sms:" + item.getPhone()));
                    break;
                case 3:
                    intent = ContactUtils.getWhatsAppIntent(getContext(), item.getPhone());
                    break;
                case 4:
                    intent = ContactUtils.getViberIntent(getContext(), item.getPhone());
                    break;
                case 5:
                    // Type 5 leaves intent null, so nothing is launched below.
                    PhoneUtils.recordCall(getContext(), item.getPhone());
                    break;
                case 6:
                    // Targets the chosen e-mail app directly, and EXTRA_EMAIL takes an array of
                    // recipients, here only the item's address. A null resolveInfo makes this
                    // throw, and the catch below reports that as a toast.
                    ComponentName emailComponent = new ComponentName(item.getResolveInfo().activityInfo.applicationInfo.packageName,
                            item.getResolveInfo().activityInfo.name);
                    intent = new Intent(
                            Intent.ACTION_SENDTO);
                    intent.setComponent(emailComponent);
                    intent.putExtra(
                            Intent.EXTRA_EMAIL,
                            new String[]{item.getEmail()});
                    break;
                default:
                    break;
            }
            if (intent != null) {
                // A call keeps its implicit intent, WhatsApp and Viber keep their own package intent.
                if (item.getResolveInfo() != null && item.getType() != 1 && item.getType() != 3 && item.getType() != 4) {
                    ComponentName cn = new ComponentName(
                            item.getResolveInfo().activityInfo.applicationInfo.packageName,
                            item.getResolveInfo().activityInfo.name);

                    // Types 2, 5 and 6 reach this check. Type 5 never gets here because its intent
                    // is null, so in practice only SMS and e-mail intents are pinned to the item's
                    // activity.
                    intent.setComponent(cn);
                }

                // setFlags replaces any flags already on the intent, including any set by the
                // helpers for types 3 and 4.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ((AppService) getContext()).wheelController.launchIntent(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message is shown to the user as a long toast.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();

            // The cast can fail again in this error path, so that failure is only logged.
            try{
                ((AppService) getContext()).wheelController.interrupted = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
