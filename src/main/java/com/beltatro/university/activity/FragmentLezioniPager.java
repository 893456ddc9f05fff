package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beltatro.university.Adapter.LezioniAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;

import java.util.Calendar;

/**
 * One day page of FragmentAgendaOggi: the lessons of that day ("date" argument, in ms) of the
 * subjects shown by every saved timetable, in time order, or a plain line when there are none.
 */
public class FragmentLezioniPager extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lezioni_pager, container, false);

        // The day runs from its midnight to the next one.
        Calendar giorno = Calendar.getInstance();
        giorno.setTimeInMillis(getArguments().getLong("date"));
        giorno.set(Calendar.HOUR_OF_DAY, 0);
        giorno.set(Calendar.MINUTE, 0);
        giorno.set(Calendar.SECOND, 0);
        giorno.set(Calendar.MILLISECOND, 0);
        long dal = giorno.getTimeInMillis();
        giorno.add(Calendar.DAY_OF_MONTH, 1);

        ListView lista = (ListView) v.findViewById(R.id.lista_lezioni);
        lista.setEmptyView(v.findViewById(R.id.nessuna_lezione));
        lista.setAdapter(new LezioniAdapter(getContext(),
                LezioniAdapter.getInsegnamentiDaMostrare(Common.state.getOrariSalvati()),
                dal, giorno.getTimeInMillis(), "HH:mm"));
        return v;
    }
}
