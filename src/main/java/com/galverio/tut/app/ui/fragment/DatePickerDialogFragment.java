/*
 * Shows a date picker that will not go earlier than tomorrow and reports the chosen date to a
 * DatePickerDialogInteraction. A newInstance factory works out tomorrow as the lower limit and as
 * the starting date. onCreateDialog builds the dialog with that minimum. Each change of the
 * picker, and onDateSet, passes year, zero-based month and day to the listener. The six date
 * fields are saved as one int array and read back when the system recreates the fragment, and then
 * the listener must be the target fragment.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class  DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener {

    /**
     * Lower limit: tomorrow, taken when the factory runs; month is zero-based as in Calendar.
     */
    private int dayLimit;
    private int monthLimit;
    private int yearLimit;
    /**
     * Date the picker opens on; onDateSet overwrites it with the user's choice.
     */
    private int day;
    private int month;
    private int year;

    private DatePickerDialog datePickerDialog;
    private DatePicker datePicker;

    private DatePickerDialogInteraction listener; //Interfaz para manejar los eventos de la actividad padre

    public static DatePickerDialogFragment newInstance(int dia, int mes, int anio, DatePickerDialogInteraction listener) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        //Obtenemos los limites
        Calendar c = Calendar.getInstance();
        // Adding one day lets Calendar carry into the next month or year, so on the last day of a
        // month the limit becomes day 1 of the following month.
        c.add(Calendar.DATE, 1);
        fragment.dayLimit = c.get(Calendar.DAY_OF_MONTH);
        fragment.monthLimit = c.get(Calendar.MONTH);
        fragment.yearLimit = c.get(Calendar.YEAR);

        //Establecemos las variables para su uso y permitir la edicion de los datos mostrados
        // Month 0 is January, so a missing date is told by its year alone.
        fragment.day = (dia==0)?fragment.dayLimit:dia;
        // Worked example: (15, 0, 0) gives day 15 in tomorrow's month and year, while (0, 5, y)
        // gives tomorrow's day number in month 5 of year y.
        fragment.month = (anio==0)?fragment.monthLimit:mes;
        fragment.year = (anio==0)?fragment.yearLimit:anio;

        fragment.listener = listener;

        return fragment;
    }

    public static DatePickerDialogFragment newInstance(DatePickerDialogInteraction listener) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        //Obtenemos los limites
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        // Without a given date the picker opens on the limit itself.
        fragment.day =fragment.dayLimit = c.get(Calendar.DAY_OF_MONTH);
        fragment.month =fragment.monthLimit = c.get(Calendar.MONTH);
        fragment.year =fragment.yearLimit = c.get(Calendar.YEAR);

        fragment.listener = listener;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation): the dates come back from the saved state and
        // the listener is the target fragment the caller set.
        if (savedInstanceState != null) {
            int[] f = savedInstanceState.getIntArray("fechas");
            day = f[0]; month = f[1]; year = f[2]; dayLimit = f[3]; monthLimit = f[4]; yearLimit = f[5];
            listener = (DatePickerDialogInteraction) getTargetFragment();
        }

        // The anonymous subclass sends each change of the picker to the listener as it happens,
        // not only when the user confirms.
        datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day) {

            @Override
            public void onDateChanged(DatePicker view, int anio, int mes, int dia) {
                listener.onChangeData(anio, mes, dia);
            }
        };

        // Replaces the negative button with one that has empty text and no click listener.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", (DialogInterface.OnClickListener) null);
        // This listener replaces the dialog's own positive-button handling and only calls this
        // fragment's onDismiss.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "LISTO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDismiss(dialog);
            }
        });

        // The minimum date is set only when the version is above 11; otherwise the picker accepts
        // any date.
        if(Build.VERSION.SDK_INT > 11) {
            Calendar c = Calendar.getInstance();
            datePicker = datePickerDialog.getDatePicker();
            // The limit day at hour, minute and second zero becomes the earliest date the picker
            // lets the user select.
            c.set(yearLimit, monthLimit, dayLimit, 0, 0, 0);
            datePicker.setMinDate(c.getTimeInMillis());
        }
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker datepicker, int anio, int mes, int dia) {
        this.year = anio;
        this.month = mes;
        this.day = dia;
        listener.onChangeData(year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The order here must match the indices read back in onCreateDialog.
        outState.putIntArray("fechas", new int[]{day, month, year, dayLimit, monthLimit, yearLimit});
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; a recreated dialog gets the listener again from the target fragment.
        listener = null;
    }

    public interface DatePickerDialogInteraction {
        public void onChangeData(int anio, int mes, int dia);
    }
}
