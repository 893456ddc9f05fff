/*
 * Lists lessons in three_row_cell rows: the subject, its time and its room. Used by the agenda's
 * day pages, the week and full lesson lists and the lessons dialog of the subject list.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.Orario;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class LezioniAdapter extends BaseAdapter {

    /**
     * Parallel lists in time order: lezioni.get(i) is a lesson of corsi.get(i).
     */
    private final ArrayList<Lezione> lezioni = new ArrayList<>();
    private final ArrayList<Insegnamento> corsi = new ArrayList<>();
    private final SimpleDateFormat formatoInizio;
    private final SimpleDateFormat formatoFine = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final LayoutInflater inflater;

    /**
     * Keeps the lessons of insegnamenti that start from dal (included) to al (excluded). The start
     * is written with the pattern formatoInizio, the end as HH:mm.
     */
    public LezioniAdapter(Context context, Collection<Insegnamento> insegnamenti, long dal, long al, String formatoInizio) {
        this.inflater = LayoutInflater.from(context);
        this.formatoInizio = new SimpleDateFormat(formatoInizio, Locale.getDefault());
        for (Insegnamento insegnamento : insegnamenti) {
            for (Lezione lezione : insegnamento.getLezioni()) {
                long inizio = lezione.getStartTime().getTime();
                if (inizio >= dal && inizio < al) {
                    // Inserted after the lessons that do not start later, so the order is by time.
                    int i = 0;
                    while (i < lezioni.size() && lezioni.get(i).getStartTime().getTime() <= inizio) {
                        i++;
                    }
                    lezioni.add(i, lezione);
                    corsi.add(i, insegnamento);
                }
            }
        }
    }

    /**
     * The subjects shown by the given timetables; a subject in two timetables appears twice.
     */
    public static ArrayList<Insegnamento> getInsegnamentiDaMostrare(Collection<Orario> orari) {
        ArrayList<Insegnamento> insegnamenti = new ArrayList<>();
        for (Orario orario : orari) {
            insegnamenti.addAll(orario.getInsegnamentiDaMostrare());
        }
        return insegnamenti;
    }

    @Override
    public int getCount() {
        return lezioni.size();
    }

    @Override
    public Lezione getItem(int position) {
        return lezioni.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.three_row_cell, parent, false);
        }
        Lezione lezione = lezioni.get(position);
        ((TextView) convertView.findViewById(R.id.first_text_view)).setText(corsi.get(position).getName());
        ((TextView) convertView.findViewById(R.id.second_text_view)).setText(
                formatoInizio.format(lezione.getStartTime()) + " - " + formatoFine.format(lezione.getEndTime()));
        ((TextView) convertView.findViewById(R.id.third_text_view)).setText(Common.getNomeAula(lezione.getRoomName()));
        return convertView;
    }
}
