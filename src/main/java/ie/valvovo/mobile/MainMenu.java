/*
 * Runs the home screen. At creation it reads the stored package flag to hide the upgrade button,
 * and it wires every menu button to start another screen by its action string. It shows a resume
 * button when the saved playback TimeStamp is more than five minutes and less than seven days old.
 * isResumingPossible also stores a day label that PlayVideo later forwards. PlayVideo refuses to
 * resume during a live cast from the channel or favourites list, and it needs the TokenAC value
 * that Login saves. It then sends the saved programme details to the playback screen and records
 * whether a cast session is connected.
 */
package ie.valvovo.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainMenu extends Activity implements View.OnClickListener { 
   Button btnChanList, btnChanGuide, btnFavourites, btnMyAccount, btnHelp, btnUpgrade, btnCat, btnResume;
   Button btnSearch;
   /**
    * Filled only as a side effect of GetFaveChans.
    */
   String sFaveChans;
   /**
    * The default is replaced in onCreate. GetBoolean returns false for an absent key, so before
    * any login stores the flag, the upgrade button stays visible.
    */
   boolean OnTopPackage = true;
 	  //For Chromecast...
	  private CastContext mCastContext;
	  private CastSession mCastSession;

   @Override 
   public void onCreate(Bundle icicle) {
  	 super.onCreate(icicle);
  	 super.setContentView(R.layout.simple_main_menu);

  	 //Update on-top package status
  	 PrefStore myPref = new PrefStore(getApplicationContext());
  	 OnTopPackage = myPref.GetBoolean("OnTopPackage");
  	 
  	 // setUI must run first, because it assigns btnUpgrade and btnChanList, which the next two
  	 // lines use.
  	 setUI();
  	 if (OnTopPackage) btnUpgrade.setVisibility(View.GONE);
  	 btnChanList.requestFocus();
   }

   private void setUI() {
 	 btnChanList = (Button)findViewById(R.id.btnChanListUR);
 	 btnChanGuide = (Button)findViewById(R.id.btnChanGuideUR);
 	 btnFavourites = (Button)findViewById(R.id.btnFavouritesUR);
 	 btnMyAccount = (Button)findViewById(R.id.btnMyAccountUR);
 	 btnHelp = (Button)findViewById(R.id.btnHelpUR);
 	 btnUpgrade = (Button)findViewById(R.id.btnUpgradeUR);
 	 btnCat = (Button)findViewById(R.id.btnCategoriesUR);
 	 btnSearch = (Button)findViewById(R.id.btSearchUR);

 	 btnChanList.setOnClickListener(this);
 	 btnChanGuide.setOnClickListener(this);
 	 btnFavourites.setOnClickListener(this);
 	 btnMyAccount.setOnClickListener(this);
 	 btnHelp.setOnClickListener(this);
 	 btnCat.setOnClickListener(this);
 	 btnUpgrade.setOnClickListener(this);
 	 btnSearch.setOnClickListener(this);
 	 
 	 //Check if there is any interrupted playback to resume
 	 PrefStore myPref = new PrefStore(getApplicationContext());
 	 // The isEmpty test short-circuits, so isResumingPossible is never handed an empty TimeStamp.
 	 if (!myPref.GetString("TimeStamp").isEmpty() && isResumingPossible(myPref.GetString("TimeStamp"))) {
 	   btnResume = (Button)findViewById(R.id.btnResume);
 	   btnResume.setVisibility(View.VISIBLE);
 	   btnResume.setOnClickListener(this);
 		// The pulsing animation starts only from here. onResume can reveal the button but does not
 		// start the pulse.
 		fadeIn();
 	 }
   }

	/**
	 * fadeIn and fadeOut each take one second and start each other when they end, so alpha swings
	 * between 0.4 and 1. The loop stops only once the activity is destroyed.
	 */
	private void fadeIn()
	{
		ObjectAnimator anim = ObjectAnimator.ofFloat(btnResume, "alpha",0.4f, 1f);
		anim.setDuration(1000);
		anim.addListener(new AnimatorListenerAdapter()
	     {
	         @Override
	         public void onAnimationEnd(Animator animation)
	         {
	             if (!isDestroyed()) fadeOut();
	         }

	     });

	     anim.start();
	   }
	   
	   private void fadeOut()
	   {
		   ObjectAnimator anim = ObjectAnimator.ofFloat(btnResume, "alpha", 1f, 0.4f);
		   anim.setDuration(1000);
		   anim.addListener(new AnimatorListenerAdapter()
		   {
		       @Override
		       public void onAnimationEnd(Animator animation)
		       {
		           if (!isDestroyed()) fadeIn();
		       }

		   });

		   anim.start();
	}
   
	@Override
	protected void onResume() {
	    super.onResume();

	    //Default on BtnChanList
	   	btnChanList.requestFocus();

	   //Check if there is any interrupted playback to resume
	   PrefStore myPref = new PrefStore(getApplicationContext());
	   // This repeats the check from setUI so the button appears when the user returns after a
	   // playback was saved. It never hides the button again.
	   if (!myPref.GetString("TimeStamp").isEmpty() && isResumingPossible(myPref.GetString("TimeStamp"))) {
	 	 btnResume = (Button)findViewById(R.id.btnResume);
	 	 btnResume.setVisibility(View.VISIBLE);
	 	 btnResume.setOnClickListener(this);
	  }
	   
	} //onResume()

 private boolean isResumingPossible(String aTimeStamp) {
   // The stamp is read as fixed positions: day in characters 0-2, month in 2-4, a four-digit year
   // in 4-8, hour in 8-10 and minute in 10-12.
   String sDay = aTimeStamp.substring(0, 2);
   String sMonth = aTimeStamp.substring(2, 4);
   String sYear = aTimeStamp.substring(4, 8);
   String sHour = aTimeStamp.substring(8, 10);
   String sMin = aTimeStamp.substring(10, 12);

   Calendar calDate = Calendar.getInstance();
   // Calendar months start at zero, so the month is reduced by one. Seconds and milliseconds keep
   // the current values from getInstance.
   calDate.set(Integer.parseInt(sYear), Integer.parseInt(sMonth) - 1, Integer.parseInt(sDay), Integer.parseInt(sHour), Integer.parseInt(sMin));
   Date timeStamp = calDate.getTime();

   Date currTime = new Date();
   long difference = currTime.getTime() - timeStamp.getTime();
   // Integer division rounds down, so a gap of 6.9 days counts as 6 and can still be resumed.
   long days = difference/ (1000 * 60 * 60 * 24);
   
   // For example, a stamp 4 minutes old is rejected, as is one 8 days old. A stamp in the future
   // gives a negative difference and is rejected too.
   if (days >= 7 || difference <= 5 * 60 * 1000) return false; //Nothing to play
   
   //If we are here, there is something to resume playback from!
	String returnVal = "";
	Calendar currDt = Calendar.getInstance();
	currDt.setTime(currTime);
	// The "EEEE" pattern gives the full weekday name in the default locale, and that name also
	// forms the "Last ..." label.
	SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
	String sTimeStampDay = formatter.format(timeStamp);
	String sCurrTimeDay = formatter.format(currTime);
	int iCurrDay = currDt.get(Calendar.DAY_OF_MONTH);
	int iStampDay = calDate.get(Calendar.DAY_OF_MONTH);
	//Day of month of the day before today, also across a month boundary
	Calendar prevDt = (Calendar) currDt.clone();
	prevDt.add(Calendar.DAY_OF_MONTH, -1);
	int iPrevDay = prevDt.get(Calendar.DAY_OF_MONTH);

	// A matching weekday less than seven days back is either today or almost a week ago. For
	// example, a stamp from Monday 23:00 checked the next Monday at 10:00 is 6 days apart, so it
	// has a different day of the month and gets "Last Monday".
	if (sTimeStampDay.equals(sCurrTimeDay)) { //Same weekday, so likely Today!
		if (iStampDay == iCurrDay)
			returnVal = "Today";
		else returnVal = "Last " + sTimeStampDay;
	} else { //Not today, so weekdays different
		// prevDt is today minus one calendar day, so on the first of a month it holds the last day
		// of the previous month.
		if (iStampDay == iPrevDay) //Yesterday?
			returnVal = "Yesterday";
		else returnVal = "Last " + sTimeStampDay;
	} //else not today
	
	PrefStore myPref = new PrefStore(getApplicationContext());
	// Saved as a side effect of the check, and PlayVideo passes it on as the dayname extra.
	myPref.PutString("DayName",returnVal);
   return true;
 } //isResumingPossible()
    
   //Handle button clicks 
   @Override 
   public void onClick(View view) { 
  		Intent intent;
  	  	switch (view.getId()) { 
  	   case R.id.btSearchUR: 
  		   intent = new Intent("ie.valvovo.mobile.SearchEPG");
  		   startActivity(intent);
  		   break;

  		   case R.id.btnCategoriesUR:
  		  	 intent = new Intent("ie.valvovo.mobile.CategoriesActivity");
  		  	 startActivity(intent);
  		  	 break;

		   case R.id.btnChanGuideUR:
  		  	 //Navigate to the EPG Grid screen
  		  	 intent = new Intent("ie.valvovo.mobile.EpgGrid");
  		  	 startActivity(intent);
  		  	 break;
  		  	 
  		   case R.id.btnChanListUR:  	  
  		  	 //Navigate to the Channel List screen
  		  	 intent = new Intent("ie.valvovo.mobile.IboxChanList");
  		  	 startActivity(intent);
  		  	 break;
  		  	   
  		   case R.id.btnFavouritesUR:
  		  	 // With no saved favourites, the user is sent to the editor instead of the list.
  		  	 if (GetFaveChans()) {
  		  	   //Navigate to the My Favourites screen
  		  	   intent = new Intent("ie.valvovo.mobile.Favourites");
  		  	   startActivity(intent);
  		  	 } else {
  		  	   intent = new Intent("ie.valvovo.mobile.FavesEdit");
  		  	   startActivity(intent);
  		  	 }
  		  	 break;

		 case R.id.btnMyAccountUR:
  		  	 //Navigate to the MY Account screen
  		  	 intent = new Intent("ie.valvovo.mobile.AcctMenu");
  		  	 startActivity(intent);
  		  	 break;

		  case R.id.btnUpgradeUR:
  		  	  UpgradeDialogFragment dialog = new UpgradeDialogFragment();
  		  	  dialog.show(getFragmentManager(),"upgrade");
		  	  break;

		  case R.id.btnHelpUR:
	  		 intent = new Intent("ie.valvovo.mobile.WebViewer");
	  		 intent.putExtra("theURL","https://www.tvapp.example/mock/AndHelpMainV04.htm");
	  		 startActivity(intent);
	  		 break;
  		  	  	 

		  case R.id.btnResume:
  		  	 // The view argument is not read, so null is passed.
  		  	 PlayVideo(null);
		  break;
  	} //switch()
  } //onClick()

  //Called back from onClick() above
  public void PlayVideo(View view) { 
	// The block applies only when CastOrigin is CHANLIST or FAVELIST and CastInProgress is also
	// true.
	PrefStore myPref = new PrefStore(getApplicationContext());
	//Don't allow resuming playback while a live cast is in progress
	if ((myPref.GetString("CastOrigin").equals("CHANLIST") || 
		myPref.GetString("CastOrigin").equals("FAVELIST")) && myPref.GetBoolean("CastInProgress")) {
		Toast toast = Toast.makeText(getApplicationContext(),"LiveTV cast in progress. Please stop casting before resuming playback.",Toast.LENGTH_LONG);
		toast.show();
	} else {
      if (TokenExists()) { //Check for valid token
    	//Show informative toast
    	String messageStr = "Showing cast controls";
        // The message is "Showing cast controls" whenever PlaybackCast is true, whatever
        // CastInProgress holds. It is "Resuming last playback..." only when PlaybackCast is false.
        if (!myPref.GetBoolean("PlaybackCast") || !myPref.GetBoolean("CastInProgress")) {
        	if (myPref.GetBoolean("PlaybackCast") && !myPref.GetBoolean("CastInProgress")) {
        	  myPref.PutBoolean("CastInProgress",false);
        	} else
        	  messageStr = "Resuming last playback...";
        }
        Toast toast = Toast.makeText(getApplicationContext(),messageStr,Toast.LENGTH_LONG);
        toast.show();
  		  	 
  		//Navigate to the Playback screen 
  		Intent intent = new Intent("ie.valvovo.mobile.IboxPlaybackActExo"); 
  		  	 
  		//Communicate the ones we need to the Playback activity
  		Bundle extras = new Bundle();
  	      
  		// GetString returns "" for absent keys, so a missing value arrives at the playback screen
  		// as an empty extra, not as null.
  		extras.putString("chancode", myPref.GetString("ChanCode"));
  		extras.putString("timestamp", myPref.GetString("TimeStamp"));
  		extras.putString("displaytime", myPref.GetString("DisplayTime")); //Time range for the current on-screen channel / prog
  		extras.putString("progname", myPref.GetString("ProgName"));
  		extras.putString("progdesc", myPref.GetString("ProgDesc"));
  		extras.putString("channame", myPref.GetString("ChanName"));
  		extras.putString("dayname",  myPref.GetString("DayName"));
  		  	 
  		//Get reference to Cast Context instance
  		mCastContext = CastContext.getSharedInstance(this);
  		// PlaybackCast is rewritten after the toast message is chosen, so the message reflects the
  		// value stored by an earlier run. The new value is in place before the playback screen
  		// starts.
  		mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

        //Record whether a cast session is connected
        if (mCastSession != null && mCastSession.isConnected())
      		myPref.PutBoolean("PlaybackCast", true);
		else
			myPref.PutBoolean("PlaybackCast",false);

		intent.putExtras(extras);
  		startActivity(intent);
      } else { //No valid token
       	Toast toast = Toast.makeText(getApplicationContext(),"Unable to play channel, because you are not logged in.",Toast.LENGTH_LONG);
       	toast.show();
      } //else
	} //else for "if (myPref.GetString("CastOrigin")..."
  } //PlayVideo

  /**
   * An absent key and an empty token both count as not logged in.
   */
  private boolean TokenExists() {
	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	if (!sharedPref.contains("TokenAC")) return false;
	String token = sharedPref.getString("TokenAC", "");
	if (token.length() < 1)
		return false;
	else
		return true;
  }

  /**
   * This returns true only for a non-empty FaveChanList, and it leaves that string in sFaveChans.
   */
  private boolean GetFaveChans() {
	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	if (!sharedPref.contains("FaveChanList")) return false;
	sFaveChans = sharedPref.getString("FaveChanList", "");
	if (sFaveChans.length() < 1)
		return false;
	else
		return true;
  }

  //Detect whether app is running on a Tablet or a Phone
  public boolean IsTablet() {
	  DisplayMetrics metrics = new DisplayMetrics();
	  getWindowManager().getDefaultDisplay().getMetrics(metrics);

	  // Pixels are divided by density to get dp. For example, 1080 pixels at density 2.0 give 540
	  // dp. Either dimension reaching 700 dp counts as a tablet.
	  int widthInDp = (int)(metrics.widthPixels / metrics.density);
	  int heightInDp = (int)(metrics.heightPixels / metrics.density);

	  if (widthInDp >= 700 || heightInDp >= 700) return true;
	  else return false;
	}
   
} //class MainMenu
