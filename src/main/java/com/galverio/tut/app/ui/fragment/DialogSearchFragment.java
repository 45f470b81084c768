/*
 * Shows a searchable list of StrucListSearch items in a dialog and, when the dialog closes for any
 * reason, hands the adapter's checked items and the dialog's type code back to the fragment that
 * opened it. newInstance packs the type, the multiple flag and the list into the arguments and
 * sets the caller as target fragment. onCreate reads them back, and onCreateView sets the title
 * from the type and calls llenarLista. llenarLista builds the adapter and ties the search box to
 * its filter. onDismiss reports the result through EditNameDialogListener.
 */
package com.galverio.tut.app.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.StrucListSearch;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.ui.adapter.ListItemSearchAdapter;

import java.util.ArrayList;

public class DialogSearchFragment extends DialogFragment{
	
	//PROVINCIA: 1 / CIUDAD: 2 / PROFESION: 3
	public static final int PROVINCIA_TYPE = 1;
	/**
	 * CIUDAD_NAME_TYPE and CIUDAD_TYPE get the same title in onCreateView, but the code is still
	 * passed to the adapter and back to the listener, so the two stay distinct there.
	 */
	public static final int CIUDAD_NAME_TYPE = 2;
	public static final int PROFESION_TYPE = 3;
	public static final int CIUDAD_TYPE = 4;
	
	/**
	 * Values for the multiple flag, which is handed unchanged to the adapter.
	 */
	public static final boolean TYPE_SINGLE = false;
	public static final boolean TYPE_MULTIPLE = true;
	
	private static final String TAG = MainActivity.class.getName();
	private View rootView;
	private int type;
	private boolean multiple;
	private ListView lista;
	private ArrayList<StrucListSearch> itemTest;
	private ArrayList<StrucListSearch> list;
	private ListItemSearchAdapter adaptador;
	private EditText textSearch;
	private EditNameDialogListener parent;
	
	/**
	 * The framework needs an empty public constructor to recreate the fragment; the values arrive
	 * through the arguments set by newInstance.
	 */
	public DialogSearchFragment(){
		
	}
	
	/**
	 * The values go in the arguments and parent is the target fragment, so both survive a
	 * recreation (rotation). parent and list must be non-null, because onDismiss calls parent and
	 * the adapter is built from list.
	 */
	public static DialogSearchFragment newInstance(int type, boolean multiple, EditNameDialogListener parent, ArrayList<StrucListSearch> list){
		DialogSearchFragment instance = new DialogSearchFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putBoolean("multiple", multiple);
		args.putSerializable("list", list);
		instance.setArguments(args);
		instance.setTargetFragment((Fragment) parent, 0);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments written by newInstance; without them getArguments() has nothing
		// to read.
		type = getArguments().getInt("type");
		multiple = getArguments().getBoolean("multiple");
		list = (ArrayList<StrucListSearch>) getArguments().getSerializable("list");
		// The target is cast back to the listener, so the caller of newInstance must be a Fragment
		// that implements EditNameDialogListener.
		parent = (EditNameDialogListener) getTargetFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dialog_search, container);

		
		textSearch = (EditText) rootView.findViewById(R.id.text_search);
		
		rootView.findViewById(R.id.btn_dialog_search_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() leads to onDismiss, which reports the checked items.
				dismiss();
			}
		});
		// A type outside the four codes leaves the dialog without a title.
		switch(type){
			case PROVINCIA_TYPE:
				getDialog().setTitle(getResources().getString(R.string.select_provincia));
				break;
			case CIUDAD_NAME_TYPE:
				getDialog().setTitle(getResources().getString(R.string.select_ciudad));
				break;
			case PROFESION_TYPE:
				getDialog().setTitle(getResources().getString(R.string.select_profesion));
				break;
			case CIUDAD_TYPE:
				getDialog().setTitle(getResources().getString(R.string.select_ciudad));
				break;
		}
		// Must run after rootView and textSearch are assigned above, because llenarLista reads
		// both.
		llenarLista();
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs however the dialog closes, with or without the done button, so the listener always
		// gets the current checked set. The old dialog of a recreation (rotation) is dismissed
		// once this fragment and its parent are gone, and then tells nothing.
		if (isAdded()) {
			parent.onFinishEditDialog(adaptador.getChecked(), type);
		}
		super.onDismiss(dialog);
	}

	public void llenarLista(){
		lista = (ListView) rootView.findViewById(R.id.lista_search);
		
		adaptador = new ListItemSearchAdapter(getActivity(), list, multiple, type);
		lista.setAdapter(adaptador);
		
		textSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s is the whole current text, not just the typed characters, so typing "m" then
				// "a" filters on "ma".
				adaptador.getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	/**
	 * Implemented by the target fragment. It receives the checked items and the type code the
	 * dialog was opened with.
	 */
	public interface EditNameDialogListener {
        void onFinishEditDialog(ArrayList<StrucListSearch> items, int type);
	}

}
