/*
 * When the job fires, and only if TCM is not connected and a network is up, this job sends the
 * connect action to the TCM service.
 */
package x.y.z.z.a;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.transsion.api.tcm.TcmSdk;

import x.y.z.z.d.f;
import x.y.z.z.d.h;
import x.y.z.z.d.k;
import x.y.z.z.d.l;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class TcmJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        f.d("onStartJob");
        if (!TcmSdk.isTcmConnected()) {
            if (h.isNetworkConnected(k.getContext())) {
                l.startTcmService(k.getContext(), "TCM_SERVICE_ACTION_CONNECT");
            }
        }
        // Returning false tells the system the work finished synchronously, so jobFinished is
        // never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
