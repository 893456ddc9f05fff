package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.beltatro.university.Adapter.LezioniAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Orario;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists by day and time all the lessons of Common.currentOrario's shown subjects, or of every saved
 * timetable when Common.all is set. ActivityTabOggi narrows the list to this week.
 */
public class ActivityTabTutte extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_lezioni);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(getTitolo());
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ArrayList<Orario> orari = Common.all ? Common.state.getOrariSalvati()
                : new ArrayList<>(Collections.singletonList(Common.currentOrario));
        long[] intervallo = getIntervallo();
        ListView lista = (ListView) findViewById(R.id.lista_lezioni);
        lista.setEmptyView(findViewById(R.id.nessuna_lezione));
        lista.setAdapter(new LezioniAdapter(this, LezioniAdapter.getInsegnamentiDaMostrare(orari),
                intervallo[0], intervallo[1], "EEE dd/MM/yyyy HH:mm"));
    }

    /**
     * The lessons shown start from the first value (included) to the second (excluded).
     */
    protected long[] getIntervallo() {
        return new long[] {Long.MIN_VALUE, Long.MAX_VALUE};
    }

    protected int getTitolo() {
        return R.string.tutteLezioni;
    }
}
