/*
 * Wraps the default shared preferences of the given context. Each put commits synchronously before
 * it returns. Each getter returns "", null or false for an absent key instead of failing.
 */
package ie.valvovo.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class PrefStore {
 	  Context contextApp;

 	  public PrefStore(Context aContext) {
 	    contextApp = aContext;
 	  }

 	  public void PutString(String key, String value) {
 	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApp);
 	    sharedPref.edit().putString(key,value).commit();
 	  }
	  
	  //Save calendar date-time to preference store under specified key
 	  public void PutCalendar(String key, Calendar calendar) {
 	    // Only epoch milliseconds are stored, so the time zone is not kept. GetCalendar rebuilds
 	    // the value in the default zone.
 	    long timestamp = calendar.getTimeInMillis();
 		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApp);
 	    sharedPref.edit().putLong(key,timestamp).commit();
 	  }
 	  
 	  public void PutBoolean(String key, boolean value) {
 	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApp);
 	    sharedPref.edit().putBoolean(key,value).commit();
 	  }

 	  public String GetString(String key) {
 	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApp);
 	    // Returning "" for an absent key lets callers such as MainMenu call isEmpty and equals
 	    // without a null check.
 	    if (!sharedPref.contains(key)) return ""; 
 	    return sharedPref.getString(key, "");
 	  }
	  
	  //Return date-time Calendar instance under specified key
 	  public Calendar GetCalendar(String key) {
 	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApp);
 	    // A null return marks an absent key, and callers must check for it before use.
 	    if (!sharedPref.contains(key)) return null;
 	    long timeInMillis = sharedPref.getLong(key,0);
 	    Calendar result = Calendar.getInstance();
 	    result.setTimeInMillis(timeInMillis);
 	    return result;
 	  }
 	  
 	  public boolean KeyExists(String key) {
 	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApp);
 		return sharedPref.contains(key);
 	  }
 	  
 	  public boolean GetBoolean(String key) {
 	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApp);
 		if (!sharedPref.contains(key)) return false;
 		return sharedPref.getBoolean(key, false);
 	  }
 	  
}
