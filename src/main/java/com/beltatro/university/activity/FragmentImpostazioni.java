/*
 * Labels are read from Common.state each time the view is created, and every tap, on a row or on
 * the button, opens the same management screen regardless of which profile was touched.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Orario;

import java.util.ArrayList;

/**
 * The profiles page of the home: it lists the labels of the saved profiles and hands their
 * management (adding, renaming, deleting, modifying) to ActivityGestioneProfili.
 */
public class FragmentImpostazioni extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profili, container, false);
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(R.string.impostazioni);

        // One label per saved timetable, in the saved order; changes made in
        // ActivityGestioneProfili show up only when this view is created again.
        ArrayList<String> etichette = new ArrayList<>();
        for (Orario o : Common.state.getOrariSalvati())
            etichette.add(o.getEtichetta());
        ListView list = v.findViewById(R.id.listView_profili);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, etichette));
        // With no saved timetables the list is empty and the no_profili view is shown instead.
        list.setEmptyView(v.findViewById(R.id.no_profili));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position and id are ignored: the management screen opens on the whole list, not
                // on the tapped profile.
                gestisci();
            }
        });
        v.findViewById(R.id.button_gestisci).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gestisci();
            }
        });
        return v;
    }

    private void gestisci() {
        startActivity(new Intent(getActivity(), ActivityGestioneProfili.class));
    }
}
