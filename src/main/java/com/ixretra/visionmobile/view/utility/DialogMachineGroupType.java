/*
 * Shows a full-screen dialog with one button for every machine-group type name, reusing the
 * machine-group layout. createArguments packs the names and header, and setArguments copies them
 * into fields that onCreateDialog turns into buttons. A click reports the type's position with
 * MODE_MACHINEGROUPTYPE to the host activity that onAttach stored as the listener, and the cancel
 * button reports onDialogNegativeClick; neither dismisses the dialog here.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.utility.SVar;

public class DialogMachineGroupType extends DialogFragment {


    /**
     * Button order follows this array, so an index sent to the listener is a position in the array
     * passed to createArguments.
     */
    private String[] machineGroupTypeName;
    private DialogMultipleChoice.NoticeDialogListener listener;
    private String header;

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

        // recreated by the system: the page no longer holds the pass that the choice books
        if (savedInstanceState != null) {
            dismiss();
            // The superclass dialog is returned so a non-null Dialog comes back while the
            // dismissal takes effect.
            return super.onCreateDialog(savedInstanceState);
        }

        final Dialog dialog = new Dialog(getActivity());
        // Must happen before setContentView; the window rejects feature requests once content is
        // set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_machinegroup);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.white_rectangle);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // One LayoutParams instance, with pixel margins, is shared by every button added in the
        // loop.
        layoutParams.setMargins(5,10,5,5);


        TextView dialogHeader = (TextView) dialog.findViewById(R.id.dialog_header);
        dialogHeader.setText(header);

        // Unlike the machine-group dialog, there is no free or busy split: every name becomes a
        // clickable button.
        for (int i=0;i< machineGroupTypeName.length;i++) {

                Button b = new Button(dialog.getContext());

                b.setBackgroundResource(R.drawable.btnbotline);

                b.setText(machineGroupTypeName[i]);
                b.setTextColor(SVar.blue);
                b.setPadding(25, 0, 25, 0);
                // Final copy of i for the click handler, so each button keeps its own position.
                final int index=i;
                b.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDialogItemClick(index,DialogMultipleChoice.MODE_MACHINEGROUPTYPE);
                    }
                });


                LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.dialog_machinegroup_btnLay);
                ll.addView(b, layoutParams);


        }

        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_machinegroup_cancelBtn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogNegativeClick();

            }
        });



        return dialog;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The keys must match createArguments, and the arguments must be set before onCreateDialog
        // reads the fields.
        machineGroupTypeName = args.getStringArray("typeName");
        header = args.getString("header");
    }

    public static Bundle createArguments(String[] typeName, String header) {

        Bundle b = new Bundle();
        // The array is stored as given, so a null or empty array yields a dialog with only the
        // header and cancel button.
        b.putStringArray("typeName", typeName);
        b.putString("header", header);
        return b;
    }


}
