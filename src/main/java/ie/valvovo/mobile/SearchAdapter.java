package ie.valvovo.mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// Adaptor to bind search results to the listview
public class SearchAdapter extends BaseAdapter {
    private final LayoutInflater mInflator;
    private ArrayList<ProgTime> mResults;

    // The adaptor only requires the activity it is in, enabling inflation of a listview
    public SearchAdapter(SearchEPG a) {
        super();
        mInflator = a.getLayoutInflater();
        // Shares the activity's list, so changes to it appear after notifyDataSetChanged.
        mResults = a.mResults;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem returns null and every id is 0, so callers must read rows from mResults by
        // position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Get the current position and passed view to improve performace
        // by reusing views
        LinearLayout rowView = (LinearLayout) view;
        // If view is empty, then inflate the view
        if (rowView == null) {
            // Inflated with a null parent, so the root layout params of search_row are ignored.
            rowView = (LinearLayout) mInflator.inflate(R.layout.search_row, null);
        }

        // Children are read by index: 0 is day and time, 1 is the channel, 2 is the programme. The
        // layout order must match.
        String sDayTime = mResults.get(i).dayName + "  " + mResults.get(i).GetDisplayTime();
        // Set the programme day and start time
        ((TextView) rowView.getChildAt(0)).setText(sDayTime);
        // Set the channel
        ((TextView) rowView.getChildAt(1)).setText(mResults.get(i).chanName);
        // Set the programme
        ((TextView) rowView.getChildAt(2)).setText(mResults.get(i).progName);
        return rowView;
    }
}
