package ie.valvovo.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

// Shown when the chosen channel is not in the user's package; offers the upgrade page
public class UpgradeOnPlayDialogFragment extends DialogFragment {

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("This channel is not in your package. Upgrade your package to watch it.")
                .setTitle("Upgrade Needed")
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent("ie.valvovo.mobile.WebViewer");
                        intent.putExtra("theURL", Configuration.upgradeUrl);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null);
        return builder.create();
    }
}
