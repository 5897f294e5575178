/*
 * Shows the programme list and passes the tapped programme on to a detail view. The caller
 * supplies programmes through populate, which builds the adapter once and afterwards only notifies
 * it of changes. When the activity is created, a background download fetches a channel list made
 * of "~"-separated records with "^"-separated fields. The second field of each record goes into
 * mChanCodes, and onDataComplete then copies those codes into arChanCodes. On a click, the
 * programme's code is looked up in that array. The details go either to the FragOneProg in the
 * same layout or, in an intent, to the EpgOneProg activity.
 */
package ie.valvovo.mobile;

import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FragProgs extends ListFragment {
    private final String LOG_TAG = "IboxFragProgs";

    private JSONDownloader mJSONDownloader;


    /**
     * Set only by populate; onListItemClick indexes into it by list position.
     */
    public ArrayList<EpgProg> mProgs;
    /**
     * Null until the channel download finishes; GetArrayPos returns -1 in that state, so clicks
     * still work and fall back to a one-code list.
     */
    String[] arChanCodes;
    /**
     * Filled by the download callback and never cleared, so each download appends its codes to
     * those already held.
     */
    public ArrayList<String> mChanCodes = new ArrayList<String>();
    EpgProgAdapter myAdapter;

    /**
     * The framework recreates fragments through a public no-argument constructor, so one must
     * exist.
     */
    public FragProgs() {

    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setPadding(0, 5, 30, 5);
        lv.setVerticalScrollBarEnabled(false);
        lv.setActivated(false);

        lv.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        String fullURL = "https://www.tvprovider.example/rayon/GtvGetChanCodes.aspx?m=a";
        // With a null cookie, doInBackground sets no cookie header.
        String cookie = null;

        mJSONDownloader = new JSONDownloader();
        // Runs asynchronously, so the list can be clicked before any channel codes exist.
        mJSONDownloader.execute(fullURL, cookie);
    }

    /**
     * isInLayout is true only when FragOneProg is declared in this activity's layout, that is, in
     * the two-pane case. Example: with codes {"A","B","C"} and a programme code "b", Pos is 1 (the
     * match ignores case) and the full array is sent; with code "Z", position 0 and {"Z"} are
     * sent.
     */
    public void onListItemClick(ListView list, View view, int position, long id) {

        FragOneProg frag = (FragOneProg) getFragmentManager().findFragmentById(R.id.fragOneProg);
        if (frag != null && frag.isInLayout()) {

            // GetArrayPos gives -1 when the code is absent or the channel list hasn't arrived yet.
            // Then, as in the other branch, the list passed on is just that code at index 0.
            int Pos = GetArrayPos(arChanCodes, mProgs.get(position).code);
            frag.UpdateProg(mProgs.get(position).chanName, mProgs.get(position).times, mProgs.get(position).progName, mProgs.get(position).progDetails, Math.max(Pos, 0), Pos >= 0 ? arChanCodes : new String[]{mProgs.get(position).code}, mProgs.get(position).progDateTime);
        } else {
            int Pos = GetArrayPos(arChanCodes, mProgs.get(position).code);
            // Explicit intent for single-pane layouts; EpgOneProg receives the same values under
            // capitalised keys.
            Intent intentia = new Intent(getActivity().getApplicationContext(), EpgOneProg.class);
            Bundle newBundle = new Bundle();
            if (Pos >= 0) {
                newBundle.putInt("Position", Pos);
                newBundle.putStringArray("ChanList", arChanCodes);
            } else {
                newBundle.putInt("Position", 0);
                newBundle.putStringArray("ChanList", new String[]{mProgs.get(position).code});
            }
            newBundle.putString("ChanName", mProgs.get(position).chanName);
            newBundle.putString("ProgTime", mProgs.get(position).times);
            newBundle.putString("ProgName", mProgs.get(position).progName);
            newBundle.putString("ProgDesc", mProgs.get(position).progDetails);
            newBundle.putString("ProgDateTime", mProgs.get(position).progDateTime);
            intentia.putExtras(newBundle);
            startActivity(intentia);

        }
    }


    public void onResume() {
        super.onResume();

    }

    /**
     * Update the programmes we will use for filling the list, and populate the
     * list with them.
     *
     */
    public void populate(ArrayList<EpgProg> newProgs) {
        // The caller's list is kept by reference, so later changes the caller makes to it show up
        // here.
        mProgs = newProgs;

        if (myAdapter == null) {
            myAdapter = new EpgProgAdapter(this);
            setListAdapter(myAdapter);

        } else {
            myAdapter.notifyDataSetChanged();

        }
        FragOneProg frag = (FragOneProg) getFragmentManager().findFragmentById(R.id.fragOneProg);
        // In two-pane layouts the first programme is clicked automatically so the detail pane
        // isn't empty. An empty list has nothing to click.
        if (frag != null && frag.isInLayout() && !mProgs.isEmpty()) {
            // A null view with position 0 goes through onListItemClick, which fills the detail
            // pane with the first programme.
            this.getListView().performItemClick(
                    null, // view clicked
                    0,    // position clicked
                    0    // ID of the item clicked
            );
        }
    }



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


    /**
     * The array is sized to the list first, so toArray fills it in list order instead of
     * allocating a new one.
     */
    public void onDataComplete() {
        arChanCodes = new String[mChanCodes.size()];
        mChanCodes.toArray(arChanCodes);
    }



    /**
     * Linear search returning the first index whose code matches ignoring case, or -1. A null
     * array or a null element throws inside the try and also gives -1; a null ChanCode never
     * matches.
     */
    private int GetArrayPos(String[] ArrayName, String ChanCode)
    {
        int mycounter;

        try
        {

            for (mycounter = 0; mycounter < ArrayName.length; mycounter += 1) {
                if (ArrayName[mycounter].equalsIgnoreCase(ChanCode)) {
                    return mycounter;
                }
            }

            return -1;

        }
        catch (Exception e) {
            return -1;
        }
    }


    /**
     * Fetches a URL body as one string; doInBackground runs on a worker thread and onPostExecute
     * on the main thread, where it can touch the fragment's fields.
     */
    private class JSONDownloader extends AsyncTask<String, Void, String> {
        private String mUrl;

        protected String doInBackground(String... values) {
            String result = null;
            AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = values[0];
            HttpGet httpget = new HttpGet(mUrl);
            // The optional second argument is sent as a raw cookie header when it is non-null.
            if (values.length > 1) {
                String cookie = values[1];
                if (cookie != null) {
                    httpget.setHeader("cookie", cookie);
                }
            }
            HttpResponse response = null;
            try {
                response = httpclient.execute(httpget);
                // Any status other than 200 returns null; the outer finally still closes the
                // client.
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
                        // readLine strips line breaks, so a multi-line body is joined with no
                        // separator between lines.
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
                        // Releases whatever remains of the entity, whether or not reading
                        // finished.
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


                // Even with no data, onDataComplete still runs, so arChanCodes becomes an array of
                // whatever codes are already held, possibly empty.
                if (result == null) {
                    onDataComplete();
                    return;
                }
                // Example: "Chan One^C1~Chan Two^C2" splits into two records and yields codes C1
                // and C2. A record with no "^" throws when temp[1] is read; the exception is
                // swallowed and the codes added before it are kept.
                String[] chanlist = result.split("~");
                for (int mycounter = 0; mycounter < chanlist.length; mycounter++) {
                    String[] temp = chanlist[mycounter].split("\\^");
                    mChanCodes.add(temp[1]);
                }


            } catch (Exception e) {
            }
            onDataComplete();
        }

    }
}
