/*
 * Runs a daily backup through the platform JobScheduler while auto backup is enabled and a backup
 * destination is set. schedule and cancelScheduled share job id 1004. Each run checks the settings
 * again and cancels the job when backups no longer apply.
 */
package com.veltazo.wheellauncher.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import com.veltazo.wheellauncher.backup.BackupTask;
import com.veltazo.wheellauncher.data.WheelData;

import java.util.concurrent.TimeUnit;

@TargetApi(value = 21)
public class AutoBackupJobService extends JobService {

    /**
     * Schedules a backup once a day as job 1004, kept across reboots; an earlier schedule is
     * replaced.
     */
    public static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(new JobInfo.Builder(1004, new ComponentName(context, AutoBackupJobService.class))
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
                    .setPersisted(true)
                    .build());
        }
    }

    public static void cancelScheduled(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(1004);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (WheelData.getInstance(this).autoBackup &&
                !WheelData.getInstance(this).backupUri.equals("")) {
            Uri uri = Uri.parse(WheelData.getInstance(this).backupUri);
            new BackupTask(this, uri).execute();
        } else {
            // The job removes itself, so turning auto backup back on needs another call to
            // schedule.
            cancelScheduled(this);
        }
        // Returning false marks the job finished right away; the BackupTask continues on its own
        // and the scheduler does not wait for it.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
