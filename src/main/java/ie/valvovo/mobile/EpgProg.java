/*
 * Holds the six text fields of one programme and can copy them into a Bundle, so a programme can
 * be handed to another Android component as extras.
 */
package ie.valvovo.mobile;

import android.os.Bundle;

public class EpgProg{
	    public String code;
	    public String chanName;
	    public String times;
	    public String progName;
	    public String progDetails;
	    public String progDateTime;
	    
	    public EpgProg(String sCode, String sChanName, String sTimes, String sProgName, String sProgDetails, String sProgDateTime) {
	    	code = sCode; chanName = sChanName; times = sTimes; progName = sProgName; progDetails = sProgDetails; progDateTime = sProgDateTime;
	    }
	    
	    /**
	     * Each value goes in under a key spelled exactly like its field, for example progName
	     * under "progName", so a reader must use these same keys.
	     */
	    public Bundle getAsBundle(){
	    	Bundle bundProg = new Bundle();
	    	bundProg.putString("code", code);
	    	bundProg.putString("chanName", chanName);
	    	bundProg.putString("times", times);
	    	bundProg.putString("progName", progName);
	    	bundProg.putString("progDetails", progDetails);
	    	bundProg.putString("progDateTime", progDateTime);
	    	return bundProg;
	    }
}
