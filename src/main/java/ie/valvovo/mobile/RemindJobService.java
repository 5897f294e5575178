package ie.valvovo.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class RemindJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        RemindTask task = new RemindTask(this);
        task.execute();
        // True tells the scheduler that the work carries on in the AsyncTask.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // False means the job is not retried when stopped. The next periodic run covers it.
        return false;
    }

}
