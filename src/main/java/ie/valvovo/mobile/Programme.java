/*
 * Holds one programme's channel, code, title, description and start time, with the start kept both
 * as display strings and as a Date. The fields are set only in the constructor. Serializable lets
 * it travel as an Intent extra: CategoriesTest reads it back with getSerializableExtra under
 * "Programme" and checks getmCode and getTitle.
 */
package ie.valvovo.mobile;

import java.io.Serializable;
import java.util.Date;

/**
 * One programme of a genre list or a search result, handed to ProgrammeDialogActivity.
 */
public class Programme implements Serializable {
    private String mChannel;
    private String mCode;
    private String mTitle;
    private String mDesc;
    private String mStartDay;
    /**
     * java.util.Date is Serializable, so this field does not stop the object being serialised.
     */
    private Date mStartDate;
    private String mStartTime;

    public Programme(String channel, String code, String title, String desc, String startDay, Date startDate, String startTime) {
        mChannel = channel;
        mCode = code;
        mTitle = title;
        mDesc = desc;
        mStartDay = startDay;
        mStartDate = startDate;
        mStartTime = startTime;
    }

    public String getChannnel() { return mChannel; }
    public String getmCode() { return mCode; }
    public String getTitle() { return mTitle; }
    public String getDesc() { return mDesc; }
    public String getStartDay() { return mStartDay; }
    public Date getStartDate() { return mStartDate; }
    public String getStartTime() { return mStartTime; }
}
