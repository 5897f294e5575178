/*
 * Shows a programme guide screen built from two fragments: FragTimes lists time slots or channels,
 * and FragProgs lists programmes. Three buttons pick the mode, kept in bFavesMode and bChanMode:
 * the clock shows all channels by slot, the heart shows a slot limited to favourite channels, and
 * the antenna shows one channel's schedule. When FragTimes reports a selection through
 * onSlotSelected, populateProgArray builds a request address for the current mode and starts a
 * JSONDownloader. Its background thread fetches the response body, and its onPostExecute parses
 * that body into mProgs before onDataComplete hands the list to FragProgs.
 */
package ie.valvovo.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class EpgByTime extends Activity implements FragTimes.OnSlotSelectedListner, View.OnClickListener{
	// Hosts the FragTimes and FragProgs
	
	private final String LOG_TAG = "TvEpgByTime";
	/**
	 * The three mode buttons; onCreate and onClick keep exactly one of them activated to mark the
	 * current mode.
	 */
	Button btnClock;
	Button btnAntenna;
	Button btnHeart;
	private JSONDownloader mJSONDownloader;
	/**
	 * Favourite channel list read from preferences by GetFaveChans; it is URL-encoded and sent as
	 * the chans parameter in favourites mode.
	 */
	private String sFaveChans;
	/**
	 * Mode flags read by populateProgArray; bChanMode is checked first, so it wins when both are
	 * true.
	 */
	private boolean bFavesMode;
	private boolean bChanMode;
	/**
	 * Refilled by the downloader's onPostExecute, and this same list object is passed to
	 * FragProgs.populate.
	 */
	public ArrayList<EpgProg> mProgs = new ArrayList<EpgProg>();
    public static final int MENU_SEARCH = 2;
    public static final int MENU_EXIT = 3;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epg_by_time);
	    btnClock = (Button)findViewById(R.id.btnEpgClock);
	    btnHeart = (Button)findViewById(R.id.btnEpgHeart);
	    btnAntenna = (Button)findViewById(R.id.btnEpgAntenna);
	    // Starts in time-slot mode with both flags false and focus on the clock button, so D-pad
	    // navigation in onKeyDown begins from the buttons.
	    btnClock.setActivated(true);
	    btnClock.requestFocus();
	    btnClock.setOnClickListener(this);
	    btnHeart.setOnClickListener(this);
	    btnAntenna.setOnClickListener(this);
	    bFavesMode = false;
	    bChanMode = false;
	    final ActionBar ab = getActionBar();
	    ab.setDisplayShowHomeEnabled(false);
	    ab.setTitle("Channel Guide");
	}

	/**
	 * Runs on the UI thread from onPostExecute; with an emptied list when the download returned null.
	 */
	private void onDataComplete(){
		// called when the data has been downloaded
		FragmentManager fragmentManager = getFragmentManager(); 
		// populate receives the live mProgs list, which still holds the previous results if the
		// last response contained no '^'.
		FragProgs myFragment = (FragProgs)fragmentManager.findFragmentById(R.id.fragProgs);
		myFragment.populate(mProgs);
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        FragmentManager fragmentManager = getFragmentManager();
        FragTimes fragTimes = (FragTimes)fragmentManager.findFragmentById(R.id.fragTimes); 
        FragProgs fragProgs = (FragProgs)fragmentManager.findFragmentById(R.id.fragProgs); 
        // D-pad focus moves between three zones: the mode buttons, the times list and the
        // programmes list.
        ListView lvTimes = fragTimes.getListView();
        ListView lvProgs = fragProgs.getListView();
	        
        if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
          {    
            if (lvTimes != null && lvProgs != null) {
            	if (btnAntenna.isFocused() || btnClock.isFocused() || btnHeart.isFocused()) {
                	// Returns focus to the slot that FragTimes marks as active, not to whichever
                	// row was last highlighted.
                	lvTimes.setSelection(fragTimes.ActiveItemIndex);
                	lvTimes.requestFocus();
                    return true;
            	} else if (lvTimes.isFocused()) {
                	lvProgs.setSelection(lvProgs.getSelectedItemPosition());
                	lvProgs.requestFocus();
                    return true;
            	}
            }

          }else if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT){
            if (lvTimes != null && lvProgs != null) {
            	if (lvProgs.isFocused()) {
                	lvTimes.setSelection(fragTimes.ActiveItemIndex);
                	lvTimes.requestFocus();
                    return true;
            	}
            }
        } 
          // Any other key, or a move these zones don't handle, falls back to default handling.
          return super.onKeyDown(keyCode, event); 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnEpgHeart: // Faves Mode
			// Favourites mode needs a non-empty saved list. Without one the user is sent to the
			// favourites editor, and the mode and buttons stay unchanged.
			if (GetFaveChans()) {
				btnAntenna.setActivated(false);
				btnHeart.setActivated(true);
				btnClock.setActivated(false);
			    final FragmentManager fragmentManager = getFragmentManager(); 
			    final FragTimes myFragment = (FragTimes)fragmentManager.findFragmentById(R.id.fragTimes);
			    // Leaving channel mode needs FragTimes to switch back from channels to slots;
			    // otherwise it only rebuilds its slot list. The flags are set first, so a later
			    // onSlotSelected builds the request for the new mode.
			    if (bChanMode) {
				    bFavesMode = true;
				    bChanMode = false;
			    	myFragment.ModeToTimes();
			    } else {
					bFavesMode = true;
					bChanMode = false;
					myFragment.ReinitList();
			    }
			} else {
				startActivity(new Intent("ie.valvovo.mobile.FavesEdit"));
			}
			break;
		case R.id.btnEpgClock: // Time Slot Mode
			btnAntenna.setActivated(false);
			btnHeart.setActivated(false);
			btnClock.setActivated(true);
		    FragmentManager fragmentManager = getFragmentManager(); 
		    FragTimes myFragment = (FragTimes)fragmentManager.findFragmentById(R.id.fragTimes);
		    if (bChanMode) {
			    bFavesMode = false;
			    bChanMode = false;
		    	myFragment.ModeToTimes();
		    } else {
			    bFavesMode = false;
			    bChanMode = false;
				myFragment.ReinitList();
		    }
			break;
		case R.id.btnEpgAntenna: // Channel Mode
			btnAntenna.setActivated(true);
			btnHeart.setActivated(false);
			btnClock.setActivated(false);
			// bFavesMode is left as it was, but populateProgArray tests bChanMode first, so
			// channel mode ignores it. Pressing the heart or clock clears bChanMode again.
			bChanMode = true;
		    fragmentManager = getFragmentManager(); 
		    myFragment = (FragTimes)fragmentManager.findFragmentById(R.id.fragTimes);
	       	myFragment.ModeToChan();
		default:
			break;
		}	
	}

	@Override
	public void onSlotSelected(String sQueryDatetime) {
	    // In channel mode the string is a channel code rather than a datetime; populateProgArray
	    // decides which parameter it fills.
	    populateProgArray(sQueryDatetime);
	}

	/**
	 * Returns true only when FaveChanList exists and is non-empty. As a side effect it stores the
	 * list in sFaveChans for populateProgArray.
	 */
	private boolean GetFaveChans() {
		// Refers to a preference to see if channels have been selected to be favourites
		final SharedPreferences mPreferences =PreferenceManager.getDefaultSharedPreferences(this);
	    if (mPreferences.contains("FaveChanList")) {
	    	sFaveChans = mPreferences.getString("FaveChanList","");
	    	if (sFaveChans.length() >= 1) {
	    		return true;
	    	} else { 
	    		return false;
	    	}
	    } else {
	    	return false;
	    }
	}
	
	private void populateProgArray(String sQueryDatetime) {
		// In favourites mode with favourites "A,B", the request ends with &chans=A%2CB, because
		// URLEncoder encodes the comma.
		final String sUrl;
		if (bChanMode) {
			sUrl = "https://www.tvservice.example/rayon/GtvGetEpgChanV02.aspx?chan=" + URLEncoder.encode(sQueryDatetime);
		} else if (bFavesMode) {
			sUrl = "https://www.tvservice.example/rayon/GtvGetEpgSlotV02.aspx?m=a&slot=" + URLEncoder.encode(sQueryDatetime) + "&chans=" + URLEncoder.encode(sFaveChans);
		} else {
			sUrl = "https://www.tvservice.example/rayon/GtvGetEpgSlotV02.aspx?m=a&slot=" + URLEncoder.encode(sQueryDatetime);
		}
		// A fresh task is created per request, since an AsyncTask instance can execute only once;
		// earlier tasks are not cancelled.
		mJSONDownloader = new JSONDownloader();
	    // The null second argument means doInBackground sets no cookie header.
	    mJSONDownloader.execute(sUrl, null);
	}
	
	//****************************** ASYNC DOWNLOADER CLASS ************************************	
	private class JSONDownloader extends AsyncTask<String, Void, String>
				{
					private String mUrl;
					@Override    
					protected String doInBackground(String... args) 
					{
						// Runs off the UI thread; the outer finally closes the client on every
						// path.
						final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
						mUrl = args[0];
						final HttpGet httpGet = new HttpGet(mUrl);
						
						// The optional second argument is a raw cookie header value.
						if (args.length > 1){
							// pass cookies
							final String sCookies = args[1];
							if (sCookies != null) {
								httpGet.setHeader("cookie", sCookies);
							}
						}
				
						try
						{ 
							final HttpResponse resp = client.execute(httpGet); 
							// Any status other than 200 yields null, which onPostExecute treats as
							// no programmes.
							if (resp.getStatusLine().getStatusCode() != 200)
								return null;
							HttpEntity entity = resp.getEntity();
							if(entity != null)
							{
								InputStream instream = null;
								try
								{
									instream = entity.getContent();
									BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
									final StringBuilder builder = new StringBuilder();
									String line;
									// readLine strips line endings, so a multi-line body is joined
									// without separators; the record format relies on '~' and '^',
									// not on newlines.
									while ((line = reader.readLine()) != null) {
										builder.append(line);
									}
									instream.close();
									client.close();
									return builder.toString();
								}
								finally
								{
									if(instream != null) instream.close();
									entity.consumeContent();
								}
							}
						}
						catch(IOException e)
						{
							// Each caught failure aborts the request and falls through to the
							// final return of null.
							httpGet.abort();
						}
						catch(IllegalStateException e)
						{
							httpGet.abort();
						}
						catch (Exception e) 
						{
							httpGet.abort();
						} 
						finally 
						{
							if(client != null) client.close();
						}
						// Also reached when the response has no entity.
						return null;
					}		
				
					@Override    
					protected void onPostExecute(final String jsonString) 
					{
						// sanity check the returned JSON string
						if (jsonString == null) {
							mProgs.clear();
							onDataComplete();
							return;
						}
						// The body is not parsed as JSON: records are separated by '~' and fields
						// by '^', six fields per record. A body with no '^' leaves mProgs
						// untouched.
						if (jsonString.contains("^")){
							try
							{	
								if (mProgs.size()>0) mProgs.clear();
								final String[] stArr = jsonString.split("~");
								for (int i = 0; i<stArr.length; i++){
									final String[] pieces = stArr[i].split("\\^");				
									// For example, "a^b^c^d^e^f~g^h^i^j^k^l" gives two EpgProg
									// objects. A record with fewer than six fields throws, the
									// catch ends parsing, and records already added stay in the
									// list.
									final EpgProg epgProg = new EpgProg(pieces[0], pieces[1], pieces[2] , pieces[3], pieces[4], pieces[5]);				
									mProgs.add(epgProg);
								}
							} 
							catch(Exception e){
							} 
						}
						// Called for every non-null body, whether or not it was parsed.
						onDataComplete();
					}
				}; // end downloader class
			
	@Override    
	public boolean onCreateOptionsMenu(final Menu menu) {	    
		// These item ids are the MENU_SEARCH and MENU_EXIT values that onOptionsItemSelected
		// switches on.
		menu.add(0,MENU_SEARCH,0,"Programme Search");
		menu.add(0,MENU_EXIT,0,"Return To Menu");
		return super.onCreateOptionsMenu(menu);	    
	}

	@Override    
	public boolean onOptionsItemSelected(final MenuItem item) {		
	    switch (item.getItemId()) {	
			// Exit only finishes this activity, returning to whichever screen started it.
			case MENU_EXIT: finish();
				return true;			
			case MENU_SEARCH: startActivity(new Intent("ie.valvovo.mobile.SearchEPG"));
				return true;				
		}		
		return super.onOptionsItemSelected(item);	        
	}			 	
	
}
