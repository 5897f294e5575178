/*
 * Runs the login screen. It checks the typed email and password on the device, then posts them as
 * a form body on a background task, and splits the reply text on "~" into a return code, a token
 * and a channel list. On success it stores the channel list, the package flag and the token, and
 * then opens the main menu. Every failure, and a success without a token, ends in an alert that
 * closes this screen when dismissed. The progress bar is shown before the task starts, and both
 * result callbacks hide it.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class Login extends Activity implements View.OnClickListener {
	EditText editEmail, editPwd;
	String sEmail, sPwd;
	ProgressBar linProgressBar;
	private JSONDownloader mJSONDownloader;
	String LOG_TAG = "Login";
    
	Button btnOK, btnCancel;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  super.setContentView(R.layout.simple_login_layout);

	  btnOK = (Button)findViewById(R.id.btnOK);
	  btnCancel = (Button)findViewById(R.id.btnCancel);
	  
	  btnOK.setOnClickListener(this);
	  btnCancel.setOnClickListener(this);
	} //onCreate()
	    
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
    	case R.id.btnCancel: {
		  finish();
		  break;
    	}
    	case R.id.btnOK: {
		  editEmail = (EditText)findViewById(R.id.editEmail);
		  editPwd = (EditText)findViewById(R.id.editPwd);
		
		  sEmail = editEmail.getText().toString();
	  	  sPwd = editPwd.getText().toString();
		
		  // The checks run in this order and only the first failure is shown, so a three-character
		  // entry such as "a@b" gets the email-required error rather than the invalid-email one.
		  if (sEmail.length() < 5) {
			editEmail.setError(getString(R.string.email_reqd));
		  } else if (sPwd.length() < 1) {
		    editPwd.setError(getString(R.string.pwd_reqd));
		  } else if (!isValidEmail(sEmail)) {
		    editEmail.setError(getString(R.string.email_invalid));
		  } else {
		    // The spinner stays visible until onDataComplete or onDataError hides it.
		    linProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		    linProgressBar.setVisibility(View.VISIBLE);
		    mJSONDownloader = new JSONDownloader();
		    // The arguments are the URL, a null cookie and the encoded body, so doInBackground
		    // skips the cookie header. The body becomes params[2].
		    mJSONDownloader.execute("https://www.tvapp.example/rayon/AndLoginTry14.aspx", null,
			  "email=" + URLEncoder.encode(this.sEmail) + "&pwd=" + URLEncoder.encode(sPwd));
		  }
		  break;
    	}
    	}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute. "OK" is matched in any case, but "BAD" only in
	 * exact case.
	 */
	public void onDataComplete(String returnCode, String token, String chansList) {
		//Called back from the async class when all data has been fetched
		linProgressBar.setVisibility(View.GONE); //Hide the little circle
		if (returnCode.equalsIgnoreCase("OK")) {
		  if (chansList != null) {
			//Create persistent storage instance
			PrefStore myPref = new PrefStore(getApplicationContext());
			//Save the channels list
			myPref.PutString("ChansList",chansList);
			//Populate channels list in the Configuration object
			Configuration.chansInPackage.clear();
			// For example, "A,B,C" gives three entries. The list is cleared first so that a second
			// login does not append to the old list.
			String[] chanArray = chansList.split(",");
			for (int i = 0; i < chanArray.length; i++) {
				Configuration.chansInPackage.add(chanArray[i]);
			}
			//Also save the package status in persistent storage
			if (chanArray.length < 25) {
				Configuration.bOnTopPackage = false;
				myPref.PutBoolean("OnTopPackage",false);
			} else {
				Configuration.bOnTopPackage = true;
				myPref.PutBoolean("OnTopPackage",true);
			}
		  } //if chans null

		  // The token is an empty string when the reply had no second "~" field, so this branch
		  // shows an alert instead of opening the menu.
		  if (token.length() > 0) {
			 SaveToken(token);
	  	 	//Navigate to Main Menu screen
	  	 	Intent intent = new Intent("ie.valvovo.mobile.MainMenu");
	  	 	startActivity(intent);
		  } else {
		    ShowAlert("Your login was successful, but a technical problem occurred.","Login Problem");
		  }
		} else if (returnCode.equals("BAD")) {
	  	  ShowAlert("Your login attempt has failed. Check if you have the correct email address and password.", "Login Problem");
		} else {
		  // Any other code, including an empty one from a reply that starts with "~", is shown to
		  // the user with this prefix.
		  ShowAlert(returnCode + ": Unable to Login", "Login Failure");
		}
	} //onDataComplete()
	
	public void onDataError() {
		linProgressBar.setVisibility(View.GONE); //Hide the little circle
		ShowAlert("Something is preventing this app from connecting to the TVApp servers. Please check if your internet connection is working on this device.", "Internet Connection Problem");
	} //onDataError()
	
	public void SaveToken(String token) {
 	  // This uses the same default preferences file that PrefStore wraps. MainMenu.TokenExists
 	  // reads the TokenAC key back.
 	  SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
 	  SharedPreferences.Editor editor = sharedPref.edit();
 	  editor.putString("TokenAC",token);
 	  editor.commit(); //Write to shared preferences file
	}
	
	/**
	 * Pressing OK dismisses the dialog and also finishes the activity, so every alert ends this
	 * screen.
	 */
	public void ShowAlert(String strMessage, String strTitle) {
	  //Show dialog with text of the String parameter
	  final AlertDialog myAlert = new AlertDialog.Builder(this).create();
	  myAlert.setTitle(strTitle);
	  myAlert.setMessage(strMessage);
	  myAlert.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          finish(); //Close this screen
        }
	  });
	  myAlert.show();
	} //ShowAlert()
	
	private static final boolean isValidEmail(CharSequence target) {
		try {
		  // The matcher throws NullPointerException for a null argument, and that case is turned
		  // into false.
		  return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		} catch (NullPointerException e) {
		  // Occurs when the target is null
		  return false;
		}
	} //isValidEmail
	
	/**
	 * Takes the URL, an optional cookie string and a request body, in that order. It returns the
	 * response text with its lines joined, or null when the status is not 200, when there is no
	 * entity, or when any exception is thrown.
	 */
	private class JSONDownloader extends AsyncTask<String, Void, String> {
		private String mUrl;

		@Override
		protected String doInBackground(String... params) {
		  AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
		  mUrl = params[0];
		  HttpPost request = new HttpPost(mUrl);

		  if (params.length > 1) {
			  String cookieString = params[1];
			  if (cookieString != null) {
				request.setHeader("cookie", cookieString);
			  }
		  }

		  HttpResponse response;
		  try {
		      // If params[2] is missing, the index error is caught by the generic handler below
		      // and the task yields null.
		      StringEntity form = new StringEntity(params[2]); //Credentials go in the body, not the URL
		      form.setContentType("application/x-www-form-urlencoded");
		      request.setEntity(form);
		      response = client.execute(request);

		      if (response.getStatusLine().getStatusCode() == 200) {
		          HttpEntity entity = response.getEntity();
		          if (entity != null) {

		              InputStream inputStream = null;
		              try {
		                  inputStream = entity.getContent();
		                  BufferedReader reader = 
		                          new BufferedReader(
		                              new InputStreamReader(inputStream));

		                  StringBuilder content = new StringBuilder();
		                  String line;
		                  // readLine drops the line terminators, so a reply split over several
		                  // lines is joined with no separator before it is split on "~".
		                  while ((line = reader.readLine()) != null) {
		                      content.append(line);
		                  }

		                  inputStream.close();
		                  inputStream = null;

		                  // Setting client to null here keeps the outer finally from closing it a
		                  // second time.
		                  client.close();
		                  client = null;

		                  return content.toString();
		              }
		              finally {
		                  if (inputStream != null) {
		                      inputStream.close();
		                      inputStream = null;
		                  }
		                  // The entity is consumed on both the normal and the failing path.
		                  entity.consumeContent();
		                  entity = null;
		              }
		          }
		      }
		  }
		  catch (IOException ex) {
		       // Each handler aborts the request and then falls through to return null, which
		       // onPostExecute reports as a connection error.
		       request.abort();
		  }
		  catch (IllegalStateException ex) {
		        request.abort();
		  }
		  catch (Exception ex) {
		       request.abort();
		  }
		  finally {

		      if (client != null) {
		          client.close();
		          client = null;
		      }
		  }
		  
		  return null;
		}//doInBackground()

		@Override
		protected void onPostExecute(String content) {
		  String returnCode, token, chanList;
		  
		  //The download failed
		  if (content == null) {
			onDataError();
			return;
		  }

		  //Response is not in the expected format
		  if (!content.contains("~")) {
			onDataError();
			return;
		  }
		  
		  try {
		    // For example, "OK~abc~X,Y" gives the code OK, the token abc and the list "X,Y".
		    // String.split drops trailing empty fields, so "BAD~" gives one element and the token
		    // falls back to "".
		    String[] tokens = content.split("~");
		    returnCode = tokens[0];
		    try {
		      token = tokens[1];
		  	} catch (ArrayIndexOutOfBoundsException e) {
		  	  token = "";
		  	}

		    chanList = null;
		    // The channel list is read only for an OK code, and it stays null when the third field
		    // is missing.
		    if (returnCode.equalsIgnoreCase("OK")) { //User-specific channel list attached
		      try {
		    	chanList = tokens[2];
		      } catch (ArrayIndexOutOfBoundsException e) {
		        chanList = null;
		      }
		    }         
		  } catch (Exception ex) {
		      onDataError();
		      return;
		  }
		  
		  //Otherwise, all is normal
		  onDataComplete(returnCode, token, chanList);
		} //onPostExecute()
	} //class JSONDownloader

} //class Login
