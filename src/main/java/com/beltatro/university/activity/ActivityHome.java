/*
 * The start screen: it builds Common.state from the Store, downloads the university and shows the
 * sections of the app in a drawer beside a shared fragment container. Other screens come back to it
 * with FLAG_ACTIVITY_CLEAR_TOP and the extras OpenAgenda, PROFILI or OpenLesson; the student login
 * (request 101) comes back to the section whose Common.open… flag asked for it.
 */
package com.beltatro.university.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.State;
import com.beltatro.university.model.Universita;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadNotifications;
import com.beltatro.university.synchronization.ThreadDownloadUni;

public class ActivityHome extends AppCompatActivity {

    /**
     * Positions of the sections in the drawer list (R.array.sezioni).
     */
    public static final int AGENDA = 0;
    public static final int ORARI_SALVATI = 1;
    public static final int PROFILI = 2;
    public static final int PRENOTAZIONI = 3;
    public static final int PRESENZE = 4;

    private DrawerLayout drawer;
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false)) {
                Toast.makeText(ActivityHome.this, intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE"), Toast.LENGTH_LONG).show();
            } else if (intent.getIntExtra("DOWNLOADED_OBJECT", -1) == Common.DOWNLOAD_UNI) {
                Universita uni = Common.state.getUniversity();
                Store.storeUni(uni, ActivityHome.this);
                Common.hasExam = !uni.getFacultiesExams().isEmpty();
                if (uni.isPushEnabled())
                    new ThreadDownloadNotifications(getApplicationContext(), Common.pushUrl).start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Common.state = new State();
        Common.state.setUniversity(Store.loadUni(this));
        Common.state.setOrariSalvati(Store.loadOrari(this));
        Common.state.SetNotificationMap(Store.loadNotification(this));
        Common.utenteLoggato = Store.loadUtente(this);
        Common.pushUrl = getString(R.string.url_push);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.apri, R.string.chiudi);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        ListView sections = findViewById(R.id.drawer_list);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sezioni)));
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawer(GravityCompat.START);
                openSection(position);
            }
        });

        registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
        new ThreadDownloadUni(getApplicationContext(), getString(R.string.url_uni)).start();

        Intent intent = getIntent();
        if (intent.getBooleanExtra("PROFILI", false))
            openSection(PROFILI);
        else if (intent.getBooleanExtra("OpenLesson", false))
            openSection(PRENOTAZIONI);
        else
            openSection(AGENDA);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

    public void OpenDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }

    /**
     * Shows one section of R.array.sezioni; seat booking opens its own screen once a student is
     * logged in, and the login page before that.
     */
    public void openSection(int section) {
        Fragment fragment;
        switch (section) {
            case ORARI_SALVATI:
                fragment = new FragmentOrariSalvati();
                break;
            case PROFILI:
                fragment = new FragmentImpostazioni();
                break;
            case PRENOTAZIONI:
                if (Common.utenteLoggato != null) {
                    startActivity(new Intent(this, ActivityPrenotateEasyLesson.class));
                    return;
                }
                fragment = new FragmentDaLoggare();
                break;
            case PRESENZE:
                fragment = new ActivityStudentLogin();
                break;
            default:
                fragment = new FragmentAgendaOggi();
        }
        // Pages that set their own title do so when they are shown, after this.
        getSupportActionBar().setTitle(getResources().getStringArray(R.array.sezioni)[section]);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * The pages ask for permissions through this activity, which hands no request code of theirs
     * to them, so the result is passed on to the page shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown != null)
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // The university's answer depends on the student, now known.
            new ThreadDownloadUni(getApplicationContext(), getString(R.string.url_uni)).start();
            if (Common.openLesson) {
                Common.openLesson = false;
                openSection(AGENDA);
                openSection(PRENOTAZIONI);
            }
        }
    }
}
