package com.ixretra.visionmobile.view.utility;

/**
 * Holds the mode codes the dialogs pass back, so one listener can tell which dialog a click came
 * from. The values must stay distinct.
 */
public class DialogMultipleChoice {
	
	public static final int MODE_MACHINEGROUP = 52;
	public static final int MODE_CONFIRMATION = 54;
	public static final int MODE_OK_CANCEL = 60;
    public static final int MODE_OK_ONLY = 70;
	public static final int MODE_MACHINEGROUPTYPE = 50;
	
	 /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener {
		 void onDialogPositiveClick(int mode);
		 void onDialogNegativeClick();
		 /**
		  * index is the position in the array the dialog was built from.
		  */
		 void onDialogItemClick(int index, int mode);
		 void onDialogStatusCancelAlarm();
         void onDialogStatusOk(int index, int mode);

	}

}
