/*
 * Drives the left-hand selector list, which works in two modes and reports each choice to the host
 * activity. In times mode, genTimes builds 96 hourly slots from the current hour, with labels such
 * as "Today 14:00" and parameters in the "dd-MMM-yyyy HH:mm" form. In channel mode, a background
 * download replaces the labels with channel names and the parameters with channel codes.
 * arTimeSlots and arTimeSlotParams are parallel arrays that are always replaced together. Every
 * rebuild clicks item 0 programmatically, so the host hears about the first entry at once. The
 * host must implement OnSlotSelectedListner, which onAttach enforces.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.app.ListFragment;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Allow the user to choose one time slot at a time from the list.
 */

public class FragTimes extends ListFragment {

    public static final String TAG = "IboxFragTimes";

    /**
     * Position of the last item clicked, including the programmatic clicks on item 0.
     */
    public int ActiveItemIndex;

    ArrayAdapter myAdapter;
    /**
     * Display labels and the values reported for them; index i in one array corresponds to index i
     * in the other.
     */
    public String[] arTimeSlots;
    public String[] arTimeSlotParams;


    private JSONDownloader mJSONDownloader;

    OnSlotSelectedListner mListner;

    /**
     * Receives arTimeSlotParams at the clicked position: a date-time string in times mode, or a
     * channel code in channel mode.
     */
    public interface OnSlotSelectedListner {
        public void onSlotSelected(String InputText);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails early, while attaching, with a clearer message than a later failure
            // in onListItemClick would give.
            mListner = (OnSlotSelectedListner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSlotSelectedListner");
        }
    }

    public FragTimes() {
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The slots must exist before the adapter is built, because the adapter takes the label
        // array directly.
        genTimes();

        myAdapter = new ArrayAdapter(getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
        setListAdapter(myAdapter);

        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lv.setPadding(2, 5, 0, 5);
        lv.setVerticalScrollBarEnabled(false);


        // Reports slot 0, the current hour, to the host as soon as the list exists.
        this.getListView().performItemClick(
                null, // view clicked
                0,    // position clicked
                0    // ID of the item clicked
        );

    }

    /**
     * Returns at once; onPostExecute later swaps in the channel arrays and rebuilds the list
     * through onDataComplete.
     */
    public void ModeToChan(){
        String fullURL = "https://www.tvprovider.example/rayon/GtvGetChanCodes.aspx?m=a";

        String cookie = null;

        mJSONDownloader = new JSONDownloader();
        mJSONDownloader.execute(fullURL, cookie);
    }

    public void ModeToTimes(){
        // Slots are recomputed from the current clock, so returning to times mode later starts at
        // the new current hour.
        genTimes();
        myAdapter = new ArrayAdapter(getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
        setListAdapter(myAdapter);

        this.getListView().performItemClick(
                null, // view clicked
                0,    // position clicked
                0    // ID of the item clicked
        );
    }

    /**
     * Re-reports item 0 of whichever arrays are current, in either mode, without rebuilding
     * anything.
     */
    public void ReinitList() {

        this.getListView().performItemClick(
                null, // view clicked
                0,    // position clicked
                0    // ID of the item clicked
        );


    }

    public void onResume() {
        super.onResume();

    }


    public void onListItemClick(ListView list, View view, int position, long id) {
        // Recorded before notifying the host, so the index is current if the host reads it during
        // the callback.
        ActiveItemIndex = position;

        mListner.onSlotSelected(arTimeSlotParams[position]);
    }

    /**
     * Rebuilds the adapter from the current arrays and re-selects item 0; it is reached only when
     * a download returns a body.
     */
    private void onDataComplete() {
        myAdapter = new ArrayAdapter(
                getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
        setListAdapter(myAdapter);

        this.getListView().performItemClick(
                null, // view clicked
                0,    // position clicked
                0    // ID of the item clicked
        );

    }


    /**
     * 24 * 4 = 96 slots one hour apart, covering four days. The start is rounded down to the whole
     * hour: 14:37:22 becomes 14:00:22 - 22 s = 14:00:00, and the milliseconds are left in place
     * but are never shown.
     */
    private void genTimes() {
        arTimeSlots = new String[24 * 4];
        arTimeSlotParams = new String[24 * 4];

        java.util.Date today = new Date();

        Calendar calToday = GregorianCalendar.getInstance();
        calToday.setTime(today);

        calToday.add(Calendar.MINUTE, calToday.get(Calendar.MINUTE) * -1);
        calToday.add(Calendar.SECOND, calToday.get(Calendar.SECOND) * -1);
        today = calToday.getTime();

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(today);


        String sCurrentDayOfWeek;
        String sAltDayOfWeek;
        String sDayOfWeekInvite;

        // "EEEE" gives the full weekday name in the default locale; it is used both to spot today
        // and as the label for other days.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");
        sCurrentDayOfWeek = simpleDateformat.format(today);

        SimpleDateFormat simpleDateTime = new SimpleDateFormat("HH:mm");

        SimpleDateFormat simpleDateParam = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

        for (int mycounter = 0; mycounter < arTimeSlots.length; mycounter++) {
            sAltDayOfWeek = simpleDateformat.format(cal.getTime());
            // Comparing weekday names works because 96 hours is under a week, so only slots on the
            // current day read "Today". At Monday 22:15, the labels run "Today 22:00", "Today
            // 23:00", "Tuesday 00:00", and so on.
            if (sCurrentDayOfWeek.equals(sAltDayOfWeek)) {
                sDayOfWeekInvite = "Today";
            } else {
                sDayOfWeekInvite = simpleDateformat.format(cal.getTime());

            }
            arTimeSlots[mycounter] = sDayOfWeekInvite + " " + simpleDateTime.format(cal.getTime());
            // The reported value carries the full date, so slots with the same clock time on
            // different days stay distinct.
            arTimeSlotParams[mycounter] = simpleDateParam.format(cal.getTime());
            cal.add(Calendar.HOUR, 1);
        }
    }

    private class JSONDownloader extends AsyncTask<String, Void, String> {
        private String mUrl;

        /**
         * Returns the whole body as one string, or null on any error or on a status other than
         * 200.
         */
        protected String doInBackground(String... values) {
            String result = null;
            AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = values[0];
            HttpGet httpget = new HttpGet(mUrl);
            if (values.length > 1) {
                String cookie = values[1];
                if (cookie != null) {
                    httpget.setHeader("cookie", cookie);
                }
            }
            HttpResponse response = null;
            try {
                response = httpclient.execute(httpget);
                if (response.getStatusLine().getStatusCode() != 200) {
                    return null;
                }
                HttpEntity entity = response.getEntity();
                if (entity != null) {

                    InputStream instream = null;
                    try {
                        instream = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                        StringBuilder stringbuilder = new StringBuilder();

                        String line;
                        while ((line = reader.readLine()) != null) {
                            stringbuilder.append(line);
                        }

                        instream.close();
                        httpclient.close();

                        result = stringbuilder.toString();
                    } finally {
                        if (instream != null) {
                            instream.close();
                        }
                        entity.consumeContent();

                    }
                }
            } catch (IOException e) {
                httpget.abort();
            } catch (IllegalStateException e) {
                httpget.abort();
            } catch (Exception e) {
                httpget.abort();
            } finally {
                if (httpclient != null) {
                    httpclient.close();

                }

            }
            return result;
        }

        protected void onPostExecute(String result) {

            try {
                if (result == null) {
                    // A failed download returns without calling onDataComplete, so the list keeps
                    // its previous entries.
                    return;
                }
                // Example: "Chan One^C1~Chan Two^C2" gives the labels ["Chan One","Chan Two"] and
                // the parameters ["C1","C2"].
                String[] chanlist = result.split("~");

                String[] mychannames = new String[chanlist.length];
                String[] mychancodes = new String[chanlist.length];
                for (int mycounter = 0; mycounter < chanlist.length; mycounter++) {
                    String[] temp = chanlist[mycounter].split("\\^");
                    mychannames[mycounter] = temp[0];
                    mychancodes[mycounter] = temp[1];
                }

                // Both arrays are assigned only after the whole loop succeeds, so a bad record
                // leaves the previous arrays in place for onDataComplete.
                arTimeSlots = mychannames;
                arTimeSlotParams = mychancodes;


            } catch (Exception e) {
            }
            onDataComplete();
        }

    }


}
