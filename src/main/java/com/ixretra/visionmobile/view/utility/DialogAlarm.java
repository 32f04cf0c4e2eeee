/*
 * A full-screen dialog without a title for a machine's alarm. Its hour and minute pickers start at
 * the time the machine suggests. OK sends the picked time and Remove asks to remove the alarm,
 * both through the DialogAlarmInterface, while Cancel only dismisses. setAlarmInterface must be
 * called before the dialog is shown, since onCreateDialog reads the machine and the button
 * handlers call the interface.
 */
package com.ixretra.visionmobile.view.utility;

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
import com.ixretra.visionmobile.model.StatusMachine;

public class DialogAlarm extends DialogFragment {

    private DialogAlarmInterface alarmInterface;
    private StatusMachine machine;

    /**
     * Implemented by whatever shows the dialog. The buttons call onDialogAlarmOkClick and
     * onDialogAlarmRemoveAlarm without dismissing, so closing the dialog after them is left to the
     * implementer; setCurrentAlarmDialog is not called in this class.
     */
    public interface DialogAlarmInterface {
        void setCurrentAlarmDialog(DialogAlarm dialog, StatusMachine machine, RowStatus row);
        void onDialogAlarmOkClick(int hour, int minutes);
        void onDialogAlarmRemoveAlarm();
    }

    public void setAlarmInterface(DialogAlarmInterface alarmInterface, StatusMachine machine) {
        this.alarmInterface = alarmInterface;
        this.machine = machine;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // recreated by the system: the machine and the page that showed the dialog are not set again
        if (machine == null) {
            dismiss();
            // The fragment is already dismissed but must still return a Dialog, so the default one
            // is given.
            return super.onCreateDialog(savedInstanceState);
        }

        final Dialog dialog = new Dialog(getActivity());
        // The title feature is requested before setContentView, as the window requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.dialog_alarm);
        // A touch outside leaves the dialog open, so only its buttons or the back key close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.white_rectangle);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.dialog_header);
        titleTxt.setText(R.string.alarm);

        // the saved alarm of the machine, or else its ready time
        int[] time = machine.getSuggestedAlarmTime();

        final NumberPicker hourPicker = (NumberPicker) dialog.findViewById(R.id.dialog_alarm_hour);
        hourPicker.setNumberBounds(0, 23);
        // time[0] is the hour and time[1] the minute; for example {7, 30} sets hour 7 and minute
        // 30, inside the bounds 0-23 and 0-59.
        hourPicker.setValue(time[0]);

        final NumberPicker minutePicker = (NumberPicker) dialog.findViewById(R.id.dialog_alarm_minutes);
        minutePicker.setNumberBounds(0, 59);
        minutePicker.setValue(time[1]);

        Button okButton = (Button) dialog.findViewById(R.id.dialog_alarm_okBtn);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers are read when OK is clicked, so the values the user turned to are
                // sent rather than the suggestion.
                alarmInterface.onDialogAlarmOkClick(hourPicker.getValue(), minutePicker.getValue());
            }
        });

        Button removeButton = (Button) dialog.findViewById(R.id.dialog_alarm_removeBtn);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmInterface.onDialogAlarmRemoveAlarm();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_alarm_cancelBtn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

}
