/*
 * Shows an update prompt whose positive button opens the store listing and whose negative button
 * just closes it. The fragment is retained across configuration changes and keeps the built
 * AlertDialog in a field. That dialog is dismissed when the fragment's view is destroyed.
 */
package app.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

public class UpdateDialogFragment extends DialogFragment {
    /**
     * Holds the last dialog built by onCreateDialog; it is null before that, or if the arguments
     * were null.
     */
    private AlertDialog dialog;

    public UpdateDialogFragment() {}

    /**
     * The factory adds empty arguments, so the dialog is built and the "appUpdateAvailable" flag
     * reads as false unless set elsewhere.
     */
    public static UpdateDialogFragment newInstance(Context context) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(dialog != null)
            dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Keeps this fragment object, and with it the dialog field, across configuration changes
        // such as rotation.
        setRetainInstance(true);
        Bundle args = getArguments();

        // With null arguments, no builder runs and the dialog field is returned as it is, null on
        // first creation.
        if(args != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getString(R.string.update_available));

            // When the flag is true, the message reads "Update available for the App"; when it is
            // false, the dialog shows only its title and buttons.
            boolean showApp = args.getBoolean("appUpdateAvailable");

            String description = showApp? "Update available for the App" : "";

            builder.setMessage(description);

            builder.setCancelable(false);

            builder.setPositiveButton(R.string.update_app, (dialog, which) -> {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.braritor.statusgrabber");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    StatusUtils.showToastFromResource(getContext(), R.string.rate_error);
                }
            });

            // A null listener still lets the button close the dialog, since AlertDialog dismisses
            // itself after any button click.
            builder.setNegativeButton(R.string.cancel, null);

            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog parameter hides the field, so this dismisses the dialog passed in by the
        // framework.
        if(dialog != null)
            dialog.dismiss();
    }
}
