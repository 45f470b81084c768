/*
 * Provides the two tabs of an offer screen for a single Tarea: an OfertaFormFragment at position 0
 * and a DenunciaContenidoFragment at position 1, both given the task serialized under the "task"
 * argument key. Titles and tab count come from the title_pager_oferta string array.
 */
package com.galverio.tut.app.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.fragment.DenunciaContenidoFragment;
import com.galverio.tut.app.ui.fragment.OfertaFormFragment;

/**
 * Adapter para gestionar los fragmentos del pager de una oferta
 */
public class PagerOfertaAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = PagerOfertaAdapter.class.getName();
    private String[] title;
    private Context context;
    private Tarea tarea;
    /**
     * Holds the form fragment most recently built by getItem so the host can reach it; getItem
     * overwrites it whenever position 0 is created again.
     */
    private OfertaFormFragment ofertaFormFragment;

    public PagerOfertaAdapter(FragmentManager fm, Context cx, Tarea tarea) {
        super(fm);
        this.context = cx;
        this.tarea = tarea;
        this.title = cx.getResources().getStringArray(R.array.title_pager_oferta);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Log.d(TAG, "Pager position: " + position);

        // A fresh Bundle per call gives each fragment its own arguments; Tarea must be
        // Serializable for putSerializable.
        Bundle args = new Bundle();
        args.putSerializable("task", tarea);

        switch (position) {
            case 0:
                ofertaFormFragment = new OfertaFormFragment();
                ofertaFormFragment.setArguments(args);
                fragment = ofertaFormFragment;
                break;
            case 1:
                fragment = new DenunciaContenidoFragment();
                fragment.setArguments(args);
                break;
            default:
                fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return title.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title[position];
    }

    public OfertaFormFragment getOfertaFormFragment() {
        return ofertaFormFragment;
    }

    public void setOfertaFormFragment(OfertaFormFragment ofertaFormFragment) {
        this.ofertaFormFragment = ofertaFormFragment;
    }

}
