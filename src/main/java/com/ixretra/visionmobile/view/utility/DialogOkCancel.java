/*
 * A full-screen question with OK and Cancel. setArguments supplies the title and message, usually
 * from createArguments. The buttons report to the host activity's NoticeDialogListener, bound in
 * onAttach: OK as a positive click in MODE_OK_CANCEL and Cancel as a negative click. Neither
 * button dismisses the dialog, and a touch outside does not close it, so the listener decides when
 * it goes.
 */
package com.ixretra.visionmobile.view.utility;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixretra.visionmobile.R;

public class DialogOkCancel extends DialogFragment {


    private String message;
    private String title;
    /**
     * Bound in onAttach; a host activity without the interface makes attaching throw
     * ClassCastException.
     */
    private DialogMultipleChoice.NoticeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (DialogMultipleChoice.NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Full screen hides the status bar while the dialog is shown.
        dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.dialog_okcancel);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.white_rectangle);


        TextView titleTxt = (TextView) dialog.findViewById(R.id.dialog_header);
        titleTxt.setText(title);

        TextView messageTxt = (TextView) dialog.findViewById(R.id.dialog_message_text);
        messageTxt.setText(message);


        Button okButton = (Button) dialog.findViewById(R.id.dialog_okcancel_okBtn);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // MODE_OK_CANCEL lets the listener, which DialogBookConfirmation also uses, tell
                // this dialog's OK apart.
                listener.onDialogPositiveClick(DialogMultipleChoice.MODE_OK_CANCEL);

            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_okcancel_cancelBtn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No mode is passed here, since only OK carries one in this interface.
                listener.onDialogNegativeClick();

            }
        });


        return dialog;
    }

    /**
     * Reads title and message from the Bundle as soon as it is set, before onCreateDialog needs
     * them; a missing key gives null.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        message = args.getString("message");
        title = args.getString("title");

    }

    /**
     * The keys must match those read in setArguments.
     */
    public static Bundle createArguments(String title, String message) {

        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", message);
        return b;
    }


}
