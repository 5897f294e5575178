/*
 * Wires the five buttons of unreg_menu to one click handler. Login and free sample start
 * activities by action string. Sign-up, lost password and help all go through OpenPage, which
 * opens a Configuration URL in WebViewer.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Menu for a user who is not signed in: log in, free sample, sign up, lost password and help.
 */
public class UnregMenu extends Activity implements View.OnClickListener {
   Button btnLogin, btnFreeSample, btnSignUp, btnLostPwd, btnHelp;

   @Override
   public void onCreate(Bundle icicle) {
  	 super.onCreate(icicle);
  	 super.setContentView(R.layout.unreg_menu);

  	 btnLogin = (Button)findViewById(R.id.btnLoginUN);
  	 btnFreeSample = (Button)findViewById(R.id.btnFreeSampleUN);
  	 btnSignUp = (Button)findViewById(R.id.btnSignUpUN);
  	 btnLostPwd = (Button)findViewById(R.id.btnLostPwdUN);
  	 btnHelp = (Button)findViewById(R.id.btnHelpUN);

  	 btnLogin.setOnClickListener(this);
  	 btnFreeSample.setOnClickListener(this);
  	 btnSignUp.setOnClickListener(this);
  	 btnLostPwd.setOnClickListener(this);
  	 btnHelp.setOnClickListener(this);
  	 // Login gets the initial focus, so key or D-pad navigation starts there.
  	 btnLogin.requestFocus();
   }

   //Handle button clicks
   @Override
   public void onClick(View view) {
  	 Intent intent;
  	 // Dispatch is on view id. With no default case, a click from any other view does nothing.
  	 switch (view.getId()) {
  	   case R.id.btnLoginUN:
  		 intent = new Intent("ie.valvovo.mobile.Login");
  		 startActivity(intent);
  		 break;

  	   case R.id.btnFreeSampleUN:
  		 intent = new Intent("ie.valvovo.mobile.FreeSample");
  		 startActivity(intent);
  		 break;

  	   case R.id.btnSignUpUN:
  		 OpenPage(Configuration.signupUrl);
  		 break;

  	   case R.id.btnLostPwdUN:
  		 OpenPage(Configuration.lostPwdUrl);
  		 break;

  	   case R.id.btnHelpUN:
  		 OpenPage(Configuration.unregHelpUrl);
  		 break;
  	 } //switch()
   } //onClick()

   /**
    * The extra key must be "theURL", the key WebViewer reads with getStringExtra; with any other
    * key WebViewer loads nothing.
    */
   private void OpenPage(String sURL) {
  	 Intent intent = new Intent("ie.valvovo.mobile.WebViewer");
  	 intent.putExtra("theURL", sURL);
  	 startActivity(intent);
   }
} //class UnregMenu
