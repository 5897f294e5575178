/*
 * Shows the signed-in account menu: onCreate wires four buttons to this activity's onClick and
 * loads the saved device token from default shared preferences into sDevToken. Three buttons open
 * a web viewer activity with a page address that carries the token as a query parameter. The
 * sign-out button deletes the stored token, announces the sign-out and switches to the
 * unregistered menu. GetToken must run before any click, since each page address is built from
 * sDevToken when the click happens.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class AcctMenu extends Activity implements View.OnClickListener{

    Button btnStatus, btnHistory, btnBank, btnSignout;
    /**
     * Stays empty if no token is stored, in which case each page address ends with an empty token
     * value.
     */
    String sDevToken="";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_account_menu);

        btnStatus = findViewById(R.id.btnAcctStatus);
        btnHistory = findViewById(R.id.btnAcctHist);
        btnBank = findViewById(R.id.btnAcctBank);
        btnSignout = findViewById(R.id.btnAcctSignOut);

        btnStatus.setOnClickListener(this);
        btnHistory.setOnClickListener(this);
        btnBank.setOnClickListener(this);
        btnSignout.setOnClickListener(this);

        GetToken();
        btnStatus.requestFocus();
    }

    /**
     * Returns true only when the key exists and holds at least one character; a stored empty
     * string leaves sDevToken empty and returns false.
     */
    private boolean GetToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean success = false;

        if (prefs.contains("TokenAC")){
            sDevToken = prefs.getString("TokenAC", "");
            if(sDevToken.length() >= 1){success = true;}
        }
        return success;
    }

    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btnAcctBank:{
                // The web viewer is found by its action name, and the page to load travels in the
                // extra "theURL".
                Intent webviewerActivity = new Intent("ie.valvovo.mobile.WebViewer");
                webviewerActivity.putExtra("theURL", "https://www.tvservice.example/mock/AndChangeBank.aspx?token=" + sDevToken);
                startActivity(webviewerActivity);
                break;
            }

            case R.id.btnAcctHist:{
                Intent webviewerActivity = new Intent("ie.valvovo.mobile.WebViewer");
                webviewerActivity.putExtra("theURL", "https://www.tvservice.example/mock/AndAcctHistory.aspx?token=" + sDevToken);
                startActivity(webviewerActivity);
                break;
            }

            case R.id.btnAcctSignOut:{
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // commit writes the removal at once, so the token is gone before the next activity
                // starts.
                prefs.edit().remove("TokenAC").commit();
                Toast.makeText(getApplicationContext(), "You have been logged out.", Toast.LENGTH_LONG).show();
                startActivity(new Intent("ie.valvovo.mobile.UnregMenu"));
                // Finishing removes this menu from the back stack, so Back does not return to the
                // signed-in menu.
                finish();
                break;
            }

            case R.id.btnAcctStatus:{
                Intent webviewerActivity = new Intent("ie.valvovo.mobile.WebViewer");
                webviewerActivity.putExtra("theURL", "https://www.tvservice.example/mock/AndAcctStatus.aspx?token=" + sDevToken);
                startActivity(webviewerActivity);
                break;
            }

        }
    }
}
