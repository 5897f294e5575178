/*
 * Gives a grid exactly one cell: a padded TextView with a fixed message, whatever the position
 * asked for.
 */
package ie.valvovo.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The favourites grid when no favourites are saved: one cell that says so.
 */
public class EmptyGridAdapter extends BaseAdapter {

    public int getCount() {
        return 1;
    }

    public Object getItem(int position) {
        // No data item backs the single cell.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call builds a fresh view.
        TextView tv = new TextView(parent.getContext());
        tv.setPadding(16, 16, 16, 16);
        tv.setText("You have no favourite channels. Choose Edit Favourites from the menu to add some.");
        return tv;
    }
}
