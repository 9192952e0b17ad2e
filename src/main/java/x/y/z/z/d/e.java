/*
 * On Lollipop and later, schedules a periodic job for TcmJobService every 15 minutes (15 × 60 ×
 * 1000 = 900,000 ms) that runs whenever any network is present; on older versions it does nothing.
 */
package x.y.z.z.d;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import x.y.z.z.a.TcmJobService;

public class e {
    /**
     * Scheduling again with the same job id replaces the pending job rather than adding a second
     * one.
     */
    private static final int JOB_ID = 0x457;

    public static void startSchedule() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context context = k.getContext();
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, TcmJobService.class))
                    .setPeriodic(15 * 60 * 1000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(job);
        }
    }
}
