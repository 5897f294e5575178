package ie.valvovo.mobile;

// Shown when the chosen channel is not in the user's package; offers the upgrade page
public class UpgradeOnPlayDialogFragment extends UpgradeDialogFragment {

    @Override
    String reason() {
        return "This channel is not in your package. Upgrade your package to watch it.";
    }
}
