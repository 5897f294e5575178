/*
 * Lets the user browse listings by category through three chained downloads: main categories fill
 * the first spinner, subcategories of the chosen one fill the second, and programmes of the chosen
 * subcategory fill the grid. JSONDownloader is a static AsyncTask that reaches the screen only
 * through static fields; onPostExecute routes each reply to its step, which starts the next
 * download. A user pick in a spinner restarts the chain from that step, while undesiredListener
 * stops programmatic selections from doing so. savedState carries spinner positions across
 * rotation, and onStop and onRestart cancel and resume an unfinished chain.
 */
package ie.valvovo.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastButtonFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesActivity extends AppCompatActivity {

	/**
	 * Loads the main categories. An AsyncTask can be executed only once, so every restart of a
	 * step creates new instances first.
	 */
	private JSONDownloader mJsonDownloader;
	/**
	 * Static so the static JSONDownloader can start the next step: retrieveMainCat executes
	 * mSubCatDownloader and retrieveSubCat executes mProgramDownloader.
	 */
	private static JSONDownloader mSubCatDownloader, mProgramDownloader;
	private static RecyclerView recyclerView;
	/**
	 * Parallel to the spinner entries: the id at a spinner position is the one sent in the next
	 * request, e.g. choosing position 2 in mainGenre requests subcategories for mainGenreId[2].
	 */
	private static int [] mainGenreId, subGenreId;
	private MenuItem mediaRouteMenuItem;

	//control for RecyclerView position
	private RecyclerView.LayoutManager mLayoutManager;

	public static Spinner mainGenre, subGenre;
	/**
	 * Set true just before each programmatic setSelection so the listener callback it triggers
	 * starts no download; every listener callback sets it back to false.
	 */
	private static boolean undesiredListener;
	/**
	 * Bundle from the last recreation, kept so the downloader can restore spinner positions once
	 * their data arrives; cleared after the subcategory step uses it.
	 */
	private static Bundle savedState;
    private static Context mContext;
	public static ProgressBar pb;
    /**
     * Channel list from preferences, handed to each ProgrammeAdapter.
     */
    private static ArrayList<String> chansInPackage = new ArrayList<>();

	// =======
	//overrides
	// ===========
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);
        getAvailableChans();
		initValues();
		setUI();

		// savedState is static, so without a bundle it keeps the value left by an earlier
		// instance.
		if(savedInstanceState != null)
		{
			savedState = savedInstanceState;
		}

		// The first download starts only after setUI has set pb, which onPreExecute shows.
		mJsonDownloader.execute("https://www.tvservice.example/rayon/EpgMainCats.aspx");
		// setOrientation needs recyclerView from setUI and creates the mLayoutManager that the
		// saved scroll state is restored into next.
		setOrientation();

        if (savedInstanceState != null)
		{
			Parcelable rvState = savedInstanceState.getParcelable("layoutState");
			if(rvState != null)
				mLayoutManager.onRestoreInstanceState(rvState);
		}
	}

	public void getAvailableChans(){

        PrefStore prefs = new PrefStore(getApplicationContext());
        String chanPack = prefs.GetString("ChansList");
        // The stored "ChansList" value is turned into the list later passed to ProgrammeAdapter.
        chansInPackage = Configuration.getChanPackArray(chanPack);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.categories, menu);
		// Turns the menu item into the cast route button; the returned item is kept in
		// mediaRouteMenuItem.
		mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
				menu, R.id.media_route_menu_item);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}

			case R.id.menu_cat_search: {
				startActivity(new Intent("ie.valvovo.mobile.SearchEPG"));
				return true;
			}

			case R.id.menu_cat_exit:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// ================
	// custom methods
	// =================
	private void initValues(){

		mContext = getApplicationContext();
		mJsonDownloader = new JSONDownloader();
		mSubCatDownloader = new JSONDownloader();
		mProgramDownloader = new JSONDownloader();
		undesiredListener = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setOrientation(){
		// set layoutmanager according to device orientation
		int orientation = getResources().getConfiguration().orientation;
		// Portrait shows one column and any other orientation two, e.g. landscape gives a
		// two-column grid.
		if(orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			mLayoutManager = new GridLayoutManager(this, 1);
			recyclerView.setLayoutManager(mLayoutManager);
		}
		else {
			mLayoutManager = new GridLayoutManager(this, 2);
			recyclerView.setLayoutManager(mLayoutManager);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelled tasks skip onPostExecute, so no spinner or list is updated after the activity
		// stops. onRestart starts the cancelled load again.
		mProgramDownloader.cancel(true);
		mSubCatDownloader.cancel(true);
		mJsonDownloader.cancel(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A load still showing its progress bar was cut by onStop. It starts again at the step it
		// had reached, the one before the first task that never ran.
		if (pb.getVisibility() == View.VISIBLE) {
			// A task that has run cannot run again, so each branch makes new instances for the
			// step it restarts and the steps after it. Example: if the activity stopped during the
			// subcategory download, mProgramDownloader is still pending, so the subcategories of
			// the current mainGenre selection are loaded again.
			if (mSubCatDownloader.getStatus() == AsyncTask.Status.PENDING) {
				initValues();
				// initValues also replaces mJsonDownloader, which has already run once.
				mJsonDownloader.execute("https://www.tvservice.example/rayon/EpgMainCats.aspx");
			} else if (mProgramDownloader.getStatus() == AsyncTask.Status.PENDING) {
				mSubCatDownloader = new JSONDownloader();
				mProgramDownloader = new JSONDownloader();
				mSubCatDownloader.execute("https://www.tvservice.example/rayon/EpgSubCats.aspx?MainCatID=" +
						mainGenreId[mainGenre.getSelectedItemPosition()]);
			} else {
				mProgramDownloader = new JSONDownloader();
				mProgramDownloader.execute("https://www.tvservice.example/rayon/EpgProgsForCat.aspx?SubCatID=" +
						subGenreId[subGenre.getSelectedItemPosition()]);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//save selections from spinners
		if(mainGenre.getSelectedItemPosition() != Spinner.INVALID_POSITION)	{
			outState.putInt("spMain", mainGenre.getSelectedItemPosition());
			outState.putInt("spSub",  subGenre.getSelectedItemPosition());
		}

		//save current position in RecyclerView
		outState.putParcelable("layoutState", mLayoutManager.onSaveInstanceState());
	}

    /**
     * Views go into static fields so JSONDownloader can reach them; this must run before any
     * download starts.
     */
    private void setUI(){

        mainGenre = findViewById(R.id.spMainGenres);
        subGenre = findViewById(R.id.spSubGenres);
        pb = findViewById(R.id.progressBarCat);
        recyclerView = findViewById(R.id.recyclerView);

        setTitle("Category Browser");
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.show();
            ab.setDisplayHomeAsUpEnabled(true);
        }
         /*
        ===================
        set listeners for spinners
        ===================
        */
        mainGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int position, long id) {

                // Ignores the callback caused by a programmatic selection and any pick made while
                // a download is running, so a new chain does not overlap one in progress; e.g. a
                // pick made while the programmes are loading starts nothing.
                if (!undesiredListener && mJsonDownloader.getStatus() != AsyncTask.Status.RUNNING
                        && mSubCatDownloader.getStatus() != AsyncTask.Status.RUNNING
                        && mProgramDownloader.getStatus() != AsyncTask.Status.RUNNING) {

                    // Both are replaced because the subcategory reply executes mProgramDownloader
                    // next.
                    mSubCatDownloader = new JSONDownloader();
                    mProgramDownloader = new JSONDownloader();
                    mSubCatDownloader.execute("https://www.tvservice.example/rayon/EpgSubCats.aspx?MainCatID=" +
                            mainGenreId[position]);
                }
                // Reset on every callback, so the flag swallows one callback at most.
                undesiredListener = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> av) {
                mainGenre.setSelection(0);
            }
        });

        subGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
                if (!undesiredListener && mJsonDownloader.getStatus() != AsyncTask.Status.RUNNING
                        && mSubCatDownloader.getStatus() != AsyncTask.Status.RUNNING
                        && mProgramDownloader.getStatus() != AsyncTask.Status.RUNNING) {
                    // Only the programme step is restarted; the subcategory list stays as it is.
                    mProgramDownloader = new JSONDownloader();
                    mProgramDownloader.execute("https://www.tvservice.example/rayon/EpgProgsForCat.aspx?SubCatID=" +
                            subGenreId[position]);
                }
                undesiredListener = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> av) {
                subGenre.setSelection(0);
            }
        });
        // ==============
        // END OF SET LISTENER
        // ===============
    } // END OF SET UI


	// ===========
	// inner class to handle background caching of JSON data
	// ===============
    private static class JSONDownloader extends AsyncTask<String, Void, String> {

		private boolean isMainCatRequest = false;
		private String url;

        @Override
        protected String doInBackground(String... params) {
			// A new client is made for each request and closed in the finally block on every path.
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android Google-TV");

            url = params[0];
            HttpGet httpGet = new HttpGet(url);
            //optional cookie header
			if (params.length >1){
				String cookie = params[1];
            if(cookie != null){
                httpGet.setHeader("cookie", cookie);
            	}
            }
			try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                // Any status other than 200 yields null, which onPostExecute ignores.
                if(httpResponse.getStatusLine().getStatusCode() != 200)
                	return null;

                HttpEntity entity = httpResponse.getEntity();
                if (entity != null)
                {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();

                        BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream));
                        StringBuilder builder = new StringBuilder();

                        // Lines are joined without separators, which leaves JSON content intact.
                        for (String line = null; (line = reader.readLine()) != null;){
                            builder.append(line);
                        }

                        inputStream.close();
                        httpClient.close();
                        return builder.toString();
                    } finally {
                    	if (inputStream != null){
                    		inputStream.close();
                    	}

                    entity.consumeContent();
                    }
                }
			}
            catch(IOException e){
                // An I/O failure aborts the request and falls through to the final return null.
                httpGet.abort();
            }
			catch(IllegalStateException e){
				httpGet.abort();
                if (httpClient != null) {
                	httpClient.close();
                }
                return null;
			}
            catch(Exception e){
                httpGet.abort();
                if (httpClient != null) {
                	httpClient.close();
                }
                return null;
			}
            finally {
                if (httpClient != null) {
                	httpClient.close();
                }
            }
            return null;
		} //END OF METHOD

        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	// Runs on the main thread before each step; pb stays visible until retrieveProg hides
        	// it at the end of the chain.
        	CategoriesActivity.pb.setVisibility(View.VISIBLE);
        } // END OF METHOD

		@Override
		protected void onPostExecute(String content) {

        	// Replies are told apart by content: text containing "MainCat" goes to the main step,
        	// otherwise text containing "SubCatID" goes to the subcategory step, and anything else
        	// is parsed as programmes. A cancelled task never reaches here, and a null reply ends
        	// the chain.
        	if(content != null) {
                if(content.contains("MainCat"))
					retrieveMainCat(content);

                else if(content.contains("SubCatID"))
					retrieveSubCat(content);

                else
					retrieveProg(content);
			}
        } // END OF METHOD ONPOST


        /**
         * Builds one Programme per array element; a JSONException stops at the bad element but
         * keeps those before it. An empty list leaves the previous adapter in place, and pb is
         * hidden either way, ending the chain.
         */
        private void retrieveProg(String content){

            Programme prog;
            ArrayList<Programme> progList = new ArrayList<>();
            JSONArray progsArray;
            JSONObject jsonObj;

            try {
                progsArray = new JSONArray(content);

                for(int i = 0; i < progsArray.length(); i++)
                {
                    jsonObj = progsArray.getJSONObject(i);
                    prog = new Programme(
                            jsonObj.getString("Chan"),
                            jsonObj.getString("Code"),
                            jsonObj.getString("Title"),
                            jsonObj.getString("Desc"),
                            jsonObj.getString("StartDay"),
                            new Date(jsonObj.getString("StartDate")),
                            jsonObj.getString("StartTime"));

                    progList.add(prog);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            if(!progList.isEmpty()) {
                ProgrammeAdapter programmeAdapter = new ProgrammeAdapter(progList, mContext, chansInPackage);
                CategoriesActivity.recyclerView.setAdapter(programmeAdapter);
            }
            CategoriesActivity.pb.setVisibility(View.GONE);
        } //end of prog method

        private void retrieveMainCat(String cont){

			isMainCatRequest = true;
            int currentSelection=0;

            JSONObject jsonObj;
            JSONArray jsonArray;
            String[] mainCatGenre = null;

            try {
                jsonArray = new JSONArray(cont);
                // Both arrays are sized from the reply; if an element fails to parse, the entries
                // after it keep null names and zero ids.
                mainCatGenre = new String[jsonArray.length()];
                mainGenreId = new int[jsonArray.length()];

                for(int i = 0; i < jsonArray.length(); i++){
                    jsonObj = jsonArray.getJSONObject(i);
                    mainCatGenre[i] = jsonObj.getString("MainCat");
                    mainGenreId[i] =  jsonObj.getInt("MainCatID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // mainCatGenre stays null only when the reply is not a JSON array, and then the chain
            // stops.
            if(mainCatGenre != null)
            {
                ArrayAdapter<String> mainGenreAdapter = new ArrayAdapter<>(mContext,
                        android.R.layout.simple_spinner_item, mainCatGenre);
                mainGenreAdapter.setDropDownViewResource(R.layout.spinner_item);
                CategoriesActivity.mainGenre.setAdapter(mainGenreAdapter);
                CategoriesActivity.pb.setVisibility(View.VISIBLE);

                //reset to last selected before orientation change
                if(savedState != null){
                	// After a rotation the saved main position is reused; e.g. spMain 3 selects
                	// entry 3 and requests the subcategories of mainGenreId[3].
                	currentSelection = savedState.getInt("spMain", 0);
                }

                // ensure onItemSelected() is not called
                CategoriesActivity.undesiredListener = true;
                CategoriesActivity.mainGenre.setSelection(currentSelection);

                // Relies on mSubCatDownloader not having run yet, since execute throws
                // IllegalStateException on a task that has already run; initValues and onRestart
                // provide fresh ones before this point.
                mSubCatDownloader.execute("https://www.tvservice.example/rayon/EpgSubCats.aspx?MainCatID=" +
                        mainGenreId[currentSelection]);
            }
        } // END OF METHOD retrievMain

        private void retrieveSubCat(String cont){

            JSONObject jsonObj;
            JSONArray jsonArray;
            String[] subCatGenre = null;
            int currentSelection = 0;

            try {
                jsonArray = new JSONArray(cont);

                subCatGenre = new String[jsonArray.length()];
                // The id array is replaced before parsing, so ids from the previous main category
                // do not mix in.
                subGenreId = null;
                subGenreId = new int[jsonArray.length()];

                for(int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = jsonArray.getJSONObject(i);
                    subCatGenre[i] = jsonObj.getString("SubCat");
                    subGenreId[i] = jsonObj.getInt("SubCatID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(subCatGenre != null) {
                ArrayAdapter<String> subGenreAdapter =
                        new ArrayAdapter<>(mContext,
                                android.R.layout.simple_spinner_item, subCatGenre);

                subGenreAdapter.setDropDownViewResource(R.layout.spinner_item);
                CategoriesActivity.subGenre.setAdapter(subGenreAdapter);

                // Set currentSelection to last position before orientation change
                if (savedState != null)
                        currentSelection = savedState.getInt("spSub", 0);
                // The saved positions serve the first load after a rotation only.
                savedState = null;

                CategoriesActivity.undesiredListener = true; // ensure onItemSelected() is not called
                //ensure value is in range and not negative
                if (currentSelection >= subGenreId.length || currentSelection == -1)
                    currentSelection = 0;

                // Example: if spSub 5 was saved but only 3 subcategories arrive, position 0 is
                // selected; a saved -1 also becomes 0.
                CategoriesActivity.subGenre.setSelection(currentSelection);

                // Starts the final step; retrieveProg hides pb when it finishes.
                mProgramDownloader.execute("https://www.tvservice.example/rayon/EpgProgsForCat.aspx?SubCatID=" +
                        subGenreId[currentSelection]);
                isMainCatRequest = false;
            }
        } // END OF METHOD RETR SUB

    } // END OF INNER CLASS

}
