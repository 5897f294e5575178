package ie.valvovo.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ObservableHScrollView extends HorizontalScrollView {
    private HScrollViewListener hScrollViewListener = null;
	private int miMinuteMultiplier; //To be passed in for use in scrolling time marker
    
    public ObservableHScrollView(Context context, int minuteMultiplier) {
        super(context);
        miMinuteMultiplier = minuteMultiplier;
    }

    public ObservableHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(HScrollViewListener scrollViewListener) {
        this.hScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (hScrollViewListener != null) {
            hScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
    
    //Override method onLayout() to initial scroll view to approx. 10 mins before current time wherever possible,
    //when its size changes (first layout, a new day's bars), not on every layout pass
    @Override 
     protected void onLayout (boolean changed, int l, int t, int r, int b) {
     super.onLayout(changed, l, t, r, b);
     if (!changed) return;
           
     Date today = new Date();
       
     Calendar cal = GregorianCalendar.getInstance();
     cal.setTime(today);
     final int hour = cal.get(Calendar.HOUR_OF_DAY);
     final int minute = cal.get(Calendar.MINUTE);
     int finalMins = hour * 60 + minute; 
     if (finalMins > 10)
    	 finalMins = finalMins - 10; //Start scrolling 10 minutes before the current time
     int currScrollPos = finalMins * miMinuteMultiplier;
     scrollTo(currScrollPos,0);
     } //onLayout()

}
