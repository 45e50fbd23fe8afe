/*
 * Rebuilds icons by calling LauncherUtils.buildIcons with this service as context, on the
 * JobIntentService worker thread, for each enqueued work item.
 */
package com.veltazo.wheellauncher.job;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.veltazo.wheellauncher.LauncherUtils;

public class BuildIconsJobService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        LauncherUtils.buildIcons(this);
    }

}
