package ie.valvovo.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class RemindJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        RemindTask task = new RemindTask(this) {
            @Override
            protected void onPostExecute(Object result) {
                jobFinished(params, false);
            }
        };
        task.execute();
        // True tells the scheduler that the work carries on in the AsyncTask, which calls
        // jobFinished when it is done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // False means the job is not retried when stopped. The next periodic run covers it.
        return false;
    }

}
