/*
 * Shows one related info message in full. onCreate rebuilds an InfoMessage from the intent extras
 * and, if that works, runs GetOneInfoMessageTask. The task loads the message named by that
 * message's relatedMsgId from CacheController off the UI thread, then adds an InfoMessageView to
 * the readmore layout. A NotLoggedInException sets forcedLogOut and shows an error dialog tagged
 * "MessageFragment". That dialog's positive click logs the user out, clears local data and opens
 * LoginActivity. Other errors only show a toast. The remaining listener and FontSetter callbacks
 * have empty bodies.
 */
package com.ixretra.visionmobile.view.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.exceptions.GatheredException;
import com.ixretra.visionmobile.exceptions.NotLoggedInException;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.InfoMessage;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.view.utility.DialogMessage;
import com.ixretra.visionmobile.view.utility.DialogMultipleChoice;
import com.ixretra.visionmobile.view.utility.InfoMessageView;

public class InfoReadMoreActivity extends FragmentActivity implements InfoMessageView.ReadMoreInterface,
		FontSetter, DialogMultipleChoice.NoticeDialogListener
{
	private static final String TAG = "InfoReadMoreActivity";

	private CacheController cacheController;
	private InfoMessage outerIm;
	/**
	 * Set to true by the background task when loading reports the user is not logged in.
	 */
	private Boolean forcedLogOut = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate:");
		
		// A window feature has to be requested before setContentView.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.act_readmore);
		cacheController = new CacheController(this);
		
		// When this yields null, no loading happens and the layout stays empty.
		outerIm = InfoMessage.createFromBundle(getIntent().getExtras());
		if (outerIm != null)
		{
			new GetOneInfoMessageTask().execute();
		}
	}

	public boolean getForcedLoggOut()
	{
		return forcedLogOut;
	}

	public void setForcedLoggOut(Boolean value)
	{
		forcedLogOut = value;
	}

	@Override
	public void onDialogPositiveClick(int mode)
	{
		// The tag matches the one showDialogMessage uses, so logout happens only while that dialog
		// exists.
		Fragment f = getSupportFragmentManager().findFragmentByTag("MessageFragment");
		if (f != null)
		{
			DialogFragment frag = (DialogFragment) f;
			frag.dismiss();
			logOut();
		}
	}

	@Override
	public void onDialogNegativeClick()
	{
	}

	@Override
	public void onDialogItemClick(int index, int mode)
	{
	}
	
	@Override
	public void onDialogStatusOk(final int index, final int mode)
	{
	}
	
	@Override
	public void onDialogStatusCancelAlarm()
	{
	}

	public void showDialogMessage(Bundle arg)
	{
		try
		{
			DialogFragment newFragment = new DialogMessage(); 
			newFragment.setArguments(arg);
			newFragment.show(getSupportFragmentManager(), "MessageFragment");
		}
		catch (Exception err)
		{
			// If show fails, for example after the activity's state has been saved, the error is
			// printed and no dialog appears.
			err.printStackTrace();
		}
	}

	/**
	 * Order: mark the stored user as logged out, wipe the cached data, then switch to the login
	 * screen.
	 */
	void logOut()
	{
		User user = User.loadFromPreferences(this);
		user.logOutUserWrongPassword(this);
		CacheController cc = new CacheController(this);
		cc.clearAllLocalData();
		startLoginActivity();
	}
	
	private void startLoginActivity()
	{
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// Finishing keeps Back from returning to this screen after logout.
		finish();
	}

	@Override
	public void clickReadMore(InfoMessage im)
	{
	}

	@Override
	public void clickViewImage(InfoMessage im)
	{
	}
	
	@Override
	public void setHelveticaNeueThin(TextView tv) {
	}
	
	@Override
	public void setHelveticaNeueThin(TextView[] tvList) {

	}
	
	@Override
	public void setHelveticaNeueBold(TextView tv) {
	}
	
	@Override
	public void setHelveticaNeueBold(TextView[] tvList) {

	}

	/**
	 * An inner class, so it reads the activity's cacheController and outerIm directly. Its fields
	 * carry the result or the error from doInBackground to onPostExecute.
	 */
	private class GetOneInfoMessageTask extends AsyncTask<Void, Void, Void>
	{
		private InfoMessage im;
		private Exception e;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Looks up the related message by outerIm.relatedMsgId, not by the passed
				// message's own id.
				im = cacheController.getOneInfoMessages(outerIm.relatedMsgId);
			}
			catch (GatheredException gex)
			{
				e = gex;
			}
			catch (NotLoggedInException nlix)
			{
				e = nlix;
				// Called on the worker thread, so the flag is set before onPostExecute runs.
				setForcedLoggOut(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				e = ex;
			}
			return (null);
		}

		@Override
		protected void onPostExecute(Void param)
		{
			// A null e means the lookup finished without throwing. The view is then built from im
			// and its relatedMsgType.
			if (e == null)
			{
				LinearLayout ll = (LinearLayout) findViewById(R.id.readmore_lay);
				
				InfoMessageView imv = new InfoMessageView(InfoReadMoreActivity.this, InfoReadMoreActivity.this, im, cacheController, InfoReadMoreActivity.this, true, im.relatedMsgType);
				// The message view fills the layout's width and is only as tall as its content.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

				ll.addView(imv.getLL(), lp);
			}
			else
			{
				// Only this case gets a dialog, because its positive click leads to logOut through
				// onDialogPositiveClick.
				if (e instanceof NotLoggedInException)
				{
					Bundle b = DialogMessage.createArguments(getString(R.string.errTitle), e.getMessage());
					showDialogMessage(b);
				}
				else
				{
					Toast.makeText(InfoReadMoreActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
