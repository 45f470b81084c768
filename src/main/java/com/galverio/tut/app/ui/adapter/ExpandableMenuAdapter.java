/*
 * Feeds the side menu's ExpandableListView. The list of headers gives the groups in order. Each
 * header's text is the key into a map of submenu lists. Group and child views are filled from
 * those two structures by position.
 */
package com.galverio.tut.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galverio.tut.app.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adaptador del menu lateral: los grupos son las cabeceras y los hijos los submenus de cada
 * cabecera (lista vacia si no tiene).
 */
public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader;
    /**
     * Each header must have an entry in this map, with an empty list when it has no submenus,
     * because every lookup calls size() or get() on the result.
     */
    private HashMap<String, List<String>> _listDataChild;

    public ExpandableMenuAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
    }

    /**
     * Replacing the headers or the map does not refresh the menu; the caller must call
     * notifyDataSetChanged afterwards, and the two must stay consistent, with every header present
     * as a key.
     */
    public void set_listDataHeader(List<String> listDataHeader) {
        this._listDataHeader = listDataHeader;
    }

    public void set_listDataChild(HashMap<String, List<String>> listDataChild) {
        this._listDataChild = listDataChild;
    }

    // Numero de submenus del grupo; 0 si no tiene
    public int getRealChildrenCount(int groupPosition) {
        // Looks up the header at that position and then its list. For example, with headers
        // ["Inicio", "Tareas"] and "Tareas" mapped to two submenus, group 1 returns 2 and group 0,
        // which maps to an empty list, returns 0.
        return _listDataChild.get(_listDataHeader.get(groupPosition)).size();
    }

    @Override
    public int getGroupCount() {
        return _listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getRealChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return _listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return _listDataChild.get(_listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they change whenever the data is replaced; for that reason
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates a row only when the list has no recycled view to reuse; a reused row just
            // gets its text replaced.
            convertView = LayoutInflater.from(_context).inflate(R.layout.list_group_menu, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txt_menu_grupo)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.list_item_menu, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txt_menu_hijo)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child taps reach the list's child click listener.
        return true;
    }
}
