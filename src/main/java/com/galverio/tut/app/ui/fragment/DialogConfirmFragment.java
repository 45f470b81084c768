/*
 * The activity is cast in onAttach and must implement DialogConfirmInteraction. onCreateDialog
 * reads the arguments stored at that point. The positive button, the negative button and cancel
 * each pass the same type code back, so one activity can tell apart several confirmations it
 * started.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.galverio.tut.app.R;

/**
 * Generic confirmation dialog. It reads "message" and "type" from its arguments and reports the
 * type back on each button to the hosting activity.
 */
public class DialogConfirmFragment extends DialogFragment{

    /**
     * Type codes a caller can put under "type" so the activity knows which confirmation answered.
     */
    public static final int LOGOUT_MENU = 3;
    public static final String TAG = DialogConfirmFragment.class.getName();
    public static final int ALTA_OFERTANTE = 1;
    public static final int LOGOUT = 2;

    public Bundle bundle;
    /**
     * Stays at the field default of 0 when the arguments carry no "type".
     */
    public int type;

    public DialogConfirmInteraction dialogConfirmInteraction;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bundle = getArguments();
        // Throws ClassCastException if the activity does not implement DialogConfirmInteraction.
        dialogConfirmInteraction = (DialogConfirmInteraction) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = "";

        if(bundle != null && !bundle.isEmpty()){
            if(bundle.containsKey("message")) {
                message = (String) bundle.get("message");
            }
            if(bundle.containsKey("type")) {
                // The value must be stored as an Integer, otherwise this cast throws.
                type = (Integer) bundle.get("type");
            }
        }
        // A message that is missing or given as an empty string shows the default confirmation
        // text.
        if(message.equals("")){
            message = getResources().getString(R.string.continuar_confirm);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirmacion)
                .setMessage(message)
                .setPositiveButton(R.string.aceptar_mayus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG,"POSITIVO");
                        // The activity is told the answer before the dialog is dismissed.
                        dialogConfirmInteraction.onClickPositiveButton(type);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancelar_mayus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG,"CANCELADO");
                        dialogConfirmInteraction.onClickNegativeButton(type);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside cancels the dialog, which answers as the negative button does.
        dialogConfirmInteraction.onClickNegativeButton(type);
        super.onCancel(dialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        bundle = null;
    }

    public interface DialogConfirmInteraction {
        void onClickPositiveButton(int type);
        void onClickNegativeButton(int type);
    }
}
