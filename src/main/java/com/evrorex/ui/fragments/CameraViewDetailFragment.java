package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.CameraViewBuilder;

/**
 * Detail Fragment used to load a module of type cameraviewer. The builder finds the camera views
 * through the activity, so populate runs once this fragment's view is attached.
 */
public class CameraViewDetailFragment extends GenericDetailFragment {

	@Override
	public void populate(Bundle savedInstanceState) {
		CameraViewBuilder.executeCameraViewBuilder((BaseActivity) getActivity());
		endProgress();
	}

}
