/*
 * Shows the full channel list in a grid, loaded from a fixed list address, and plays a tapped
 * channel locally or on a Cast receiver. A tap is handled in order: login token, then package
 * membership, then mLocation. Unlike the favourites screen, onResume sets sDataURL and registers
 * the Cast session and state listeners unconditionally, and onPause removes them. mLocation is
 * updated by onCreate, onResume and the session callbacks. playToCastDevice records CHANLIST as
 * the cast origin before loading the stream on the receiver.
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

public class IboxChanList extends DataActivity {

    public static final int MENU_SEARCH = 2;
    public static final int MENU_EXIT = 3;
    public static final String TAG = "IboxChanList";
    public String[] mCategories = null;
    GridAdapter myAdapter;

    private String sDevToken=null;

    private CastSession mCastSession;
    private CastContext mCastContext;

    private SessionManagerListener<CastSession> mSessionManagerListener;

    /**
     * LOCAL opens the player activity with a playlist of playable channels; REMOTE casts only the
     * tapped channel.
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
        setContentView(R.layout.chan_list_layout);

        //ExoPlayer - Get User Package and fill the arraylist
        PrefStore preferences = new PrefStore(getApplicationContext());
        String packageCode = preferences.GetString("ChansList");
        // The package codes decide which grid items may play; ArrayList.contains compares exactly,
        // so case must match.
        chansInPackage = Configuration.getChanPackArray(packageCode);
        //End of ExoPlayer

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("TV Channels");

        setupCastListener();

        // Asks for the introduction overlay on any state but no devices; it only fires while
        // registered, between onResume and onPause.
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showIntroductoryOverlay();
                }
            }
        };

        // The initial location comes from whatever session the shared context already holds, so a
        // cast started elsewhere makes clicks go REMOTE.
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }

    }

    private void setupCastListener() {
        // Connection callbacks store the session and switch to REMOTE. Ending or failed ones
        // switch to LOCAL and set both cast flags in PrefStore to false. The other callbacks are
        // empty.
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
                mCastSession = castSession;
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            }

            private void onApplicationDisconnected() {

                updatePlaybackLocation(PlaybackLocation.LOCAL);

                // Clears the in-progress flag that playToCastDevice sets, together with
                // PlaybackCast.
                PrefStore preferences = new PrefStore(getApplicationContext());
                preferences.PutBoolean("CastInProgress", false);
                preferences.PutBoolean("PlaybackCast", false);

            }
        };
    }

    /**
     * Replaces any earlier overlay, and shows a new one only once the cast menu item exists and is
     * visible. setSingleTime limits it to a single showing.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            IboxChanList.this, mediaRouteMenuItem)
                            .setTitleText("Introducing Cast")
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            // Clearing the reference keeps a later call from
                                            // removing an overlay that is already gone.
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

    protected void onResume() {
        // Set on each resume before super.onResume; unlike the favourites screen, it does not
        // depend on any stored preference.
        sDataURL = "https://media.tvservice.example/rayon/GtvGetChanListV02.aspx?m=a";
        // Added here and removed in onPause, so session callbacks reach this screen only while it
        // is in the foreground.
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        mCastContext.addCastStateListener(mCastStateListener);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mCastContext.removeCastStateListener(mCastStateListener);
        super.onPause();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }





    /**
     * The first call creates and attaches the adapter, and later calls only notify it of changes.
     * The click listener is replaced on each call.
     */
    public void onDataComplete() {
        GridView gv = (GridView)findViewById(R.id.gridView1);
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

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Without a stored token, a tap shows a message and nothing else happens.
                if(!TokenExists()){
                    Toast toast = Toast.makeText(getApplicationContext(), "You cannot play this channel, because you are not logged in.", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                else
                {
                    Video video = mChans.get(position);
                    String chanCode = video.code;

                    // Channels outside the user's package open the upgrade dialog instead of
                    // playing.
                    if(!chansInPackage.contains(chanCode)){
                        UpgradeOnPlayDialogFragment newFragment = new UpgradeOnPlayDialogFragment();
                        newFragment.show(getFragmentManager(), "upgrade");

                    }
                    else
                    {
                        if(mLocation==PlaybackLocation.LOCAL){

                            // Collects the listed channels that are in the package, in grid order,
                            // and records the tapped one's index among them. For example, a grid
                            // of X, Y, Z with package {Y, Z} and a tap on Z gives position 1.
                            String[] availChansInPack = new String[chansInPackage.size()];
                            int currentChan = 0;
                            int countAvailable=0;

                            for (int i = 0; i < mChans.size(); i++)
                            {
                                video = mChans.get(i);

                                String sChan = video.code;

                                if(chansInPackage.contains(sChan)){
                                    availChansInPack[countAvailable]=video.code;
                                    if(chanCode.equalsIgnoreCase(sChan)){
                                        currentChan=countAvailable;
                                    }

                                    countAvailable++;
                                }
                            }


                            Intent myIntent = new Intent("ie.valvovo.mobile.IboxPlayerActExo");
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", currentChan);
                            // copyOf trims the package-sized buffer to the count filled. For
                            // example, a package of 5 with 3 of its channels listed gives a
                            // 3-element array.
                            bundle.putStringArray("chans", java.util.Arrays.copyOf(availChansInPack, countAvailable));
                            myIntent.putExtras(bundle);
                            startActivity(myIntent);

                        }
                        else{

                            playToCastDevice(chanCode);
                        }



                    }

                }
            }
        });
    }

    /**
     * Has an empty body, so choosing a category does not change this list.
     */
    public void selectCategory(String aCat){
    }

    /**
     * Returns without casting when there is no token, session or remote client; preferences are
     * written only after these guards pass.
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
        // Marks this list as the origin of the cast and flags a cast in progress until a session
        // ends or fails.
        preferences.PutString("CastOrigin", "CHANLIST");
        preferences.PutBoolean("CastInProgress", true);

        String sURI=null;
        URI icon=null;
        String sEpg=null;

        // Finds the tapped channel case-insensitively; if several entries match, the last one
        // supplies the icon, title and code.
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


        // The channel code and device token form the path. For example, code ABC and token t1 end
        // the address with /ABC/t1/var.m3u8.
        String url = "https://media.tvservice.example/rayon/variantAND/"+sURI +"/" + sDevToken + "/var.m3u8";

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, sEpg);
        mediaMetadata.addImage(new WebImage(Uri.parse(icon.toString())));

        // The media is described as a live HLS stream, with the now-playing text as its title.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegURL")
                .setMetadata(mediaMetadata)
                .build();


        remoteMediaClient.load(mediaInfo);
    }

    /**
     * Returns true only when TokenAC exists and is non-empty, and leaves the value in sDevToken
     * for playToCastDevice.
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
     * Makes the same check as GetToken but keeps nothing; the click handler calls it first.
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

        getMenuInflater().inflate(R.menu.chanlist, menu);

        // Keeps the cast button's menu item as the anchor for the introduction overlay.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu, R.id.media_route_menu_item);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Browse and search open other screens by action name, exit finishes this activity, and
        // anything else falls through to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.menu_browse_cat:
                Intent myIntent = new Intent("ie.valvovo.mobile.CategoriesActivity");
                startActivity(myIntent);

                return true;

            case R.id.menu_chanlist_search:
                Intent myIntent3 = new Intent("ie.valvovo.mobile.SearchEPG");
                startActivity(myIntent3);
                return true;
            case R.id.menu_chanlist_exit:

                finish();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


}
