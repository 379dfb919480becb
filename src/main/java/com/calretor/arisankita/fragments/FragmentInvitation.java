/*
 * Implements IArisanFragment with no view setup of its own; showProgress does nothing.
 */
package com.calretor.arisankita.fragments;

import android.support.v4.app.Fragment;

import com.calretor.arisankita.IArisanFragment;

public class FragmentInvitation extends Fragment implements IArisanFragment {
	


	@Override
	public void showProgress(boolean is_show) {
		
	}

}
