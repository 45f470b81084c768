/*
 * Sends form-encoded POST requests through a shared Volley queue and reports each result to a
 * listener: the activity or fragment that created the instance. A call method fills parametros
 * with alternating names and values and passes an integer call code. The request reads those pairs
 * when Volley asks for its body. The code comes back with the response text or the error, so one
 * listener can tell calls apart.
 */
package com.galverio.tut.app.utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galverio.tut.app.request.SingletonQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServicioWeb {

    public static String WEB_SERVICE_URL = "https://app.example/api/";


    /**
     * Call code for login, echoed to the listener with its result.
     */
    public static final int      LOGIN= 0x001;

    private static final String TAG = ServicioWeb.class.getName();

    private ServicioWebListener listener;
    private Context mContext;

    /**
     * Flat list of name, value, name, value. It must hold an even number of entries, and it is
     * read only when Volley builds the body, so it must not change before then.
     */
    private ArrayList<String> parametros = new ArrayList<String>();

    public ServicioWeb(Activity activity) {
        parametros = new ArrayList<String>();
        this.mContext =activity;

        try{
            listener = (ServicioWebListener) activity;
        }catch(ClassCastException e){
            throw new ClassCastException("El Activity: "+activity.toString()+" Debe implementar WebServiceListener");
        }
    }
    /**
     * Context comes from getActivity, so the fragment must be attached when this runs.
     */
    public ServicioWeb(Fragment fragment) {
        parametros = new ArrayList<String>();
        this.mContext =fragment.getActivity();


        try{
            listener = (ServicioWebListener) fragment;
        }catch(ClassCastException e){
            throw new ClassCastException("El fragment: "+fragment.toString()+" Debe implementar WebServiceListener");
        }
    }

    public void login(String email, String password){
        parametros.clear();

        parametros.add("identity");
        parametros.add(email);
        parametros.add("credential");
        parametros.add(password);
        EjecutarLLamada(LOGIN, "https://service.example/api/usuarios/login");
    }

    private void EjecutarLLamada(final int llamada,String url) {

        StringRequest sr = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                listener.onServicioFinalizado(llamada, s);

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                listener.onErrorServicioWeb(llamada);
                Log.d("Volley_Error", volleyError.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Example: [identity, a, credential, b] gives the map identity=a, credential=b.
                for (int i=0;i < parametros.size(); i += 2)
                {
                    params.put(parametros.get(i), parametros.get(i+1));
                }

                return params;
            }


        };

        SingletonQueue.getInstance(mContext).getmRequestQueue().add(sr);
    }

    /**
     * Example: url base with values [id, 7, page, 2] gives base/id/7/page/2; like the request
     * body, it expects an even count.
     */
    public static String imprimirUrl(String url, ArrayList<String> valores) {
        String urlServicio = url;
        for (int i=0;i < valores.size(); i += 2)
        {
            urlServicio = urlServicio+"/"+valores.get(i)+"/"+valores.get(i+1);
        }
        Log.d(TAG, urlServicio);

        return urlServicio;
    }

    public interface ServicioWebListener {
        public void onServicioFinalizado(int llamada, String respuesta);
        public void onErrorServicioWeb(int llamada);
    }

}
