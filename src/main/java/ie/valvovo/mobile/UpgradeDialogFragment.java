/*
 * Builds an alert whose message comes from reason(). UpgradeOnPlayDialogFragment overrides
 * reason() to change only the text. Upgrade opens Configuration.upgradeUrl in WebViewer through
 * the "theURL" extra; Cancel only dismisses.
 */
package ie.valvovo.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

// Offer the upgrade page to a user below the top package
public class UpgradeDialogFragment extends DialogFragment {

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(reason())
                .setTitle("Upgrade")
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

    /**
     * Package-private hook for the message text, overridden by subclasses.
     */
    String reason() {
        return "Upgrade your package to watch more channels.";
    }
}
