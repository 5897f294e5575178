/*
 * Plays a time-shifted stream of one channel's program, either locally in a VideoView or on a Cast
 * receiver, and lets the viewer pause, resume and skip by whole minutes. On a fresh launch the
 * program fields come from the intent extras. They are then written to PrefStore so that a
 * recreated or resumed instance, or one returning from a cast, can restore them, and most handlers
 * re-read those keys instead of trusting fields. Each pause, resume or skip works out the new
 * program position as the program timestamp plus the wall-clock time played since StreamBegan
 * (plus any skip offset), then rebuilds the stream URL and reloads it. The shared state lives in
 * the keys CastInProgress, PlaybackCast, NowPaused, TimeStamp, StreamBegan and PauseBegan.
 * GetToken must run before makeChanURL, because the URL embeds the device token. A background
 * download of program info fills the toast and the on-screen VCR panel and, when casting was
 * chosen, starts the cast.
 */
package ie.valvovo.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Acts as its own listener for video completion and errors and for all eight VCR buttons.
 */
public class IboxPlaybackAct extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
	public static final String TAG = "iboxPlaybackAct";
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastStateListener mCastStateListener;
    private CastContext mCastContext;
    private CastSession mCastSession;
    /**
     * Set to REMOTE whenever a connected cast session is found and to LOCAL otherwise.
     */
    private PlaybackLocation mLocation;
    public VideoView mVideoView = null;
    private Toast toast;
    private final ImageDownloader mDownload = new ImageDownloader();
	private ProgInfoDownloader mProgInfoDownloader;
	/**
	 * Filled by GetToken and embedded by makeChanURL, so GetToken has to succeed before any URL is
	 * built.
	 */
	private String sDevToken = null;
	/**
	 * Mirrors the PlaybackCast preference; when true, resumes, skips and program info send the
	 * stream to the Cast device instead of the VideoView, and ShowVCR never auto-hides the panel.
	 */
	private boolean mPlayBackCast = false;
	/**
	 * True once a load has been sent to the receiver; playToCastDevice loads only while it is
	 * false, so callers that want a reload clear it first.
	 */
	private boolean mCastInProgress = false;
	/**
	 * onPrepared starts local playback only while this is false.
	 */
	private boolean mNowPaused = false;
	/**
	 * Decides in onResume whether the program fields come from the intent extras or from
	 * PrefStore.
	 */
	private boolean mFirstTimeCalled = true; // false once the extras are read, or when recreated from a saved state
	/**
	 * sTimeStamp is the program position in ddMMyyyyHHmm form, to the minute, and is rewritten on
	 * every pause, resume or skip.
	 */
	private String sChanCode, sTimeStamp, sDisplayTime, sProgName, sProgDesc, sChanName, sDayName, sChanIconURL;
    /**
     * calStreamBegan is the wall-clock moment the current stream started playing and calPauseBegan
     * the moment it was paused; their difference is how far playback got.
     */
    Calendar calPauseBegan, calStreamBegan;
    ImageButton btnDown2;
    ImageButton btnDown15;
    ImageButton btnDown30;
    ImageButton btnPause;
    ImageButton btnPlay;
    ImageButton btnUp2;
    ImageButton btnUp15;
    ImageButton btnUp30;
    LinearLayout vcrLL;
    /**
     * The handler and runnable together hide the VCR panel a fixed delay after ShowVCR posts it.
     */
    Handler vcrHandler;
    Runnable vcrRunnable;
    /**
     * Sentinel start coordinates far off any screen; onTouchEvent resets them after every
     * ACTION_UP.
     */
    float fStartX = (float) 1000000000.0;
    float fStartY = (float) 1000000000.0;
    /**
     * Set during a gesture once the finger strays more than 100 pixels from the ACTION_DOWN point
     * on either axis.
     */
    boolean bMoving = false;

    /**
     * Indicates whether we are doing a local or a remote playback.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// A saved state means the activity is being recreated, so onResume restores the program
    	// from PrefStore rather than the extras.
    	if (savedInstanceState != null) { mFirstTimeCalled = false; }
    	// Starts with no view; ProgInfoDownloader sets its layout once program info arrives.
    	toast = new Toast(getApplicationContext());

        // Create the cast session listener and set up the cast context
        setupCastListener();
        mCastContext = CastContext.getSharedInstance(this);
        // see what we need to recover
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
        	updatePlaybackLocation(PlaybackLocation.LOCAL);
            PrefStore ps = new PrefStore(getApplicationContext());
        	ps.PutBoolean("CastInProgress", false );
        	ps.PutBoolean("PlaybackCast", false );
        	if (mFirstTimeCalled) { ps.PutBoolean("NowPaused", false ); } // must be a new start, not a fling
        }

    	setContentView(R.layout.player_playback);

    	vcrLL = (LinearLayout) findViewById(R.id.vcrOuter);
    	// Instantiate Handler
    	vcrHandler = new Handler();
    	// Define the task
    	vcrRunnable = new Runnable() {
    		@Override
    		public void run() {
    			vcrLL.setVisibility(View.GONE);
    			vcrHandler.removeCallbacks(vcrRunnable);
    		}
    	};

    	btnDown2 = (ImageButton) findViewById(R.id.btnDown2);
    	btnDown15 = (ImageButton) findViewById(R.id.btnDown15);
    	btnDown30 = (ImageButton) findViewById(R.id.btnDown30);
    	btnPause = (ImageButton) findViewById(R.id.btnPause);
    	btnPlay = (ImageButton) findViewById(R.id.btnPlay);
    	btnUp2 = (ImageButton) findViewById(R.id.btnUp2);
    	btnUp15 = (ImageButton) findViewById(R.id.btnUp15);
    	btnUp30 = (ImageButton) findViewById(R.id.btnUp30);

    	// All eight buttons share onClick, which dispatches on the view id.
    	btnDown2.setOnClickListener(this);
    	btnDown15.setOnClickListener(this);
    	btnDown30.setOnClickListener(this);
    	btnPause.setOnClickListener(this);
    	btnPlay.setOnClickListener(this);
    	btnUp2.setOnClickListener(this);
    	btnUp15.setOnClickListener(this);
    	btnUp30.setOnClickListener(this);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent in onResume still returns the intent that first
        // started the activity.
        super.onNewIntent(intent);
    }
    
    /**
     * Creates the listener to be notified when the Cast session changes.
     */
    private void setupCastListener() {
        // Session start and resume count as connected; end, start failure and resume failure count
        // as disconnected, which clears the cast flags and closes the activity.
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
            public void onSessionResuming(CastSession session, String sessionId) {
            }
            
            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }
            
            private void onApplicationConnected(CastSession castSession) {
                // Later pause calls reach the receiver through this session.
                mCastSession = castSession;
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            }

            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                PrefStore ps = new PrefStore(getApplicationContext());
            	ps.PutBoolean("CastInProgress", false );
            	ps.PutBoolean("PlaybackCast", false );
                finish();
            }
        };
    }
    
    /**
     * Records whether playback is local or remote.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
    }

    /**
     * Sends current program playback url to Cast device.
     */
    private void playToCastDevice () {
    	// The receiver shows the display time and program name, two spaces apart, as the title.
    	String sProgDetails = sDisplayTime + "  " + sProgName;
    	
    	// GetToken also refreshes sDevToken, which makeChanURL needs.
    	if (GetToken()) { // if no token exists we can't do anything anyway
    		if (mCastSession != null) {
    			RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
    			if (remoteMediaClient != null) {
    				// Guards against loading the same stream twice; resumeIfPaused and scrubVideo
    				// clear the flag first when they want a reload.
    				if (!mCastInProgress) {
    					String sChanUrl = makeChanURL();
    					MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    					movieMetadata.putString(MediaMetadata.KEY_TITLE, sProgDetails);
    					
        				// Program info may not have arrived yet, so a fixed logo image is used
        				// until it does.
        				if (sChanIconURL == null) {
        					sChanIconURL = "http://www.streamhost.example/images/logo.png";
        				}
        				movieMetadata.addImage(new WebImage(Uri.parse(sChanIconURL)));
    					
        				// The stream is sent as live HLS, so the receiver plays from the URL's
        				// timestamp rather than seeking.
        				MediaInfo myInfo = new MediaInfo.Builder(sChanUrl)
        						.setStreamType(MediaInfo.STREAM_TYPE_LIVE)
        						.setContentType("application/x-mpegURL")
        						.setMetadata(movieMetadata)
    							.build();
    					// The flag is set and persisted before the load, so a resumed instance
    					// restores from PrefStore instead of starting local video.
    					mCastInProgress = true;
    			        PrefStore ps = new PrefStore(getApplicationContext());
    			        ps.PutBoolean("CastInProgress", true );
    			        ps.PutString("CastOrigin", "PLAYBACK" );
    					remoteMediaClient.load(myInfo);
    					
    			        // StreamBegan marks the load moment; later pauses and skips subtract it to
    			        // find how far the program has played.
    			        calStreamBegan = Calendar.getInstance();
    			       	ps.PutCalendar("StreamBegan", calStreamBegan);
    					
    				}
    	        }
    		}
        }
    }

    @Override
    protected void onResume() {
        PrefStore ps = new PrefStore(getApplicationContext());
    	// The flags come from PrefStore because they must survive recreation and hand-offs between
    	// instances.
    	mCastInProgress = ps.GetBoolean("CastInProgress");
    	mPlayBackCast = ps.GetBoolean("PlaybackCast");
    	mNowPaused = ps.GetBoolean("NowPaused");

    	// Without a token nothing can play, so only a message is shown; the cast listener is still
    	// registered below.
    	if (GetToken()) { 
        	// While casting, every program field and both calendars are restored and no local
        	// video is set up.
        	if (mCastInProgress) {
        		// restore the state persisted while casting
        		sChanCode = ps.GetString("ChanCode");
        		sTimeStamp = ps.GetString("TimeStamp");
        		sDisplayTime = ps.GetString("DisplayTime");
        		sProgName = ps.GetString("ProgName");
        		sProgDesc = ps.GetString("ProgDesc");
        		sChanName = ps.GetString("ChanName");
        		sDayName = ps.GetString("DayName");
        		calStreamBegan = ps.GetCalendar("StreamBegan");
        		calPauseBegan = ps.GetCalendar("PauseBegan");
        	} else {
        		// A fresh launch reads the intent extras. A recreated activity, or a return from
        		// the background, restores the persisted values instead.
        		if (mFirstTimeCalled) {
		    		// A missing extras bundle throws here, which shows a message and finishes the
		    		// activity.
		    		try {
		    			Bundle b = getIntent().getExtras();
		    			
		    			sChanCode = b.getString("chancode");
		    			sTimeStamp = b.getString("timestamp");
		    			sDisplayTime = b.getString("displaytime");
		    			sProgName = b.getString("progname");
		    			sProgDesc = b.getString("progdesc");
		    			sChanName = b.getString("channame");
		    			sDayName = b.getString("dayname");

		    			mFirstTimeCalled = false;
		    		} catch (Exception e) {
		    			Toast.makeText(this, "Something went wrong. Please restart app and try again.", Toast.LENGTH_LONG).show();
		    			finish();
		    		}
		    		
		    		// Persist incase someone flings us
		        	ps.PutString("ChanCode", sChanCode );
		        	ps.PutString("TimeStamp", sTimeStamp );
		        	ps.PutString("DisplayTime", sDisplayTime );
		        	ps.PutString("ProgName", sProgName );
		        	ps.PutString("ProgDesc", sProgDesc );
		        	ps.PutString("ChanName", sChanName );
		        	ps.PutString("DayName", sDayName );
		        	mNowPaused = false;
		        	ps.PutBoolean("NowPaused", mNowPaused );

		        	// For local playback the VideoView is wired up here; StreamBegan is stamped in
		        	// onPrepared, when playback really starts, so buffering time is not counted as
		        	// played time.
		        	if (!mPlayBackCast) {
		        		// prepare to start playback
		    			final String sChan = makeChanURL();
		    			final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);

		    			mVideoView = (VideoView) findViewById(R.id.PlaybackVideoview);
		    			mVideoView.setOnCompletionListener(this);
		    			mVideoView.setOnErrorListener(this);
		    			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	    					@Override
	    		            public void onPrepared(MediaPlayer mp) {
	    						if (!mNowPaused) {
	    							calStreamBegan = Calendar.getInstance();
	    				        	PrefStore ps = new PrefStore(getApplicationContext());
	    					       	ps.PutCalendar("StreamBegan", calStreamBegan);
	    					       	spinnerView.setVisibility(View.INVISIBLE);
	    							mVideoView.start();
	    						}
	    					}
		    			});
		    			mVideoView.setVideoURI(Uri.parse(sChan));
		    			mVideoView.requestFocus();
		        	} else {
		    			// When casting was chosen nothing plays locally; ProgInfoDownloader starts
		    			// the cast once the program info arrives.
		    			final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);
		    			spinnerView.setVisibility(View.INVISIBLE);
		        	}
        		} else {
			    	// This onResume() is coming from a fling stop, restore
	        		sChanCode = ps.GetString("ChanCode");
	        		sDisplayTime = ps.GetString("DisplayTime");
		       		sProgName = ps.GetString("ProgName");
		        	sProgDesc = ps.GetString("ProgDesc");
		        	sChanName = ps.GetString("ChanName");
		        	sDayName = ps.GetString("DayName");
		        	sTimeStamp = ps.GetString("TimeStamp");
		    		calStreamBegan = ps.GetCalendar("StreamBegan");
		    		calPauseBegan = ps.GetCalendar("PauseBegan");
        		}
        	}
        	
        	// The buttons follow NowPaused: paused shows Play, playing shows Pause.
        	if (mNowPaused) {
        		btnPause.setVisibility(View.GONE);
        		btnPlay.setVisibility(View.VISIBLE);
        		ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);
        		spinnerView.setVisibility(View.INVISIBLE);
        	} else {
        		btnPause.setVisibility(View.VISIBLE);
        		btnPlay.setVisibility(View.GONE);
        	}
        	
    		// Fetches the channel info that fills the toast, the VCR panel and the cast metadata.
    		MakeTheToast(sChanCode);

    	} else {
    	    Toast.makeText( getApplicationContext(), "Unable to play video. Please restart this device, and try again.", Toast.LENGTH_LONG ).show();
    	}

   		// Registered on every resume and removed in onPause, so session events arrive only while
   		// the activity is in the foreground.
   		mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
        	updatePlaybackLocation(PlaybackLocation.LOCAL);
        }

        // The receiver is playing, so no local buffering spinner is needed.
        if (mCastInProgress) {
        	ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);
        	spinnerView.setVisibility(View.INVISIBLE);
        }
        
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu, Enter, D-pad centre and Space show the VCR panel. Previous, rewind and channel
		// down skip back 2 minutes, while next, fast-forward and channel up skip forward 2. Stop
		// ends playback and closes the activity.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				ShowVCR();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				scrubVideo(-2);
				break;
				
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_CHANNEL_UP:
				scrubVideo(2);
				break;
				
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				ShowVCR();
				break;
				
			case KeyEvent.KEYCODE_MEDIA_STOP:
				if (mVideoView != null && mVideoView.isPlaying()) {
					mVideoView.stopPlayback();				
				}
				finish();
				break;
			
			default:
				return super.onKeyDown(keyCode, event);	
		}
		// Every key handled by a case is reported as consumed.
		return true;
	}

    private void MakeTheToast(String sChan) {
        mProgInfoDownloader = new ProgInfoDownloader();
        // The channel code is sent as a query parameter; the null second argument means no cookie
        // header is added.
        String sUrl = "http://www.streamhost.example/rayon/GtvGetOneChan.aspx?chan=" + sChan;
        mProgInfoDownloader.execute(new String[] {sUrl, null});
    }
    
	@Override
	public void onClick(View vw) {
		// Every button hides the VCR panel first; Pause and Play also swap which of the two is
		// visible.
		switch(vw.getId()) {
			case R.id.btnPause:
				vcrLL.setVisibility(View.GONE);
	    		btnPause.setVisibility(View.GONE);
	    		btnPlay.setVisibility(View.VISIBLE);
				// While casting, the receiver is paused, PauseBegan and the NowPaused preference
				// are recorded, and the panel is shown again.
				if (mCastInProgress) {
					RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
	    			if (remoteMediaClient != null) {
				        remoteMediaClient.pause();
				        calPauseBegan = Calendar.getInstance();
				        PrefStore ps = new PrefStore(getApplicationContext());
				       	ps.PutCalendar("PauseBegan", calPauseBegan);
				       	ps.PutBoolean("NowPaused", true );
				        vcrLL.setVisibility(View.VISIBLE);
	    			}
				} else {
			        // Local playback is stopped rather than paused, because resuming rebuilds the
			        // URL from a new timestamp; if nothing is playing, no pause is recorded.
			        if (mVideoView != null && mVideoView.isPlaying()) {
				        mVideoView.stopPlayback();
				        calPauseBegan = Calendar.getInstance();
				        PrefStore ps = new PrefStore(getApplicationContext());
				       	ps.PutCalendar("PauseBegan", calPauseBegan);
				       	ps.PutBoolean("NowPaused", true);
			        }
				}
				break;
			case R.id.btnPlay:
				vcrLL.setVisibility(View.GONE);
	    		btnPause.setVisibility(View.VISIBLE);
	    		btnPlay.setVisibility(View.GONE);
	    		// Cleared before resuming so the onPrepared listener will start the reloaded
	    		// stream.
	    		mNowPaused = false;
				resumeIfPaused();
				break;
			case R.id.btnUp2:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(2);
				break;
			case R.id.btnUp15:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(15);
				break;
			case R.id.btnUp30:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(30);
				break;
			case R.id.btnDown2:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(-2);
				break;
			case R.id.btnDown15:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(-15);
				break;
			case R.id.btnDown30:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(-30);
				break;
			default:
				break;
		}
	}
	
	private void resumeIfPaused() {
        // Example: a program at 20:00 that began streaming at 21:00:00 and was paused at 21:12:30
        // gets 750000 ms added, giving 20:12:30, which formats back to 20:12, since the pattern
        // drops seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        Calendar progCal = Calendar.getInstance(); // create a Calendar from our program timestamp
        try {
			progCal.setTime(sdf.parse(sTimeStamp)); // our program time
		} catch (ParseException p) {
			// A timestamp that won't parse leaves everything unchanged, although the buttons have
			// already been swapped.
			return;
		}

		long lnPauseBegan, lnStreamBegan;
		
		try {
			// Throws when either calendar was never set or restored, in which case the message is
			// shown and nothing reloads.
			lnPauseBegan = calPauseBegan.getTimeInMillis();
			lnStreamBegan = calStreamBegan.getTimeInMillis();
		} catch (Exception x) {
 			Toast.makeText(this, "Something went wrong. Please restart app and try again.", Toast.LENGTH_LONG).show();
			return; // calendars not properly initialised
		}
		
		// Played time is pause moment minus stream start; the cast to int holds for spans below
		// about 24.8 days.
		long lnPlayDuration = lnPauseBegan - lnStreamBegan;
		progCal.add(Calendar.MILLISECOND, (int) lnPlayDuration); // the wayback machine
		Date dtProg = progCal.getTime();
		sTimeStamp = sdf.format(dtProg);

		PrefStore ps = new PrefStore(getApplicationContext());
    	ps.PutString("TimeStamp", sTimeStamp );

		String sChanURL = makeChanURL();
        // For casting, the flag is cleared so playToCastDevice sends a fresh load, and StreamBegan
        // is reset to now.
        if (mPlayBackCast) {
			mCastInProgress = false;
        	ps.PutBoolean("CastInProgress", false );
			playToCastDevice();
	        calStreamBegan = Calendar.getInstance();
	       	ps.PutCalendar("StreamBegan", calStreamBegan);
	    	vcrLL.setVisibility(View.VISIBLE);
        } else {
			final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);
        	// The spinner stays up until onPrepared hides it.
        	spinnerView.setVisibility(View.VISIBLE);
        	
        	// onCompletion nulls the view, so it is looked up and wired again when needed.
        	if (mVideoView == null) {
        		mVideoView = (VideoView) findViewById(R.id.PlaybackVideoview);
    			mVideoView.setOnCompletionListener(this);
    			mVideoView.setOnErrorListener(this);
    			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
		            public void onPrepared(MediaPlayer mp) {
						if (!mNowPaused) {
							calStreamBegan = Calendar.getInstance();
				        	PrefStore ps = new PrefStore(getApplicationContext());
					       	ps.PutCalendar("StreamBegan", calStreamBegan);
					       	spinnerView.setVisibility(View.INVISIBLE);
							mVideoView.start();
						}
					}
    			});
        	}
        	
    		// Any current stream is stopped before the new URI is set.
    		if (mVideoView.isPlaying()) {
    			mVideoView.stopPlayback();
    		}
	        mVideoView.setVideoURI(Uri.parse(sChanURL));
	        mVideoView.requestFocus();
        }
        // Playing again, so later skips measure from StreamBegan rather than PauseBegan.
        ps.PutBoolean("NowPaused", false);
	}
	
	/**
	 * Each skip moves the program timestamp by the time already played plus iScrubMins minutes,
	 * then reloads the stream from there. Example: five minutes into a 20:00 program,
	 * scrubVideo(-2) gives 20:03.
	 */
	private void scrubVideo(int iScrubMins) {
		// if the play button is showing, switch back to the pause button
		if (btnPlay.getVisibility() == View.VISIBLE) {
			btnPlay.setVisibility(View.GONE);
			btnPause.setVisibility(View.VISIBLE);
		}
		
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        Calendar progCal = Calendar.getInstance(); // create a Calendar from our program timestamp
        try {
			progCal.setTime(sdf.parse(sTimeStamp)); // our program time
		} catch (ParseException p) {
			return;
		}

		long lnStreamBegan, lnPlayDuration;
        PrefStore ps = new PrefStore(getApplicationContext());
        // The preference, not mNowPaused, is checked because a pause records only the preference.
        if (ps.GetBoolean("NowPaused")) {
			long lnPauseBegan = calPauseBegan.getTimeInMillis();
			lnStreamBegan = calStreamBegan.getTimeInMillis();
			lnPlayDuration = lnPauseBegan - lnStreamBegan;
			// While paused, the played time stops at PauseBegan, so skipping measures from the
			// pause moment instead of now.
			progCal.add(Calendar.MILLISECOND, (int) lnPlayDuration + (iScrubMins * 60 * 1000)); // the wayback machine
        } else {
        	Calendar calTimeNow = Calendar.getInstance();
			long lnTimeNow = calTimeNow.getTimeInMillis();
			// Before the stream has been prepared or cast, nothing has played yet.
			lnStreamBegan = (calStreamBegan != null) ? calStreamBegan.getTimeInMillis() : lnTimeNow;
			lnPlayDuration = lnTimeNow - lnStreamBegan;
			progCal.add(Calendar.MILLISECOND, (iScrubMins * 60 * 1000) + (int) lnPlayDuration); // the wayback machine
        }
        
		Date dtProg = progCal.getTime();
		sTimeStamp = sdf.format(dtProg);

     	ps.PutString("TimeStamp", sTimeStamp );
		String sChanURL = makeChanURL();
        // The reload steps mirror resumeIfPaused: reload the receiver when casting, otherwise
        // reload the VideoView.
        if (mPlayBackCast) {
			mCastInProgress = false;
        	ps.PutBoolean("CastInProgress", false );
			playToCastDevice();
	        calStreamBegan = Calendar.getInstance();
	       	ps.PutCalendar("StreamBegan", calStreamBegan);
	    	vcrLL.setVisibility(View.VISIBLE);
        } else {
			final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);
        	spinnerView.setVisibility(View.VISIBLE);
        	
        	if (mVideoView == null) {
        		mVideoView = (VideoView) findViewById(R.id.PlaybackVideoview);
    			mVideoView.setOnCompletionListener(this);
    			mVideoView.setOnErrorListener(this);
    			// This listener starts playback without checking mNowPaused, because a skip always
    			// resumes playing.
    			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
		            public void onPrepared(MediaPlayer mp) {
							calStreamBegan = Calendar.getInstance();
				        	PrefStore ps = new PrefStore(getApplicationContext());
					       	ps.PutCalendar("StreamBegan", calStreamBegan);
					       	spinnerView.setVisibility(View.INVISIBLE);
							mVideoView.start();
					}
    			});
        	}
        	
    		if (mVideoView.isPlaying()) {
    			mVideoView.stopPlayback();
    		}
	        mVideoView.setVideoURI(Uri.parse(sChanURL));
	        mVideoView.requestFocus();
        }
        // A skip always leaves playback running, so the paused state is cleared.
        ps.PutBoolean("NowPaused", false);

        // Builds the message, for example -15 gives "Back 15 minutes" and 1 gives "Forward 1
        // minute".
        String sDirection = "Forward ";
        int iAmount = iScrubMins;
        if (iScrubMins < 0) {
    		sDirection = "Back ";
    		iAmount = iScrubMins * -1;
        }
        String sUnit = " minute";
        if (iAmount != 1) {
        	sUnit += "s";
        }
        Toast.makeText( getApplicationContext(), sDirection + Integer.toString(iAmount) + sUnit, Toast.LENGTH_LONG ).show();
	}
	
    private void fireLongToast() {
    	// Shows the shared toast five times, 1850 ms apart, on a new thread; any exception ends
    	// the loop early.
    	Thread t = new Thread() {
    		public void run() { 
    			int count = 0;
    			while (true) { 
    				try { 
    					toast.show();
    					sleep(1850);
    					count++;
    					if (count >= 5) { break; }
    				} catch (Exception e) { 
    					break; 
    				} 
    			}
    		}
    	};
    	t.start();
    }
    
    private String makeChanURL() {
		String sChan, sUrlRoot;
		sUrlRoot = "https://www.streamhost.example/rayon/variantPBA/";
		// The path is root, channel code, device token, program timestamp and the playlist name,
		// so the token and timestamp must be set first.
		sChan = sUrlRoot + sChanCode + "/" + sDevToken + "/" + sTimeStamp + "/var.m3u8";
		return sChan;
    }
    
    private boolean GetToken() {
    	boolean bGotToken = false;
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Succeeds only when the TokenAC preference exists and is non-empty, and it caches the
        // value in sDevToken either way.
        if (myPrefs.contains("TokenAC")) {
        	sDevToken = myPrefs.getString("TokenAC", "");
        	if (sDevToken.length() >= 1) { bGotToken = true; }
        }
        return bGotToken;
    }
    
	public void onCompletion(MediaPlayer mp) {
		// Playback has finished, set to null for possible go back later, then exit
		mVideoView = null;
		// End of stream closes the player.
		finish();
	}
	
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes the player report completion, so any playback error also finishes
		// the activity.
		return false; // pass the error onto onCompletion()
	}

	public boolean IsTablet() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Converts pixels to density-independent units. Example: 1920×1080 at density 2.0 gives
		// 960×540, which counts as a tablet because the width is at least 700.
		int iWidth = (int)(metrics.widthPixels / metrics.density);
		int iHeight = (int)(metrics.heightPixels/ metrics.density);
		
		return (iWidth >= 700 || iHeight >= 700);
	}
	
    private class ProgInfoDownloader extends AsyncTask<String, Void, String> {
        private String mUrl;
        
        @Override
        protected String doInBackground(String... params) {
            // Fetches the URL in params[0] and returns the body with its lines joined, or null for
            // a non-200 status, no body or any exception.
            AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = params[0];
            String result = null;
            HttpGet getRequest = new HttpGet(mUrl);
            
            // A second, non-null parameter is sent as the cookie header.
            if (params.length > 1) {
            String cookie = params[1];
                if (cookie != null) {
                    getRequest.setHeader("cookie", cookie);
                }
            }

            try {
                HttpResponse response = client.execute(getRequest);
                
                // Check the response status code
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return null;
                }
                
                // Extract the response entity
                HttpEntity entity = response.getEntity();
                
                if (entity == null) {
                    return null;
                }
                
                // Read the content stream
                InputStream inputStream = null;
                try {
                	inputStream = entity.getContent();
                	BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                	StringBuilder total = new StringBuilder();
                	String line;
                	// readLine strips the line breaks, so lines are joined with no separator.
                	while ((line = r.readLine()) != null) {
                	    total.append(line);
                	}
                	inputStream.close();
                	client.close();
                	result = total.toString();
                 } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            } catch (IOException e) {
                getRequest.abort();
                return null;
            } catch (IllegalStateException e) {
                getRequest.abort();
                return null;
            } catch (Exception e) {
                getRequest.abort();
                return null;
            } finally {
                // The client is closed on every path, including the early returns.
                if (client != null) { client.close(); }
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(final String sProgData) {
            if (sProgData == null) {
                return;
            }
            // The body must be tilde separated; only the first field, the channel icon URL, is
            // used.
            if (!sProgData.contains("~")) {
            	// not the expected tilde separated string, leave now
            	return;
            }
            
            if (sProgData != null) {
              	try {
                    String[] arProgInfo = sProgData.split("~");

	            	LayoutInflater inflater = getLayoutInflater();
		
					// The toast layout and the on-screen panel are filled with the same icon, day
					// name, title and description.
					View layout = inflater.inflate(R.layout.chan_playback_toast, (ViewGroup) findViewById(R.id.toastOuter));
					final ImageView image = (ImageView) layout.findViewById(R.id.toastThumb);
	
					// sChanIconURL is kept for the cast metadata
	                sChanIconURL = arProgInfo[0];
					// The icon URL is also kept for the cast metadata.
					ImageLoader.getInstance().displayImage(sChanIconURL, image);
					ImageView imageVCR = (ImageView) findViewById(R.id.toastPlaybackThumb);
					ImageLoader.getInstance().displayImage(sChanIconURL, imageVCR);
	
					TextView textDayName = (TextView) layout.findViewById(R.id.toastDayName);
		    		textDayName.setText(sDayName);
					TextView textPlaybackDayName = (TextView) findViewById(R.id.toastPlaybackDayName);
		    		textPlaybackDayName.setText(sDayName);
	
					TextView textTitle = (TextView) layout.findViewById(R.id.toastTitle);
					textTitle.setText(sDisplayTime + "  " + sProgName);
					TextView textPlaybackTitle = (TextView) findViewById(R.id.toastPlaybackTitle);
					textPlaybackTitle.setText(sDisplayTime + "  " + sProgName);
	
					TextView textSubtitle = (TextView) layout.findViewById(R.id.toastSubtitle);
					textSubtitle.setText(sProgDesc);
					TextView textPlaybackSubtitle = (TextView) findViewById(R.id.toastPlaybackSubtitle);
					textPlaybackSubtitle.setText(sProgDesc);
	
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					// The inflated layout becomes the toast's view.
					toast.setView(layout);
					
					ShowVCR();

					// if we are casting, we have the above to show a nice icon and text etc
					if (mPlayBackCast) {
						// Casting starts only after the info arrives, so the receiver gets the
						// channel icon rather than the fallback logo.
						playToCastDevice();
					}
              	}
              	catch (Exception e) {}
            }
        }
    }
    
    private void ShowVCR() {
		// removeCallbacks for existing process
    	vcrHandler.removeCallbacks(vcrRunnable);
		vcrLL.setVisibility(View.VISIBLE);
		// While casting the panel stays up, because it is the only control for the receiver.
		if (!mPlayBackCast) {
			// Trigger the task to hide the vcr after six seconds
			vcrHandler.postDelayed(vcrRunnable, 6000); 
		}
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bHandled = false;
		float fNowX, fNowY, fMargin = (float)100.0;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			fStartX = event.getX();
			fStartY = event.getY();
			bHandled = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			fNowX = event.getX();
			fNowY = event.getY();
			if (GetDiff(fStartX, fNowX) > fMargin || GetDiff(fStartY, fNowY) > fMargin) {
				bMoving = true;
			}
			bHandled = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (bMoving) {
				fNowX = event.getX();
				fNowY = event.getY();
				if (GetDiff(fStartX, fNowX) > fMargin || GetDiff(fStartY, fNowY) > fMargin) {
					if (fNowX < fStartX) {
						// Left and right swipes count only when the vertical distance exceeds the
						// horizontal one; mostly horizontal swipes do nothing.
						if (GetDiff(fStartX, fNowX) < GetDiff(fStartY, fNowY)) {
							if (GetDiff(fStartY, fNowY) > fMargin && fNowY < fStartY) {
								if (!mCastInProgress) {
									if (mVideoView != null) {
										if (mVideoView.isPlaying()) {
											mVideoView.stopPlayback();
										}
									}
									finish();
								}
							} else if (GetDiff(fStartY, fNowY) > fMargin && fNowY > fStartY) {
								ShowVCR();
							}
						}
					} else if (fNowX > fStartX) {
						if (GetDiff(fStartX, fNowX) < GetDiff(fStartY, fNowY)) {
							if (GetDiff(fStartY, fNowY) > fMargin && fNowY < fStartY) {
								if (!mCastInProgress) {
									if (mVideoView != null) {
										if (mVideoView.isPlaying()) {
											mVideoView.stopPlayback();
										}
									}
									finish();
								}
							} else if (GetDiff(fStartY, fNowY) > fMargin && fNowY > fStartY) {
								ShowVCR();
							}
						}
					} else {
						if (GetDiff(fStartY, fNowY) > fMargin && fNowY < fStartY) {
							if (!mCastInProgress) {
								if (mVideoView != null) {
									if (mVideoView.isPlaying()) {
										mVideoView.stopPlayback();
									}
								}
								finish();
							}
						} else if (GetDiff(fStartY, fNowY) > fMargin && fNowY > fStartY) {
							ShowVCR();
						}
					}
				}
			} else {
				ShowVCR();
			}
			// Gesture state is reset so the next ACTION_DOWN starts a fresh gesture.
			bMoving = false;
			fStartX = (float)1000000000.0;
			fStartY = (float)1000000000.0;
			bHandled = true;
		}
		return bHandled;
	}
	
	float GetDiff(float fOne, float fTwo) {
		// Returns the absolute difference, for example 300 and 120 give 180 in either order.
		float fRet = (float)0.0;
		if (fOne < fTwo) {
			fRet = fTwo - fOne;
		} else {
			fRet = fOne - fTwo;
		}
		return fRet;
	}
}
