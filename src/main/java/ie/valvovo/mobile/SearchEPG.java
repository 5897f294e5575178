/*
 * An activity that searches programme guide listings as the user types. Once the text is longer
 * than two characters, it URL-encodes the text and downloads matches on a background task. It
 * splits the reply into '~'-separated records with '^'-separated fields, turns them into ProgTime
 * rows in mResults, and shows them through a SearchAdapter. Tapping a row opens
 * ProgrammeDialogActivity and records the row in iLastProgClicked, which PlayVideo and
 * SaveReminder read later. A Cast session listener keeps the static mLocation at LOCAL or REMOTE,
 * and PlayVideo turns that into preference flags before starting playback.
 */
package ie.valvovo.mobile;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

/**
 * Search EPG data
 */
public class SearchEPG extends AppCompatActivity implements TextWatcher {

    /**
     * Five minutes in milliseconds: the reminder job's period. A programme must have started at
     * least this long ago before playback is offered.
     */
    private static final long FREQUENCY = 300000L;
    /**
     * Identifies the periodic reminder job; scheduling again with the same id replaces the
     * existing job rather than adding a second one.
     */
    private static final int JOB_ID = 777;
    public static final int MENU_CANCEL = 4;
    public static final int MENU_REMIND = 5;
    public static final int MENU_PLAYBACK = 6;
    EditText mEditSearch;
    /**
     * Created on the first non-empty result set and attached to the list once; later result sets
     * only call notifyDataSetChanged on it.
     */
    SearchAdapter mAdapt = null;
    /**
     * The shown code never reassigns this list; it only clears and refills it, so the adapter
     * attached once keeps working on the same instance.
     */
    ArrayList<ProgTime> mResults = new ArrayList<>();
    /**
     * Index into mResults of the last tapped row. PlayVideo, CheckIfLiveTvReqd and SaveReminder
     * all read mResults at this index, so they depend on a tap having set it and on mResults not
     * having been refilled or cleared since; otherwise they get a different row or an
     * IndexOutOfBoundsException.
     */
    int iLastProgClicked;

    //start Chromecast
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }
    /**
     * Static, so every instance of this activity shares one value; only updatePlaybackLocation
     * writes it and PlayVideo reads it.
     */
    public static PlaybackLocation mLocation;
    private CastContext mCastContext;
    private MenuItem mediaRouteMenuItem;
    private CastSession mCastSession;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastStateListener mCastStateListener;
    //end Chromecast

    private ArrayList<String> chansInPackage = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAvailableChans();

        //start Chromecast
        setupCastListener();
        // The listener was built just above, before onResume registers it; the current session is
        // read here so mLocation is correct before any callback arrives.
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        //end Chromecast

        setContentView(R.layout.simple_search_layout);
        setTitle("Search EPG");
        ActionBar actionBar = getSupportActionBar();
        if (null!=actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Registering this activity as the watcher routes every edit to afterTextChanged, which
        // drives the search.
        mEditSearch = (EditText)findViewById(R.id.editSearch);
        mEditSearch.addTextChangedListener(this);
    }

    /**
     * Reads the stored channel package string and converts it through
     * Configuration.getChanPackArray; must run before any row is tapped, since the tap handler
     * passes the result on.
     */
    public void getAvailableChans() {
        //get channel package list from preferences
        PrefStore ps = new PrefStore(getApplicationContext());
        String chanPack = ps.GetString("ChansList");
        chansInPackage = Configuration.getChanPackArray(chanPack);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        // The search menu holds the browse and exit items handled in onOptionsItemSelected; the
        // Cast button is attached to the same menu just after.
        mi.inflate(R.menu.search, menu);

        //start Chromecast
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu, R.id.media_route_menu_item);
        //end Chromecast

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_browse_cat:
                // Starts the categories screen by an action string, so the target is resolved
                // through the intent filter rather than by class.
                Intent catListIntent = new Intent("ie.valvovo.mobile.CategoriesActivity");
                startActivity(catListIntent);
                return true;
            case R.id.menu_search_exit:
                finish();
                return true;
            // The action bar up arrow, enabled in onCreate, just closes this screen like the exit
            // item.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //start Chromecast
    private void setupCastListener() {
        // Maps Cast session events to the playback location: start and resume switch to REMOTE,
        // while end and failed start or resume switch to LOCAL. The transitional events leave the
        // location unchanged.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }
            @Override
            public void onSessionResumed(CastSession session,
                                         boolean wasSuspended) {
                onApplicationConnected(session);
            }
            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }
            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }
            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }
            @Override
            public void onSessionStarting(CastSession session) {}
            @Override
            public void onSessionEnding(CastSession session) {}
            @Override
            public void onSessionResuming(CastSession session, String sessionId) {}
            @Override
            public void onSessionSuspended(CastSession session, int reason) {}
            // Keeps the new session as well as switching location, so mCastSession follows the
            // latest connected session.
            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            }
            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
            }
        };
    }
    //end Chromecast

    //start Chromecast
    @Override
    protected void onResume() {
        // The listener is only attached while the activity is resumed. Session changes during the
        // pause are missed, so the session is read again from the session manager here.
        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        super.onResume();
    }
    //end Chromecast

    //start Chromecast
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the listener is attached only while the
        // activity is in the foreground.
        mCastContext.getSessionManager().removeSessionManagerListener(
                mSessionManagerListener, CastSession.class);
    }
    //end Chromecast

    //start Chromecast
    private void updatePlaybackLocation(PlaybackLocation location) {
        // Only records the location; nothing is moved or restarted here.
        mLocation = location;
    }
    //end Chromecast

    private void onDataComplete() {

        //setup list view
        ListView listSearch = (ListView)findViewById(R.id.listSearch);
        // Runs after every finished download, so the list is registered for context menus and gets
        // a fresh click listener each time.
        registerForContextMenu(listSearch);
        // An empty result still notifies an existing adapter so the old rows disappear, then shows
        // a short toast.
        if (mResults == null || mResults.size() == 0) {
            if (mAdapt != null) mAdapt.notifyDataSetChanged();
            CharSequence text = "Nothing Found!";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
        } else {
            if (mAdapt == null) {
                mAdapt = new SearchAdapter(this);
                listSearch.setAdapter(mAdapt);
                listSearch.setVerticalScrollBarEnabled(false);
            } else {
                mAdapt.notifyDataSetChanged();
            }
        }

        //handle user input on prog list selection
       listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
               // Recorded before the dialog starts so later playback or reminder actions work on
               // this row.
               iLastProgClicked = position;
               //call dialog programme activity
               Intent intent = new Intent(getApplicationContext(), ProgrammeDialogActivity.class);
               // Builds the dialog's Programme from the tapped row. The time text is begin and end
               // joined by one space, for example "20:00 21:00". The date comes from the legacy
               // Date(String) parser applied to dateBegin.
               Programme prog =
                       new Programme(
                           mResults.get(position).chanName, mResults.get(position).chanCode,
                           mResults.get(position).progName, mResults.get(position).progDesc,
                           mResults.get(position).dayName, new Date(mResults.get(position).dateBegin),
                           String.format("%s %s", mResults.get(position).beginTime,
                           mResults.get(position).endTime));
               intent.putExtra("Programme", prog);
               intent.putExtra("ChanArray", chansInPackage);
               startActivity(intent);
           }
       });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        String searchVal = mEditSearch.getText().toString();
        // Three characters is the minimum: "new" starts a request, while "ne" falls to the branch
        // below and clears the list.
        if (searchVal != null && searchVal.length() > 2) {
            //escape searchVal
            String searchValCode;
            try {
                // Encodes the text for the query string, so "the news" becomes "the+news".
                searchValCode = URLEncoder.encode(searchVal, "UTF-8");
            } catch (UnsupportedEncodingException ueEx) {
                Toast.makeText(getApplicationContext(),
                        "Error Prevented Search", Toast.LENGTH_SHORT).show();
                return;
            }

            //request search data using url + query
            String urlStr = "https://www.epgservice.example/rayon/GtvDoEpgLookupV02.aspx?q=" + searchValCode;
            // A new task starts on each qualifying edit and earlier ones are not cancelled, so
            // whichever finishes last sets the list.
            EpgSearchDownloader epgSD = new EpgSearchDownloader();
            // The null second argument means no cookie header is sent.
            epgSD.execute(new String[] { urlStr, null });
        } else if (searchVal != null && searchVal.length() <= 2) {
            // Clears the shown results when the text drops to two characters or fewer;
            // onPostExecute checks the same length so a late reply does not refill the list.
            mResults.clear();
            if (mAdapt != null) mAdapt.notifyDataSetChanged();
        }
    }

    /**
     * Starts catch-up playback of the last tapped row. It requires a stored token, and the
     * programme must have started at least FREQUENCY ago.
     */
    private void PlayVideo() {
        //check if token exists => needed for video playback
        if (!TokenExists()) {
            Toast.makeText(getApplicationContext(), "Unable to play programme, " +
                    "because you are not logged in.", Toast.LENGTH_LONG).show();
            return;
        }

        //set playback duration
        StringBuilder backStamp = new StringBuilder();
        // True means either the start time could not be parsed or the programme began less than
        // five minutes ago or has not begun; on success backStamp holds the start time.
        if (CheckIfLiveTvReqd(backStamp)) {
            Toast.makeText(getApplicationContext(), "Unable to play programme, " +
                    "please try again later.", Toast.LENGTH_LONG).show();
        } else {
            PrefStore ds = new PrefStore(getApplicationContext());
            // Only LOCAL keeps playback on the device; any other value turns on "PlaybackCast" and
            // resets "CastInProgress".
            if (mLocation == PlaybackLocation.LOCAL) {
                ds.PutBoolean("PlaybackCast", false);
            } else {
                ds.PutBoolean("PlaybackCast", true);
                ds.PutBoolean("CastInProgress", false);
            }

            //setup intent and data for Activity
            Intent intent = new Intent("ie.valvovo.mobile.IboxPlaybackActExo");
            Bundle b = new Bundle();
            b.putString("chancode", mResults.get(iLastProgClicked).chanCode);
            b.putString("timestamp", backStamp.toString());
            b.putString("displaytime", mResults.get(iLastProgClicked).GetDisplayTime());
            b.putString("progname", mResults.get(iLastProgClicked).progName);
            b.putString("progdesc", mResults.get(iLastProgClicked).progDesc);
            b.putString("channame", mResults.get(iLastProgClicked).chanName);
            b.putString("dayname", mResults.get(iLastProgClicked).dayName);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    /**
     * Parses "dateBegin beginTime" as day, English month abbreviation, year, then hour and minute.
     * It appends the start as a two-digit day, month, four-digit year, hour and minute run
     * together. Example with a 20:00 start: at 20:04, now minus five minutes is 19:59, which is
     * not after 20:00, so it returns true; at 20:06 it is 20:01, so it returns false.
     */
    private boolean CheckIfLiveTvReqd(StringBuilder backStamp) {
        String progDate = mResults.get(iLastProgClicked).dateBegin;
        String progBegin = mResults.get(iLastProgClicked).beginTime;
        // Locale.ENGLISH lets month abbreviations parse whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        Date progStart;
        try {
            cal.setTime(sdf.parse(progDate + " " + progBegin));
        } catch (ParseException e) {
            return true;
        }
        progStart = cal.getTime();
        Date now = Calendar.getInstance().getTime();
        // The output pattern is all digits, so the device locale does not change the stamp.
        sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        backStamp.append(sdf.format(progStart));
        return (now.getTime() - FREQUENCY <= progStart.getTime()) ? true : false;
    }

    /**
     * Same check as the overload above, without producing a timestamp.
     */
    private boolean CheckIfLiveTvReqd() {
        String progDate = mResults.get(iLastProgClicked).dateBegin;
        String progBegin = mResults.get(iLastProgClicked).beginTime;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        Date progStart;
        try {
            cal.setTime(sdf.parse(progDate + " " + progBegin));
        } catch (ParseException e) {
            return true;
        }
        progStart = cal.getTime();
        Date now = Calendar.getInstance().getTime();
        return (now.getTime() - FREQUENCY <= progStart.getTime()) ? true : false;
    }

    private boolean TokenExists() {
        //get or check if token exists
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key and an empty stored token both count as not logged in.
        if (! prefs.contains("TokenAC")) {
            return false;
        } else {
            String token = prefs.getString("TokenAC", "");
            return (token.length() < 1) ? false : true;
        }
    }

    /**
     * Combines the row's date with its "HH:mm" begin time; for example, "19:30" splits into hour
     * 19 and minute 30 on that day.
     */
    private void SaveReminder() {
        String progBegin = mResults.get(iLastProgClicked).beginTime;
        String[] timeArr = progBegin.split(":");
        Date fullProgDate = StringToDate(mResults.get(iLastProgClicked).dateBegin);
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(fullProgDate);
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArr[0]) );
        cal.set(Calendar.MINUTE, Integer.parseInt(timeArr[1]) );
        // Clearing seconds and milliseconds makes the stored value fall exactly on the programme's
        // starting minute.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long dateMillis = cal.getTimeInMillis();

        // Any start earlier than now, even by a minute, is refused and nothing is stored.
        if (dateMillis < new Date().getTime()) {
            //ERROR
            Toast.makeText(getApplicationContext(), "You can only set reminders for programmes " +
                    "that did not started yet.", Toast.LENGTH_LONG).show();
        } else {
            try {
                //Save entry in DB
                DataLayer dl = new DataLayer(this);
                dl.dbOpen();
                dl.CreateReminder(
                        mResults.get(iLastProgClicked).chanCode,
                        mResults.get(iLastProgClicked).chanName,
                        mResults.get(iLastProgClicked).progName,
                        dateMillis);
                dl.dbClose();

                //set the alarm
                if (Util.SDK_INT >= 26) {
                    initJob();
                } else {
                    WakefulIntentService.scheduleAlarms(new RemindListener(), this, false);
                }
                Toast.makeText(getApplicationContext(), "Reminder Created", Toast.LENGTH_SHORT).show();
            }  catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initJob() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Periodic every FREQUENCY (five minutes), kept across reboots via setPersisted, and
        // allowed on any network.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID,
                new ComponentName(this, RemindJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(FREQUENCY)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Parses only the date part with English month names; returns null if the text does not match.
     */
    private Date StringToDate(String dateValue) {
        DateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        try {
            return fmt.parse(dateValue);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Downloads one URL off the main thread: args[0] is the URL and an optional args[1] is a
     * cookie header. It returns the whole response body, or null on a bad URL, a non-200 status,
     * an empty entity or any exception.
     */
    private class EpgSearchDownloader extends AsyncTask<String, Void, String> {

        private String mUrl;

        @Override
        protected String doInBackground(String... args) {
            // The string passed here is the User-Agent for the request.
            AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = args[0];
            HttpGet uriRequest;
            try {
                // HttpGet rejects a malformed URI with an exception, which ends the task with a
                // null result.
                uriRequest = new HttpGet(mUrl);
            } catch (Exception ex) {
                return null;
            }

            // Get and set cookie header if cookie arg is set
            if (args.length > 1) {
                String cookies = args[1];
                if (cookies != null) {
                    uriRequest.setHeader("cookie", cookies);
                }
            }

            // Perform the request and check the status code
            String dataResult = null;
            try {
                try {
                    HttpResponse response = client.execute(uriRequest);
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            InputStream instream = null;
                            try {
                                instream = entity.getContent();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                                StringBuilder textStringBuilder = new StringBuilder();
                                String line;
                                // readLine drops line terminators, so a multi-line body is joined
                                // into one string with no separators.
                                while ((line = reader.readLine() ) != null) {
                                    textStringBuilder.append(line);
                                }
                                instream.close();
                                client.close();
                                dataResult = textStringBuilder.toString();
                            }
                            finally {
                                if (instream != null ) {
                                    instream.close();
                                }
                                entity.consumeContent();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Each failure aborts the request and leaves dataResult null, which
                    // onPostExecute treats as no results.
                    uriRequest.abort();
                } catch (IllegalStateException e) {
                    uriRequest.abort();
                } catch (Exception e) {
                    uriRequest.abort();
                }
            } finally {
                // The finally block also closes the client when the request failed or the status
                // was not 200.
                if ((client != null)) {
                    client.close();
                }
            }
            return dataResult;
        }

        @Override
        protected void onPostExecute(String dataResult) {
            // The text was cut to two characters or fewer meanwhile: the list stays cleared.
            if (mEditSearch.getText().length() <= 2) {
                return;
            }
            // A reply without any '^' field separator counts as empty, so the list is cleared.
            boolean hasResults = dataResult != null && dataResult.contains("^");
            if (hasResults) {
                try {
                    // Old rows are removed only when a usable reply arrived; otherwise the else
                    // branch clears them.
                    if (mResults != null && mResults.size() > 0) {
                        mResults.clear();
                    }

                    // Each '~'-separated record must have at least eight '^'-separated fields;
                    // indexes 0 to 7 are reordered into the ProgTime constructor's argument order.
                    // String.split drops trailing empty strings, so a closing '~' adds no empty
                    // record.
                    String[] arrayRecords = dataResult.split("~");
                    for(int i=0; i < arrayRecords.length; i++) {
                        String[] arrayRecord = arrayRecords[i].split("\\^");
                        ProgTime rowInfo = new ProgTime(
                                arrayRecord[4],
                                arrayRecord[5],
                                arrayRecord[0],
                                arrayRecord[1],
                                arrayRecord[6],
                                arrayRecord[7],
                                arrayRecord[2],
                                arrayRecord[3]);
                        mResults.add(rowInfo);
                    }
                } catch (Exception ex) {}
            } else {
                if (mResults != null) {
                    mResults.clear();
                }
            }
            // Runs for both branches, so an empty or failed reply still shows the "Nothing Found!"
            // toast.
            onDataComplete();
        }
    }

    private void selectFirstItem() {}

}
