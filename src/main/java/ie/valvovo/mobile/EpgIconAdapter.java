/*
 * Feeds a RecyclerView with one image per URL in the list it is given. On each bind, the row's
 * layout is cleared and a fresh ImageView is added at the width and height passed to the
 * constructor. The single ImageDownloader shared by all rows then loads the URL into that view.
 */
package ie.valvovo.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class EpgIconAdapter extends RecyclerView.Adapter<EpgIconAdapter.ProgIconViewHolder> {
    private static final String PROGRAMME = "EpgProgramme";
    private ArrayList<String> mIcons = new ArrayList<>();
    private ImageDownloader mDownload;
    private Context mContext;
	private int miLineHeight;
	private int iScaleWidth;

    public EpgIconAdapter(ArrayList<String> icons, Context context, int height, int iWidth) {
        // The caller's list is kept by reference, so the item count and URLs follow later changes
        // to it.
        mIcons = icons;
        mContext = context;
        miLineHeight = height;
        iScaleWidth = iWidth;
        mDownload = new ImageDownloader();
    }

    @Override
    public ProgIconViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prog_icon,
                viewGroup, false);
        return new ProgIconViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProgIconViewHolder programmeViewHolder, int i) {
        // Clearing first matters because holders are recycled; without it a reused row would gain
        // an extra image on every bind.
        programmeViewHolder.layout.removeAllViews();
        final ImageView img = new ImageView(mContext);
        // FIT_XY stretches each image to exactly iScaleWidth by miLineHeight pixels, ignoring its
        // aspect ratio.
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        final String sIconUrl = mIcons.get(i);
        mDownload.download(sIconUrl, img);
        programmeViewHolder.layout.addView(img, iScaleWidth, miLineHeight);
    }

    @Override
    public int getItemCount() {
        return mIcons.size();
    }

    public class ProgIconViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;

        public ProgIconViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.iconLayout);
        }
    }

}
