/*
 * Renders each Tarea as a two-line row: an upper line joining professions, city and description,
 * and a lower line listing the prices of its offers. Normal and drop-down views both use
 * getCustomView, which recycles rows through a ViewHolder in the view tag and sets the row
 * background by urgency.
 */
package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;

import java.util.ArrayList;

/**
 * Adapter personalizado donde se especifica que debe mostrarse en cada item de tarea
 */
public class TareaAdapter extends BaseAdapter {


    private ArrayList<Tarea> datos;
    private Activity context;
    private ViewHolder holder;

    public TareaAdapter(Activity context, ArrayList<Tarea> datos) {
        this.context = context;
        this.datos = datos;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);    }

    @Override
    public int getCount() {
        return datos.size();
    }

    @Override
    public Tarea getItem(int position) {
        return datos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position,convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent){

        if (convertView == null)
        {
            convertView = context.getLayoutInflater().inflate(R.layout.linear_tarea, null);
            holder = new ViewHolder();

            holder.textUp = (TextView)convertView.findViewById(R.id.search_text_up);
            holder.textDown = (TextView)convertView.findViewById(R.id.search_text_down);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        Tarea dato = datos.get(position);
        // An empty profession text or city is dropped together with its separator; for example
        // "Fontanero, Pintor", "" and "Grifo roto" give "Fontanero, Pintor | Grifo roto".
        holder.textUp.setText((dato.getProfesionComa().matches("") ? "" : dato.getProfesionComa()+" | ")+
                (dato.getCiudad().matches("") ? "" : dato.getCiudad() + " | ")+
                dato.getDescripcion());

        // The background is set on every bind, so a recycled row never keeps the previous task's
        // urgency color.
        if(dato.getUrgente() == 1)
            convertView.setBackgroundResource(R.drawable.item_search_selector);
        else
            convertView.setBackgroundResource(R.drawable.white_gray_light_selector);

        String ofertas = "Ofertas: ";
        // Offers are numbered from 1, each price followed by the euro_symbol string, with " | "
        // between them but not after the last; prices 50 and 60 give Ofertas: Of.1 50, then Of.2
        // 60.
        for (int i = 0; i < dato.getOferta().size(); i++) {
            if(i != dato.getOferta().size()-1){
                ofertas = ofertas + "Of."+ (i+1)+" "+ dato.getOferta().get(i).getPrecio()+ context.getResources().getString(R.string.euro_symbol)+" | ";
            } else {
                ofertas = ofertas + "Of."+ (i+1)+" "+ dato.getOferta().get(i).getPrecio()+ context.getResources().getString(R.string.euro_symbol);
            }
        }
        // With no offers the line reads "Ofertas: " followed by the espera_ofertas text; getOferta
        // must return a list, not null, for the loop above.
        if(dato.getOferta().size() == 0)
            ofertas = ofertas + context.getResources().getString(R.string.espera_ofertas);

        holder.textDown.setText(ofertas);

        return(convertView);
    }

    /**
     * Replaces the list without notifying; callers must call notifyDataSetChanged to redraw.
     */
    public void setDatos(ArrayList<Tarea> datos) {
        this.datos = datos;
    }

    static class ViewHolder {

        TextView textUp;
        TextView textDown;

    }

}
