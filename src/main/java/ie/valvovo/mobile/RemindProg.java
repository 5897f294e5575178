/*
 * Plain holder for one reminder: channel code, channel name, programme name and start time, in
 * public fields that the notification code reads directly.
 */
package ie.valvovo.mobile;

public class RemindProg {

    public String ProgName;
    public String ChanName;
    public String ChanCode;
    public String ProgTime;

    public RemindProg(String chanCode, String chanName, String progName, String progTime) {
        ChanCode = chanCode;
        ChanName = chanName;
        ProgName = progName;
        ProgTime = progTime;
    }

}
