/*
 * An IArisanFragment that adds no view of its own and ignores progress requests.
 */
package com.calretor.arisankita.fragments;

import android.support.v4.app.Fragment;

import com.calretor.arisankita.IArisanFragment;

public class FragmentAlert extends Fragment implements IArisanFragment {

    public FragmentAlert() {

    }

    @Override
    public void showProgress(boolean show) {

    }
}
