/*
 * On create it runs GetInfometricUrlResponse when HasInformetric.load returns true, and on every
 * resume it starts MainActivity.
 */
package com.ixretra.visionmobile.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ixretra.visionmobile.model.HasInformetric;
import com.ixretra.visionmobile.network.GetInfometricUrlResponse;
import com.ixretra.visionmobile.view.Activity.MainActivity;

public class PanoramaHomeFragment extends Fragment {

	private static final String TAG = "PanoramaHomeFragment";

	@Override
	public void onStart() {
		
		super.onStart();
		Log.i(TAG, "onstart:");
	}

	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// This runs on each onResume, so every return to this fragment launches MainActivity
		// again.
		Intent i = new Intent(getActivity(), MainActivity.class);
		startActivity(i);
		
		Log.i(TAG, "onResume:");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		
		Log.i(TAG, "onCreate:");
		
		HasInformetric hi = new HasInformetric();
		
		boolean informetricLoaded = hi.load();
		
		if (informetricLoaded){
			Log.d(TAG, "onCreate: true");
			new GetInfometricUrlResponse().execute();
		}else{
			Log.d(TAG, "onCreate: false");
		}

	}
}
