/*
 * Shows the user's favourite channels in a grid and plays a tapped channel either in a local
 * player activity or on a connected Cast receiver. onCreate loads the channel package list from
 * PrefStore and sets up the Cast context and session listener. onResume re-reads the favourites
 * string from the default shared preferences. With no favourites it shows an empty grid; otherwise
 * it points sDataURL at a favourites list address and registers the Cast listeners, which onPause
 * removes. onDataComplete binds mChans to the grid and installs a click handler that checks the
 * login token, then package membership, then mLocation. mLocation is shared state written by
 * onCreate, onResume and the session callbacks and read on every click.
 */
package ie.valvovo.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.net.URI;
import java.util.ArrayList;

public class Favourites extends DataActivity{

    public static final int MENU_SEARCH = 2;
    public static final int MENU_EXIT = 3;
    public static final int MENU_FAVES = 4;
    public static final String TAG = "IboxChanList";
    public String[] mCategories = null;
    GridAdapter myAdapter;
    String sFaveChans;
    Button btnEditFaves;

    /**
     * Filled by GetToken just before a cast load and joined into the stream address; null until
     * GetToken first succeeds.
     */
    private String sDevToken=null;

    private CastSession mCastSession;
    private CastContext mCastContext;

    private SessionManagerListener<CastSession> mSessionManagerListener;

    /**
     * Chooses where a click plays: LOCAL starts the player activity with a playlist, REMOTE sends
     * only the tapped channel to the Cast session.
     */
    private PlaybackLocation mLocation;
    private CastStateListener mCastStateListener;
    private IntroductoryOverlay mIntroductoryOverlay;

    private MenuItem mediaRouteMenuItem;

    //ExoPlayer Stuff
    private ArrayList<String> chansInPackage =  new ArrayList<>();

    //End of ExoPlayer Stuff


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourites);

        //ExoPlayer - Get User Package and fill the arraylist
        PrefStore preferences = new PrefStore(getApplicationContext());
        String packageCode = preferences.GetString("ChansList");
        // Membership in this list is tested with ArrayList.contains, so a channel code must match
        // an entry exactly, case included, for the channel to play.
        chansInPackage = Configuration.getChanPackArray(packageCode);
        //End of ExoPlayer

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("Favourite Channels");

        setupCastListener();

        // Any state other than no devices asks for the Cast introduction overlay; the listener has
        // no effect until onResume registers it with the context.
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showIntroductoryOverlay();
                }
            }
        };

        // The session is read here and read again in onResume, because a session can connect or
        // drop while the activity is in the background.
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }

    }

    private void setupCastListener() {
        // Started and resumed sessions switch playback to REMOTE with that session. Ended,
        // failed-to-start and failed-to-resume sessions switch back to LOCAL and clear the cast
        // flags. The transitional callbacks do nothing.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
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
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            private void onApplicationConnected(CastSession castSession) {
                // Stores the new session so playToCastDevice loads media on the session that just
                // connected, not on a stale one.
                mCastSession = castSession;
                updatePlaybackLocation(PlaybackLocation.REMOTE);

            }

            private void onApplicationDisconnected() {

                updatePlaybackLocation(PlaybackLocation.LOCAL);


                // Resets CastInProgress, which playToCastDevice sets to true, along with
                // PlaybackCast, so neither flag outlives the session.
                PrefStore preferences = new PrefStore(getApplicationContext());
                preferences.PutBoolean("CastInProgress", false);
                preferences.PutBoolean("PlaybackCast", false);

            }
        };
    }

    /**
     * Removes any overlay still showing. It builds a new one only when onCreateOptionsMenu has
     * already produced a visible cast button to anchor it to; before the menu exists, state
     * changes show nothing.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            // The build is posted to this thread's handler queue, so it runs after the current
            // callback returns rather than inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            Favourites.this, mediaRouteMenuItem)
                            .setTitleText("Introducing Cast")
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            // Dropping the reference stops the next
                                            // showIntroductoryOverlay call from removing an
                                            // overlay that is already dismissed.
                                            mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }

    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
    }

    /**
     * Returns quietly, with no message, when there is no token, no session or no remote client.
     * These guards run before any preference is written, so CastInProgress is set only when a load
     * is attempted.
     */
    private void playToCastDevice(String chanCode){

        if (!GetToken()){
            return;
        }

        if(mCastSession==null){
            return;
        }

        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }


        PrefStore preferences = new PrefStore(getApplicationContext());

        // Records this list as the cast origin and marks a cast in progress;
        // onApplicationDisconnected clears the in-progress flag.
        preferences.PutString("CastOrigin", "FAVELIST");
        preferences.PutBoolean("CastInProgress", true);



        String sURI=null;
        URI icon=null;
        String sEpg=null;

        // Scans the whole list with case-insensitive matching, so with duplicate codes the last
        // match wins. sURI takes the list's own spelling of the code, not the caller's.
        for (int i = 0; i < mChans.size(); i++)
        {
            Video video = mChans.get(i);

            String sChanCode = video.code;
            if (chanCode.equalsIgnoreCase(sChanCode)) {
                icon = video.icon;
                sEpg = video.nowInfo;
                sURI = sChanCode;
            }
        }


        // The code and token become path segments. For example, code ABC and token t1 give an
        // address ending in /ABC/t1/var.m3u8.
        String url = "https://media.tvservice.example/rayon/variantAND/"+sURI +"/" + sDevToken + "/var.m3u8";

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // The channel's now-playing text is used as the receiver's title, and its icon as the
        // artwork.
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, sEpg);
        mediaMetadata.addImage(new WebImage(Uri.parse(icon.toString())));

        // Declared as a live HLS stream, so the receiver treats it as live content with no fixed
        // duration.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegURL")
                .setMetadata(mediaMetadata)
                .build();


        remoteMediaClient.load(mediaInfo);
    }

    /**
     * Runs the same two checks as TokenExists: TokenAC must exist and be non-empty. It also keeps
     * the value in sDevToken for the stream address.
     */
    private boolean GetToken()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!mPrefs.contains("TokenAC"))
        {
            return false;
        }
        sDevToken = mPrefs.getString("TokenAC","");

        if (sDevToken.length() < 1)
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    /**
     * Favourites are re-read on every resume, so a changed FaveChanList takes effect when the user
     * returns to this screen.
     */
    protected void onResume() {

        if (!GetFaveChans()){
            GridView gv=(GridView)findViewById(R.id.gridViewFaves);
            // Empty case: the grid shows an empty adapter with no click handler, and myAdapter is
            // cleared so the next onDataComplete builds a fresh GridAdapter.
            gv.setAdapter(new EmptyGridAdapter());
            gv.setOnItemClickListener(null);
            myAdapter=null;
            sDataURL="";
        }
        else{
            // The stored favourites string is appended as the list query value.
            sDataURL = "https://media.tvservice.example/rayon/GtvGetFavesList.aspx?list="+sFaveChans;
            // Registration here is paired with removal in onPause, and the session is re-read
            // because it may have changed while paused.
            mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if (mCastSession != null && mCastSession.isConnected()) {
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            } else {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
            }
            mCastContext.addCastStateListener(mCastStateListener);

        }

        // super.onResume is called last, after sDataURL has been set for this resume.
        super.onResume();
    }

    @Override
    protected void onPause() {
        mCastContext.removeCastStateListener(mCastStateListener);
        super.onPause();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    /**
     * Returns true only when FaveChanList exists and is non-empty; as a side effect it fills
     * sFaveChans, which onResume uses to build the list address.
     */
    private boolean GetFaveChans()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!mPrefs.contains("FaveChanList"))
        {
            return false;
        }
        sFaveChans = mPrefs.getString("FaveChanList","");

        if (sFaveChans.length() < 1)
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    /**
     * Runs after the data is loaded. A call with no adapter (the first, or the first after the
     * empty cell) creates and attaches one; later calls just refresh it. The click listener is replaced on every call.
     */
    void onDataComplete() {
        GridView gv = (GridView)findViewById(R.id.gridViewFaves);
        if(myAdapter == null)
        {
            myAdapter=new GridAdapter(this);
            gv.setAdapter(myAdapter);
            gv.setVerticalScrollBarEnabled(false);
        }
        else
        {
            myAdapter.notifyDataSetChanged();
        }

        // The handler reads mChans when the click happens, so position indexes the list as it
        // stands after the latest load.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                 if(!TokenExists()){
                    Toast toast = Toast.makeText(getApplicationContext(), "You cannot play this channel, because you are not logged in.", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                 }
                 else
                 {
                     Video video = mChans.get(position);
                     String sChanCode = video.code;

                     // A channel missing from the package opens the upgrade dialog instead of
                     // playing anything.
                     if(!chansInPackage.contains(sChanCode)){
                         UpgradeOnPlayDialogFragment newFragment = new UpgradeOnPlayDialogFragment();
                         newFragment.show(getFragmentManager(), "upgrade");

                     }
                     else
                     {
                         if(mLocation==PlaybackLocation.LOCAL){

                             // Builds the player's playlist: the grid's channels in grid order,
                             // keeping only those in the package. The buffer is sized to the
                             // package list. For example, a grid of A, B, C with package {A, C}
                             // and a tap on C gives chans [A, C] and position 1.
                             String[] availChansInPack = new String[chansInPackage.size()];
                             int currentChan = 0;
                             int countAvailable=0;

                             for (int i = 0; i < mChans.size(); i++)
                             {
                                 video = mChans.get(i);

                                 String sChan = video.code;

                                 if(chansInPackage.contains(sChan)){
                                     availChansInPack[countAvailable]=video.code;
                                     if(sChanCode.equalsIgnoreCase(sChan)){
                                         // currentChan is the index within the filtered playlist,
                                         // not the grid position, so the player opens on the
                                         // tapped channel.
                                         currentChan=countAvailable;
                                     }

                                     countAvailable++;
                                 }
                             }

                             // Trims the buffer to the entries actually filled, so no trailing
                             // nulls are passed to the player.
                             String[] finalAvailableChans = new String[countAvailable];
                             for (int i =0; i<countAvailable;i++){
                                 finalAvailableChans[i]=availChansInPack[i];
                             }


                             // Starts the player by action name and passes the playlist and the
                             // starting index as extras.
                             Intent myIntent = new Intent("ie.valvovo.mobile.IboxPlayerActExo");
                             Bundle bundle = new Bundle();
                             bundle.putInt("position", currentChan);
                             bundle.putStringArray("chans", finalAvailableChans);
                             myIntent.putExtras(bundle);
                             startActivity(myIntent);


                         }
                         else
                         {
                             playToCastDevice(sChanCode);
                         }

                     }
                 }
             }
         });
    }

    /**
     * Checks login without keeping the token; the click handler uses it before deciding anything
     * else.
     */
    private boolean TokenExists() {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!mPrefs.contains("TokenAC")) {
            return false;
        }

        String localToken = mPrefs.getString("TokenAC", "");

        if (localToken.length() < 1) {
            return false;
        } else {
            return true;
        }
    }




    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.faves, menu);
        // Keeps the route menu item so showIntroductoryOverlay can anchor to it; the field stays
        // null until the menu is created.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu, R.id.media_route_menu_item);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Known items either open another screen by action name or close this one; unknown items
        // go to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.menu_browse_cat:
                Intent myIntent = new Intent("ie.valvovo.mobile.CategoriesActivity");
                startActivity(myIntent);

                return true;

            case R.id.menu_faves_edit:
                Intent myIntent2 = new Intent("ie.valvovo.mobile.FavesEdit");
                startActivity(myIntent2);


                return true;
            case R.id.menu_faves_exit:

                finish();
                return true;

            case R.id.menu_faves_search:

                Intent myIntent3 = new Intent("ie.valvovo.mobile.SearchEPG");
                startActivity(myIntent3);

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    
    
}
