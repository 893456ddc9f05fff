/*
 * Shows the heading of the lessons section. In all-events mode it shows generic labels; otherwise
 * it shows the current timetable's details from Common: university, faculty, course, year and
 * curriculum, and the teaching period with its date range. The current week's range is shown in
 * both modes. Two buttons open the week view and the full list; onCreateView stores the button
 * views in fields, and onActivityCreated attaches their listeners.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FragmentDettagliUniversita extends Fragment {


    /**
     * Kept between onCreateView, which finds the two buttons, and onActivityCreated, which
     * attaches their listeners.
     */
    private View lezioniSettimanaButton;
    private View lezioniTutteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dettagli_uni, container, false);

        // Initialize the buttons
        lezioniSettimanaButton = (View) v.findViewById(R.id.button_lezioni_settimana);
        lezioniTutteButton = (View) v.findViewById(R.id.button_lezioni_tutte);


        TextView textView = (TextView) v.findViewById(R.id.textView_title);
        textView.setText(getString(R.string.didattica));

        // Hides the layout's back button and makes it unclickable; INVISIBLE keeps the space it
        // takes in the layout.
        Button back = (Button) v.findViewById(R.id.buttonback);
        back.setVisibility(View.INVISIBLE);
        back.setClickable(false);

        View tl = v.findViewById(R.id.tableLayout1);
        TextView title2 = (TextView) v.findViewById(R.id.textView_detail2);
        // With Common.all set, the timetable table is hidden and only generic labels are shown, so
        // Common.currentOrario is never read.
        if(Common.all){

            tl.setVisibility(View.GONE);
            textView = (TextView) v.findViewById(R.id.separator);
            textView.setText(getString(R.string.tuttiMieiEventi));
            title2.setText(getString(R.string.tutti_eventi));

        }else {

            // This branch needs Common.state with a university, and Common.currentOrario with its
            // filter and teaching period, because each is used without a null check.
            tl.setVisibility(View.VISIBLE);

            textView = (TextView) v.findViewById(R.id.text);
            // Common.course decides whether the label reads as lessons or as exams.
            if (Common.course) {
                textView.setText(getString(R.string.tutteLezioni));
            } else {
                textView.setText(getString(R.string.tuttiAppelli));
            }

            textView = (TextView) v.findViewById(R.id.textView_uni);
            textView.setText(Common.state.getUniversity().getName());


            textView = (TextView) v.findViewById(R.id.textView_facolta);
            textView.setText(Common.currentOrario.getFacolta());

            textView = (TextView) v.findViewById(R.id.textView_corso);
            textView.setText(Common.currentOrario.getFiltro().getCorso());

            String curriculum = Common.currentOrario.getFiltro().getAnno() + " " +
                    getString(R.string.anno) + " - " + Common.currentOrario.getFiltro().getCurriculum();
            textView = (TextView) v.findViewById(R.id.textView_curriculum);
            textView.setText(curriculum);

            textView = (TextView) v.findViewById(R.id.textView_period);
            String periodo = Common.currentOrario.getPeriodoDidattico().getName() +
                    ", " + Common.currentOrario.getPeriodoDidattico().getAnnoAccademico();
            textView.setText(periodo);

            textView = (TextView) v.findViewById(R.id.separator);
            textView.setText(Common.currentOrario.getEtichetta());


            // Formats the teaching period dates in the locale of the app's configuration.
            Locale locale = getResources().getConfiguration().locale;
            String intervallo = getString(R.string.dal) + " " +
                    Common.currentOrario.getPeriodoDidattico().getPeriodoDidatticoStartDateStringLong(locale)
                    + " " + getString(R.string.al) + " " +
                    Common.currentOrario.getPeriodoDidattico().getPeriodoDidatticoEndDateStringLong(locale);
            title2.setText(intervallo);
        }

        // title2 now points to the second detail line, which shows the current week in both modes.
        title2 = (TextView) v.findViewById(R.id.textView_detail);
        title2.setText(getCurrentWeek());


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets up your click listener
        final boolean cellBorder = getResources().getBoolean(R.bool.Cell_border);

        lezioniSettimanaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLezioniSettimana(v);
            }
        });
        lezioniTutteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLezioniTutte(v);
            }
        });
        if (cellBorder) {
            lezioniSettimanaButton.setBackgroundResource(R.drawable.background_with_border);
            lezioniTutteButton.setBackgroundResource(R.drawable.background_with_border);
        }
    }

    public void onClickLezioniSettimana(View v) {

        Intent intent = new Intent(getActivity(), ActivityTabOggi.class);
        startActivity(intent);

    }

    public void onClickLezioniTutte(View v) {

        Intent intent = new Intent(getActivity(), ActivityTabTutte.class);
        startActivity(intent);

    }

    private String getCurrentWeek(){

        // Produces "from dd MMMM yyyy to dd MMMM yyyy" in the configuration locale.
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale);

        String dal = getString(R.string.dal) + " ";

        Calendar c = Calendar.getInstance();
        // A Sunday is first moved forward to Monday. DAY_OF_WEEK is then set to the default
        // locale's first weekday, and six days are added for the end date. With Monday as the
        // first weekday, a Sunday gives the next Monday to the following Sunday. With Sunday as
        // the first weekday, a Wednesday gives the preceding Sunday to Saturday.
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            c.add(Calendar.DATE, 1);
        }
        Date startDate = c.getTime();
        c.setTime(startDate);
        c.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek());
        dal += df.format(c.getTime()) + " " + getString(R.string.al) + " ";


        c.add(Calendar.DATE, 6);
        dal += df.format(c.getTime());

        return dal;
    }

}
