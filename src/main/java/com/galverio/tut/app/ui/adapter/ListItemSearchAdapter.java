/*
 * Backs a searchable pick list of StrucListSearch items, each drawn as a name with a checkbox, in
 * single-select or multi-select mode. Two lists are held: dataOrigin is the full list given at
 * construction, and dataAux is the one on screen, which CustomFilter swaps for a name-filtered
 * subset. A row tap goes to checkOneWithName when type is DialogSearchFragment.CIUDAD_NAME_TYPE,
 * otherwise to checkOneWithId or checkMultiple. These set the check flags on the items in
 * dataOrigin and redraw, so getChecked reads the selection from the item objects, not from the
 * views.
 */
package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.StrucListSearch;
import com.galverio.tut.app.ui.fragment.DialogSearchFragment;

import java.util.ArrayList;

public class ListItemSearchAdapter extends ArrayAdapter implements Filterable {

    private final String TAG = ListItemSearchAdapter.class.getSimpleName();

    private Activity context;
    /**
     * dataAux and dataOrigin start as the same list object; only the filter and setData point
     * dataAux elsewhere.
     */
    private ArrayList<StrucListSearch> dataAux;
    private ArrayList<StrucListSearch> dataOrigin;

    private boolean multiple;

    /**
     * Checkbox view last recorded as ticked. Each single-select tap unticks it before moving the
     * choice.
     */
    private CheckBox currentCheck;
    private StrucListSearch checked;

    private Filter filter;

    private int size;
    private int type;

    public ListItemSearchAdapter(Activity context, ArrayList<StrucListSearch> datos, boolean multiple, int type) {
        // The base ArrayAdapter gets the same list, but count, items and views are all overridden
        // to read dataAux and inflate list_search_item.
        super(context, R.layout.linear_tarea, datos);

        this.context = context;
        this.dataAux = datos;
        this.dataOrigin = datos;
        // An item that comes already ticked is the checked one, even while its row is not drawn.
        for(StrucListSearch struct : datos){
            if(struct.isCheck()){
                checked = struct;
            }
        }

        this.multiple = multiple;
        this.type = type;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null){
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_search_item, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.item_search_name);
            holder.check = (CheckBox) convertView.findViewById(R.id.item_search_check);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        final CheckBox check = holder.check;
        final String id = dataAux.get(position).getId();
        final String name = dataAux.get(position).getNombre();

        // Drawing a ticked item also makes it the checked one and records this row's box as
        // currentCheck.
        if(dataAux.get(position).isCheck()){
            checked = dataAux.get(position);
            currentCheck = holder.check;
        }

        holder.check.setChecked(dataAux.get(position).isCheck());
        // A tap anywhere on the row flips the box first, then the chosen method updates the item
        // flags. The captured id, name and check belong to the item this row held when it was
        // drawn, which is why the listener is replaced on every bind.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check.setChecked(!check.isChecked());
                if(type == DialogSearchFragment.CIUDAD_NAME_TYPE) {
                    checkOneWithName(check, name);
                }
                else {
                    if (!multiple) {
                        checkOneWithId(check, id);
                    } else {
                        checkMultiple(check, id);
                    }
                }
            }
        });
        holder.check.setTag(dataAux.get(position));

        holder.text.setText(dataAux.get(position).getNombre());

        return convertView;
    }

    @Override
    public int getCount() {
        return dataAux.size();
    }

    @Override
    public StrucListSearch getItem(int position) {
        return dataAux.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Single select by id: matching items in the full list toggle and every other item is cleared.
     * For example, tapping the ticked item unticks it and sets checked to null, while tapping
     * another item moves the tick there.
     */
    public void checkOneWithId(CheckBox check, String id){
        if(currentCheck != null){
            currentCheck.setChecked(false);
        }
        currentCheck = check;

        for(StrucListSearch struct : dataOrigin){
            if(id.equals(struct.getId())){
                struct.setCheck(!struct.isCheck());
                checked = struct.isCheck() ? struct : null;
            }
            else{
                struct.setCheck(false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Same as checkOneWithId but matches on name, so all items sharing that name toggle together.
     */
    public void checkOneWithName(CheckBox check, String name){
        if(currentCheck != null){
            currentCheck.setChecked(false);
        }
        currentCheck = check;

        for(StrucListSearch struct : dataOrigin){
            if(name.equals(struct.getNombre())){
                struct.setCheck(!struct.isCheck());
                checked = struct.isCheck() ? struct : null;
            }
            else{
                struct.setCheck(false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Multi select: only items with this id toggle and the others keep their state. checked
     * becomes the matched item even when the toggle turned it off.
     */
    public void checkMultiple(CheckBox check, String id){
        for(StrucListSearch struct : dataOrigin){
            if(id.equals(struct.getId())){
                struct.setCheck(!struct.isCheck());
                checked = struct;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * In multi mode this collects every flagged item in dataOrigin, including ones the current
     * filter hides. In single mode it returns a one-element list holding the checked field, which
     * is null when nothing is selected.
     */
    public ArrayList<StrucListSearch> getChecked(){
        ArrayList<StrucListSearch> aux = new ArrayList<>();

        if(this.multiple){
            for(StrucListSearch struct : dataOrigin){
                if(struct.isCheck()){
                    aux.add(struct);
                }
            }
        }
        else{
            aux.add(checked);
        }

        return aux;
    }

    public ArrayList<StrucListSearch> getDataAux(){
        return dataAux;
    }

    @Override
    public Filter getFilter() {

        if(filter == null){
            filter = new CustomFilter();
        }

        return filter;
    }

    /*
    * filters the items by name, case-insensitively
    * */
    private class CustomFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            ArrayList<StrucListSearch> filteredData = new ArrayList<>();

            for(int i=0; i< dataOrigin.size(); i++){
                if(dataOrigin.get(i).getNombre().toLowerCase().contains(constraint.toString().toLowerCase())){
                    filteredData.add(dataOrigin.get(i));
                }
            }
            filterResults.count = filteredData.size();
            filterResults.values = filteredData;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<StrucListSearch> filteredData = (ArrayList<StrucListSearch>) results.values;
            updateData(filteredData, constraint);
        }

        private void updateData(ArrayList<StrucListSearch> newData, CharSequence constraint){
            // An empty query shows dataOrigin itself. contains("") is true for every name, so the
            // result would hold the same items anyway.
            dataAux = (constraint.length() > 0) ? newData : dataOrigin;
            notifyDataSetChanged();

            Log.d(TAG, "updateData is execute the lenght of data is:" + Integer.toString(dataAux.size()));
        }


        private String[] toStringArray(ArrayList<String> stringArrayList) {
            String[] stringArray = new String[stringArrayList.size()];

            int i = 0;
            for(String word : stringArrayList){
                stringArray[i] = word;
                i++;
            }

            return stringArray;
        }
    }

    public ArrayList<StrucListSearch> getDataOrigin() {
        return dataOrigin;
    }

    /**
     * Replaces only the displayed list. dataOrigin, which the check methods and the filter read,
     * stays as it was, and no redraw is triggered here.
     */
    public void setData(ArrayList<StrucListSearch> data){
        this.dataAux = data;
    }

    // internal class for one time in the execution list;
    static class ViewHolder {
        CheckBox check;

        TextView text;
    }

    public void setTextSize(int size) {
        this.size = size;
    }

    public void setTextColor(int color){

    }


}
