package ie.valvovo.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

// Show the reminder dialog
public class ReminderDialogFragment extends DialogFragment {

    // Programme Details
    public String sProgName, sChanName, sProgTime;
    // Callback
    public CallBack mCallBack;

    /**
     * sProgName, sChanName and sProgTime must be set before show. Unset fields appear as the text
     * "null".
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String sMessage = sProgName + " on " + sChanName + " starts at " + sProgTime;
        // timer to dismiss dialog after 1:30 minutes
        timerDelayRemoveDialog(90 * 1000L);

        builder.setMessage(sMessage)
                .setTitle("iBox Reminder")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void onAttach(Activity activity) {
        // The host activity must implement CallBack, or this cast throws ClassCastException.
        super.onAttach(activity);
        //when a Fragment is attached to an activity, store the callback
        mCallBack = (CallBack) activity;
    }

    // Notify the activity that the dialog was detached
    public void onDetach() {
        super.onDetach();
        // Tells the host that the dialog is gone, so closing by OK, by timeout or by back all end
        // the host screen.
        mCallBack.onMyDialogFragmentDetached();
    }

    public void timerDelayRemoveDialog(long time) {
        // The Handler posts to the thread that creates it, here the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dismiss();

            }
        }, time);
    }

    //Callback when the dialog is detached
    public interface CallBack {
        public void onMyDialogFragmentDetached();
    }

}
