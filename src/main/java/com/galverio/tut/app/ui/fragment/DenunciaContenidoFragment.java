/*
 * Form for reporting a task. It reads the Tarea from the "task" argument, fills in name and email
 * from the hosting activity, and when the user taps send it checks the phone and detail fields
 * before posting the report. The activity, cast to FragmentInteraction in onAttach, supplies the
 * user's name and email and controls the keyboard, the loading dialog, toasts and the return to
 * the home screen. onDetach clears the listener and the arguments. Each network callback returns
 * early when the fragment is not added, so it does not use the cleared listener.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class DenunciaContenidoFragment extends Fragment {

    private static final String TAG = DenunciaContenidoFragment.class.getName();
    /**
     * Minimum length, in characters, of the detail text.
     */
    private static final int MIN_DETALLE = 20;

    /**
     * Arguments captured in onAttach; onCreateView reads the task from them.
     */
    private Bundle bundle;
    private FragmentInteraction listener;

    private EditText telefono;
    private EditText nombre;
    private EditText email;
    private EditText detalle;
    /**
     * Task being reported; it stays null when the arguments lack a "task" key.
     */
    private Tarea tarea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // bundle is set in onAttach, which runs before onCreateView.
        if(bundle != null && !bundle.isEmpty() && bundle.containsKey("task")){
            tarea = (Tarea) bundle.getSerializable("task");
        }
        return inflater.inflate(R.layout.fragment_denuncia_contenido, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        telefono = (EditText) view.findViewById(R.id.et_denuncia_telefono);
        detalle = (EditText) view.findViewById(R.id.et_denuncia_detalle);
        email =  (EditText) view.findViewById(R.id.et_denuncia_email);
        nombre = (EditText) view.findViewById(R.id.et_denuncia_nombre);

        // listener is assigned in onAttach, so it is already set when the view is created.
        email.setText(listener.getEmail());
        nombre.setText(listener.getNombre());

        view.getHeight();
        inicializarBotones(view);

    }

    private void inicializarBotones(View rootView) {

        View btnEnviar = rootView.findViewById(R.id.btn_denuncia_enviar);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "Id tarea: " + String.valueOf(tarea.getId()));
                String mensaje = "";
                // matches("") is true only for an empty string, so a phone made only of spaces
                // passes.
                if(telefono.getText().toString().matches("")){
                    mensaje += getResources().getString(R.string.mensaje_facilita_telefono) + "\n";
                }

                // Detail gets one of two messages: empty, or shorter than MIN_DETALLE. For
                // example, a 15-character detail gets the minimum-length message.
                if(detalle.getText().toString().matches("")){
                    mensaje += getResources().getString(R.string.mensaje_form_detalle);
                }else{
                    if(detalle.getText().toString().length() < MIN_DETALLE){
                        mensaje += getResources().getString(R.string.mensaje_form_detalle_min);
                    }
                }
                // Any collected message blocks the request and is shown as one long toast.
                if(!mensaje.matches("")){
                    Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
                }else{
                    listener.onCloseTeclado();
                    String endPoint = "https://www.app-host.example/api/";
                    Callback<JsonElement> mCallBack = new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement result, Response response) {
                            // The reply can arrive after the fragment has left; once detached the
                            // listener is null, so the callback stops here.
                            if (!isAdded()) return;
                            listener.onCloseDialogLoader();
                            // The server reports success with an "error" member equal to 0 in the
                            // JSON object.
                            if(result.getAsJsonObject().get("error").getAsInt() == 0){
                                Toast.makeText(getActivity(),getResources().getString(R.string.mensaje_denuncia_tarea),Toast.LENGTH_LONG);
                                listener.onToast(getResources().getString(R.string.mensaje_denuncia_tarea),Toast.LENGTH_LONG);
                                listener.onMostrarInicio();
                            }else{
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_valide), Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            if (!isAdded()) return;
                            listener.onCloseDialogLoader();
                            System.out.println("Failure: " + retrofitError.toString());
                        }
                    };
                    // The loader opened here is closed in both success and failure, as long as the
                    // fragment is still added.
                    listener.onOpenDialogLoader();
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint(endPoint)
                            .build();
                    Login retrofitAdapter = restAdapter.create(Login.class);
                    // Name and email come from the listener, not from the edit fields on screen.
                    retrofitAdapter.denunciar(String.valueOf(tarea.getId()),
                                              listener.getNombre(),
                                              listener.getEmail(),
                                              telefono.getText().toString(),
                                              detalle.getText().toString(), mCallBack);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bundle = getArguments();
        //Establece listener para interactuar con actividad padre
        try {
            listener = (FragmentInteraction)activity;
        }catch(ClassCastException ex){
            // Rethrown with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        bundle = null;
    }

    private interface Login {
        /**
         * Form-encoded POST with the task id, name, email, phone and detail as fields; the result
         * reaches the callback as raw JSON.
         */
        @FormUrlEncoded
        @POST("/tareas/denunciar")
        void denunciar(@Field("id") String id,
                       @Field("nombre") String nombre,
                       @Field("email") String email,
                       @Field("telefono") String telefono,
                       @Field("mensaje") String mensaje,
                       Callback<JsonElement> mensajeCallback);
    }
}
