/*
 * Shows a full-screen, untitled dialog listing machine groups. Each free group becomes a clickable
 * button, and each busy group becomes a grey label naming who booked it. The caller builds the
 * bundle with createArguments from a MachineGroupList, setArguments copies it into fields, and
 * onCreateDialog builds the views from those fields. Choices and cancel go to the host activity
 * that onAttach captured as the listener; a choice does not dismiss the dialog here.
 */
package com.ixretra.visionmobile.view.utility;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.MachineGroupList;
import com.ixretra.visionmobile.utility.SVar;

public class DialogMachineGroup  extends DialogFragment {


    /**
     * Parallel with machineGroupFree: entry i of both arrays describes the same group, and i is
     * the index reported back on click.
     */
    private String[] machineGroupName;
    /**
     * Not indexed by group: onCreateDialog takes one entry for each busy group, in list order.
     */
    private String[] whoBooked;
    private boolean[] machineGroupFree;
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
            // The dialog is dismissed, but a plain Dialog from the superclass is still returned so
            // the method never hands back null.
            return super.onCreateDialog(savedInstanceState);
        }

        final Dialog dialog = new Dialog(getActivity());
        // The title feature has to be requested before setContentView, because a window rejects
        // feature requests once content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_machinegroup);
        // Outside taps do not close the dialog, so the cancel button is how the host hears of a
        // cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.white_rectangle);



        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // A single LayoutParams with pixel margins (left 5, top 10, right 5, bottom 5) is reused
        // for every row added below.
        layoutParams.setMargins(5,10,5,5);


        TextView dialogHeader = (TextView) dialog.findViewById(R.id.dialog_header);
        dialogHeader.setText(header);

        // Advances only when a busy label is added. For example, with free = [true, false, false]
        // and whoBooked = [A, B], group 0 gets a button, group 1 shows A and group 2 shows B.
        int whoBookedIndex=0;
        for (int i=0;i< machineGroupName.length;i++) {

            if (machineGroupFree[i]) {

                Button b = new Button(dialog.getContext());

                b.setBackgroundResource(R.drawable.btnbotline);

                b.setTextColor(SVar.blue);

                b.setText(machineGroupName[i]);
                b.setPadding(25, 0, 25, 0);
                // Captured copy of the loop index, so each button reports the position of its own
                // group in the name array.
                final int index=i;
                b.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDialogItemClick(index, DialogMultipleChoice.MODE_MACHINEGROUP);

                    }
                });


                LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.dialog_machinegroup_btnLay);
                ll.addView(b, layoutParams);
            } else {

                // When whoBooked is empty, busy groups get no row at all and only the free groups
                // appear.
                if (whoBooked.length !=0){
                    TextView t = new TextView(dialog.getContext());
                    String desc;
                    // If there are fewer names than busy groups, the array lookup throws and the
                    // label falls back to fixed text.
                    try { desc = whoBooked[whoBookedIndex]; } catch (Exception e) {
                        desc = "Mig";
                    }

                    // Produces two lines: the group name with the busy marker, then the booked-by
                    // text with the name, separated by the platform line separator.
                    t.setText(machineGroupName[i] + " ("+getString(R.string.busy)+")" + System.getProperty("line.separator")+getString(R.string.bookedBy)+" " + desc);
                    t.setGravity(Gravity.CENTER);
                    t.setTextColor(SVar.grey);
                    t.setTextSize(18);

                    LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.dialog_machinegroup_btnLay);


                    ll.addView(t, layoutParams);
                    whoBookedIndex=whoBookedIndex+1;
                }


            }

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
        // The keys must match those written by createArguments. onCreateDialog reads only these
        // fields, so arguments have to be set, non-null, before the dialog is shown.
        whoBooked = args.getStringArray("whoBooked");
        machineGroupName = args.getStringArray("names");
        machineGroupFree = args.getBooleanArray("free");
        header = args.getString("header");
    }

    /**
     * Flattens the model into arrays that a Bundle can hold. A list of three groups yields names
     * and free arrays of length 3, where index i of each comes from group i.
     */
    public static Bundle createArguments(MachineGroupList model, String header) {

        Bundle b = new Bundle();

        String[] whoBooked;
        String[] names;
        boolean[] free;

        whoBooked = new String[model.whoHasBookedList.size()];
        for (int i = 0; i < whoBooked.length; i++) {
            whoBooked[i] = model.whoHasBookedList.get(i);
        }

        names = new String[model.machineGroupList.size()];
        free = new boolean[model.machineGroupList.size()];

        for (int i = 0; i < names.length; i++) {
            names[i] = model.machineGroupList.get(i).name;
            free[i] = model.machineGroupList.get(i).free;
        }


        b.putStringArray("whoBooked",whoBooked);
        b.putStringArray("names",names);
        b.putBooleanArray("free", free);
        b.putString("header",header);

        return b;
    }


}
