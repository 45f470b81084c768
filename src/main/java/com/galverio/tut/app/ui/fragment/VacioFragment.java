/*
 * Shows an empty screen by inflating a fixed layout, with no state or behaviour.
 */
package com.galverio.tut.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galverio.tut.app.R;

/**
 * Pantalla vacia.
 */
public class VacioFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager places it in the container.
        return inflater.inflate(R.layout.fragment_vacio, container, false);
    }
}
