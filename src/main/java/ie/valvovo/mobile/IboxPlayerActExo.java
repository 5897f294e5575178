/*
 * Plays a list of HLS channels full screen with ExoPlayer and lets the user surf between them by
 * swipe or by remote keys. onCreate reads a stored device token plus the channel list and start
 * index from the intent, and builds the stream URL; the lifecycle callbacks then create and
 * release the player, saving position, window and play-when-ready in fields so a rebuilt player
 * can resume. A channel switch moves iPosition, rebuilds the URL and prepares a new source on the
 * live player, then starts a background request for programme info shown in a custom toast. The
 * static allowTap flag is shared between that download task and the touch handler, blocking the
 * tap hint while a download runs.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Playback goes through ExoPlayer; the MediaPlayer callbacks implemented below only act if some
 * MediaPlayer reports to this activity.
 */
public class IboxPlayerActExo extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String TAG = "iboxPlayerAct";
	
	/**
	 * Index into arChans of the channel now playing; the channel-switch methods wrap it around at
	 * both ends.
	 */
	public int iPosition;
	/**
	 * Channel ids from the "chans" extra; each one is put into the stream URL path and into the
	 * programme-info query.
	 */
	public String[] arChans;
	
	/**
	 * Read from the "TokenAC" preference; it is non-empty whenever onCreate went on to build
	 * sChan.
	 */
	private String sDevToken;
	/**
	 * Stays null when no token was found, and onStart and onResume check that before building a
	 * player.
	 */
	private String sChan;

	private final ImageDownloader mDownload = new ImageDownloader();
	private ProgInfoDownloader mProgInfoDownloader;	
	private Toast toast, controlToast;
	/**
	 * Static, so every instance shares it; false while a programme-info download is in flight.
	 */
	private static boolean allowTap = true;
	/**
	 * Sentinel start points far outside any screen, put back after each ACTION_UP.
	 */
	float fStartX = 1000000000;
	float fStartY = 1000000000;
	/**
	 * Set once a move strays more than 100 px from the start point, and read at ACTION_UP to tell
	 * a swipe from a tap.
	 */
	boolean bMoving = false;

    private PlayerView playerView;
    private SimpleExoPlayer player;

    /**
     * releasePlayer saves these and initializePlayer applies them to a new player; initValues
     * starts them at play, window 0, position 0.
     */
    private boolean playWhenReady;
    private int currentWindow;
    private long playbackPosition;

    private ProgressBar loading;
    private ImageButton backButton;
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toast =  new Toast(getApplicationContext());
        controlToast =  new Toast(getApplicationContext());

        setContentView(R.layout.exo_player);
    	// Without a token the extras are never read and sChan stays null, so no player is ever
    	// built and only the message shows.
    	if (this.GetToken()) {
    		Bundle extras = getIntent().getExtras();
    		// The launching intent must carry "position" and "chans"; extras is used with no null
    		// check.
    		iPosition = extras.getInt("position");
    		arChans = extras.getStringArray("chans");
    		sChan = this.makeChanURL();

            setUI();
            initValues();
    		
    		// Show "toast" popup additional Toast stuff            
    		MakeTheToast(arChans[iPosition]);
    	}
    	else
    		Toast.makeText(getApplicationContext(), "Unable to play video. Please restart this device, and try again.", Toast.LENGTH_LONG).show();     
    }
    
    @SuppressWarnings("deprecation")
    private void setUI() {
    	playerView = (PlayerView)findViewById(R.id.exo_video_view);
        loading = (ProgressBar) findViewById(R.id.exo_loading);
		backButton = (ImageButton) findViewById(R.id.exo_back);
		// releasePlayer runs first so the player is freed before the activity closes.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				releasePlayer();
				finish();
			}
		});

        playerView.setControllerAutoShow(false);
        hideSystemUi();
    }

    private void initValues() {
        playWhenReady = true;
        currentWindow = 0;
        playbackPosition = 0;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Above API 23 the player lives from onStart to onStop. At 23 and below it lives from
        // onResume to onPause. Each pair must stay matched with its opposite. Without a token
        // onCreate made no channel URL, so there is nothing to play.
        if (Util.SDK_INT > 23 && sChan != null) {
            initializePlayer(Uri.parse(sChan));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // At API 23 and below this is where the player is built; above 23 it only builds one if
        // none exists yet.
        if (sChan != null && (Util.SDK_INT <= 23 || player == null)) {
            initializePlayer(Uri.parse(sChan));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Util.SDK_INT <= 23) {
			releasePlayer();
        }
        // Both toasts are cancelled on every pause so channel info does not linger over another
        // screen.
        toast.cancel();
        controlToast.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }


    /**
     * Called from onStart, onResume and both channel-switch methods; whether player is null
     * decides which branch runs.
     */
    private void initializePlayer(Uri mediaSourceUri) {
        // A new player gets its listener, touch handler and saved state only once. A channel
        // switch on an existing player skips straight to preparing the new source, from its
        // default position; a rebuilt player resumes at the saved position.
        boolean bResetPosition = true;
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            // Of these callbacks only onPlayerStateChanged acts; the rest are empty.
            player.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) { }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

                @Override
                public void onLoadingChanged(boolean isLoading) { }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The screen is kept on for every state, then released again for idle and
                    // ended.
                    playerView.setKeepScreenOn(true);
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            playerView.setKeepScreenOn(false);
                            break;
                        case Player.STATE_BUFFERING:
                            loading.setVisibility(View.VISIBLE);
                            break;
                        case Player.STATE_READY:
                            loading.setVisibility(View.GONE);
                            // Full-screen flags are applied again each time playback becomes
                            // ready.
                            hideSystemUi();
                            break;
                        case Player.STATE_ENDED:
                            playerView.setKeepScreenOn(false);
                            break;
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) { }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

                @Override
                public void onPlayerError(ExoPlaybackException error) { }

                @Override
                public void onPositionDiscontinuity(int reason) { }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

                @Override
                public void onSeekProcessed() { }
            });
            // Sorts a gesture by start and end points. Example: down at (500,300), up at
            // (200,320): dx 300 beats dy 20 and X went down, so GoUpAChan runs.
            playerView.setOnTouchListener( new View.OnTouchListener() {
                @SuppressWarnings("deprecation")
				public boolean onTouch( View v, MotionEvent ev){
	                // Returning true on DOWN makes the view keep delivering the MOVE and UP events
	                // of the same gesture.
	                if( ev.getAction()==MotionEvent.ACTION_DOWN ){
	                	fStartX=ev.getX();
	                	fStartY=ev.getY();
	                	return true;
	                }
					else if (ev.getAction()== MotionEvent.ACTION_MOVE)
					 {
					   float X = ev.getX();
					   float Y = ev.getY();
					   // Crossing 100 px on either axis at any moment marks the gesture as a
					   // swipe, even if it ends near the start.
					   if( GetDiff(fStartX, X) > 100 || GetDiff(fStartY, Y) > 100 )
						   bMoving = true;
					   return true;
					 }
	                else if( ev.getAction()==MotionEvent.ACTION_UP ){

	                	if (bMoving) {

						   float X = ev.getX();
						   float Y = ev.getY();
						   
						   // only the start point and the last point are compared
						   if( GetDiff(fStartX, X) > 100 || GetDiff(fStartY, Y) > 100 ) {
							   if (X < fStartX) 
							   { // left
								   // Vertical distance beats horizontal, so this is up or down.
								   // Example: down at (500,300), up at (450,100): dx 50, dy 200, Y
								   // went up, so the activity finishes.
								   if ( GetDiff(fStartX, X) < GetDiff(fStartY, Y) ) {
									   // up or down
									   if (GetDiff(fStartY, Y) > 100 && Y < fStartY)
									   {
										   finish();
									   }
									   else if (GetDiff(fStartY, Y) > 100 && Y > fStartY)
									   {
										   MakeTheToast(arChans[iPosition]);
									   }
								   }
								   else
								   {
									   // A leftward swipe moves to the next channel in the list.
									   GoUpAChan();
								   }
							   }
							   else if (X > fStartX)
							   {
								   if ( GetDiff(fStartX, X) < GetDiff(fStartY, Y) ) {
									   // up or down
									   if (GetDiff(fStartY, Y) > 100 && Y < fStartY)
									   {
										   finish();
									   }
									   else if (GetDiff(fStartY, Y) > 100 && Y > fStartY)
									   {
										   MakeTheToast(arChans[iPosition]);
									   }
								   }
								   else
								   {
									   // A rightward swipe moves to the previous channel in the
									   // list.
									   GoDownAChan();
								   }			   						      
							   }
							   else
							   { // no left or right, so must be up or down
								   // Reached only when X equals fStartX exactly.
								   if (GetDiff(fStartY, Y) > 100 && Y < fStartY)
								   {
									   finish();
								   }
								   else if (GetDiff(fStartY, Y) > 100 && Y > fStartY)
								   {  
									   MakeTheToast(arChans[iPosition]);
								   }
							   }				   
						   }

	                	}
	                	else
	                	{
	                		// A gesture that never moved 100 px counts as a tap and shows the
	                		// usage hint, unless a download has cleared allowTap.
	                		if (allowTap)
	                		{
	                			try
	                			{
	                				toast.cancel();
			                		controlToast.cancel();
			        	        	Toast.makeText(getApplicationContext(), 
			        	        				   "Drag LEFT/RIGHT to surf, UP to stop playback, DOWN to see channel info.",
			        	        				   Toast.LENGTH_LONG).show();
	                			}
	                			catch (Exception e)
	                			{
	                				Log.i("OnTouch Error", e.getMessage());
	                			}
	                		}
	                	}
	                	// Resetting here keeps one gesture's state from leaking into the next.
	                	bMoving = false;
	                	fStartX=1000000000;
	                	fStartY=1000000000;
	                    return true;
	                }
					// Actions other than DOWN, MOVE and UP are not consumed.
					return false;
                }
            });
            playerView.setPlayer(player);
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindow, playbackPosition);
            // The saved position is kept only when it is non-zero. Example: 0 ms gives true, so
            // prepare starts at the default position; 42000 ms gives false and keeps the seek
            // above.
            bResetPosition = (playbackPosition == 0);
        }
        MediaSource mediaSource = buildMediaSource(mediaSourceUri);
        // The third argument, false, keeps the player's state rather than resetting it.
        player.prepare(mediaSource, bResetPosition, false);
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Each source gets a new factory using the "TvApp" user agent and the shared bandwidth
        // meter; the HLS factory expects the URL to point at a playlist, as makeChanURL builds.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "TvApp"), BANDWIDTH_METER);

        return new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
    }

	private void releasePlayer() {
        if (player != null) {
            // State is read before release so the next initializePlayer can resume; nulling player
            // tells the lifecycle checks to rebuild.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    private void hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars, and they come back only
        // briefly after an edge swipe.
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
	    	// The stop key closes the player screen, as an upward swipe does.
	    	finish();
	    	return true;
	    }
	    // MEDIA_NEXT and MEDIA_FAST_FORWARD also go up
	    if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
	    	GoUpAChan();
	    	return true;
	    }
	    // MEDIA_PREVIOUS and MEDIA_REWIND also go down
	    if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
	    	GoDownAChan();
	    	return true;
	    }
		// ENTER, DPAD_CENTER, SPACE and MENU show the channel info
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER) {
			// arChans is null when onCreate found no token, so this check avoids indexing it.
			if (arChans != null) MakeTheToast(arChans[iPosition]);
	    	return true;
		}
		// Any other key gets the default Activity handling.
		return super.onKeyDown(keyCode, event);
	}

	/////////////////////////////////////////////////////////////////////
	// any other general methods
	/////////////////////////////////////////////////////////////////////
	private void GoDownAChan() {
    	// At least two channels are needed; from index 0 of 5 it wraps to 4.
    	if (arChans != null && arChans.length > 1) {
    		if (iPosition <= 0)
    			iPosition = arChans.length - 1; 
    		else
    			iPosition = iPosition - 1;
    		// The spinner shows at once and is hidden by the listener on STATE_READY.
    		loading.setVisibility(View.VISIBLE);
    		sChan = makeChanURL();
    		// The player already exists here, so initializePlayer only prepares the new source
    		// from its default position.
    		initializePlayer(Uri.parse(sChan));
    		MakeTheToast(arChans[iPosition]);
    	}    			
	}
	
	private void GoUpAChan() {
    	if (arChans != null && arChans.length > 1) {
    		// From index 4 of 5 it wraps to 0.
    		if ((iPosition+1) >= arChans.length)
    			iPosition = 0; 
    		else
    			iPosition = iPosition + 1;
    		loading.setVisibility(View.VISIBLE);
    		sChan = makeChanURL();
    		initializePlayer(Uri.parse(sChan));
    		MakeTheToast(arChans[iPosition]);
    	}  
	}
	
	private void MakeTheToast(String Chan) {
		// The channel id is sent as the chan query parameter.
		String sToastURL = "https://www.stream-host.example/rayon/GtvGetOneChan.aspx?chan=" + Chan;
		toast.cancel();
		controlToast.cancel();
		mProgInfoDownloader = new ProgInfoDownloader();
		// The second argument fills the cookie slot; null means no cookie header is sent.
		mProgInfoDownloader.execute(sToastURL, null);
	}
	
	/**
	 * Calls show five times 1850 ms apart, so each LONG showing is renewed before it ends; an
	 * exception stops the loop early.
	 */
	private void fireLongToast() {
		new Thread() {
			public void run() {
				int x = 0;
		        while(x < 5) {
		        	try {
		        		toast.show();   // Toast show for LONG_DELAY = 3.5 seconds
		        		sleep(1850);
		        		x++;
		        	} catch (Exception e) {
		        		break;
		        	}
		        }
			}
		}.start();
	}
	
	/////////////////////////////////////////////////////////////////////
	// Make the URL needed for start vid and surfing
	/////////////////////////////////////////////////////////////////////
	private String makeChanURL() {
		// The channel id and device token make up two path segments of the playlist URL.
		return "https://www.stream-host.example/rayon/variantAND/" + arChans[iPosition] + "/" + sDevToken + "/var.m3u8";
	}
	
	/////////////////////////////////////////////////////////////////////
	// Get token
	/////////////////////////////////////////////////////////////////////
	private boolean GetToken() {
		boolean bGotToken = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// A token counts only if the key exists and the stored string has at least one character.
    	if (prefs.contains("TokenAC")) {  
    		// we have a stored Token, so save it now
    		sDevToken = prefs.getString("TokenAC","");
    		if (sDevToken.length() >= 1)
    			bGotToken = true;
       	}	
		
		return bGotToken;
	}
	
	@Override
    public void onCompletion(MediaPlayer mp) {
			// Drops the view reference, then closes the activity.
			playerView = null;
			this.finish();
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false tells MediaPlayer the error was not handled, so it goes on to call
		// onCompletion.
		return false;
	}

	
	public boolean IsTablet() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: 1280x720 px at density 2.0 gives 640x360 dp, below 700 on both axes, so not a
		// tablet.
		int widthInDp = (int)((metrics.widthPixels) / metrics.density);
		int heightInDp = (int)((metrics.heightPixels) / metrics.density);
		int minTabletDp = 700;
		if (widthInDp >= minTabletDp || heightInDp >= minTabletDp) {
			return true;
		}
		return false;
	}
	
	/**
	 * Absolute difference between two coordinates; the swipe tests compare it against 100 px.
	 */
	float  GetDiff(float fFirst, float fLast)
	{
	   if( fFirst < fLast )
		   return (fLast - fFirst);	   	
	   else
		   return (fFirst - fLast);	   
	}
	
	/////////////////////////////////////////////////////////////////////
	// Get Prog Info from server
	/////////////////////////////////////////////////////////////////////	
	private class ProgInfoDownloader extends AsyncTask<String, Void, String> {
		/**
		 * Set from the first parameter on each run.
		 */
		private String mUrl;
	    
		@Override
	    protected String doInBackground(String... params) {	      
	        // A new client for each request; the outer finally closes it on every path.
	        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");	
	        mUrl = params[0];	        
	        final HttpGet getRequest = new HttpGet(mUrl);
	        
	        // The optional second parameter is a raw cookie header value.
	        if (params.length > 1) {
	        	String cookieString = params[1];
	            if (cookieString != null)
	            	getRequest.setHeader("cookie", cookieString);
	        }
	        
	        try {
	            HttpResponse response = client.execute(getRequest);
	            final int statusCode = response.getStatusLine().getStatusCode();
	            // Any status other than 200 gives null, so no toast is shown.
	            if (statusCode != HttpStatus.SC_OK) {	// receiving bad response
	                return null;
	            }        
	            final HttpEntity entity = response.getEntity();
	            if (entity != null) {
	                InputStream inputStream = null;
	                try {
	                    inputStream = entity.getContent();	                    
	                    BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));	                    
	                    StringBuilder sb = new StringBuilder();	                    
	                    String line = null;
	                    
	                    // Lines are joined with no separator, so line breaks in the reply are
	                    // lost.
	                    while ( (line = bReader.readLine()) != null) {
	                        sb.append(line);	                        
	                    }	                    
	                    inputStream.close();
	                    client.close();	                    
	                    return sb.toString();
	                    
	                } finally {
	                    if (inputStream != null) {
	                        inputStream.close();
	                    }
	                    // Consuming the entity lets the connection be released even after a read
	                    // failure.
	                    entity.consumeContent();
	                }
	            }
	        } catch (IOException e) {
	            // Any failure aborts the request and falls through to return null.
	            getRequest.abort();
	        } catch (IllegalStateException e) {
	            getRequest.abort();
	        } catch (Exception e) {
	            getRequest.abort();
	        } finally {
	            if (client != null) {
	                client.close();
	            }
	        }	        
	        return null;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Runs on the UI thread before the download, so taps stop showing the hint from this
	        // point.
	        allowTap = false;
	    }
	
	    @Override
	    protected void onPostExecute(final String response) {
	    	// The reply must hold "~"-separated image URL, title and subtitle. Example:
	    	// "img~Title~Sub" splits into three parts; "a~b" gives two, the subtitle lookup
	    	// throws, and the empty catch means no toast is shown.
	    	if (response != null && response.contains("~")) {
		    	try
		    	{
					if (response == null) {    		
					}				
					else {		    		
			        	if (response != null) {		    			
			    			String[] arProgInfo = response.split("~");
	
							LayoutInflater inflater = getLayoutInflater();	    		    		    	    
							View layout = inflater.inflate(R.layout.chan_toast, (ViewGroup)findViewById(R.id.toastOuter));
	
			    			ImageView image = (ImageView)layout.findViewById(R.id.toastThumb);
			    			// The image is fetched through the shared ImageLoader instance into
			    			// the toast thumbnail.
			    			ImageLoader.getInstance().displayImage(arProgInfo[0], image);
	
							TextView textTitle = (TextView)layout.findViewById(R.id.toastTitle);
							textTitle.setText(arProgInfo[1]);
							TextView textSubtitle = (TextView)layout.findViewById(R.id.toastSubtitle);
							textSubtitle.setText(arProgInfo[2]);
	
							toast.setGravity(Gravity.BOTTOM, 0, 0);
							// The shared toast gets the new layout, which replaces any earlier
							// channel info.
							toast.setView(layout);
			        		toast.setDuration(Toast.LENGTH_LONG);
			        		toast.show();
			    		}
					}
				}
		    	catch (Exception e) {}
	    	}
	    	// allowTap is restored whether or not a toast was shown.
	    	allowTap = true;
	    }
	}
}
