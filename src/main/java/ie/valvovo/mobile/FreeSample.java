/*
 * Plays one fixed HLS stream full-screen in a VideoView, showing a spinner until the stream is
 * ready. Playback starts only from the prepared callback, which also hides the spinner. The
 * activity finishes when playback completes, and also when any channel or media transport key is
 * pressed. IsTablet works out the screen size in density-independent pixels.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

public class FreeSample extends Activity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {


    public static final String TAG = "FreeSample";

    /**
     * Set to null in onCompletion just before the activity finishes.
     */
    public  VideoView mVideoView=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        String url = makeChanURL();
        mVideoView = (VideoView) findViewById(R.id.myvideoview);
        final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.my_spinner);
        // Starting inside onPrepared makes sure start() is called only after the media is ready.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                spinnerView.setVisibility(View.INVISIBLE);
                mVideoView.start();
            }
        });
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.requestFocus();
        // Setting the URI starts preparation asynchronously, so the listeners are attached before
        // this call.
        mVideoView.setVideoURI(Uri.parse(url));
        Toast.makeText(getApplicationContext(), "This sample channel will play for a few minutes, and then stop.",Toast.LENGTH_LONG).show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The channel and transport keys all stop any playback and close the player; other keys go
        // to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                if (mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }
                finish();
                return true;

            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as unhandled, so the media framework's default error
        // handling applies.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mVideoView=null;
        finish();
    }



    /**
     * Converts pixels to dp by dividing by density. For example, 1920x1080 px at density 2.0 gives
     * 960x540 dp, which is true; 720x1280 px at 2.0 gives 360x640 dp, which is false.
     */
    public boolean IsTablet() {
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = (int) (metrics.heightPixels / metrics.density);
        int width = (int) (metrics.widthPixels / metrics.density);


        //Return true if this is a tablet!
        return (width >= 700 || height >= 700) ? true : false;

    }


    private String makeChanURL() {

        return "https://www.tvprovider.example/rayon/FreeSampleAndVar/var.m3u8";
    }

}
