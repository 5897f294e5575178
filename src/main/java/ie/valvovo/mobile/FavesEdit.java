package ie.valvovo.mobile;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Lists all channels as checkboxes. The checked channel codes are saved as one comma-separated
 * string under "FaveChanList".
 */
public class FavesEdit extends ListActivity {
	
	// Instance Fields
		private JSONDownloader  mJSONDownloader;
	    private String sFaveChans;
	    public ArrayList<String> mChanNames = new ArrayList<String>();;
	    public ArrayList<String> mChanCodes = new ArrayList<String>();;
	    public ArrayList<Boolean> mFaves = new ArrayList<Boolean>();
	    private static final String LOG_TAG = "FavesEdit";

	    @Override public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // now we get channel codes and names in background
	        mJSONDownloader = new JSONDownloader();
	        // The null second argument means no cookie header is sent.
	        mJSONDownloader.execute("https://www.epg-provider.example/rayon/GtvGetChanCodes.aspx?m=a",null);
	    }
	    
	    //background task to download channel codes and names
		private class JSONDownloader extends AsyncTask<String, Void, String> {

	        private String mUrl;

	        @Override
	        protected String doInBackground(String... params) {

	        	final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
	            mUrl = params[0];
	            final HttpGet getChannels = new HttpGet(mUrl);
	            // add credentials cookie to all http requests
	            if(params.length>1){
	            	String sCookie = params[1];
	            	if(sCookie!=null)
	                  getChannels.setHeader("cookie", sCookie);
	            }
	            try {
	                HttpResponse response = client.execute(getChannels);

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
	                        inputStream.close();
	                        client.close();
	                        // Putting the content of the downloaded document in this tasks result.
	                        return stringBuilder.toString();
	                    } finally {
	                        if (inputStream != null) {
	                            inputStream.close();                        
	                        }
	                        entity.consumeContent();
	                    }
	                }
	            } catch (IOException e) {
	            	getChannels.abort();
	            } catch (IllegalStateException e) {
	            	getChannels.abort();
	            } catch (Exception e) {
	            	getChannels.abort();
	            } finally {
	                if (client != null) {
	                    client.close();
	                }
	            }
	            return null;
	        } 

	        /**
	         * Once the job is done, the downloaded list is processed 
	         */
	        @Override
			protected void onPostExecute(String sJSON) {
	        	// On a failed download the list is never built.
	        	if (sJSON == null) {
	                return;
	            }	        	
	        	try {
	        		// Rows are split on "~" and columns on "^". Column 0 is the name and column 1
	        		// the code, so index i of mChanNames, mChanCodes and mFaves all describe list
	        		// row i. A row with fewer than two columns, such as an empty row, is skipped.
	        		String[] arRows = sJSON.split("~"); 
	        		for(int i=0; i<arRows.length;i++){
		        		String[] arCols = arRows[i].split("\\^");
		        		if (arCols.length < 2) continue;
		        		mChanNames.add(arCols[0]);  // channel name
		        		mChanCodes.add(arCols[1]);
		        		// Every channel starts unchecked; onDataComplete then marks the saved
		        		// favourites.
		        		mFaves.add(false);
	        		}
				} catch (Exception e) {
				}
	        	
	        	// now we are ready to proceed with main part of app
	        	onDataComplete();
	        }
	    }		

	    // now we have the data we can proceed
	    public void onDataComplete() {

	        String[] items = new String[mChanNames.size()];
	        items = mChanNames.toArray(items);
	        ArrayAdapter<String> itemsArrayAdapter = 
	          new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, items);
	       ListView lv = getListView();
	       lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);  
	       setListAdapter(itemsArrayAdapter);
	       
	       //now we check any items that are already faves
	       if(GetFaveChans()){
	    	   String[] arFaves = GetFavesArray();
	    	   String[] arOranChans = new String[mChanCodes.size()];
	    	   arOranChans = mChanCodes.toArray(arOranChans);
	    	   for(int i=0;i<arFaves.length;i++){
	    		   // Matching ignores case. Saved codes that no longer appear in the channel list
	    		   // are skipped.
	    		   int iPos = GetArrayPos(arOranChans,arFaves[i]);
	    		   if(iPos>=0){
	    			   lv.setItemChecked(iPos, true);
	    			   mFaves.set(iPos,true);
	    		   }
	    	   }
	       }
	     }
	    
	    private int GetArrayPos(String[] arChans, String sTarget) {
	    	for (int i = 0; i < arChans.length; i++) {
	            // Returns the first match only.
	            if (arChans[i].equalsIgnoreCase(sTarget)) {
	                return i;
	            }
	        }
			return -1;
		}

	    /**
	     * "A,B" gives [A,B], a single code with no comma gives a one-element array, and an empty
	     * string gives an empty array.
	     */
	    private String[] GetFavesArray (){
	    	String[] arFaves;
			// need favourites string seperated into separate strings
			if(sFaveChans.contains(",")){
			   arFaves = sFaveChans.split(",");
			} else {
			   if(sFaveChans.length()>0){
				   arFaves = new String[1]; // only one anyway
				   arFaves[0] = sFaveChans;
			   } else {
				   arFaves = new String[0];
			   }
			}
	    	return arFaves;
	    }
	    
	    /**
	     * Returns false when the key is missing or empty. When it is present, sFaveChans is also
	     * refreshed as a side effect; when it is missing, sFaveChans keeps its old value.
	     */
	    private boolean GetFaveChans (){
		    // retrieve favourites if set
		   final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
		   if(!SP.contains("FaveChanList"))
				return false;
			else
		       sFaveChans = SP.getString("FaveChanList", "");
			   if(sFaveChans.length()<1)
			       return false;
		   return true;
	    }

	    // handle clicks to check boxes, add fave if not there, remove if already there
	    @Override
	    protected void onListItemClick(ListView l, View v, int position, long id) {
	    	// position is the list row, which indexes mChanCodes and mFaves in step.
	    	String clickedTag = mChanCodes.get(position);
			
			SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor SPE = SP.edit(); 
			((CheckedTextView)v).isChecked();
			int iStartCount = 0;
			if(GetFaveChans()){
				// mFaves holds the state from before this click, so true means the channel was a
				// favourite and is now being removed.
				if(mFaves.get(position)){
					// already exists so remove it
					if(sFaveChans.contains(",")){
					   String[] arItems = GetFavesArray();
					   StringBuilder sBuild = new StringBuilder();
					   for(int i=0;i<arItems.length;i++){
					      if(!clickedTag.equals(arItems[i])){
					    	  if(iStartCount>0)
					    		  sBuild.append(",");
					    	  sBuild.append(arItems[i]);  // build comma sep list
					    	  iStartCount++;
					      }
					   }
					   // now remove from search list by resetting shared prefs
					   sFaveChans = sBuild.toString();
					   // commit writes synchronously, so the new list is stored before the handler
					   // returns.
					   SPE.putString("FaveChanList", sFaveChans).commit(); //speed
					   mFaves.set(position, false);
					}else{
						// just clear the pref anyway
						sFaveChans = "";
						// With no comma only one favourite is stored. It is taken to be this
						// channel, so the key is dropped.
						SPE.remove("FaveChanList").commit();
						mFaves.set(position, false);
					}
				} else {
					// not already in list, so add
					sFaveChans = sFaveChans + "," + clickedTag;
					// Appends with a comma separator, e.g. "A" plus "B" gives "A,B".
					SPE.putString("FaveChanList", sFaveChans).commit(); //speed
					mFaves.set(position, true);
				}
                
				
			} else {
				// first favourite to go on
				sFaveChans = clickedTag;
				// This is the first favourite, so there is no leading comma.
				SPE.putString("FaveChanList", sFaveChans).commit(); //speed
				mFaves.set(position, true);  // holds values of checkboxes
			}
			
		    
			// pass on if we need to
			super.onListItemClick(l, v, position, id);
	    }

}
