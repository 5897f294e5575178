/*
 * Shows the details of one selected programme and offers two actions: play its channel, or set a
 * reminder for when it starts. The list fragment calls UpdateProg to fill the text views and to
 * store the channel list, the channel index and the start time. The two button handlers later read
 * that stored state. Playing needs a non-empty stored access token and launches the player with
 * the channel index and code array. A reminder is refused if the start time doesn't parse or has
 * passed; otherwise it is saved through DataLayer and a periodic check is scheduled.
 */
package ie.valvovo.mobile;

import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.exoplayer2.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragOneProg extends Fragment {

    private final String LOG_TAG = "IboxFragOneProg";


    Button btnPlay, btnRemind;
    /**
     * Start time as text in the "dd-MMM-yyyy HH:mm" form, set only by UpdateProg; while it is
     * still null, SaveReminder gets no date and shows the error toast.
     */
    public String sProgDateTime;
    public static final int MENU_PLAY = Menu.FIRST + 3;
    public static final int MENU_REMIND = Menu.FIRST + 4;

    /**
     * A fixed ID means that scheduling again replaces the earlier job rather than adding one, so
     * many reminders still share a single periodic job.
     */
    private static final int JOB_ID = 777;
    /**
     * Period in milliseconds: 300000 / 1000 / 60 = 5 minutes between runs of the reminder job.
     */
    private static final long FREQUENCY = 300000;

    /**
     * Channel codes and the index of this programme's channel within them, both handed to the
     * player; iPosition stays 0 until UpdateProg runs.
     */
    public String[] arChans;
    public int iPosition;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.epg_one_prog, container, false);

        btnPlay = (Button) view.findViewById(R.id.btnEpgPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayChannel();
            }
        });

        btnRemind = (Button) view.findViewById(R.id.btnEpgRemind);
        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveReminder();
            }
        });
        return view;
    }


    private void PlayChannel(){
        if (TokenExists()) {
            // Implicit intent resolved by action name; its extras use the lowercase keys
            // "position" and "chans", unlike the capitalised keys the list sends to its detail
            // activity.
            Intent intentia = new Intent("ie.valvovo.mobile.IboxPlayerActExo");
            Bundle newBundle = new Bundle();
            newBundle.putInt("position", iPosition);
            newBundle.putStringArray("chans", arChans);
            intentia.putExtras(newBundle);
            startActivity(intentia);
        } else {
            Toast.makeText(getActivity(),"You cannot play this channel, because you are not logged in.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Must be called after onCreateView, because every lookup goes through getView(); the array is
     * stored by reference, not copied.
     */
    public void UpdateProg(String ChanName, String ProgTime, String ProgName, String ProgDesc, int ArrayPos, String[] ChanList, String ProgDateTime) {
        iPosition = ArrayPos;
        arChans = ChanList;
        sProgDateTime = ProgDateTime;
        TextView tvChan = (TextView) getView().findViewById(R.id.textSelProgChan);
        tvChan.setText(ChanName);
        TextView tvTime = (TextView) getView().findViewById(R.id.textSelProgTime);
        tvTime.setText(ProgTime);
        TextView tvName = (TextView) getView().findViewById(R.id.textSelProgName);
        tvName.setText(ProgName);
        TextView tvDetails = (TextView) getView().findViewById(R.id.textSelProgDesc);
        tvDetails.setText(ProgDesc);
    }

    /**
     * True only when "TokenAC" is present and holds at least one character; a missing key and an
     * empty string both give false.
     */
    private boolean TokenExists() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings.contains("TokenAC")) {
            if (settings.getString("TokenAC", "").length() >= 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void SaveReminder() {
        TextView tvChan = (TextView) getView().findViewById(R.id.textSelProgChan);
        String sChanName = (String) tvChan.getText();
        TextView tvTitle = (TextView) getView().findViewById(R.id.textSelProgName);
        String sTitle = (String) tvTitle.getText();
        Date dProg = StringToDate(sProgDateTime);
        // A start time that doesn't parse gives no reminder.
        if (dProg == null) {
            Toast.makeText(getActivity().getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
            return;
        }
        // Both values are epoch milliseconds. For example, a programme at 20:00 with the clock at
        // 20:05 gives dtProg < dtNow and is refused, while a start time equal to now is accepted.
        long dtProg = dProg.getTime();
        long dtNow = new java.util.Date().getTime();
        if (dtProg < dtNow) {
            Toast.makeText(getActivity().getApplicationContext(), "Unable to set reminder for programme that has already started.", Toast.LENGTH_LONG).show();
        } else {
            // Any exception from the database or from scheduling shows the error toast, but if
            // scheduling throws, the reminder row has already been written.
            try {
                DataLayer dl = new DataLayer(getActivity().getApplicationContext());
                dl.dbOpen();
                dl.CreateReminder("", sChanName, sTitle, dtProg);
                dl.dbClose();
                // SDK 26 is Android 8.0; from that level on, a JobScheduler job is used, and below
                // it the wakeful alarm path is used.
                if (Util.SDK_INT >= 26) {
                    initJob();
                } else {
                    RemindListener alarm = new RemindListener();
                    WakefulIntentService.scheduleAlarms(alarm, getActivity().getApplicationContext(), false);
                }
                Toast.makeText(getActivity().getApplicationContext(), "Reminder Created", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Expects "dd-MMM-yyyy HH:mm". The English locale lets month abbreviations parse whatever the
     * device language is. Returns null when the text doesn't parse or is missing.
     */
    private Date StringToDate(String inputDate){
        DateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
        Date date = null;
        if (inputDate == null) {
            return date;
        }
        try{
            date = format.parse(inputDate);
        }catch (ParseException ex){

        }
        return date;
    }

    /**
     * The job runs every FREQUENCY ms on any network, and it is persisted across reboots; on the
     * platform, persisting requires the boot-completed permission.
     */
    private void initJob() {
        Context ctx = getActivity().getApplicationContext();
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(ctx, RemindJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(FREQUENCY);
        JobInfo jobInfo = builder.build();
        scheduler.schedule(jobInfo);
    }
}
