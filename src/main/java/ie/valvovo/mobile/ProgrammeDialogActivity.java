/*
 * Shows one programme's details in a full-width, title-less dialog window and lets the user either
 * set a reminder or start playback. onCreate reads the Programme and the package channel codes
 * from the intent extras. setUI then fills the text views and makes one of the two buttons
 * visible, chosen by CheckIfLiveTvReqd from the start time. SaveReminder stores the reminder
 * through DataLayer and schedules a periodic checker: a JobScheduler job on API 26 and later, or
 * WakefulIntentService alarms before that. PlayVideo requires a saved login token and a channel in
 * the package, then hands the programme and a start timestamp to the playback activity.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Programme details dialog
public class ProgrammeDialogActivity extends Activity {

    private Programme programme;
    private ArrayList<String> chansInPackage = new ArrayList<>();
    private TextView channel, prog, time, description;
    private Button btPlay, btRemind;
    /**
     * A fixed id, so each later scheduling call replaces the job with this id instead of adding
     * another one.
     */
    private static final int JOB_ID = 777;
    private static final long FREQUENCY = 5 * 60 * 1000; // 5 minutes
    private static final String PROGRAMME = "Programme";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_programme_dialog);

        Intent i = getIntent();
        // The key must match the one ProgrammeAdapter used when it put the programme in.
        programme = (Programme) i.getSerializableExtra(PROGRAMME);
        // Unchecked cast; the adapter stores an ArrayList<String> under this key.
        chansInPackage = (ArrayList<String>) i.getSerializableExtra("ChanArray");

        setUI();
    }

    private void setUI() {

        channel = findViewById(R.id.tvDialogChannel);
        prog = findViewById(R.id.tvDialogProg);
        time = findViewById(R.id.tvDialogTime);
        description = findViewById(R.id.tvDialogDesc);
        btPlay = findViewById(R.id.btPlay);
        btRemind = findViewById(R.id.btRemind);

        // Called after setContentView, so the dialog window spans the screen width and grows only
        // as tall as its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        channel.setText(programme.getChannnel());
        prog.setText(programme.getTitle());
        time.setText(String.format("%s %s", programme.getStartDay(), programme.getStartTime()));
        description.setText(programme.getDesc());

        // if the programme starts later or began within the last 5 mins, show the remind button, otherwise the play button
        if (CheckIfLiveTvReqd(programme)) {
            btRemind.setVisibility(View.VISIBLE);
        } else {
            btPlay.setVisibility(View.VISIBLE);
        }

    }

    public void close(View view) {
        finish();
    }

    /**
     * Combines the programme's date with its HH:mm start time into epoch milliseconds and rejects
     * times already past. It then stores the reminder and schedules the background checker that
     * later raises the notification. An exception from either storing or scheduling is caught and
     * reported by toast, so the success toast appears only after both steps have finished.
     */
    public void SaveReminder(View view) {

        // get start time
        String[] sArrStart = programme.getStartTime().split(":");
        String sHr = sArrStart[0];
        // Only the two characters after the colon count as minutes, so "21:30" gives hour 21 and
        // minute 30, and any text after the minutes is ignored.
        String sMin = sArrStart[1].substring(0, 2);
        Date progDate;

        progDate = programme.getStartDate();

        // The program date with the time from the channel programme time
        Calendar calDate = new GregorianCalendar();
        calDate.setTime(progDate);
        calDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sHr));
        calDate.set(Calendar.MINUTE, Integer.parseInt(sMin));
        // Seconds and milliseconds are zeroed so the stored time falls exactly on the minute;
        // otherwise the calendar would keep those fields from progDate.
        calDate.set(Calendar.SECOND, 0);
        calDate.set(Calendar.MILLISECOND, 0);
        // get value in milliseconds and create reminder
        long ms = calDate.getTimeInMillis();

        // Check that the reminder is in the future
        Date today = new Date();
        // Compared with the current instant: a programme starting at 20:00 can still be saved at
        // 19:59 but not at 20:01.
        if (ms < today.getTime()) {
            Toast.makeText(getApplicationContext(), "You can only set reminders for programmes that did not started yet.", Toast.LENGTH_LONG).show();
        } else {
            // Create the Reminder
            try {
                // The database is opened just for this write; an exception here jumps to the error
                // toast and skips the scheduling.
                DataLayer dl = new DataLayer(this);
                dl.dbOpen();
                dl.CreateReminder(programme.getmCode(), programme.getChannnel(), programme.getTitle(), ms);
                dl.dbClose();

                // Util.SDK_INT gives the device API level. From 26 on, the periodic
                // RemindJobService job runs the check; below that, repeating alarms from
                // RemindListener start RemindService.
                if (Util.SDK_INT >= 26) {
                    initJob();
                } else {
                    RemindListener rl = new RemindListener();
                    WakefulIntentService.scheduleAlarms(rl, this, false);
                }

                Toast.makeText(getApplicationContext(), "Reminder Created", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Builds a persisted periodic job that runs RemindJobService and needs some network
     * connection; persisted means the job survives a reboot.
     */
    private void initJob() {
        ComponentName componentName = new ComponentName(this, RemindJobService.class);
        // Create the Job object
        JobInfo info = new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(FREQUENCY)
                .build();
        JobScheduler scheduler = (JobScheduler) getSystemService((Context.JOB_SCHEDULER_SERVICE));
        scheduler.schedule(info);
    }

    /**
     * Checks login first, then package membership. Only when both pass does it record the cast
     * choice in PrefStore, build the start timestamp, launch the player by its action string and
     * close this dialog. A channel outside the package shows the upgrade dialog instead, and a
     * missing token shows a toast.
     */
    public void PlayVideo(View view) {

        if (TokenExists()) {
            // Check if in package
            if (chansInPackage.contains(programme.getmCode())) {
                // The player is started by an action string rather than a class, so some activity
                // must declare a matching intent filter.
                Intent intent = new Intent("ie.valvovo.mobile.IboxPlaybackActExo");
                Bundle b = new Bundle();

                // Time stamp in format ddMMyyyyHHmm
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmm");
                String sTimestamp;
                StringBuilder buildTime = new StringBuilder();

                // store info in prefs
                PrefStore ps = new PrefStore(getApplicationContext());
                // Check where we are playing the video: cast only while a cast session is connected
                CastSession castSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
                // With a connected session, CastInProgress is also reset to false before the
                // player starts; otherwise only PlaybackCast is written.
                if (castSession == null || !castSession.isConnected()) {
                    ps.PutBoolean("PlaybackCast", false);
                } else {
                    ps.PutBoolean("PlaybackCast", true);
                    ps.PutBoolean("CastInProgress", false);
                }

                // Get programme time to determine time to play
                Calendar partsDate = Calendar.getInstance();
                partsDate.setTime(programme.getStartDate());

                int iHr, iMin;
                String sHr = programme.getStartTime().substring(0, 2);
                iHr = Integer.parseInt(sHr);
                // The fixed positions assume a zero-padded HH:mm start: "09:05" gives hour 9 and
                // minute 5, while "9:05" would fail to parse.
                String sMin = programme.getStartTime().substring(3, 5);
                iMin = Integer.parseInt(sMin);

                Calendar inTime = Calendar.getInstance();
                // The date fields come from the start date and the hour and minute from the time
                // string; the seconds are set to zero, and the stamp format has no seconds field
                // anyway.
                inTime.set(partsDate.get(Calendar.YEAR), partsDate.get(Calendar.MONTH), partsDate.get(Calendar.DAY_OF_MONTH), iHr, iMin, 0);
                Date presDate = inTime.getTime();

                // Build the stamp
                sTimestamp = buildTime.append(formatter.format(presDate)).toString();
                // Pass info to video activity to play
                b.putString("chancode", programme.getmCode());
                // For a 21:30 start, the timestamp is the ddMMyyyy day part followed by 2130.
                b.putString("timestamp", sTimestamp);
                b.putString("displaytime", programme.getStartTime());
                b.putString("progname", programme.getTitle());
                b.putString("progdesc", programme.getDesc());
                b.putString("channame", programme.getChannnel());
                b.putString("dayname", programme.getStartDay());
                intent.putExtras(b);
                startActivity(intent);

                // close activity in stack
                finish();
            } else {
                // Upgrade needed message
                UpgradeOnPlayDialogFragment dlg = new UpgradeOnPlayDialogFragment();
                dlg.show(getFragmentManager(), "upgrade");
            }
        } else {
            Toast.makeText(getApplicationContext(), "Unable to play channel, because you are not logged in.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the start is still ahead or no more than five minutes past, which selects
     * the remind button. With the clock at 20:00, a 19:57 start passes because 19:55 is not after
     * it, while a 19:50 start fails and shows the play button.
     */
    private boolean CheckIfLiveTvReqd(Programme prog) {

        boolean bRetVal = false;
        Calendar partsDate = Calendar.getInstance();
        partsDate.setTime(prog.getStartDate());

        int iHr, iMin;
        String sHr = prog.getStartTime().substring(0, 2);
        iHr = Integer.parseInt(sHr);
        String sMin = prog.getStartTime().substring(3, 5);
        iMin = Integer.parseInt(sMin);

        Calendar inTime = Calendar.getInstance();
        inTime.set(partsDate.get(Calendar.YEAR), partsDate.get(Calendar.MONTH), partsDate.get(Calendar.DAY_OF_MONTH), iHr, iMin, 0);
        Date presDate = inTime.getTime();

        // Get the current date
        Date currentDate = Calendar.getInstance().getTime();

        // If the programme time is okay and it wouldn't be playable, then we return true in order to set a reminder
        long fiveMinutes = 5 * 60 * 1000;
        if ((currentDate.getTime() - fiveMinutes) <= presDate.getTime()) {
            bRetVal = true;
        }

        return bRetVal;
    }

    /// <summary>
    /// Check if the user is logged in. Checks if a value exists for TokenAC
    /// </summary>
    private boolean TokenExists() {
        boolean bRetVal = false;
        String sVal;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key and an empty string both count as logged out; any non-empty token counts
        // as logged in, with no further check.
        if (!prefs.contains("TokenAC")) {
            return false;
        }

        sVal = prefs.getString("TokenAC", "");
        if (sVal.length() >= 1) {
            bRetVal = true;
        }

        return bRetVal;
    }
}
