/*
 * Runs a form for creating or editing a task: description, postal code and city, one or more
 * professions, open or closed budget with an amount, normal or urgent priority, an expiry date and
 * an optional attachment. When the arguments carry a serialized Tarea under "task", the form is
 * filled from it and switches to edit mode, with delete and attachment controls shown. City
 * choices come from a postal-code lookup and profession choices from a list request. Both run as
 * Retrofit callbacks that write shared fields (listaCiudad, ciudad, listaProfesion, profesion) and
 * can open the selection dialog once the data arrives. The publish button checks the form, copies
 * the values into the Tarea, and then either sends an update itself or hands the task to the host
 * activity, which must implement FragmentInteraction.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Profesion;
import com.galverio.tut.app.classes.StrucListSearch;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.FileHelpers;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Acts as the callback target for the date picker, through onChangeData, and for the search
 * dialog, through onFinishEditDialog. Both dialogs receive this instance when they are created.
 */
public class PublicarTareaFragment extends Fragment implements DatePickerDialogFragment.DatePickerDialogInteraction, DialogSearchFragment.EditNameDialogListener {

    private static String TAG = PublicarTareaFragment.class.getName();
    /**
     * The task being edited or built. onViewCreated replaces it, and the publish button and
     * onActivityResult write into it before it is sent.
     */
    private Tarea tarea;

    private TextView dayDatePicker;
    private TextView monthDatePicker;
    private TextView yearDatePicker;
    /**
     * Zero-based month of the chosen expiry date, in the Calendar convention. Only onChangeData
     * assigns it, and publishing adds 1 when it formats the date.
     */
    private int month;
    private Button verAdjunto;

    private Button selectedCiudad;
    private Button selectedProfesion;
    private Button buscarCiudad;

    private RadioButton presupuestoCerrado;
    private RadioButton presupuestoAbierto;

    private RadioButton prioridadNormal;
    private RadioButton prioridadUrgente;

    private EditText monto;
    private EditText descripcion;

    private EditText editTextCodigoPostal;

    private EditText titleFile;

    private ProgressBar progressBarCiudad;

    /**
     * Results of the postal-code lookup. getCiudad sets it to an empty list while a request is
     * pending and to null after a lookup with no results. While it is null, tapping the city
     * button starts a lookup instead of opening the dialog.
     */
    private ArrayList<StrucListSearch> listaCiudad;
    private ArrayList<StrucListSearch> listaProfesion;
    /**
     * The chosen city. Publishing is refused while it is null, and its id and postal code are
     * copied into the task.
     */
    private StrucListSearch ciudad;

    /**
     * Set when the user asks for a dialog whose list has not loaded yet, so the success callback
     * opens the dialog once the data arrives. The callback that consumes it clears it, and a
     * failed city lookup also clears it.
     */
    private boolean banderaDialog = false;
    /**
     * Currently selected professions. Publishing needs at least one, and each becomes a Profesion
     * of the task.
     */
    private ArrayList<StrucListSearch> profesion;

    /**
     * Tomorrow's date, computed in inicializarDatePicker. It is the earliest expiry date that
     * publishing accepts, with the month zero-based.
     */
    private int dayMin;
    private int monthMin;
    private int yearMin;

    private Button publicar;
    private CheckBox eliminarAdjunto;

    private FragmentInteraction listener;
    /**
     * True while the closed-budget option applies. In that case publishing requires a non-blank
     * amount.
     */
    private boolean isCerrado;

    /**
     * True in edit mode. Publishing then sends an update from here, and the city and profession
     * callbacks then match the task's saved values.
     */
    private boolean update = false;

    /**
     * Arguments captured in onAttach and cleared in onDetach. They are read only in onViewCreated.
     */
    private Bundle bundle;

    private int statusFragment = 0;
    private boolean fechaBandera;

    private BroadcastReceiver receiver;
    /**
     * File name of the attachment most recently asked to download. The download receiver uses it
     * to build the path to open.
     */
    private String fileName;

    private LinearLayout contentAdjunto;

    public PublicarTareaFragment() {
        // Required empty public constructor
    }

    /**
     * Captures the arguments and casts the host to FragmentInteraction. A host that does not
     * implement it fails here with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            bundle = getArguments();
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteraction");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to the container. Widget lookup and wiring happen in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_publicar_tarea, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Registers this fragment with the host first, so the host can reach it from its own
        // callbacks.
        listener.setCurrentFragment(this);
        Log.d(TAG, "onViewCreated");
        // The profession selection starts empty on every view creation. In edit mode, the matching
        // in llenarForm or getProfesion refills it.
        profesion = new ArrayList<StrucListSearch>();

        monto = (EditText) view.findViewById(R.id.et_monto_publicar);
        selectedCiudad = (Button) view.findViewById(R.id.btn_ciudad_tarea);
        selectedProfesion = (Button) view.findViewById(R.id.btn_profesion_tarea);
        editTextCodigoPostal = (EditText) view.findViewById(R.id.et_codigo_postal_tarea);
        progressBarCiudad = (ProgressBar) view.findViewById(R.id.pb_buscar_ciudad_publica_tarea);

        buscarCiudad = (Button) view.findViewById(R.id.btn_buscar_ciudad_publica_tarea);

        titleFile = (EditText) view.findViewById(R.id.et_file_publicar);
        descripcion = (EditText) view.findViewById(R.id.et_descripcion_tarea);
        eliminarAdjunto = (CheckBox) view.findViewById(R.id.eliminar_adjunto);
        contentAdjunto = (LinearLayout) view.findViewById(R.id.content_ver_adjunto);
        verAdjunto = (Button) view.findViewById(R.id.btn_ver_adjunto);

        editTextCodigoPostal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lookup fires automatically once exactly five characters are present. For
                // example, typing four digits does nothing and the fifth starts the request. A
                // programmatic setText, as in llenarForm, also reaches this watcher.
                if (s.length() == 5) {
                    getCiudad(s.toString());
                }
            }
        });

        selectedCiudad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listaCiudad may still be null here. showEditDialog then starts a lookup and
                // opens the dialog from the callback.
                showEditDialog(DialogSearchFragment.TYPE_SINGLE, DialogSearchFragment.CIUDAD_TYPE, listaCiudad);
            }
        });
        buscarCiudad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCiudad(editTextCodigoPostal.getText().toString());
            }
        });
        selectedProfesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Professions allow several selections. A null list makes showEditDialog fetch the
                // list first.
                showEditDialog(DialogSearchFragment.TYPE_MULTIPLE, DialogSearchFragment.PROFESION_TYPE, listaProfesion);
            }
        });

        // Order matters here. inicializarDatePicker also calls inicializarBotones, which assigns
        // publicar, and radioButtons assigns the radio fields. The edit-mode branch below and
        // llenarForm need both.
        inicializarDatePicker(view);
        radioButtons(view);

        tarea = null;

        // Edit mode applies only when the arguments hold a Tarea under "task". Otherwise a fresh
        // Tarea is created below.
        if (bundle != null && !bundle.isEmpty() && bundle.containsKey("task")) {
            tarea = (Tarea) bundle.getSerializable("task");

            // The notice shows only for users who are not authenticated.
            if(!listener.isAutenticado()) {
                view.findViewById(R.id.txt_modifica_anuncio).setVisibility(View.VISIBLE);
            }

            // The attachment controls appear only when the task has a non-blank attachment URL.
            if(tarea.getUrlAdjunto()!=null&&!tarea.getUrlAdjunto().trim().equals("")) {
                contentAdjunto.setVisibility(View.VISIBLE);
                eliminarAdjunto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking clears the shown file title and sets the new attachment path
                        // to an empty string. The checkbox state itself is sent as borrar_adjunto
                        // by onModificarTarea.
                        if (!isChecked) {
                            titleFile.setText("");
                            tarea.setNewUrlAdjunto("");
                        }
                    }
                });

                verAdjunto.setVisibility(View.VISIBLE);
                verAdjunto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is stored before the download starts, so the receiver
                        // registered in onResume can open that file from tut_files once the
                        // download completes.
                        fileName = FileHelpers.getFileName(tarea.getUrlAdjunto());
                        FileHelpers.donwloadFile(tarea.getUrlAdjunto(),
                                getActivity());
                    }
                });
            }

            // publicar was already assigned during inicializarDatePicker, which is why this text
            // change works at this point.
            publicar.setText(getResources().getString(R.string.modificar_anuncio));
            Button elimianr = (Button) view.findViewById(R.id.btn_eliminar_tarea);
            elimianr.setVisibility(View.VISIBLE);
            elimianr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onElimianrTarea(tarea, listener.getTokenAuth());
                }
            });
            // Set before llenarForm starts the city lookup. The lookup's callback reads update to
            // pick the task's own city rather than the first result.
            update = true;
            llenarForm(tarea);
        } else if (tarea!=null) {
            llenarForm(tarea);
        } else {
            // Create mode starts from an empty Tarea that the publish button fills in.
            tarea = new Tarea();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Nulling the field afterwards keeps onResume from unregistering a receiver that is
        // already gone. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The receiver is registered here and unregistered in onStop, so the pair must stay in
        // these two callbacks. On any completed download it opens the file named by fileName under
        // tut_files in external storage. A resume without a stop replaces the one registered.
        if (receiver != null) getActivity().unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // The path is the external storage root plus tut_files plus the remembered
                    // fileName. An IOException from opening the file is only printed.
                    File file = new File(Environment.getExternalStorageDirectory()
                            + "/tut_files/" + fileName);
                    try {
                        FileHelpers.openFile(getActivity(), file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        getActivity().registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        // Professions are fetched on each resume while the list has not loaded. A successful load
        // stores it, and later resumes skip the request.
        if (statusFragment==0 && listaProfesion == null) {
            getProfesion();
        }
        statusFragment = 0;

    }

    /**
     * Expects names joined as "name, " and drops the trailing two characters. For example, "A, B,
     * " becomes "A, B". An empty string shows the default "select" text instead.
     */
    private void textSelectedProfesion(String profesion){
        if(profesion.length()>0){
            selectedProfesion.setText(profesion.substring(0, profesion.length() - 2));
        } else {
            selectedProfesion.setText(getResources().getString(R.string.seleccione));
        }
    }

    /**
     * Copies the task into the widgets. Professions are matched here only if listaProfesion has
     * already loaded. Otherwise the success callback in getProfesion does the same matching in
     * edit mode.
     */
    private void llenarForm(Tarea tarea) {
        Log.d(TAG, "Llenar formulario");
        editTextCodigoPostal.setText(tarea.getCodigoPostal());
        // The lookup result then picks the city whose name equals the task's city, because update
        // is already true.
        getCiudad(tarea.getCodigoPostal());
        descripcion.setText(tarea.getDescripcion());
        // Only the value 1 means urgent. Any other value selects normal priority.
        if (tarea.getUrgente() == 1) {
            prioridadUrgente.setChecked(true);
            prioridadNormal.setChecked(false);
        } else {
            prioridadUrgente.setChecked(false);
            prioridadNormal.setChecked(true);
        }

        // An empty price means an open budget. The radio listeners call each other through
        // setChecked, and whichever runs last decides isCerrado, so the value is set directly
        // after both changes.
        if (tarea.getPrecio().isEmpty()) {
            presupuestoCerrado.setChecked(false);
            presupuestoAbierto.setChecked(true);
            isCerrado = false;
        } else {
            monto.setText(tarea.getPrecio());
            presupuestoCerrado.setChecked(true);
            presupuestoAbierto.setChecked(false);
        }
        // The expiry is stored as day/month/year with a one-based month. For example, a stored
        // month of 3 becomes Calendar month 2 before onChangeData, which takes year, month and day
        // in that order.
        String[] fecha = tarea.getFechaCaducidad().split("/");
        // With fewer than three parts, the tomorrow default set by inicializarDatePicker stays.
        if (fecha.length >= 3) {
            onChangeData(Integer.parseInt(fecha[2]), Integer.parseInt(fecha[1]) -1, Integer.parseInt(fecha[0]));
        }

        // Professions are matched by name. Each match is checked in the dialog list, copies its
        // server id into the task's Profesion, joins the selection and is added to the label text.
        if (listaProfesion!=null && listaProfesion.size()>0) {
            String profesionText = "";
            for (StrucListSearch profesion : listaProfesion) {
                for (Profesion profesionLocal : tarea.getProfesion()) {
                    if (profesion.getNombre().equals(profesionLocal.getNombre())) {
                        profesion.setCheck(true);
                        profesionLocal.setId(profesion.getId());
                        this.profesion.add(new StrucListSearch(profesion.getId(), profesion.getNombre()));
                        profesionText += profesion.getNombre() + ", ";
                    }
                }
            }
            textSelectedProfesion(profesionText);
        }

    }

    /**
     * Each listener sets both buttons itself, which keeps the pair exclusive. Choosing open clears
     * and disables the amount field, and choosing closed enables it again. A closed budget is the
     * starting state.
     */
    private void radioButtons(View rootView) {
        presupuestoCerrado = (RadioButton) rootView.findViewById(R.id.radio_presupuesto_cerrado);
        presupuestoAbierto = (RadioButton) rootView.findViewById(R.id.radio_presupuesto_abierto);

        prioridadUrgente = (RadioButton) rootView.findViewById(R.id.radio_prioridad_urgente);
        prioridadNormal = (RadioButton) rootView.findViewById(R.id.radio_prioridad_normal);

        isCerrado = true;

        presupuestoAbierto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presupuestoCerrado.setChecked(!isChecked);
                presupuestoAbierto.setChecked(isChecked);
                isCerrado = false;
                monto.setText("");
                monto.setEnabled(false);
            }
        });

        presupuestoCerrado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presupuestoAbierto.setChecked(!isChecked);
                presupuestoCerrado.setChecked(isChecked);
                isCerrado = true;
                monto.setEnabled(true);
            }
        });
    }

    /**
     * With no list yet, it starts the matching request and sets banderaDialog so the callback
     * opens the dialog. A city lookup starts only when a postal code has been typed, so an empty
     * code does nothing. With a list, the dialog opens with this fragment as its result target.
     */
    private void showEditDialog(boolean multiple, int tipo, ArrayList<StrucListSearch> list) {
        if (list == null) {
            switch (tipo) {
                case DialogSearchFragment.PROFESION_TYPE:
                    banderaDialog = true;
                    getProfesion();
                    break;
                case DialogSearchFragment.CIUDAD_TYPE:
                    if (!editTextCodigoPostal.getText().toString().equals("")) {
                        banderaDialog = true;
                        getCiudad(editTextCodigoPostal.getText().toString());
                    }
                    break;
            }
        } else {
            FragmentManager fm = getFragmentManager();
            DialogSearchFragment editNameDialog = DialogSearchFragment.newInstance(tipo, multiple, this, list);
            editNameDialog.show(fm, "fragment_edit_name");
        }
    }

    /**
     * All three date fields open the same picker. The minimum date is tomorrow, obtained through
     * Calendar.add, which rolls over month and year. For example, the last day of December becomes
     * day 1, month 0 of the next year. Calling inicializarBotones from here is what assigns
     * publicar.
     */
    private void inicializarDatePicker(View v) {
        dayDatePicker = (TextView) v.findViewById(R.id.dia_datepicker_publicar);
        monthDatePicker = (TextView) v.findViewById(R.id.mes_datepicker_publicar);
        yearDatePicker = (TextView) v.findViewById(R.id.anno_datepicker_publicar);

        dayDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });
        monthDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });
        yearDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        final Calendar c = Calendar.getInstance();

        c.add(Calendar.DATE, 1);

        dayMin = c.get(Calendar.DAY_OF_MONTH);
        monthMin = c.get(Calendar.MONTH);
        yearMin = c.get(Calendar.YEAR);

        onChangeData(yearMin, monthMin, dayMin);
        inicializarBotones(v);

    }

    private void inicializarBotones(final View rootView) {
        publicar = (Button) rootView.findViewById(R.id.btn_publicar_tarea);
        final Button adjuntar = (Button) rootView.findViewById(R.id.btn_adjuntar_publicar_tarea);

        publicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every failed check appends its own line, so the user sees all problems in one
                // toast.
                String mensaje = "";
                if (descripcion.getText().toString().trim().equals("")) {
                    mensaje += "Debe describir la tarea.\n";
                }
                if (ciudad == null) {
                    mensaje += "Debe seleccionar una población.\n";
                }

                if (profesion.size() == 0) {
                    mensaje += "Debe seleccionar al menos una profesión.\n";
                }

                if (isCerrado && monto.getText().toString().trim().equals("")) {
                    mensaje += "Debe establecer el precio por el cual pagaría por esa tarea.\n";
                }

                // The comparison goes year first, then the zero-based month field, then day,
                // against tomorrow. With a minimum of year Y, month 4, day 10, a pick of Y/4/9
                // fails the third test and Y/5/1 passes.
                if (Integer.parseInt(yearDatePicker.getText().toString())<yearMin) {
                    mensaje += "La fecha debe ser mayor o igual a la actual";
                } else if (Integer.parseInt(yearDatePicker.getText().toString())==yearMin && month<monthMin) {
                    mensaje += "La fecha debe ser mayor o igual a la actual";
                } else if (Integer.parseInt(yearDatePicker.getText().toString())==yearMin && month==monthMin
                        && Integer.parseInt(dayDatePicker.getText().toString()) < dayMin) {
                    mensaje += "La fecha debe ser mayor o igual a la actual";
                }

                if (!mensaje.equals("")) {
                    Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
                } else {
                    ArrayList<Profesion> tareaProfesion = new ArrayList<>();
                    for (StrucListSearch aProfesion : profesion) {
                        tareaProfesion.add(new Profesion(aProfesion.getId(), aProfesion.getNombre()));
                    }

                    // Priority is taken from the position of the checked button within
                    // group_prioridad. Index 0 is stored as urgent (1), and any other index is
                    // stored as normal (0).
                    final RadioGroup group = (RadioGroup) rootView.findViewById(R.id.group_prioridad);
                    final int radioButtonID = group.getCheckedRadioButtonId();
                    final View radioButton = group.findViewById(radioButtonID);
                    final int idx = group.indexOfChild(radioButton);

                    Calendar c = Calendar.getInstance();

                    // ciudad cannot be null here because the validation above stopped on that
                    // case.
                    tarea.setIdCiudad(ciudad.getId());
                    tarea.setCodigoPostal(ciudad.getCodigoPostal());
                    tarea.setUrgente((idx == 0) ? 1 : 0);
                    // With an open budget the amount field was cleared by its radio listener, so
                    // an empty price is stored. llenarForm reads an empty price back as an open
                    // budget.
                    tarea.setPrecio(monto.getText().toString());
                    tarea.setProfesion(tareaProfesion);
                    tarea.setDescripcion(descripcion.getText().toString());
                    // Both dates use day/month/year with a one-based month and no zero padding,
                    // the same format llenarForm splits on "/".
                    tarea.setFechaPublicacion(c.get(Calendar.DAY_OF_MONTH)+"/"+(c.get(Calendar.MONTH) + 1)+"/"+c.get(Calendar.YEAR));
                    tarea.setFechaCaducidad(dayDatePicker.getText()+"/"+(month + 1)+"/"+yearDatePicker.getText());
                    Log.d("Fecha publicacion", tarea.getFechaPublicacion());
                    Log.d("Fecha caducidad", tarea.getFechaCaducidad());
                    listener.onCloseTeclado();
                    // Edit mode sends the update from this fragment. New tasks go to the host,
                    // which publishes them with the token when the user is authenticated and uses
                    // onAltaServicio otherwise.
                    if (update) {
                        onModificarTarea(tarea, listener.getTokenAuth());
                    } else if (listener.isAutenticado()) {
                        listener.onPublicarTarea(tarea, listener.getTokenAuth());
                    } else {
                        listener.onAltaServicio(tarea);
                    }
                }
            }
        });

        adjuntar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked file is handled by onActivityResult in this class, which checks its
                // type and size.
                listener.onOpenGallery(MainActivity.KEY_ADJUNTO_TAREA);
            }
        });
    }

    /**
     * Opens at tomorrow when the day field is empty. Otherwise it opens at the shown day and year
     * with the stored zero-based month.
     */
    public void openDatePicker() {
        DialogFragment newFragment;
        if (dayDatePicker.getText().toString().equals("")) {
            newFragment = DatePickerDialogFragment.newInstance(dayMin, monthMin, yearMin, this);
        } else {
            newFragment = DatePickerDialogFragment.newInstance(
                    Integer.parseInt(dayDatePicker.getText().toString()),
                    month,
                    Integer.parseInt(yearDatePicker.getText().toString()),
                    this);
        }
        // The target lets a picker recreated by the system find this screen again.
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "timePicker");

    }

    /**
     * Receives a zero-based month, stores it in the month field and uses it as the index into the
     * month_name array. Valid values are 0 to 11.
     */
    @Override
    public void onChangeData(int year, int month, int day) {
        dayDatePicker.setText(String.valueOf(day));
        monthDatePicker.setText(getResources().getStringArray(R.array.month_name)[(this.month = month)]);
        yearDatePicker.setText(String.valueOf(year));
    }

    /**
     * A null list is ignored. A profession result replaces the whole selection and rebuilds its
     * label, and a city result takes the first item as the chosen city.
     */
    @Override
    public void onFinishEditDialog(final ArrayList<StrucListSearch> listaLocal, int tipo) {
        if (listaLocal != null) {
            switch (tipo) {
                case DialogSearchFragment.PROFESION_TYPE:
                    profesion = listaLocal;
                    String profesionLocal = "";
                    for (StrucListSearch aProfesion : profesion) {
                        profesionLocal += aProfesion.getNombre() + ", ";
                    }
                    textSelectedProfesion(profesionLocal);
                    break;
                case DialogSearchFragment.CIUDAD_TYPE:
                    this.ciudad = listaLocal.get(0);
                    if (ciudad!=null) {
                        selectedCiudad.setText(ciudad.getNombre());
                    } else {
                        selectedCiudad.setText("");
                    }
                    break;
            }
        }
    }

    /**
     * listaCiudad is reset before the request, so a dialog opened meanwhile gets an empty list.
     * The progress bar replaces the search button until either callback restores it.
     */
    public void getCiudad(String codigoPostal) {
        listaCiudad = new ArrayList<StrucListSearch>();
        if (codigoPostal.equals("")) {
            Toast.makeText(getActivity(), getResources().getString(R.string.mensaje_form_cp), Toast.LENGTH_LONG).show();
        } else {
            progressBarCiudad.setVisibility(View.VISIBLE);
            buscarCiudad.setVisibility(View.GONE);
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api/").build();
            Request request = restAdapter.create(Request.class);
            request.ciudad(codigoPostal, new Callback<ResponseCiudad>() {
                @Override
                public void success(ResponseCiudad responseCiudad, Response response) {
                    // After detach, the callback does nothing, since it needs resources and views.
                    if (!isAdded()) return;
                    if (responseCiudad.num_results > 0) {
                        listaCiudad = new ArrayList<StrucListSearch>();
                        // Each result entry contributes its provincia.ciudades object as one
                        // selectable city. Those objects are the ones later marked as checked.
                        for (ResponseCiudad.SubResponse provincias : responseCiudad.data) {
                            listaCiudad.add(provincias.provincia.ciudades);
                            Log.d(TAG, provincias.provincia.ciudades.getId());
                        }
                        // In edit mode the city whose name equals the task's city is selected. If
                        // none matches, the label stays empty and the first result is used, the
                        // same as in create mode.
                        if (update) {
                            selectedCiudad.setText("");
                            for (StrucListSearch ciudad : listaCiudad) {
                                if (ciudad.getNombre().equals(tarea.getCiudad())) {
                                    PublicarTareaFragment.this.ciudad = ciudad;
                                    selectedCiudad.setText(ciudad.getNombre());
                                    ciudad.setCheck(true);
                                    break;
                                }
                            }
                            if (selectedCiudad.getText().toString().equals("")) {
                                selectedCiudad.setText(listaCiudad.get(0).getNombre());
                                listaCiudad.get(0).setCheck(true);
                                ciudad = listaCiudad.get(0);
                            }
                        } else {
                            selectedCiudad.setText(listaCiudad.get(0).getNombre());
                            listaCiudad.get(0).setCheck(true);
                            ciudad = listaCiudad.get(0);
                        }

                        selectedCiudad.setEnabled(true);

                        // Opens the dialog the user asked for while the list was still loading.
                        if (banderaDialog) {
                            banderaDialog = false;
                            showEditDialog(DialogSearchFragment.TYPE_SINGLE, DialogSearchFragment.CIUDAD_TYPE, listaCiudad);
                        }
                    } else {
                        // With no results, the list and selection are cleared, so the next tap on
                        // the city button starts a fresh lookup.
                        selectedCiudad.setText(getResources().getString(R.string.seleccione));
                        listaCiudad = null;
                        ciudad = null;
                        Toast.makeText(getActivity(), getResources().getString(R.string.mensaje_form_cp), Toast.LENGTH_LONG).show();
                    }
                    progressBarCiudad.setVisibility(View.GONE);
                    buscarCiudad.setVisibility(View.VISIBLE);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "error");
                    // Clearing the flag stops a later successful lookup from opening a dialog the
                    // user did not request just then.
                    banderaDialog = false;
                    progressBarCiudad.setVisibility(View.GONE);
                    buscarCiudad.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * The loader dialog opened here is closed in both the success and the failure callbacks,
     * which do nothing once the fragment is detached.
     */
    public void getProfesion() {
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api/").build();
        Request request = restAdapter.create(Request.class);
        request.profesion(new Callback<ResponseBasic>() {
            @Override
            public void success(ResponseBasic responseBasic, Response response) {
                if (!isAdded()) return;
                // Each success replaces the list with the server data before the pending-dialog
                // check uses it.
                listaProfesion = responseBasic.data;
                if (banderaDialog) {
                    banderaDialog = false;
                    showEditDialog(DialogSearchFragment.TYPE_MULTIPLE, DialogSearchFragment.PROFESION_TYPE, listaProfesion);
                }
                // In edit mode the task's professions are matched by name, the same way as in
                // llenarForm, because llenarForm may have run before this list arrived.
                if (update) {
                        String profesionText = "";
                        for (StrucListSearch profesion : listaProfesion) {
                            for (Profesion profesionLocal : tarea.getProfesion()) {
                                if (profesion.getNombre().equals(profesionLocal.getNombre())) {
                                    profesion.setCheck(true);
                                    profesionLocal.setId(profesion.getId());
                                    PublicarTareaFragment.this.profesion.add(new StrucListSearch(profesion.getId(), profesion.getNombre()));
                                    profesionText += profesion.getNombre() + ", ";
                                }
                            }
                        }
                    textSelectedProfesion(profesionText);

                    Log.d(TAG, "Cantidad de profesiones: " + tarea.getProfesion().size());
                }

                listener.onCloseDialogLoader();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
                Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                Log.d(TAG, "error");
            }
        });
    }

    /**
     * requestCode and resultCode are not checked. Any null data clears the pending attachment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Uri selectedImage = data.getData();
            String path = FileHelpers.getRealPathFromURI(selectedImage, getActivity());
            File imageFile = new File(path);
            // A file is accepted only when its MIME type is known and its size is at most
            // MainActivity.LENTH_FILE. Otherwise the title is cleared and the new attachment path
            // set to null.
            if (FileHelpers.getMimeType(path)!=null) {

                if (imageFile.length() <= MainActivity.LENTH_FILE) {
                    if (update) {
                        // In edit mode, picking a new file checks eliminarAdjunto, so the update
                        // is sent with borrar_adjunto 1 together with the new file.
                        eliminarAdjunto.setChecked(true);
                    }
                    titleFile.setText(imageFile.getName());
                    tarea.setNewUrlAdjunto(path);
                } else {
                    titleFile.setText("");
                    tarea.setNewUrlAdjunto(null);
                    Toast.makeText(getActivity(), getResources().getString(R.string.imagen_pesada), Toast.LENGTH_SHORT).show();
                }
            } else {
                titleFile.setText("");
                tarea.setNewUrlAdjunto(null);
            }
        } else {
            titleFile.setText("");
            tarea.setNewUrlAdjunto(null);
        }
    }

    /**
     * Joins the profession ids with commas and no trailing comma. For example, ids 3, 7 and 9
     * become "3,7,9". It then posts the multipart update with the new attachment as a TypedFile
     * from the host.
     */
    public void onModificarTarea(Tarea tarea, String token) {
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api/").build();
        String profesion = "";
        for (int i = 0; i < tarea.getProfesion().size(); i++) {
            if (i == tarea.getProfesion().size() - 1) {
                profesion += tarea.getProfesion().get(i).getId();
            } else {
                profesion += tarea.getProfesion().get(i).getId() + ",";
            }
        }
        Request request = restAdapter.create(Request.class);
        request.modificarTarea(token, tarea.getId(), tarea.getDescripcion(), profesion, tarea.getCodigoPostal(), tarea.getIdCiudad(), tarea.getFechaPublicacion(), tarea.getFechaCaducidad(), tarea.getPrecio(), tarea.getUrgente(), (eliminarAdjunto.isChecked()) ? 1 : 0, listener.getTypedFile(tarea.getNewUrlAdjunto()), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement data, Response response) {
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
                Log.d(TAG, data.toString());
                // An "error" value of 0 means success, and the screen is popped through
                // onRemoveFirstStack. Any other value shows the server's "result" text.
                if (data.getAsJsonObject().get("error").getAsInt() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.mensaje_tarea_modificada), Toast.LENGTH_LONG).show();
                    listener.onRemoveFirstStack();
                } else {
                    Toast.makeText(getActivity(), data.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
                Log.d(TAG, "error");
                Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the token and task id are sent to the delete endpoint.
     */
    private void onElimianrTarea(Tarea tarea, String token) {
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api/").build();
        String profesion = "";
        for (int i = 0; i < tarea.getProfesion().size(); i++) {
            if (i == tarea.getProfesion().size() - 1) {
                profesion += tarea.getProfesion().get(i).getId();
            } else {
                profesion += tarea.getProfesion().get(i).getId() + ",";
            }
        }
        Request request = restAdapter.create(Request.class);
        request.eliminarTarea(token, tarea.getId(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement data, Response response) {
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
                Log.d(TAG, data.toString());
                // On success the server's "result" text is shown and the screen is popped. On
                // failure the same field is shown and the screen stays.
                if (data.getAsJsonObject().get("error").getAsInt() == 0) {
                    Toast.makeText(getActivity(), data.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_LONG).show();
                    listener.onRemoveFirstStack();
                } else {
                    Toast.makeText(getActivity(), data.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The listener and getResources need the fragment to be attached.
                if (isAdded()) {
                    listener.onCloseDialogLoader();
                    Log.d(TAG, "error");
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Retrofit interface whose paths are resolved against the endpoint given to each RestAdapter.
     * Because a Callback is the last parameter, every call runs asynchronously and reports through
     * that callback.
     */
    interface Request {
        @Multipart
        @POST("/tareas/update")
        void modificarTarea(@Part("token") String token,
                            @Part("id") int idTarea,
                            @Part("descripcion") String descripcion,
                            @Part("profesiones") String profesiones,
                            @Part("codigoPostal") String codigoPostal,
                            @Part("ciudad") String idCiudad,
                            @Part("fechaPublicacion") String fechaPublicacion,
                            @Part("fechaCaducidad") String fechaCaducidad,
                            @Part("precio") String precio,
                            @Part("urgente") int urgente,
                            @Part("borrar_adjunto") int borrarAdjunto,
                            @Part("adjunto") TypedFile file, Callback<JsonElement> jsonElementCallback);

        @Multipart
        @POST("/tareas/delete")
        void eliminarTarea(@Part("token") String token,
                           @Part("id") int idTarea, Callback<JsonElement> jsonElementCallback);

        @GET("/profesiones")
        void profesion(Callback<ResponseBasic> responseBasicCallback);

        @GET("/ciudades/get-by-cp")
        void ciudad(@Query("cp") String codigoPostal, Callback<ResponseCiudad> responseCiudadCallback);
    }

    /**
     * Gson fills these fields by name from the profession list response.
     */
    static class ResponseBasic {
        ArrayList<StrucListSearch> data;
        int num_results;
    }

    /**
     * City lookup response. Each data entry nests a provincia whose ciudades object is the only
     * part read, and num_results decides whether any city was found.
     */
    static class ResponseCiudad {
        ArrayList<SubResponse> data;
        int num_results;

        class SubResponse {
            Provincia provincia;

            class Provincia {
                StrucListSearch ciudades;
                String id;
                String nombre;
            }
        }

    }


    /**
     * Drops the host reference and arguments. Callbacks that run afterwards check isAdded before
     * using the listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        bundle = null;
    }

}
