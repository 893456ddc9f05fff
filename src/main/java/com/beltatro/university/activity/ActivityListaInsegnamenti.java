/*
 * Gathers the subjects of the saved timetables in Common.state, sorts them and hands them to a
 * recycler adapter. This activity is both the filter target, called with the search text, and the
 * row click listener. Each tap builds a fresh LezioniAdapter over that single subject and shows it
 * in a plain dialog with one OK button.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.beltatro.university.Adapter.LezioniAdapter;
import com.beltatro.university.Adapter.MyCoursesRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.views.IFilterList;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists every subject shown by the saved timetables; the search field (a FilterEditText) narrows
 * the list and a tap shows the subject's lessons in a dialog.
 */
public class ActivityListaInsegnamenti extends AppCompatActivity
        implements IFilterList, MyCoursesRecyclerViewAdapter.ListItemClickListener {

    private MyCoursesRecyclerViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_insegnamenti);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(getString(R.string.tuttiInsegnamenti));
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ArrayList<Insegnamento> insegnamenti = LezioniAdapter.getInsegnamentiDaMostrare(Common.state.getOrariSalvati());
        // Sorted with Insegnamento's own ordering; a subject shown by two timetables stays in the
        // list twice.
        Collections.sort(insegnamenti);
        // The adapter's filter empties and refills the first list, so it gets its own copy.
        adapter = new MyCoursesRecyclerViewAdapter(new ArrayList<>(insegnamenti), this, this, insegnamenti, false);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void filterList(CharSequence text) {
        // The adapter narrows its own list from the text; nothing is kept here.
        adapter.filter(text.toString());
    }

    @Override
    public void onItemClick(Insegnamento item, View v) {
        // Long.MIN_VALUE and Long.MAX_VALUE leave the range open, so every lesson of the subject
        // is listed in time order, each start with its weekday and date.
        new AlertDialog.Builder(this)
                .setTitle(item.getName())
                .setAdapter(new LezioniAdapter(this, Collections.singletonList(item),
                        Long.MIN_VALUE, Long.MAX_VALUE, "EEE dd/MM/yyyy HH:mm"), null)
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }
}
