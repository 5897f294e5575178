package ie.valvovo.mobile;

public class ProgTime {
	public String beginTime, endTime, chanCode, chanName, progName, progDesc;
	public String dayName, dateBegin;
	public int minsPadding;
	public boolean firstProg;
	
	//Constructor with bar padding and first-programme flag
	public ProgTime(String BT, String ET, String CC, String CN, String PN, String PD, int MP, boolean FP) {
		beginTime = BT;
		endTime = ET;
		chanCode = CC;
		chanName = CN;;
		progName = PN;
		progDesc = PD;
		minsPadding = MP;
		firstProg = FP; //For first prog in grid only
		dayName = ""; dateBegin = "";
	}
	
	//Constructor with day name and begin date
	public ProgTime(String BT, String ET, String CC, String CN, String PN, String PD, String DN, String DB) {
		beginTime = BT;
		endTime = ET;
		chanCode = CC;
		chanName = CN;
		progName = PN;
		progDesc = PD;
		minsPadding = 0;
		firstProg = false;	
		dayName = DN; dateBegin = DB;
	}
	
	public String GetDisplayTime() {
		return beginTime + "-" + endTime;
	}
	
	//Get length of programme bar that will be displayed, expressed in minutes
	public int GetBarLengthMins() {
		int BarLenMins;
		if (firstProg)
			BarLenMins = MinsFromMidnight(endTime) + minsPadding;
		else {
		  int StartMark = MinsFromMidnight(beginTime);
		  int EndMark = MinsFromMidnight(endTime);
		  if (EndMark >= StartMark)
			BarLenMins = (EndMark-StartMark) + minsPadding;
		  else
		    BarLenMins = (1440 - StartMark) + minsPadding; //1440 is number of minutes in whole day
		}
		return BarLenMins;
	}
	
	private int MinsFromMidnight(String theTime) {
		String[] splitStr = theTime.split(":");
		int hours = Integer.parseInt(splitStr[0]);
		int mins = Integer.parseInt(splitStr[1]);
		return hours * 60 + mins;
	}
}
