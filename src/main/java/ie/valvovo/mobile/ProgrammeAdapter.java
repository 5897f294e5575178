/*
 * Shows a list of programmes as RecyclerView rows and opens ProgrammeDialogActivity when a row is
 * tapped. The adapter keeps the programme list and the package channel codes it is given. Each row
 * shows the channel, the title, and the start day and time. Each holder's click listener reads the
 * tapped row's current position, then sends that programme and the whole channel-code list as
 * intent extras. Both getItemCount and binding read the list directly, so the list must not change
 * without a matching notify call.
 */
package ie.valvovo.mobile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ProgrammeAdapter extends RecyclerView.Adapter<ProgrammeAdapter.ProgrammeViewHolder> {

    private ArrayList<Programme> mProgrammes;
    /**
     * Channel codes in the user's package; this adapter never reads them, only forwards them to
     * the dialog, which checks a programme's code against them before playing.
     */
    private ArrayList<String> chansInPackage = new ArrayList<>();
    private Context mContext;
    /**
     * Extra key; it must match the key ProgrammeDialogActivity reads the programme back with.
     */
    private static final String PROGRAMME = "Programme";

    public ProgrammeAdapter(ArrayList<Programme> progs, Context ctx, ArrayList<String> chansInPack) {
        mProgrammes = progs;
        mContext = ctx;
        chansInPackage = chansInPack;
    }

    @NonNull
    @Override
    public ProgrammeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.programme_item, parent, false);
        ProgrammeViewHolder holder = new ProgrammeViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ProgrammeViewHolder holder, int position) {

        holder.channel.setText(mProgrammes.get(position).getChannnel());
        holder.progName.setText(mProgrammes.get(position).getTitle());
        // Day and time are joined by one space, so a day of "Mon" and a time of "21:30" show as
        // "Mon 21:30".
        holder.progTime.setText((String.format("%s %s", mProgrammes.get(position).getStartDay(), mProgrammes.get(position).getStartTime())));

    }

    @Override
    public int getItemCount() {
        return mProgrammes.size();
    }


    public class ProgrammeViewHolder extends RecyclerView.ViewHolder {
        TextView channel, progName, progTime;

        public ProgrammeViewHolder(View itemView) {
            super(itemView);
            channel = itemView.findViewById(R.id.tvChannel);
            progName = itemView.findViewById(R.id.tvProg);
            progTime = itemView.findViewById(R.id.tvAired);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int pos = getAdapterPosition();
                    // NO_POSITION while the data changes or the row is being removed: nothing to open.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent i = new Intent(mContext, ProgrammeDialogActivity.class);
                    // The stored context need not be an Activity, and starting an activity from a
                    // non-activity context requires this flag.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The programme travels as a Serializable extra, since the dialog reads it
                    // back with getSerializableExtra.
                    i.putExtra(PROGRAMME, mProgrammes.get(pos));
                    i.putExtra("ChanArray", chansInPackage);
                    mContext.startActivity(i);

                }
            });

        }
    }

}
