/*
 * Supplies the rows of a programme list from a FragProgs fragment. The constructor takes the
 * fragment's inflater and the same mProgs list object, so later changes to that list show up once
 * the view refreshes. getView writes each programme's name, time and channel into a row inflated
 * from list_epg_progs.
 */
package ie.valvovo.mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// adapter that fills the programme list rows from the fragment's programmes
public class EpgProgAdapter extends BaseAdapter {
    

	private ArrayList<EpgProg>mProgs;
    private final LayoutInflater mInflator;
    
   
    public EpgProgAdapter(FragProgs ProgFrag) {
    	mInflator = ProgFrag.getActivity().getLayoutInflater();
        mProgs = ProgFrag.mProgs;
    }
    
    @Override
    public int getCount() {
    	return mProgs.size();
    }

    @Override
    public Object getItem(int position) {
        // No item or id is exposed, so callers must read programmes from the fragment's list and
        // not through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place. The cast relies on list_epg_progs having a
        // LinearLayout as its root.
        LinearLayout rowView = (LinearLayout)convertView;
        if (rowView == null) {
        	rowView = (LinearLayout)mInflator.inflate(R.layout.list_epg_progs, null);
        }
        // Row layout by position: child 0 is a LinearLayout holding the time text then the channel
        // text, and child 1 is the programme name text.
        LinearLayout nameTime;
        // populate programme name
        ((TextView)rowView.getChildAt(1)).setText(mProgs.get(position).progName);
        // populate time
        nameTime = ((LinearLayout)rowView.getChildAt(0));
        ((TextView)nameTime.getChildAt(0)).setText(mProgs.get(position).times);
        // populate channel name
        ((TextView)nameTime.getChildAt(1)).setText(mProgs.get(position).chanName);
        return rowView;
    }
}
