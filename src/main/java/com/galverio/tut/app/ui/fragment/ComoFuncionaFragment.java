/*
 * Shows the "Como funciona" screen by inflating a fixed layout; it has no state and no logic.
 */
package com.galverio.tut.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galverio.tut.app.R;

/**
 * Pantalla "Como funciona": titulo y texto fijos de los recursos.
 */
public class ComoFuncionaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_como_funciona, container, false);
    }
}
