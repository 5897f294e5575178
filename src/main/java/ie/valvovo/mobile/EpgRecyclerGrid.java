/*
 * Downloads a day of programme guide data over HTTP in background tasks and turns the text reply
 * into ProgTime entries and channel codes. When EpgIconDownloader finishes, it fills mIcons and
 * calls OnIconDataComplete. That method builds the day URL and starts EpgDayDownloader, whose
 * onPostExecute parses rows into mProgs and mChanCodes. It then calls onDataComplete, which copies
 * the codes into arChanCodes and swaps in mLLroot as the content view. Both tasks run the network
 * call in doInBackground and hand their result to onPostExecute on the UI thread, which is the
 * only place the shared lists are changed. onCreate itself starts neither task.
 */
package ie.valvovo.mobile;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class EpgRecyclerGrid extends AppCompatActivity {

	String TAG = "EpgGrid";

    private LinearLayout mLLroot;
    private LinearLayout mLLchanIcons;
    private LinearLayout mLLchanDiv;
    private LinearLayout mLLchanRows;
    
    /**
     * Array copy of mChanCodes, rebuilt by onDataComplete after each day download.
     */
    String[] arChanCodes;
    
	// data structures
	private static final int        JOB_ID = 777;
    /**
     * 1000 * 60 * 5 = 300000 milliseconds.
     */
    private static final long       FREQUENCY = 1000*60*5; // 5 minutes
    
    private int                     miMinuteMultiplier = 7;
	private int                     miRulerHeight;
    private int                     miRulerFontSize = 14;
    private int                     miProgBarFontSize = 16;
    private int                     miLineHeight;
    private ObservableHScrollView   msvHorizRule = null;
    private ObservableHScrollView   msvHoriz = null;
    ScrollView                      msvVert = null;
    boolean                         mbFirstFocus = false;
    int                             iLastProgClicked = 0;
    private int						mCurrentDay = 0;
    private int                     iScrollTracker = 999999;
    /**
     * Cleared and refilled each time a day reply containing "^" is parsed.
     */
    private ArrayList<ProgTime>   	mProgs = new ArrayList<>();
    /**
     * One entry per "~"-separated segment of the icon reply.
     */
    private ArrayList<String>   mIcons = new ArrayList<>();
    /**
     * One code per run of consecutive rows sharing a channel code, in reply order.
     */
    ArrayList<String>   mChanCodes = new ArrayList<>();
    
    private EpgDayDownloader    objDayData;

    private final ImageDownloader mDownload = new ImageDownloader();
    
    private String              sDevToken = null;
    
    private Toast               toast;
    
    /**
     * Used only when OnTopPackage is false, to limit the day request to these channel codes.
     */
    private ArrayList<String> chansInPackage = new ArrayList<String>();
    private boolean OnTopPackage = true;

    // Context Menu
    public static final int MENU_SEARCH = 2;
	public static final int MENU_EXIT = 3;
	public static final int MENU_PLAY = 4;
	public static final int MENU_REMIND = 5;
	public static final int MENU_MAINPLAY = 6;
	public static final int MENU_CAST_CONTROLS = 7;

    // Cast Stuff

    /** The discovery media router button. */
    private MenuItem mediaRouteMenuItem;
    /** The top-level introductory overlay. */
    private IntroductoryOverlay mIntroductoryOverlay;
    private CastContext mCastContext;
    private CastStateListener mCastStateListener;
    private EpgGrid.PlaybackLocation mLocation;
    private CastSession mCastSession;
    private SessionManagerListener<CastSession> mSessionManagerListener;



	/**
	 * mLLroot starts empty here; onDataComplete later makes it the content view, replacing
	 * activity_epg_recycler_grid.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epg_recycler_grid);
		mLLroot = new LinearLayout(this);
	}


    private void OnIconDataComplete(){

        StringBuilder sFaves = new StringBuilder();
        String sChanParam = "";
        // Builds a comma list, for example ["A","B"] gives "&chans=A,B". An empty package list
        // still yields "&chans=".
        if (!OnTopPackage) {
            for (int i = 0; i < chansInPackage.size(); i++) {
                if (i > 0)
                    sFaves.append(",");
                sFaves.append(chansInPackage.get(i));
            }
            sChanParam= "&chans=" + sFaves.toString();
        }

        // now we have a list of icons if needed, get EPG data
        objDayData = new EpgDayDownloader();
        // Day 0 with package channels A and B requests "...offset=0&chans=A,B". The null second
        // argument means doInBackground gets a null cookie and sets no header.
        objDayData.execute("https://www.epg-provider.example/rayon/GtvGetEpgDay.aspx?offset=" + Integer.toString(mCurrentDay)+sChanParam, null);

    }

    // EPG data is in, keep the channel codes and show the root layout
    private void onDataComplete(){
        // Sizing the array exactly lets toArray fill it rather than allocate another.
        arChanCodes = new String[mChanCodes.size()];
        mChanCodes.toArray(arChanCodes);
        setContentView(mLLroot);
    }

    //background task to download the programmes of a day
	private class EpgDayDownloader extends AsyncTask<String, Void, String> {

        private String mUrl;

        /**
         * Runs off the UI thread. params[0] is the URL and an optional non-null params[1] is sent
         * as a cookie header. It returns the body as one string, or null on a non-200 status, a
         * missing entity or any exception.
         */
        @Override
        protected String doInBackground(String... params) {

        	// A fresh client per task, closed in the outer finally on every path.
        	final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = params[0];
            final HttpGet getDay = new HttpGet(mUrl);
            // add credentials cookie to all http requests
            if(params.length>1){
            	String sCookie = params[1];
            	if(sCookie!=null)
                  getDay.setHeader("cookie", sCookie);
            }
            try {
                HttpResponse response = client.execute(getDay);

                final int statusCode = response.getStatusLine().getStatusCode();
                // Returning here skips the entity entirely, but the outer finally still closes the
                // client.
                if (statusCode != HttpStatus.SC_OK) {
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        final BufferedReader reader = new BufferedReader(
                                new InputStreamReader(inputStream));
                        final StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        // readLine drops line terminators and none are added back, so "a^b\nc"
                        // arrives as "a^bc"; row and column breaks must therefore use "~" and "^".
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        inputStream.close();
                        client.close();
                        return stringBuilder.toString();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();                        
                        }
                        entity.consumeContent();
                    }
                }
            } catch (IOException e) {
            	// Aborting releases the connection; control then falls through to return null.
            	getDay.abort();
            } catch (IllegalStateException e) {
            	getDay.abort();
            } catch (Exception e) {
            	getDay.abort();
            } finally {
                if (client != null) {
                    client.close();
                }
            }
            return null;
        }

        @Override
		protected void onPostExecute(String sData) {
        	// Only replies containing "^" are parsed. Otherwise mProgs keeps its previous contents
        	// and onDataComplete still runs below.
        	if (sData != null && sData.contains("^")) {
        		if (sData == null) {
        			return;
        		}
        		try {
        			// Clearing happens only once a usable reply is in hand, so a failed download
        			// leaves the last parsed programmes in place.
        			if (mProgs.size() > 0)
        				mProgs.clear();
        			// Rows split on "~" and columns on "^". For example, rows for channels C1, C1,
        			// C2 add C1 and C2 to mChanCodes and give bNewChan true, false, true.
        			String[] arRows = sData.split("~");
        			String sLastChan = "";
        			for(int i=0; i<arRows.length;i++){
        				String[] arCols = arRows[i].split("\\^");
        				boolean bNewChan;
        				// a new channel starts when the channel code changes
        				if(!sLastChan.equals(arCols[0])){
        					sLastChan = arCols[0];
        					mChanCodes.add(arCols[0]);
        					bNewChan = true;
        				} else {
        					bNewChan = false;
        				}
        				// ProgTime receives columns 2, 3, 0, 1, 4 and 5 in that order, then column
        				// 6 parsed as an int, then the new-channel flag. A row with fewer than
        				// seven columns, or a non-numeric column 6, throws; the empty catch ends
        				// parsing there and keeps the rows already added.
        				ProgTime objProg = new ProgTime(arCols[2], arCols[3], arCols[0], arCols[1], arCols[4], arCols[5],
        						Integer.parseInt(arCols[6]), bNewChan);
        				mProgs.add(objProg);
        			}
        		} catch (Exception e) {
        		}
        	}
        	// Called on every outcome, so the root layout is shown even when no data arrived.
        	onDataComplete();
        }
    }

    //background task to download the channel icons
	private class EpgIconDownloader extends AsyncTask<String, Void, String> {

        private String mUrl;

        /**
         * Same download steps as the day task: params[0] is the URL, an optional cookie is sent,
         * and the result is null on any failure.
         */
        @Override
        protected String doInBackground(String... params) {

        	final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = params[0];
            final HttpGet getIcons = new HttpGet(mUrl);
            // add credentials cookie to all http requests
            if(params.length>1){
            	String sCookie = params[1];
            	if(sCookie!=null)
                  getIcons.setHeader("cookie", sCookie);
            }
            try {
                HttpResponse response = client.execute(getIcons);

                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        final BufferedReader reader = new BufferedReader(
                                new InputStreamReader(inputStream));
                        final StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        // The stream and client are closed here and again by the finally blocks.
                        inputStream.close();
                        client.close();
                        return stringBuilder.toString();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();                        
                        }
                        entity.consumeContent();
                    }
                }
            } catch (IOException e) {
            	getIcons.abort();
            } catch (IllegalStateException e) {
            	getIcons.abort();
            } catch (Exception e) {
            	getIcons.abort();
            } finally {
                if (client != null) {
                    client.close();
                }
            }
            return null;
        }

        @Override
		protected void onPostExecute(String sData) {
        	// The response must not be empty (a single icon comes without "~"). If it is, or the
        	// download fails, OnIconDataComplete never runs and no EPG data is requested.
        	if (sData != null && sData.length() > 0) {
        		try {
        			// Segments split on "~", so "a~b" adds two icons and a reply without "~" adds
        			// one.
        			String[] arIcons = sData.split("~");
        			for(int i=0; i<arIcons.length;i++){
        				mIcons.add(arIcons[i]);
        			}
        			OnIconDataComplete();
        		} catch (Exception e) {
        		}
        	} else if (sData == null) {
        		// A null reply shows this toast. An empty reply matches neither branch and ends
        		// silently.
        		Toast.makeText(getApplicationContext(), "Unable to load the channel guide. Please try again.", Toast.LENGTH_LONG).show();
        	}
        }
    }

    /**
     * Two values, LOCAL and REMOTE.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }
}
