/*
 * Shows a waiting dialog with a progress indicator and a message. The message is passed to
 * newInstance, stored in the fragment's arguments, and written into the layout's text view when
 * the view is created.
 */
package com.galverio.tut.app.utils.uihelpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galverio.tut.app.R;

/**
 * Dialogo de espera: un indicador de progreso con el mensaje recibido.
 */
public class CargandoDialogFragment extends DialogFragment {

    /**
     * Key under which the message is kept in the arguments bundle.
     */
    private static final String MENSAJE = "mensaje";

    /**
     * Stores the message in the arguments rather than in a field, so it is still there when the
     * system recreates the fragment.
     */
    public static CargandoDialogFragment newInstance(String mensaje) {
        CargandoDialogFragment fragment = new CargandoDialogFragment();
        Bundle args = new Bundle();
        args.putString(MENSAJE, mensaje);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, so the dialog shows only the layout.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects the fragment to have been created through newInstance, because the message is
        // read back from getArguments().
        View view = inflater.inflate(R.layout.fragment_cargando, container, false);
        ((TextView) view.findViewById(R.id.txt_mensaje_cargando)).setText(getArguments().getString(MENSAJE));
        return view;
    }
}
