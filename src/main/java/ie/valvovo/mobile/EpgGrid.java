/*
 * Shows a scrollable TV programme grid: a half-hour ruler across the top, a column of channel
 * icons, one row of programme buttons per channel, and a header with the details of the focused
 * programme. Loading runs in stages. onCreate builds the skeleton layout and starts the icon
 * download. When the icons arrive, OnIconDataComplete starts the day download and adds the
 * horizontal programme pane. When the day data arrives, mProgs is rebuilt, bars are laid out, and
 * the grid replaces the loading layout. Each bar's tag indexes mProgs, iLastProgClicked holds the
 * selected index, and mCurrentDay picks the day; play, cast and reminder actions all read these,
 * and Cast session callbacks switch mLocation between local and remote playback.
 */
package ie.valvovo.mobile;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.exoplayer2.util.Util;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * The activity listens for itself: focus and clicks on every programme bar, clicks on the two day
 * buttons, and scrolling on both horizontal scroll views, which it keeps at the same x offset.
 */
public class EpgGrid extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener, HScrollViewListener {
	String TAG = "EpgGrid";
	/**
	 * Five minutes in milliseconds: the reminder job's period. CheckIfLiveTvReqd also moves "now"
	 * back by this much, so a programme that began up to five minutes ago still counts as live
	 * rather than catch-up.
	 */
	private static final long FREQUENCY = 300000; //  5 minutes
	/**
	 * Id under which the periodic reminder job is scheduled; JobScheduler replaces an existing job
	 * with the same id, so saving several reminders keeps a single job.
	 */
	private static final int JOB_ID = 777;
	/**
	 * Pixels per minute of programme time. A 30-minute ruler cell is 30 * 7 = 210 px wide, and a
	 * 45-minute programme bar is 315 px, so bars and ruler share one horizontal scale.
	 */
	private int miMinuteMultiplier = 7;
	private int miRulerFontSize = 14; 
	private int miProgBarFontSize = 16;
    private LinearLayout mLLroot;
    /**
     * Row height in pixels, set from 45dp in onCreate; it also sets the icon column width, so it
     * must be set before any layout is built.
     */
    private int miLineHeight;
    private int miRulerHeight;
    private ObservableHScrollView msvHorizRule = null;
    private ObservableHScrollView msvHoriz = null;
    NestedScrollView msvVert = null;
    private LinearLayout mLLchanDiv;
    private RecyclerView rv;
    private LinearLayout mLLchanIcons;
    private LinearLayout mLLchanRows;
    private Toast toast;
    /**
     * Cleared on every day change so that the next layout pass moves focus to the Next Day button
     * once again.
     */
    boolean mbFirstFocus = false;
    /**
     * Index into mProgs of the programme last focused, clicked or long-pressed; play, cast and
     * reminder actions read it. It is reset to 0 on a day change, and the options menu treats 0 as
     * no selection.
     */
    int iLastProgClicked = 0;
    /**
     * Array copy of mChanCodes made in onDataComplete; its positions are passed to the live player
     * and also used to pick the matching entry of mIcons when casting.
     */
    String[] arChanCodes;
    /**
     * Day offset from today sent to the server. GotoNextDay refuses above 4 and GotoPrevDay below
     * -6, so the reachable range is -7 to 5.
     */
    private int mCurrentDay = 0;
	/**
	 * Size of the last vertical jump that was undone; a jump of exactly that size is let through,
	 * so the scroll back does not itself get reverted.
	 */
	private int iScrollTracker = 999999;
    /**
     * Programmes of the shown day in server order; EpgDayDownloader rebuilds it and each bar's tag
     * is an index into it.
     */
    private ArrayList<ProgTime> mProgs = new ArrayList<>();
    /**
     * Icon entries in download order, one per item of the '~'-separated icon list; the icon
     * adapter shows them and PlayVideo reads them by channel position.
     */
    private ArrayList<String> mIcons = new ArrayList<>();
    /**
     * Distinct channel codes in the order their programmes first appear in the day data.
     */
    ArrayList<String> mChanCodes = new ArrayList<>();
    private final ImageDownloader mDownload = new ImageDownloader();
    /**
     * The current day download; it is cancelled on a day change or in onStop, and onRestart runs a
     * new one with msDayUrl, the last day URL requested.
     */
    private EpgDayDownloader objDayData;
    private String msDayUrl;
    /**
     * Filled by GetToken and placed in the live stream URL built for casting.
     */
    private String sDevToken = null;
    /**
     * Channel codes of the saved package; when OnTopPackage is false every request carries them as
     * a comma-separated chans parameter.
     */
    private ArrayList<String> chansInPackage = new ArrayList<>();
    private boolean OnTopPackage = true;
	
	// menu ids and cast state
	public static final int MENU_EXIT = 3;
	/**
	 * Both menus use these ids. MENU_REMIND appears in both the options and the context menu, and
	 * both handlers save a reminder for it.
	 */
	public static final int MENU_PLAY = 4;
	public static final int MENU_REMIND = 5;
	public static final int MENU_MAINPLAY = 6;
	public static final int MENU_CAST_CONTROLS = 7;
	public static final int MENU_SEARCH = 2;
	private CastContext mCastContext;
	private MenuItem mediaRouteMenuItem;
	private CastSession mCastSession;
	private SessionManagerListener<CastSession> mSessionManagerListener;
	private CastStateListener mCastStateListener;
	private IntroductoryOverlay mIntroductoryOverlay;
	/**
	 * Set only by updatePlaybackLocation; PlayVideo reads it to choose between the local player
	 * and the Cast device.
	 */
	private PlaybackLocation mLocation;
	public enum PlaybackLocation {
		LOCAL,
		REMOTE
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epg_loading);
		
		// load chan pack
        PrefStore prefs = new PrefStore(getApplicationContext());
        String chanpack = prefs.GetString("ChansList");
        // The flag is read only when the key exists and a channel list is saved; otherwise it
        // stays true and the downloads ask for all channels.
        if (prefs.KeyExists("OnTopPackage") && chanpack.length() > 0) {
        	OnTopPackage = prefs.GetBoolean("OnTopPackage");
        }
        chansInPackage = Configuration.getChanPackArray(chanpack);
		
		// set gridview dimensions based on screen density
		miLineHeight = DipToPx(45);
		miRulerHeight = DipToPx(33);
	
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setTitle("Channel Guide");
		
	    setupCastListener();
        // The shared CastContext must exist before onResume, which registers the listeners on it.
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // The activity may open while a Cast session is already running, so the starting location
        // comes from the current session.
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        
        // Kept in a field so onStop can cancel it when the activity leaves the screen.
        toast = Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_LONG);
        toast.show();
		
		// layout pre chan pane
        MakeLayoutPreChanIcons();
        
        // make call to icons
        StringBuilder lists = new StringBuilder();
        String params = "";
        // With package codes A and B this gives "?chans=A,B"; '?' is used because this is the only
        // query parameter, while the day URL adds the list after offset with '&'.
        if (!OnTopPackage) {
        	// restricted chan pack
        	for(int i = 0; i < chansInPackage.size(); i++) {
                if (i > 0){lists.append(",");}
                lists.append(chansInPackage.get(i));
            }
        	params = "?chans=" + lists.toString();
        }
        // The second element is the optional cookie; null means the request is sent with no cookie
        // header.
        new EpgIconDownloader().execute(new String[] {"https://media.example/rayon/GtvGetIconList.aspx" + params, null});
	}
	
	/**
	 * Builds the two listeners once; onResume registers them and onPause removes them.
	 */
	private void setupCastListener() {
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
            public void onSessionStarting(CastSession session) {}

            @Override
            public void onSessionEnding(CastSession session) {}

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {}

            @Override
            public void onSessionSuspended(CastSession session, int reason) {}

            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            }

            // Dropping to local playback also clears both Cast flags, so the options menu no
            // longer offers the Cast controls and catch-up playback starts locally.
            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                PrefStore prefs = new PrefStore(getApplicationContext());
        		prefs.PutBoolean("CastInProgress", false);
                prefs.PutBoolean("PlaybackCast", false);
            }
        };

        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                // Called on every state change that leaves some device available; the overlay
                // itself is built with setSingleTime, so the Cast framework shows it to the user
                // only once.
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showIntroductoryOverlay();
                }
            }
        };
    }
	
	/**
	 * Any overlay already on screen is removed first. A new one is built only when the Cast menu
	 * item exists and is visible, which needs onCreateOptionsMenu to have run; the build is posted
	 * to the main thread's queue rather than done inline.
	 */
	private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(EpgGrid.this, mediaRouteMenuItem)
                            .setTitleText("Introducing Cast")
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }
	
	private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
    }
	
	/**
	 * Sends the selected channel's live HLS stream to the connected Cast device, titled with the
	 * programme's time and name and shown with the given icon, then opens the channel list after
	 * five seconds. It returns with no message when there is no token, no session or no remote
	 * media client.
	 */
	private void playLiveTvToCastDevice(String channelIcon) {
        String showTitle = mProgs.get(iLastProgClicked).GetDisplayTime() + " " + mProgs.get(iLastProgClicked).progName;
        String chancode = mProgs.get(iLastProgClicked).chanCode;
        
        // GetToken also stores the token in sDevToken, which the stream URL below needs, so it
        // must run first.
        if (!GetToken()) {
        	return;
        }
        if (mCastSession == null) {
        	return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
        	return;
        }
        // create live streaming link
        String liveUrl = "https://media.example/rayon/variantAND/" + chancode + "/" + sDevToken + "/var.m3u8";
        
        // Create Metadata object specifying the type of media contained
        com.google.android.gms.cast.MediaMetadata movieMetadata = new com.google.android.gms.cast.MediaMetadata(
                com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);

        // Add metadata, the title and the channel icon
        movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, showTitle);
        movieMetadata.addImage(new WebImage(Uri.parse(channelIcon)));

        // Building media info
        MediaInfo mediaInfo = new MediaInfo.Builder(liveUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegURL")
                .setMetadata(movieMetadata)
                .build();
        
        PrefStore prefs = new PrefStore(getApplicationContext());
        // Stored before loading so other screens can tell that this cast began from the channel
        // list.
        prefs.PutString("CastOrigin", "CHANLIST");
        remoteMediaClient.load(mediaInfo);
        
        // The channel list opens 5000 ms after the load request, on the main thread.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent("ie.valvovo.mobile.IboxChanList");
		        startActivity(i);
			}
		}, 5000);
    }
    
    /**
     * Returns true only when the TokenAC preference exists and is not empty, and as a side effect
     * copies it into sDevToken.
     */
    private boolean GetToken() {
    	boolean blResult = false;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	if(!prefs.contains("TokenAC")) {
    		return false;
    	}
    	sDevToken = prefs.getString("TokenAC", "");
    	if(sDevToken.length() >= 1) {
    		blResult = true;
    	}
    	return blResult;
    }
	
	/**
	 * Runs after every day download, whether it worked or not, so the grid always replaces the
	 * loading layout. arChanCodes is rebuilt here so it matches the new mProgs before any play
	 * action reads it.
	 */
	private void onDataComplete() {
		// convert channel codes list to a static array
    	arChanCodes = new String[mChanCodes.size()];
    	mChanCodes.toArray(arChanCodes);
		
		// layout prog bars
		MakeLayoutProgBars();
				
		// load layout
		setContentView(mLLroot);
	}
	
	/**
	 * Second loading stage, run once the icons are in mIcons. The day download is started before
	 * the layout calls below, but its onPostExecute runs on the main thread only after this method
	 * returns, so mLLchanRows exists by the time bars are added.
	 */
	private void OnIconDataComplete() {
		StringBuilder lists = new StringBuilder();
        String params = "";
        if (!OnTopPackage) {
        	// restricted chan pack
        	for(int i = 0; i < chansInPackage.size(); i++) {
                if (i > 0){lists.append(",");}
                lists.append(chansInPackage.get(i));
            }
        	params = "&chans=" + lists.toString();
        }
		objDayData = new EpgDayDownloader();
		// For mCurrentDay = -2 the URL ends "offset=-2", followed by the chans list when the
		// package is restricted.
		msDayUrl = "https://media.example/rayon/GtvGetEpgDay.aspx?offset=" + Integer.toString(mCurrentDay) + params;
		objDayData.execute(new String[] {msDayUrl, null});
				
		// layout chan icons
		MakeLayoutChanIcons();
				
		// layout post chan pane
		MakeLayoutPostChanIcons();
	}
	
	@SuppressWarnings("deprecation")
	private void MakeLayoutPreChanIcons() {
		String[] strRulerHours = {"00:00","01:00","02:00","03:00","04:00","05:00","06:00","07:00","08:00","09:00","10:00","11:00","12:00",
				"13:00","14:00","15:00","16:00","17:00","18:00","19:00","20:00","21:00","22:00","23:00"};
		String[] strRulerHalfHours = {"00:30","01:30","02:30","03:30","04:30","05:30","06:30","07:30","08:30","09:30","10:30","11:30","12:30",
				"13:30","14:30","15:30","16:30","17:30","18:30","19:30","20:30","21:30","22:30","23:30"};
		
		mLLroot = new LinearLayout(this);
		mLLroot.setOrientation(LinearLayout.VERTICAL);
		// The listener is added before mLLroot is attached; it fires on layout passes once mLLroot
		// is the content view, where id 1002 exists. The flag limits the focus move to the first
		// pass after each load.
		mLLroot.getViewTreeObserver().addOnGlobalLayoutListener(
			    new ViewTreeObserver.OnGlobalLayoutListener() { 
			        @Override 
			        public void onGlobalLayout() { 
			            if (!mbFirstFocus) {
			            	// set initial focus
			            	Button btnNewFocus = (Button) findViewById(1002);
			            	btnNewFocus.requestFocus();
			            	mbFirstFocus = true;
			            }
			        } 
			});
		LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mLLroot.setLayoutParams(lpMain);
	
		// make root row divs
		LinearLayout horiz1 = new LinearLayout(this);
		horiz1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpHoriz1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		horiz1.setLayoutParams(lpHoriz1);
		mLLroot.addView(horiz1);
		
			LinearLayout vert1 = new LinearLayout(this);
			vert1.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lpVert1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			vert1.setLayoutParams(lpVert1);
			horiz1.addView(vert1);
		
						TextView tvTodayLabel = new TextView(this);
						tvTodayLabel.setId(1001);
						tvTodayLabel.setText("Today");
						tvTodayLabel.setSingleLine(true);
						tvTodayLabel.setTextSize(20);
						tvTodayLabel.setPadding(0, 20, 0, 20);
						tvTodayLabel.setTextColor(Color.parseColor("#e8d282"));
						tvTodayLabel.setGravity(Gravity.CENTER);
						LinearLayout.LayoutParams lpTodayLabel = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						tvTodayLabel.setLayoutParams(lpTodayLabel);
						vert1.addView(tvTodayLabel);

						Button bTomorrow = new Button(this);
						bTomorrow.setFocusable(true);
						bTomorrow.setTextColor(Color.parseColor("#e8a882"));
						bTomorrow.setOnClickListener(this);
						bTomorrow.setText("Next Day >>");
						// Click and focus handling reads tags as strings. Clicks know the day
						// buttons by their ids 1002 and 1003; every other tag is an index into
						// mProgs.
						bTomorrow.setTag(1002);
						bTomorrow.setId(1002);
						// One 150dp-wide layout is shared by both day buttons.
						LinearLayout.LayoutParams lpTomorrow = new LinearLayout.LayoutParams(DipToPx(150), LayoutParams.WRAP_CONTENT);
						vert1.addView(bTomorrow, lpTomorrow);
						
						Button bYesterday = new Button(this);
						bYesterday.setFocusable(true);
						bYesterday.setTextColor(Color.parseColor("#e8a882"));
						bYesterday.setText("<< Prev Day");
						bYesterday.setOnClickListener(this);
						bYesterday.setTag(1003);
						bYesterday.setId(1003);
						vert1.addView(bYesterday, lpTomorrow);

			ScrollView scrAllText = new ScrollView(this);
			// onFocusChange finds this scroll view by id to return the description to the top for
			// each newly focused programme.
			scrAllText.setId(7777);
			horiz1.addView(scrAllText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

					LinearLayout vertProgDesc = new LinearLayout(this);
					vertProgDesc.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams lpVertProgDesc = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					vertProgDesc.setLayoutParams(lpVertProgDesc);
					scrAllText.addView(vertProgDesc);
							
						// tv1, tv2 and tv3 show the focused programme's name, time with channel
						// name, and description; ClearHeader restores them.
						TextView tv1 = new TextView(this);
						tv1.setId(2001);
						tv1.setText("Programme Guide");
						tv1.setPadding(10,20,10,5);
						tv1.setTextColor(Color.parseColor("#b0673b"));
						tv1.setTextSize(20);
						LinearLayout.LayoutParams lpTv1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						tv1.setLayoutParams(lpTv1);
						vertProgDesc.addView(tv1);
								
						TextView tv2 = new TextView(this);
						tv2.setId(2002);
						tv2.setText("");
						tv2.setPadding(10,4,10,5);
						tv2.setTextColor(Color.parseColor("#e8d282"));
						tv2.setTextSize(15);
						tv2.setLayoutParams(lpTv1);
						vertProgDesc.addView(tv2);
	
						TextView tv3 = new TextView(this);
						tv3.setId(2003);
						tv3.setText("");
						tv3.setPadding(10,5,10,1);
						tv3.setTextColor(Color.parseColor("#cfcfcf"));
						tv3.setTextSize(15);
						LinearLayout.LayoutParams lpTv3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						tv3.setLayoutParams(lpTv3);
						vertProgDesc.addView(tv3);
					
		
		LinearLayout horiz2 = new LinearLayout(this);
		horiz2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpHoriz2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		horiz2.setLayoutParams(lpHoriz2);
		mLLroot.addView(horiz2);
			
			// make chan ruler logo
			//blank
			ImageView imgBlank = new ImageView(this);
			imgBlank.setScaleType(ImageView.ScaleType.FIT_XY); 
			imgBlank.setImageDrawable(getResources().getDrawable(R.drawable.empty));
			// The icon column is 86/66 of the row height: a 90 px row gives round(86 * 90 / 66) =
			// 117 px. MakeLayoutChanIcons uses the same formula, so this spacer puts the ruler
			// directly above the programme rows.
			int iIconWidth = Math.round(86 * ((float) miLineHeight / 66));
			horiz2.addView(imgBlank, iIconWidth, miRulerHeight);

			// make hour ruler
			msvHorizRule = new ObservableHScrollView(this, miMinuteMultiplier);
        	msvHorizRule.setScrollViewListener(this);
        	msvHorizRule.setHorizontalScrollBarEnabled(false);
			LinearLayout.LayoutParams lpScrollerRuler = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	msvHorizRule.setLayoutParams(lpScrollerRuler);
        	horiz2.addView(msvHorizRule);
        	
        	LinearLayout hRuleDiv = new LinearLayout(this);
        	hRuleDiv.setOrientation(LinearLayout.HORIZONTAL);
    		LinearLayout.LayoutParams lphRuleDiv = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		hRuleDiv.setLayoutParams(lphRuleDiv);
    		msvHorizRule.addView(hRuleDiv);

			// Each hour adds two cells of 30 minutes, 48 cells in all, 48 * 210 = 10080 px at the
			// default multiplier.
			for (int iHourCount = 0; iHourCount < 24; iHourCount++) 
			{
				// create hourly ruler text
	            Button btnRuleHrHour = new Button(this);
	            // The hour and half-hour cells have the same width and differ only in text and
	            // background.
	            int iRuleHrBarLen = 30 * miMinuteMultiplier;
	            btnRuleHrHour.setSingleLine(true);
	            btnRuleHrHour.setWidth(iRuleHrBarLen);
	            btnRuleHrHour.setMaxWidth(iRuleHrBarLen); 
	            btnRuleHrHour.setMinimumWidth(5); 
	            btnRuleHrHour.setHeight(miRulerHeight);
	            btnRuleHrHour.setMinimumHeight(miRulerHeight);
	            btnRuleHrHour.setLines(1); 
	            btnRuleHrHour.setMaxHeight(miRulerHeight); 
	            btnRuleHrHour.setPadding(0, 0, 0, 0); 
	            btnRuleHrHour.setFocusable(false);
	            btnRuleHrHour.setTextSize(miRulerFontSize);
	            btnRuleHrHour.setText(" "+strRulerHours[iHourCount]);	
	            btnRuleHrHour.setGravity(Gravity.CENTER_VERTICAL);
	            btnRuleHrHour.setTextColor(Color.parseColor("#e8d282"));
	            btnRuleHrHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.ruler_hour));
	            hRuleDiv.addView(btnRuleHrHour);
	            
	            // and now the 30min
	            Button btnRuleHalfHour = new Button(this);
	            int iRuleHalfHrBarLen = 30 * miMinuteMultiplier;
	            btnRuleHalfHour.setSingleLine(true);
	            btnRuleHalfHour.setWidth(iRuleHalfHrBarLen);
	            btnRuleHalfHour.setMaxWidth(iRuleHalfHrBarLen); 
	            btnRuleHalfHour.setMinimumWidth(5); 
	            btnRuleHalfHour.setHeight(miRulerHeight);
	            btnRuleHalfHour.setMinimumHeight(miRulerHeight);
	            btnRuleHalfHour.setLines(1); 
	            btnRuleHalfHour.setMaxHeight(miRulerHeight); 
	            btnRuleHalfHour.setPadding(0, 0, 0, 0); 
	            btnRuleHalfHour.setFocusable(false);
	            btnRuleHalfHour.setTextSize(miRulerFontSize);
	            btnRuleHalfHour.setText(" "+strRulerHalfHours[iHourCount]);	
	            btnRuleHalfHour.setGravity(Gravity.CENTER_VERTICAL);
	            btnRuleHalfHour.setTextColor(Color.parseColor("#e8d282"));
	            btnRuleHalfHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.ruler_halfhour));
	            hRuleDiv.addView(btnRuleHalfHour);
	            
			}
			
			// create 3rd row div
			msvVert = new NestedScrollView(this){
				@Override 
	            protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) 
	            { 
	                super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY); 
	                
	                // undo sudden large jumps in the vertical scroll position
	                int iScrollJump = Math.abs(scrollY - oldScrollY);
                	
                	if (iScrollJump > 500) {
                		if (iScrollJump != iScrollTracker) {
                			iScrollTracker = iScrollJump;
                			msvVert.scrollTo(oldScrollX, oldScrollY);
                		}
                	}
	            } 
			};
			LinearLayout.LayoutParams lpVert3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			msvVert.setLayoutParams(lpVert3);
			mLLroot.addView(msvVert);
			
			mLLchanDiv = new LinearLayout(this);
			mLLchanDiv.setOrientation(LinearLayout.HORIZONTAL);
    		LinearLayout.LayoutParams lpLLchanDiv = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		mLLchanDiv.setLayoutParams(lpLLchanDiv);
    		msvVert.addView(mLLchanDiv);


			rv = new RecyclerView(this);
			// Nested scrolling lets the icon list hand its scrolls to the enclosing
			// NestedScrollView, so icons and programme rows move together.
			rv.setNestedScrollingEnabled(true);
				
			// and build chan logo pane
			MakeLayoutChanIcons();
			mLLchanDiv.addView(rv);
	}
	
	/**
	 * Each call sets a new adapter and layout manager on rv, replacing any earlier ones.
	 */
	private void MakeLayoutChanIcons() {
		int iIconWidth = Math.round(86 * ((float) miLineHeight / 66));
		EpgIconAdapter adapter = new EpgIconAdapter(mIcons, this, miLineHeight, iIconWidth);
		rv.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		
		rv.setLayoutManager(llm);
		rv.setHasFixedSize(true);
		
		// Up to 40 off-screen icon rows are kept built rather than rebound while scrolling.
		rv.setItemViewCacheSize(40);
		rv.setDrawingCacheEnabled(true);
		rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
	}
	
	/**
	 * Runs once, after the icon download. msvHoriz is added after rv in mLLchanDiv, so the
	 * programme rows sit to the right of the icons and scroll vertically with them.
	 */
	private void MakeLayoutPostChanIcons() {
		// setup media layer (scrollview)
		msvHoriz = new ObservableHScrollView(this, miMinuteMultiplier);
		msvHoriz.setScrollViewListener(this);
		LinearLayout.LayoutParams lpDiv2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		msvHoriz.setLayoutParams(lpDiv2);
		mLLchanDiv.addView(msvHoriz);
		
		// setup media container (media, times, etc)
		mLLchanRows = new LinearLayout(this);
		mLLchanRows.setOrientation(LinearLayout.VERTICAL);	
		LinearLayout.LayoutParams lpDiv2a = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mLLchanRows.setLayoutParams(lpDiv2a);
		msvHoriz.addView(mLLchanRows);
	}
	
	/**
	 * Walks mProgs and starts a new row each time the channel code differs from the previous
	 * programme's, so rows follow the server's grouping: codes A, A, B, A give rows [A, A], [B],
	 * [A].
	 */
	private void MakeLayoutProgBars() {
		int iProgBarLen = 0;
		String strPrevChan = "", strNewChan = "";
		LinearLayout linearLayoutRow = null;
		
		for(int i = 0; i < mProgs.size(); i++) 
		{	
			// add new row for next channel
			strNewChan = mProgs.get(i).chanCode;
			// strPrevChan starts empty, so the first programme opens the first row before any bar
			// is added.
			if (!(strPrevChan.equals(strNewChan))) {
				// first channel and subsequent row
				linearLayoutRow = new LinearLayout(this);	
				linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams lpLinearLayoutRows = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				linearLayoutRow.setLayoutParams(lpLinearLayoutRows);
				mLLchanRows.addView(linearLayoutRow);
				
				strPrevChan = strNewChan;
			}
			
			// A 45-minute programme gives 45 * 7 = 315 px.
			iProgBarLen = mProgs.get(i).GetBarLengthMins() * miMinuteMultiplier;
            Button btnProgBar = new Button(this);
            btnProgBar.setSingleLine(true);
            btnProgBar.setWidth(iProgBarLen);
            btnProgBar.setMaxWidth(iProgBarLen); 
            btnProgBar.setMinimumWidth(5); 
            btnProgBar.setEllipsize(TextUtils.TruncateAt.END);
            btnProgBar.setHeight(miLineHeight);
            btnProgBar.setMinimumHeight(miLineHeight);
            btnProgBar.setLines(1); 
            btnProgBar.setMaxHeight(miLineHeight); 
            btnProgBar.setPadding(0, 0, 0, 0); 
            btnProgBar.setFocusable(true);
            btnProgBar.setFocusableInTouchMode(true);
            btnProgBar.setTextSize(miProgBarFontSize);
            btnProgBar.setText(" "+mProgs.get(i).progName);	
            btnProgBar.setGravity(Gravity.CENTER_VERTICAL);
            // The tag is the index into mProgs that the focus, click and context menu handlers
            // parse back; ids start at 5000 to stay apart from the fixed header ids.
            btnProgBar.setTag(i);
            btnProgBar.setId(i+5000);
            btnProgBar.setTextColor(Color.parseColor("#cfcfcf"));
            btnProgBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sel_epg_bar));
            btnProgBar.setOnFocusChangeListener(this);
            btnProgBar.setOnClickListener(this);
            // A long press opens the menu built in onCreateContextMenu for this bar.
            registerForContextMenu(btnProgBar);
            linearLayoutRow.addView(btnProgBar);
        }
	}
    
    /**
     * Moves one day forward: the old bars and header are cleared at once, then the day is
     * downloaded again with the new offset; the grid is filled when it arrives.
     */
    private void GotoNextDay() {
		if (mCurrentDay > 4) {
			Toast.makeText(getApplicationContext(), "Unable to move forward. Further days are not available.", Toast.LENGTH_LONG).show();
			return;
		}
		
		mCurrentDay++;
		// Old bars are removed now, so none stay on screen while the new day loads.
		mLLchanRows.removeAllViews();
		TextView tvDayName = (TextView) findViewById(1001);
		tvDayName.setText(GetDayName());
		ClearHeader();
		// Old indexes do not fit the next day's mProgs, so the selection is reset.
		iLastProgClicked = 0;
		mbFirstFocus = false;
		Toast.makeText(this.getApplicationContext(), "LOADING ...", Toast.LENGTH_LONG).show();
		
		// make call to epg day
        StringBuilder lists = new StringBuilder();
        String params = "";
        if (!OnTopPackage) {
        	// restricted chan pack
        	for(int i = 0; i < chansInPackage.size(); i++) {
                if (i > 0){lists.append(",");}
                lists.append(chansInPackage.get(i));
            }
        	params = "&chans=" + lists.toString();
        }
        // A day download still running is for a day no longer shown, so it adds no bars.
        if (objDayData != null) objDayData.cancel(true);
        objDayData = new EpgDayDownloader();
        msDayUrl = "https://media.example/rayon/GtvGetEpgDay.aspx?offset=" + Integer.toString(mCurrentDay) + params;
        objDayData.execute(new String[] {msDayUrl, null});
	}
    
    /**
     * Same steps as GotoNextDay with the offset moved back one day.
     */
    private void GotoPrevDay() {
		if (mCurrentDay < -6) {
			Toast.makeText(getApplicationContext(), "Unable to move backward. Previous days are not available.", Toast.LENGTH_LONG).show();
			return;
		}
		
		mCurrentDay--;
		mLLchanRows.removeAllViews();
		TextView tvDayName = (TextView) findViewById(1001);
		tvDayName.setText(GetDayName());
		ClearHeader();
		iLastProgClicked = 0;
		mbFirstFocus = false;
		Toast.makeText(this.getApplicationContext(), "LOADING ...", Toast.LENGTH_LONG).show();
		
		// make call to epg day
        StringBuilder lists = new StringBuilder();
        String params = "";
        if (!OnTopPackage) {
        	// restricted chan pack
        	for(int i = 0; i < chansInPackage.size(); i++) {
                if (i > 0){lists.append(",");}
                lists.append(chansInPackage.get(i));
            }
        	params = "&chans=" + lists.toString();
        }
        // A day download still running is for a day no longer shown, so it adds no bars.
        if (objDayData != null) objDayData.cancel(true);
        objDayData = new EpgDayDownloader();
        msDayUrl = "https://media.example/rayon/GtvGetEpgDay.aspx?offset=" + Integer.toString(mCurrentDay) + params;
        objDayData.execute(new String[] {msDayUrl, null});
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) 
	{
	    // Remote-control channel and media keys step through days. They are consumed so the
	    // default handling does not run. Until the grid is shown (no day label yet) they are not.
	    if (findViewById(1001) == null) return super.onKeyDown(keyCode, keyEvent);
	    switch(keyCode)
	    {
	    case KeyEvent.KEYCODE_CHANNEL_DOWN:
	    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 
	    case KeyEvent.KEYCODE_MEDIA_REWIND:
	    	GotoPrevDay();
	    	return true;

        case KeyEvent.KEYCODE_CHANNEL_UP:
        case KeyEvent.KEYCODE_MEDIA_NEXT: 
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        	GotoNextDay();
        	return true;	
	    }
	    return super.onKeyDown(keyCode, keyEvent);
	}
	
	/**
	 * Restores the header to its empty state so no details of the previous day remain.
	 */
	private void ClearHeader() {
		TextView tv = (TextView) findViewById(2001);
		tv.setText("Programme Guide");
		tv = (TextView) findViewById(2002);
		tv.setText("");
		tv = (TextView) findViewById(2003);
		tv.setText("");
     }
	
	/**
	 * Offsets 0, 1 and -1 get fixed words; others name the weekday. For example, with mCurrentDay
	 * = -3 on a Friday the calendar lands on Tuesday and the result is "Last Tuesday".
	 * Locale.ENGLISH keeps day names in English whatever the device language.
	 */
	private String GetDayName() {
		// return a human date for quickness
        if (mCurrentDay == 0) {
        	return "Today";
        } else if (mCurrentDay == 1) {
        	return  "Tomorrow";
        } else if (mCurrentDay == -1) {
        	return  "Yesterday";
        } else {
        	Date today = new Date();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(today);
            cal.add(Calendar.DATE, mCurrentDay);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            String strDayName = simpleDateFormat.format(cal.getTime());
            if (mCurrentDay < 0) {
            	return "Last " + strDayName;
            } else {
            	return "Next " + strDayName;
            }
        }
	}
	
	/**
	 * Converts density-independent pixels to whole pixels for the current screen.
	 */
	private int DipToPx(int dp) {
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, display));
	}

	@Override 
	protected void onResume() {
		// The Cast session may have started or ended while the activity was paused, so the
		// location is read again here.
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
		// The listeners are removed in onPause so session and state callbacks do not reach the
		// activity while it is paused.
		mCastContext.removeCastStateListener(mCastStateListener);
		super.onPause();
		mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
	}
	
	@Override 
	protected void onStop() {
		super.onStop();
		// A running day download is cancelled here; onRestart starts it again for the same URL.
		if ((this.objDayData != null) && (this.objDayData.getStatus() == AsyncTask.Status.RUNNING)) {
			this.objDayData.cancel(true);
		}
		toast.cancel();
	}
	
	@Override 
	protected void onRestart() {
		super.onRestart();
		// A day download that onStop cancelled is made again, so the grid fills on return.
		if ((this.objDayData != null) && this.objDayData.isCancelled()) {
			this.objDayData = new EpgDayDownloader();
			this.objDayData.execute(new String[] {msDayUrl, null});
		}
	}
	
	// *** START LISTENERS *** \\
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only programme bars have this listener, so the tag is an index into mProgs; a tag that
		// fails to parse sets the selection to 0.
		if (hasFocus) {
			// extract data from bar
			Button btnSel = (Button) v;
			String strTag = btnSel.getTag().toString();
			try {
				iLastProgClicked = Integer.parseInt(strTag);
			}
			catch(NumberFormatException exc) {
				iLastProgClicked = 0;
		    }
			
			int iProgPos = Integer.parseInt(btnSel.getTag().toString());
			TextView tv = (TextView) findViewById(2001);
			tv.setText(mProgs.get(iProgPos).progName);
			tv = (TextView) findViewById(2002);
			tv.setText(mProgs.get(iProgPos).GetDisplayTime() + "      " + mProgs.get(iProgPos).chanName);
			tv = (TextView) findViewById(2003);
			tv.setText(mProgs.get(iProgPos).progDesc);
			
			// The selected state lets the bar's sel_epg_bar background show it as highlighted
			// until focus moves on.
			v.setSelected(true);
            ScrollView scrAllText = (ScrollView) findViewById(7777);
            scrAllText.scrollTo(0, 0);
		} else {
			v.setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids 1002 and 1003 are the day buttons. Any other view's tag is a programme index.
		String strTag = v.getTag().toString();
		if (v.getId() == 1002) {	
			// next day button
			GotoNextDay();
		} else if (v.getId() == 1003) {	
			// prev day button
			GotoPrevDay();
		} else {
			// A click on a bar only records the selection; playback and reminders start from the
			// menus.
			iLastProgClicked = Integer.parseInt(strTag);
		}
	}

	/**
	 * Copies the x offset from one horizontal scroll view to the other. The second scrollTo leads
	 * back here with an offset the first view already has, so the exchange stops there.
	 */
	@Override
    public void onScrollChanged(ObservableHScrollView scrollView, int x, int y, int oldx, int oldy) {
        if (scrollView == msvHoriz) {
  			msvHorizRule.scrollTo(x, y);
        } else if (scrollView == msvHorizRule) {
        	msvHoriz.scrollTo(x, y);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.epg, menu);
        // Sets up the Cast button on the menu item declared in the menu resource;
        // showIntroductoryOverlay needs this item.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        menu.add(Menu.NONE, MENU_MAINPLAY, Menu.NONE, "Play This Channel");
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Programme Search");
        menu.add(Menu.NONE, MENU_REMIND, Menu.NONE, "Remind Me To Watch This");
		PrefStore prefs = new PrefStore(getApplicationContext());
		// The Cast controls entry is added only if CastInProgress is true when the menu is
		// created.
		if (prefs.GetBoolean("CastInProgress")) {
			menu.add(Menu.NONE, MENU_CAST_CONTROLS, Menu.NONE, "Open Cast Controls");
		}
        menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, "Return To Menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Handle item selection
		 switch (item.getItemId()) {
			 case R.id.menu_browse_cat:
			     Intent i1 = new Intent("ie.valvovo.mobile.CategoriesActivity");
			     startActivity(i1);
			     return true;
			 case MENU_EXIT:
				 // Exit the app.
			     finish();
				 return true;
			 case MENU_SEARCH:
				 // Search the epg.
				 startActivity(new Intent("ie.valvovo.mobile.SearchEPG"));
			     return true;
			 case MENU_REMIND:
				 // Save the reminder.
			     if (iLastProgClicked > 0) {
				  	 SaveReminder();
			     } else {
			    	 Toast.makeText(getApplicationContext(), "Please select a programme first!", Toast.LENGTH_LONG).show();
			     }
			     return true;
			 case MENU_MAINPLAY:
				 // Play the video.
			     if (iLastProgClicked > 0) {
				  	 PlayVideo();
			     } else {
			    	 Toast.makeText(getApplicationContext(), "Please select a programme first!", Toast.LENGTH_LONG).show();
			     }
			     return true;
			 case MENU_CAST_CONTROLS:
				// CastInProgress is checked again because it may have changed since the menu was
				// built.
				PrefStore prefs = new PrefStore(getApplicationContext());
			  	if (prefs.GetBoolean("CastInProgress")) {
			  		startActivity(new Intent("ie.valvovo.mobile.IboxPlaybackActExo"));
			  	}
			    return true;
		     default:
		    	 // no action
		         return super.onOptionsItemSelected(item);
		 }
	}
    
  /**
   * A long press makes the pressed bar the selection before any item is chosen. Programmes
   * starting no earlier than five minutes ago offer live play and a reminder; older ones offer
   * catch-up replay only.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
     // store last selected bar for subsequent functions
	  iLastProgClicked = Integer.parseInt(v.getTag().toString());
	  if (CheckIfLiveTvReqd()) {
		  // programme not started yet
		  menu.add(0, MENU_PLAY, 0, "Play This Channel");
		  menu.add(0, MENU_REMIND, 0, "Remind Me To Watch This");
	  } else {
		  // programme already started/past
		  menu.add(0, MENU_PLAY, 0, "Replay This Programme");
	  }
	 // The Cancel item has no id of its own, so onContextItemSelected hands it to the default
	 // handler.
	 menu.add("Cancel");
     super.onCreateContextMenu(menu, v, menuInfo);    
  }
  
  @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PLAY:
                PlayVideo();
                return true;
            case MENU_REMIND:
                SaveReminder();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
// *** END LISTENERS **** \\
    
		private class EpgIconDownloader extends AsyncTask<String, Void, String>
		{
			/**
			 * Downloads the channel icon list on a background thread, then on the main thread
			 * fills mIcons and moves on to the day download.
			 */
			private String mUrl;

		    @Override
		    protected String doInBackground(String... params)
		    {
		        // params[0] is the URL and params[1] an optional cookie. A non-200 status returns
		        // null, any exception aborts the request and returns null, and the client is
		        // closed in the finally block on every path.
		        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
		        mUrl = params[0];
		        final HttpGet getRequest = new HttpGet(mUrl);
		        
		        try
		        {
		            if (params.length > 1)
		        	{
		            String cookie = params[1];
		            if (cookie != null)
		            	getRequest.setHeader("cookie", cookie);
		        	}

		            HttpResponse response = client.execute(getRequest);
		            final int statusCode = response.getStatusLine().getStatusCode();
		            if (statusCode != HttpStatus.SC_OK) 
		            {        
		                return null;
		            }
		            
		            final HttpEntity entity = response.getEntity();
		            if (entity != null) 
		            {
		                InputStream inputStream = null;
		                try 
		                {
		                    inputStream = entity.getContent();
		                    // convert response into a string
		        			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		        			StringBuilder stringBuilder = new StringBuilder();

		        	        String line = null;
		        	        // readLine drops line breaks and the lines are joined with nothing
		        	        // between them, so the body becomes one unbroken string.
		        	        while ((line = reader.readLine()) != null) {
		        	                stringBuilder.append(line);
		        	        }
		        			inputStream.close();
		        			client.close();
		        			return stringBuilder.toString();
		                } 
		                finally 
		                {
		                    if (inputStream != null) 
		                    {
		                        inputStream.close();
		                    }
		                    entity.consumeContent();
		                }
		            }
		        } 
		        catch (final IOException e) 
		        {
		            getRequest.abort();
		        } 
		        catch (final IllegalStateException e) 
		        {
		            getRequest.abort();
		        }
		        catch (final Exception e) 
		        {
		            getRequest.abort();
		        }
		        finally 
		        {
		            if (client != null) 
		            {
		                client.close();
		            }
		        }
		        return null;
		    }
		    
		    @Override
		    protected void onPostExecute(String response)
		    {	
		    	try {
		    		// An empty body is ignored: the day data is then never requested and the loading
		    		// layout stays. A single icon comes without any '~'.
		    		if(response != null && response.length() > 0) {
					    // Each '~'-separated item becomes one entry of mIcons, in the order
					    // received.
					    String[] arIcons = response.split("~");
					    
			        	for(int x = 0; x < arIcons.length; x++) {
			        		mIcons.add(arIcons[x]);
			            }
		        	
		        		OnIconDataComplete();
		        	} else if (response == null) {
		        		Toast.makeText(getApplicationContext(), "Unable to load the channel guide. Please try again.", Toast.LENGTH_LONG).show();
		        	}

		    	} catch(Exception ex){
                }
		    }
		}
		
		private class EpgDayDownloader extends AsyncTask<String, Void, String>
		{
			/**
			 * Downloads one day of programmes for a given offset and rebuilds mProgs and
			 * mChanCodes before the grid is laid out.
			 */
			private String mUrl;

		    @Override
		    protected String doInBackground(String... params)
		    {
		        // Fetches and returns the body the same way as the icon download: null for a
		        // non-200 status or any exception, the client closed on every path.
		        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
		        mUrl = params[0];
		        final HttpGet getRequest = new HttpGet(mUrl);
		        
		        try
		        {
		        	if (params.length > 1)
		        	{
		            String cookie = params[1];
		            if (cookie != null)
		            	getRequest.setHeader("cookie", cookie);
		        	}

		            HttpResponse response = client.execute(getRequest);
		            final int statusCode = response.getStatusLine().getStatusCode();
		            if (statusCode != HttpStatus.SC_OK) 
		            {        
		                return null;
		            }
		            
		            final HttpEntity entity = response.getEntity();
		            if (entity != null) 
		            {
		                InputStream inputStream = null;
		                try 
		                {
		                    inputStream = entity.getContent();
		                    // convert response into a string
		        			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		        			StringBuilder stringBuilder = new StringBuilder();

		        	        String line = null;
		        	        while ((line = reader.readLine()) != null) {
		        	                stringBuilder.append(line);
		        	        }
		        			inputStream.close();
		        			client.close();
		        			return stringBuilder.toString();
		                } 
		                finally 
		                {
		                    if (inputStream != null) 
		                    {
		                        inputStream.close();
		                    }
		                    entity.consumeContent();
		                }
		            }
		        } 
		        catch (final IOException e) 
		        {
		            getRequest.abort();
		        } 
		        catch (final IllegalStateException e) 
		        {
		            getRequest.abort();
		        }
		        catch (final Exception e) 
		        {
		            getRequest.abort();
		        }
		        finally 
		        {
		            if (client != null) 
		            {
		                client.close();
		            }
		        }
		        return null;
		    }
		  
		    @Override
		    protected void onPostExecute(String response)
		    {
	    		// Only a body containing '^' counts as programme data. Records are split on '~'
	    		// and fields on '^'; field 0 is the channel code and field 6 must parse as an
	    		// integer. A record that fails to parse ends the loop inside the try, and the
	    		// programmes parsed before it are kept.
	    		if (response != null && response.contains("^")) 
	    		{
	    			if (response == null) 
	    			{
	    				return;
	    			}
	    			
		    		try {
				    	// mProgs is emptied here for a usable response, and below for a failed
				    	// download, so the previous day's programmes are not shown again.
				    	if (mProgs.size() > 0) 
				    	{
				    		mProgs.clear();
				    	}
				    	mChanCodes.clear();
				    	
					    String[] arAllProgsLegit = response.split("~");
					    String strCurrentChan = "", strNewChan = "";
					    boolean blIsNewChan = false;
					    
					    for(int x = 0; x < arAllProgsLegit.length; x++) {
					    	String[] arThisProgLegit = arAllProgsLegit[x].split("\\^");
					    	
					    	// notify chanlist of new channel so new row(s) can be layed out
			        		strNewChan = arThisProgLegit[0];
			        		// Channels are detected by change from the previous record, so a code
			        		// that returns after another channel is added to mChanCodes a second
			        		// time.
			        		if (!strCurrentChan.equals(strNewChan)) {
			        			// new channel
			        			blIsNewChan = true;
			        			strCurrentChan = strNewChan;
			        			mChanCodes.add(arThisProgLegit[0]);
			        		} else {
			        			blIsNewChan = false;
			        		}
			        		
			        		// create each pogramme/epg bar
			        		ProgTime objThisProg = new ProgTime(arThisProgLegit[2], arThisProgLegit[3], arThisProgLegit[0], arThisProgLegit[1], arThisProgLegit[4], arThisProgLegit[5], Integer.parseInt(arThisProgLegit[6]), blIsNewChan);
			        		mProgs.add(objThisProg);
					    }
		    		} catch(Exception ex){
	                }
			    }
			    else
			    {
			    	// A body without '^' leaves an empty grid; only a failed download (null) shows
			    	// a message.
			    	mProgs.clear();
			    	if (response == null) {
			    		Toast.makeText(getApplicationContext(), "Unable to load the channel guide. Please try again.", Toast.LENGTH_LONG).show();
			    	}
			    }
			    
			    // Called on every path above, so the grid is shown even when it has no bars.
			    onDataComplete();
		    }
		}
		
		
	
		
		/**
		 * Needs a stored token. Programmes counted as live (starting no earlier than five minutes
		 * ago) play the channel live, locally or on the Cast device; older ones open catch-up
		 * playback with the programme's start time. Catch-up also sets PlaybackCast from
		 * mLocation, which decides where the playback screen plays.
		 */
		private void PlayVideo(){
			if (TokenExists()) {
				int iChanArIndex = GetArrayPos(arChanCodes, mProgs.get(iLastProgClicked).chanCode);
				StringBuilder strTime = new StringBuilder();
				boolean blIsLiveTv = CheckIfLiveTvReqd(strTime);
				if (blIsLiveTv) {
					if (mLocation == PlaybackLocation.LOCAL) {
						Intent i = new Intent("ie.valvovo.mobile.IboxPlayerActExo");
			        	Bundle extras = new Bundle();
			        	// The local player gets every channel code with the chosen position; when
			        	// the code is not in arChanCodes it gets a one-channel array at position
			        	// 0.
			        	if (iChanArIndex >= 0) {
			        		extras.putInt("position", iChanArIndex);
					        extras.putStringArray("chans", arChanCodes);
			        	} else {
			        		extras.putInt("position", 0);
					        extras.putStringArray("chans", new String[]{mProgs.get(iLastProgClicked).chanCode});
			        	}
					    i.putExtras(extras);
					    startActivity(i);				        
					} else {
						PrefStore prefs = new PrefStore(getApplicationContext());
				        prefs.PutString("CastOrigin", "CHANLIST");
				        prefs.PutBoolean("CastInProgress", true);
				        // The cast image is the mIcons entry at the same position as the channel
				        // in arChanCodes.
				        playLiveTvToCastDevice(mIcons.get(iChanArIndex));
					}
				} else {
					PrefStore prefs = new PrefStore(getApplicationContext());
					if (mLocation == PlaybackLocation.LOCAL) {
						prefs.PutBoolean("PlaybackCast", false);
					} else {
						prefs.PutBoolean("PlaybackCast", true);
						prefs.PutBoolean("CastInProgress", false);
					}
					
					// play catchup tv
					Intent i = new Intent("ie.valvovo.mobile.IboxPlaybackActExo");
			        Bundle extras = new Bundle();
				    extras.putString("chancode", arChanCodes[iChanArIndex]);
				    // The start time is twelve digits: day, month, four-digit year, hour and
				    // minute, with no separators.
				    extras.putString("timestamp", strTime.toString());
				    extras.putString("displaytime", mProgs.get(iLastProgClicked).GetDisplayTime());
				    extras.putString("progname", mProgs.get(iLastProgClicked).progName);
				    extras.putString("progdesc", mProgs.get(iLastProgClicked).progDesc);
				    extras.putString("channame", mProgs.get(iLastProgClicked).chanName);
				    extras.putString("dayname", GetDayName());
				    i.putExtras(extras);
				    startActivity(i);				                    
				}
			} else {
				Toast.makeText(getApplicationContext(), "Unable to play channel, because you are not logged in.", Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * Builds the selected programme's start from today plus mCurrentDay and the "HH:mm"
		 * beginTime (hour from characters 0-1, minutes from 3-4). Returns true when that start is
		 * at or after now minus FREQUENCY. Example: at 20:03 a programme that began at 20:00 gives
		 * 19:58 <= 20:00, true, so it counts as live; one that began at 19:55 gives false, so it
		 * is catch-up. Every future programme is also true.
		 */
		private boolean CheckIfLiveTvReqd() {
			Calendar cal = Calendar.getInstance();
			int Month = 1;
			int Date = 1;
			cal.add(Calendar.DATE, mCurrentDay);
            Month = cal.get(Calendar.MONTH);
            Date = cal.get(Calendar.DATE);
            
            int iHourChosen = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(0, 2));
			int iMinsChosen = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(3, 5));

			Calendar calEpg = Calendar.getInstance();
			calEpg.set(cal.get(Calendar.YEAR), Month, Date, iHourChosen, iMinsChosen, 0);
	        Date dateEpgDate = calEpg.getTime();
	        
	        Date dateNow = Calendar.getInstance().getTime();
            long projectedProgrammeStart = dateEpgDate.getTime();
            long currentTime = dateNow.getTime() - FREQUENCY;
            boolean blProgStarted = currentTime <= projectedProgrammeStart;
            
		    return (blProgStarted);  
		}
		
		/**
		 * Makes the same live decision as the overload without a parameter, and also appends the
		 * programme's start as ddMMyyyyHHmm text to strTime for catch-up playback.
		 */
		private boolean CheckIfLiveTvReqd(StringBuilder strTime) {
			Calendar cal = Calendar.getInstance();
			int Month = 1;
			int Date = 1;
			cal.add(Calendar.DATE, mCurrentDay);
            Month = cal.get(Calendar.MONTH);
            Date = cal.get(Calendar.DATE);
            
            int iHourChosen = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(0, 2));
			int iMinsChosen = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(3, 5));

			Calendar calEpg = Calendar.getInstance();
			calEpg.set(cal.get(Calendar.YEAR), Month, Date, iHourChosen, iMinsChosen, 0);
	        Date dateEpgDate = calEpg.getTime();
	        
	        Date dateNow = Calendar.getInstance().getTime();
            long projectedProgrammeStart = dateEpgDate.getTime();
            long currentTime = dateNow.getTime() - FREQUENCY;
            boolean blProgStarted = currentTime <= projectedProgrammeStart;
            
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
            strTime.append(sdf.format(dateEpgDate));
            
		    return (blProgStarted);  
		}
		
		/**
		 * Turns the selected programme's beginTime into a time on today plus mCurrentDay, with
		 * seconds and milliseconds cleared; for example "18:45" at offset 1 gives tomorrow at
		 * 18:45:00.000. Unlike CheckIfLiveTvReqd there is no five-minute allowance: any start
		 * before now is refused. Otherwise the reminder is stored in the database and a reminder
		 * check is scheduled, by JobScheduler on API 26 and above or by WakefulIntentService
		 * alarms below that.
		 */
		private void SaveReminder() {
				String[] strTime  = (mProgs.get(iLastProgClicked).beginTime).split(":");						
			    Calendar calendar = new GregorianCalendar();
			    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strTime[0]));
			    calendar.set(Calendar.MINUTE, Integer.parseInt(strTime[1]));
			    calendar.set(Calendar.SECOND, 0);
			    calendar.set(Calendar.MILLISECOND, 0);
			    // The day is added after the time fields are set, and Calendar carries the change
			    // across month and year ends.
			    calendar.add(Calendar.DATE, mCurrentDay);
			    
			    long millis = calendar.getTimeInMillis();
			    
			    Date dateNow = new Date();
			    
			    // ensure we cannot store reminders for programmes that have started already
			    if (millis < dateNow.getTime()) {
			    	Toast.makeText(getApplicationContext(), "Sorry, you can only set reminders for programmes that have not yet started.", Toast.LENGTH_LONG).show();
	            } else {
				    try {
					    	// store alarm in sqlite
					    	DataLayer dl = new DataLayer(EpgGrid.this);
							dl.dbOpen();
							dl.CreateReminder(mProgs.get(iLastProgClicked).chanCode, mProgs.get(iLastProgClicked).chanName, mProgs.get(iLastProgClicked).progName, millis);
							dl.dbClose();
							
							// store alarm as android intent
							if (Util.SDK_INT >= 26) {
								initJob();
							} else {
								WakefulIntentService.scheduleAlarms(new RemindListener(), EpgGrid.this, false);
							}
				    	    Toast.makeText(getApplicationContext(), "Reminder Created", Toast.LENGTH_SHORT).show();
				    } catch(Exception ex){
				    	 Toast.makeText(getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
				    }
	            }
		}
		
		/**
		 * Linear, case-insensitive search returning the first matching index, or -1 when there is
		 * no match or when the search throws, for example on a null array.
		 */
		private int GetArrayPos(String[] haystack, String needle) {
			try {
				for(int i = 0; i < haystack.length; i++) {
					if (haystack[i].equalsIgnoreCase(needle)) {
						return i;
					}
				}
			} catch(Exception ex){
            }
			return -1;
		}
		
		/**
		 * Same test as GetToken, without copying the token into sDevToken.
		 */
		private boolean TokenExists() {
	    	boolean blResult = false;
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	if(!prefs.contains("TokenAC")) {
	    		return false;
	    	}
	    	String strExistingToken = prefs.getString("TokenAC", "");
	    	if(strExistingToken.length() >= 1) {
	    		blResult = true;
	    	}
	    	return blResult;
	    }
		
		/**
		 * Shows the shared toast three times, 1850 ms apart, from a separate thread, keeping the
		 * message up for about three long-toast periods.
		 */
		private void fireLongToast() {
		    Thread t = new Thread() {

		        public void run() {
		            int numOfTimes = 3;         //the number of times the toast should appear
		            int waitTime = 1850;     //the time between each toast
		            try {
		                for(int i=0;i<numOfTimes;i++){
		                    toast.show();
		                    sleep(waitTime);
		                }
		            }catch (Exception e) {}
		        }
		    };
		    t.start();
		}
		
	    /**
	     * Runs RemindTask once at once, then schedules the periodic reminder job under JOB_ID with
	     * FREQUENCY as its period and any network connection required.
	     */
	    private void initJob() {
	            new RemindTask(EpgGrid.this).execute();
	    	
	            JobScheduler jobScheduler =
	                    (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
	            JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(this, RemindJobService.class))
	                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
	                    .setPersisted(true) // survive reboots
	                    .setPeriodic(FREQUENCY) // call us every 5 minutes
	                    .build();
	            jobScheduler.schedule(jobInfo);
	    }
}
