package ie.valvovo.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// Info popup showing the details of a single programme
public class EpgOneProg extends Activity {
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.epg_one_frag);        
        
        // we are passed details of a programme... display it
		Bundle extras = getIntent().getExtras();
    	// When the intent carries no extras, the views keep their layout text and the fragment
    	// fields stay unset.
    	if (extras != null) {
    		((TextView)findViewById( R.id.textSelProgChan)).setText( extras.getString("ChanName")); 
    		((TextView)findViewById( R.id.textSelProgTime)).setText( extras.getString("ProgTime")); 
    		((TextView)findViewById( R.id.textSelProgName)).setText( extras.getString("ProgName")); 
    		((TextView)findViewById( R.id.textSelProgDesc)).setText( extras.getString("ProgDesc")); 
    		
    		// set other attributes of the fragment
    		FragOneProg fragProg = (FragOneProg)getFragmentManager().findFragmentById(R.id.fragOneProg);
    		// The fragment must be declared in epg_one_frag, or this lookup gives null. A missing
    		// "Position" extra reads as 0.
    		fragProg.iPosition    = extras.getInt("Position");
    		fragProg.arChans      = extras.getStringArray("ChanList");
    		fragProg.sProgDateTime= extras.getString("ProgDateTime");
    		    		
    	}
	}

}
