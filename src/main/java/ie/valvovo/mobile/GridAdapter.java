/*
 * Turns a DataActivity's mChans into grid cells. The count and the items are read from the live
 * list on each call, so a refilled mChans shows the next time the grid asks. Each cell's icon is
 * fetched through one ImageDownloader shared by the adapter.
 */
package ie.valvovo.mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One grid cell per channel of the activity's mChans: icon, name and what is on now.
 */
public class GridAdapter extends BaseAdapter {
    private DataActivity mActivity;
    /**
     * One downloader serves all cells. It has no fields, and each download call makes its own
     * task.
     */
    private ImageDownloader mDownload = new ImageDownloader();

    public GridAdapter(DataActivity activity) {
        mActivity = activity;
    }

    public int getCount() {
        return mActivity.mChans.size();
    }

    public Object getItem(int position) {
        return mActivity.mChans.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        // A recycled cell is reused; the layout is inflated only when convertView is null.
        if (cell == null) {
            cell = LayoutInflater.from(mActivity).inflate(R.layout.grid_cell, parent, false);
        }
        Video video = mActivity.mChans.get(position);
        ImageView icon = (ImageView) cell.findViewById(R.id.gridIcon);
        // The recycled cell's old icon is cleared first, so it does not show the previous
        // channel's picture while the new one downloads.
        icon.setImageDrawable(null);
        // This call also tags the view with this URL, so a late download for the cell's earlier
        // channel is dropped.
        mDownload.download(video.icon.toString(), icon);
        ((TextView) cell.findViewById(R.id.gridName)).setText(video.name);
        ((TextView) cell.findViewById(R.id.gridNow)).setText(video.nowInfo);
        return cell;
    }
}
