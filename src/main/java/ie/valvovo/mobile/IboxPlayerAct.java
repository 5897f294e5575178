/*
 * Plays a list of live channels full screen in a VideoView and lets the user step through them
 * with remote keys or swipes. onCreate reads a device token from the default shared preferences,
 * then takes the channel codes and the starting index from the launching intent. makeChanURL joins
 * the code at iPosition with that token into an HLS playlist address. Stepping up or down wraps
 * iPosition around the array, shows the spinner again and swaps the video source; the prepared
 * listener hides the spinner and starts playback. Each channel change or info request starts a
 * ProgInfoDownloader task whose reply fills the shared toast's custom layout, which fireLongToast
 * then shows repeatedly.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
 * The activity registers itself as completion and error listener on the video view, so reaching
 * the end of a stream closes the player.
 */
public class IboxPlayerAct extends Activity implements OnCompletionListener, OnErrorListener {
	public static final String TAG = "iboxPlayerAct";
	/**
	 * One Toast instance shared by onCreate, onPostExecute and fireLongToast; each info reply
	 * replaces its view and gravity before it is shown again.
	 */
	private Toast toast;
	
	public VideoView mVideoView = null;
	/**
	 * Index into arChans of the channel now playing; the step methods keep it within 0..length-1
	 * by wrapping around.
	 */
	public int iPosition;
    public String[] arChans;
    /**
     * Set only by GetToken and embedded in every stream URL, so GetToken must run before
     * makeChanURL.
     */
    private String sDevToken;
      
    private final ImageDownloader mDownload = new ImageDownloader();
	private ProgInfoDownloader mProgInfoDownloader;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // create a toast
        toast = new Toast(getApplicationContext());
        
        // get our content view
        setContentView(R.layout.player);
        
        // Without a non-empty stored token nothing is set up: mVideoView and arChans stay null and
        // only the error toast appears.
        if (GetToken()) {
        
	        Bundle b = getIntent().getExtras();
	        // The position extra must be a valid index into the chans array, since makeChanURL and
	        // MakeTheToast index it directly.
	        iPosition = b.getInt("position");
	        arChans = b.getStringArray("chans");
	    	
	    	String sChan = makeChanURL();
	    	               
	        final ProgressBar spinnerView = (ProgressBar)findViewById(R.id.my_spinner);
	        
	        mVideoView = (VideoView)findViewById(R.id.myvideoview);
	        
	        mVideoView.setOnCompletionListener(this);
	        mVideoView.setOnErrorListener(this);
	        
	        // Playback starts only once the source is prepared; this listener stays attached, so
	        // later channel changes also hide the spinner and start here.
	        mVideoView.setOnPreparedListener(new OnPreparedListener()
	        {
	            public void onPrepared(MediaPlayer mp)
	            {            
	                spinnerView.setVisibility(View.INVISIBLE);
	                mVideoView.start();
	            }
	        }); 
	
	        mVideoView.setVideoURI(Uri.parse(sChan));
	        mVideoView.requestFocus();        
    		
	        // The info toast appears later, once the background download finishes.
	        MakeTheToast(arChans[iPosition]);
	   		
        } else {
        	
        	Toast.makeText(getApplicationContext(), "Unable to play video. Please restart this device, and try again.", Toast.LENGTH_LONG).show();
        }
    }
    
 
    // handle remote/keypad keys; anything else goes to the super
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean bHandled;
    	    	
		// Three key groups are consumed here; any other key goes to the default handler and its
		// result is returned.
		switch (keyCode) {
			case KeyEvent.KEYCODE_CHANNEL_UP:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_NEXT: // step chan up
				bHandled = true;
				GoUpAChan();
				break;				
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: // step chan down
				bHandled = true;
				GoDownAChan();
				break;				
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				bHandled = true;
				// Menu, enter, centre and space all re-request the info toast for the current
				// channel.
				if (arChans != null) { MakeTheToast(arChans[iPosition]); }
				break;				
			case KeyEvent.KEYCODE_MEDIA_STOP:
				// close the player
				if (mVideoView != null && mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
				}
				finish();
				bHandled = true;      			
				break;
			default:
				bHandled = super.onKeyDown(keyCode, event);
				break;
		}
		
		return bHandled;                    
    }
    
    /**
     * Wraps below zero to the last index, e.g. with 4 channels position 0 becomes 3. With fewer
     * than two channels it does nothing, so the current stream keeps playing.
     */
    private void GoDownAChan() {
    	
    	if (arChans != null && arChans.length > 1) {
	    	if (iPosition <= 0) {
	    		iPosition = arChans.length - 1;
	    	} else {  		
	    		iPosition -= 1;
	    	}
	    	
	        // The spinner stays visible until onPrepared runs for the new source.
	        final ProgressBar spinnerView = (ProgressBar)findViewById(R.id.my_spinner);
	        spinnerView.setVisibility(View.VISIBLE);
	    	    	
	    	String sNewChan = makeChanURL();
	    	
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
			
	        mVideoView.setVideoURI(Uri.parse(sNewChan));
	        mVideoView.requestFocus();    
	        
	        MakeTheToast(arChans[iPosition]);
    	}
    }
    
    /**
     * Wraps past the end back to zero, e.g. with 4 channels position 3 becomes 0; like GoDownAChan
     * it ignores lists of fewer than two.
     */
    private void GoUpAChan() {
    	
    	if (arChans != null && arChans.length > 1) {
	    	if ((iPosition + 1) >= arChans.length) {
	    		iPosition = 0;
	    	} else {  		
	    		iPosition += 1;
	    	}
	    	
	        final ProgressBar spinnerView = (ProgressBar)findViewById(R.id.my_spinner);
	        spinnerView.setVisibility(View.VISIBLE);
	    	
	    	String sNewChan = makeChanURL();
	    	
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
	        
	        mVideoView.setVideoURI(Uri.parse(sNewChan));
	        mVideoView.requestFocus();        
	        
	        MakeTheToast(arChans[iPosition]);
    	}
    }
    
    
    /**
     * Starts a fresh download task on each call; the null second parameter means doInBackground
     * adds no cookie header.
     */
    private void MakeTheToast(String sChan) {
    	   	
		/// get the prog title & subtitle... load it into the toast
		mProgInfoDownloader = new ProgInfoDownloader();
		
		mProgInfoDownloader.execute("http://streams.example/rayon/GtvGetOneChan.aspx?chan=" + sChan, null);		

    }       
    
    /**
     * Shows the toast up to five times, 1850 ms apart, about nine seconds in all; any exception,
     * such as an interrupt during sleep, ends the loop early.
     */
    private void fireLongToast() {
    	
    	// re-show the toast a few times so it stays up longer than a single long toast
    	Thread thread = new Thread() {
    	    @Override
    	    public void run() {
    	      for (int i = 0; i < 5; i++) {
    	        try {
    	          toast.show(); 
    	          sleep(1850);
    	        } catch (Exception e) {
    	          break;
    	        }    	              
    	      }
    	    }
    	  };

    	  thread.start();    	    	
    }
    
    /**
     * For channel code "abc" and token "t1" this yields the root followed by "abc/t1/var.m3u8".
     */
    private String makeChanURL() {

    	String sUrlRoot = "https://streams.example/rayon/variantAND/";
    	
    	return sUrlRoot + arChans[iPosition] + "/" + sDevToken + "/var.m3u8";
    	
    }
    
    
    /**
     * Returns true only when the key exists and holds a non-empty string; if the key is absent,
     * sDevToken is left unchanged and false is returned.
     */
    private boolean GetToken() {
    	
    	boolean bSuccess = false;
    	// check to see if we have the token
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (myPrefs.contains("TokenAC")) {
        	sDevToken = myPrefs.getString("TokenAC", "");
        	if (sDevToken.length() >= 1) {
        		bSuccess = true;
        	} else {
        		bSuccess = false;
        	}
        	
        }
    	
    	return bSuccess;
    }
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Clearing the reference makes the later null checks in onKeyDown and onTouchEvent skip
		// stopPlayback.
		mVideoView = null;
		finish();
	}
	
	/**
	 * Returning false leaves reporting of the error to the VideoView's default handling.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		// let the VideoView do its own error handling
		return false;
	}
	
    public boolean IsTablet() {
    	
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixels are divided by density to get dp, e.g. 1280x720 px at density 1.5 is 853x480 dp,
		// which counts as a tablet because the width is at least 700.
		int iWidth = (int)(metrics.widthPixels/metrics.density);
		int iHeight = (int)(metrics.heightPixels/metrics.density);
		if (iWidth >= 700 || iHeight >= 700 ) {
			return true;
		} else {
			return false;	
		}
    }
    
    /**
     * Sentinel far off-screen marking that no gesture start is recorded; it is restored after
     * every ACTION_UP.
     */
    float fStartX = 1000000000;
    float fStartY = 1000000000;
    /**
     * Set during ACTION_MOVE once either axis passes the margin; at ACTION_UP it separates a drag
     * from a tap.
     */
    boolean bMoving = false;
    
	@Override
    public boolean onTouchEvent(MotionEvent event) {      
		/*  Listen for left/right swipes to change the chan. 
			Listen for up swipe to cancel playback. 
			Listen for down swipe to show chan/prog info.
		*/
		
		boolean bHandled = true;
		
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
        	fStartX = event.getX();
        	fStartY = event.getY();
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
        	  float fNowX = event.getX();
          	  float fNowY = event.getY();
          	  // if we get a move, and it's outside a sensible margin, we're dragging
          	  float fMargin = 100f;
          	  // The distance is measured from the ACTION_DOWN point, not from the previous move
          	  // event.
          	  if (GetDiff(fStartX, fNowX) > fMargin || GetDiff(fStartY, fNowY) > fMargin) {
          		bMoving = true;
          	  }
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
        	  if (bMoving) {
        		  
	        	  float fNowX = event.getX();
	          	  float fNowY = event.getY();
	          	  // we ignore short swipes less than 100 pixels
	          	  float fMargin = 100f;
	          	  
	          	  // Rechecked at release, so a drag that returns to within 100 px of its start
	          	  // does nothing.
	          	  if (GetDiff(fStartX, fNowX) > fMargin || GetDiff(fStartY, fNowY) > fMargin) {
	          		          		  
		        	  // If vertical distance beats horizontal, an upward drag stops playback and
		        	  // finishes and a downward drag re-requests the info toast; otherwise a left
		        	  // drag steps up a channel. E.g. start (500,400) to end (300,420): dx 200
		        	  // beats dy 20, so GoUpAChan runs.
		        	  if (fNowX < fStartX) {
		        		  
		        		  // left swipe - get the highest delta
		        		  
		        		  if (GetDiff(fStartX, fNowX) < GetDiff(fStartY, fNowY)) {
		        			  
		            		  // close/open Y
		        			  if (GetDiff(fStartY, fNowY) > fMargin && fNowY < fStartY) {
		        				// up
		        				if (mVideoView != null && mVideoView.isPlaying()) {
		        					mVideoView.stopPlayback();
		        				}		        				
		        				finish();			        				  
		        			  } else {
		        				  if (GetDiff(fStartY, fNowY) > fMargin && fNowY > fStartY && arChans != null) {
		        					// down
		        					MakeTheToast(arChans[iPosition]);		        					  
		        				  }
		        			  }			        			            		  
		        		  } else {

		        			// mostly horizontal 
		        			
		        			GoUpAChan();
		        		  }  	

		        	  } else if (fNowX > fStartX) {
		        		  // right swipe - get the highest delta
		        		  
		        		  if (GetDiff(fStartX, fNowX) < GetDiff(fStartY, fNowY)) {	        		  
			        		  // close/open Y
		        			  if (GetDiff(fStartY, fNowY) > fMargin && fNowY < fStartY) {
		        				// up
		        				if (mVideoView != null && mVideoView.isPlaying()) {
		        					mVideoView.stopPlayback();
		        				}
		        				finish();			        				  
		        			  } else {
		        				  if (GetDiff(fStartY, fNowY) > fMargin && fNowY > fStartY && arChans != null) {
		        					// down
		        					MakeTheToast(arChans[iPosition]);
		        				  }
		        			  }			        			            		  
		        		  } else {
		
		        			// mostly horizontal
		        			  
		        			GoDownAChan();
		        		  }
		        		  
		        	 } else {
		        		 // no movement in X
		        		 // up-down		        		 
		      		     if (GetDiff(fStartY, fNowY) > fMargin && fNowY < fStartY) {
		      		     	// up
		      		    	if (mVideoView != null && mVideoView.isPlaying()) {
		      		    		mVideoView.stopPlayback();
		      		    	}
	      		    		finish();
		      		     } else {
		      		    	 if (GetDiff(fStartY, fNowY) > fMargin && fNowY > fStartY && arChans != null) {
		   		    			// down
		      		    		MakeTheToast(arChans[iPosition]);
		      		    	 }
		      		     }
		        	 }
		          	    	        	  
	          	  }
        	  } else {
        		  // not moving, but the user tapped the screen - tell them about the drag gestures
        		  
        		  Toast toast = Toast.makeText(getApplicationContext(), "Drag LEFT/RIGHT to change channel.\n \nDrag UP to stop playback.\n \nDrag DOWN to see channel info.", Toast.LENGTH_LONG);
        		  toast.show();
        	  }
        	  
        	  // The reset follows every release, swipe or tap, so the next gesture starts clean.
        	  bMoving = false;
        	  fStartX = 1000000000;
        	  fStartY = 1000000000;
          
        } else {
        	// Any other action, such as a cancel, returns false and leaves the start point and
        	// bMoving as they are.
        	bHandled = false;
        }

        return bHandled;
        
    }

	/**
	 * Absolute difference of the two values, e.g. (300, 500) and (500, 300) both give 200.
	 */
	float GetDiff(float fOne, float fTwo ) {
		
		float fReturn;
		
		if (fOne < fTwo) {
			fReturn = fTwo - fOne;
		} else {
			fReturn = fOne - fTwo;
		}
		
		return fReturn;
	}
	
    /**
     * Fetches the info text off the UI thread, then builds and shows the toast on the UI thread in
     * onPostExecute.
     */
    private class ProgInfoDownloader extends AsyncTask<String, Void, String> {
		
		private String mUrl;


		@Override
		protected String doInBackground(String... params) {
			
			String result = null;
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			
			mUrl = params[0];
			HttpGet getRequest = new HttpGet(mUrl);
			
			// An optional second parameter is sent as a cookie header; a null value is skipped.
			if (params.length > 1) {
				String cookie = params[1];		        
			    if (cookie != null) {
			    	getRequest.setHeader("cookie", cookie);
			    }
			}
			
			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 returns null, so onPostExecute shows nothing.
				if (statusCode != HttpStatus.SC_OK) { 
					return result;
				}
				
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				        StringBuilder total = new StringBuilder();
				        String line;
				        // readLine drops line breaks, so a multi-line reply is joined into one
				        // string before it is split on "~".
				        while ((line = reader.readLine()) != null) {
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
				}
			} catch (IOException e) {
				getRequest.abort();
				return result;
			} catch (IllegalStateException e) {
				getRequest.abort();
				return result;
			} catch (Exception e) {
				getRequest.abort();
				return result;
			} finally {
				if (client != null) {
					client.close();
				}
			} 
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String sProgData) {
			
			// Expects "thumbUrl~title~subtitle". With fewer than three fields, for example "a~b",
			// indexing arProgInfo[2] throws inside the try and no toast is shown.
			if (sProgData != null) {
				
				// make sure we have at least one ~
				if (sProgData.contains("~")) {
					
					if (sProgData != null) {
				    	
						try {
					    	// split the ChanDataString into thumbnail/title/subtitle
					    	String[] arProgInfo = sProgData.split("~");
						    
						    LayoutInflater inflater = getLayoutInflater();
						    
						    //inflate your custom layout
						    View layout = inflater.inflate(R.layout.chan_toast,(ViewGroup) findViewById(R.id. toastOuter));  	    
						    //set content for image view
						    ImageView image = (ImageView) layout.findViewById(R.id. toastThumb);
						    
						    // The image loader fills the thumbnail view in the background, so the
						    // toast can appear before the image does.
						    ImageLoader.getInstance().displayImage(arProgInfo[0], image);
						    
						    //real work here(changing objects inside the inflated layout)
						    TextView textTitle = (TextView) layout.findViewById(R.id. toastTitle);
						    textTitle.setText(arProgInfo[1]);
						    
						    TextView textSubtitle = (TextView) layout.findViewById(R.id. toastSubtitle);
						    textSubtitle.setText(arProgInfo[2]);
	
						    //set gravity
						    toast.setGravity(Gravity.BOTTOM, 0, 0);
	
						    //set toast view
						    toast.setView(layout);
						    // Gravity and view are set before the repeated showing starts, so
						    // every showing uses this layout.
						    fireLongToast();
	
						} catch (Exception ex) {
						}
					
					}

				}
			}
						
		}
    }


	
}
