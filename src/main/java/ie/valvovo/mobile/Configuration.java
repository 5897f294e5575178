/*
 * Holds the server endpoint addresses used across the app as string constants. Most of them are
 * roots ending in a query parameter name, so a caller appends a channel code, search term, token,
 * slot or offset. It also has a comma-split helper for channel pack strings. Two mutable static
 * fields can be read or overwritten by any class, so their values are shared across the whole app.
 */
package ie.valvovo.mobile;

import java.util.ArrayList;

public class Configuration  {
	// Configuration class to store all clean URLs
    
    public final static String loginUrlRoot = "https://www.tvservice.example/rayon/AndLoginTry14.aspx?email=";
    public final static String tokenCheckUrlRoot = "https://www.tvservice.example/rayon/AndInitToken14.aspx?token=";
    public final static String chanListURL = "https://www.tvservice.example/rayon/GtvGetChanListV02.aspx?m=a";
    public final static String epgByTimeUrlRoot = "https://www.tvservice.example/rayon/GtvGetEpgSlotV02.aspx?m=a&slot=";
    public final static String epgByDayUrlRoot = "https://www.tvservice.example/rayon/GtvGetEpgDay.aspx?offset=";
    public final static String epgChanUrlRoot = "https://www.tvservice.example/rayon/GtvGetEpgChanV02.aspx?chan="; // Channel code to append
    public final static String epgSearchUrlRoot = "https://www.tvservice.example/rayon/GtvDoEpgLookupV02.aspx?q="; // search term to append
    public final static String progInfoUrlRoot = "https://www.tvservice.example/rayon/GtvGetOneChan.aspx?chan="; // Channel code to append
    /**
     * Roots ending in '/' expect a path segment appended rather than a query value.
     */
    public final static String playbackUrlRoot = "https://www.tvservice.example/rayon/variantPBA/";
    public final static String chanUrlRoot = "https://www.tvservice.example/rayon/variantAND/";
    public final static String chanUrlTabletRoot = "https://www.tvservice.example/rayon/variantANDall/";
	public final static String lostPwdUrl = "https://www.tvservice.example/mock/AndLostPassword.aspx";
	public final static String freeSampleUrl = "https://www.tvservice.example/rayon/FreeSampleAndVar/var.m3u8";
	public final static String freeSampleTabletUrl = "https://www.tvservice.example/rayon/FreeSampleAndVarAll/var.m3u8";
	public final static String chanFavesUrlRoot = "https://www.tvservice.example/rayon/GtvGetFavesList.aspx?list=";
	public final static String acctStatusUrlRoot = "https://www.tvservice.example/mock/AndAcctStatus.aspx?token=";
	public final static String acctHistUrlRoot = "https://www.tvservice.example/mock/AndAcctHistory.aspx?token=";
	public final static String chanIconListUrl = "https://www.tvservice.example/rayon/GtvGetIconList.aspx";
	public final static String mainHelpUrl =  "https://www.tvservice.example/mock/AndHelpMainV04.htm";
	public final static String unregHelpUrl =  "https://www.tvservice.example/mock/AndHelpUnregV04.htm";
	public final static String upgradeUrl = "https://www.tvservice.example/Upgrade.aspx";
	public final static String acctChangeBankUrlRoot = "https://www.tvservice.example/mock/AndChangeBank.aspx?token=";
	public final static String signupUrl = "https://www.tvservice.example/signup-start.aspx";

	public final static String chanCodesURL = "https://www.tvservice.example/rayon/GtvGetChanCodes.aspx?m=a";
	// URLs for channel genres and guide
	public final static String MAIN_GENRES_URL = "https://www.tvservice.example/rayon/EpgMainCats.aspx";
	public static final String SUB_GENRES_URL = "https://www.tvservice.example/rayon/EpgSubCats.aspx?MainCatID=";
	public static final String PROGS_URL = "https://www.tvservice.example/rayon/EpgProgsForCat.aspx?SubCatID=";
	public static final String fallbackIconUrl = "https://www.tvservice.example/images/Service-Logo.png";


    // VARIOUS STRING PARSING UTILITIES

	public static ArrayList<String> getChanPackArray(final String packString){  // parses the chanpack string and returns an array of chancodes
		final ArrayList<String> chpkArray = new ArrayList<>();
		final String[] stArr = packString.split(",");
		for (int i = 0; i<stArr.length; i++){
			chpkArray.add(stArr[i]);
		}
		return chpkArray;
	}

	/**
	 * Static and mutable, so every caller shares this one list for the life of the process;
	 * nothing here fills it, and it starts empty.
	 */
	public static ArrayList<String> chansInPackage = new ArrayList<>();
	/**
	 * Starts true; like chansInPackage, it is global state that any class may change.
	 */
	public static boolean bOnTopPackage = true;
}
