/*
 * Shows a tabbed pager. The layout is inflated in onCreateView, then onViewCreated builds a
 * PagerAnuncioPublicadoAdapter and binds the ViewPager to the SlidingTabLayout. The host activity
 * must implement FragmentInteraction, which is checked on attach and dropped on detach.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galverio.tut.app.R;
import com.galverio.tut.app.ui.adapter.PagerAnuncioPublicadoAdapter;
import com.galverio.tut.app.ui.customviews.SlidingTabLayout;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;

public class AnuncioPublicadoFragment extends Fragment {

    private FragmentInteraction listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        return inflater.inflate(R.layout.fragment_anuncios_publicados, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager_oferta);
        SlidingTabLayout tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs_oferta);
        PagerAnuncioPublicadoAdapter pagerAdapter;

        // The child fragment manager makes the pages nested fragments owned by this fragment
        // rather than by the activity.
        pagerAdapter = new PagerAnuncioPublicadoAdapter(getChildFragmentManager(),getActivity());

        // Keeps up to three pages on each side of the current one alive, instead of the default of
        // one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (FragmentInteraction) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
