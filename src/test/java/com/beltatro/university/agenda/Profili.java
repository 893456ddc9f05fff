package com.beltatro.university.agenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.StandIn;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.model.Facolta;
import com.beltatro.university.model.FiltroOrario;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Orario;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.model.State;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadTime;
import com.beltatro.university.synchronization.ThreadDownloadUni;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the agenda tests: profiles saved from the stand-in's timetables, the home
 * started on them, and the screens it opens.
 */
final class Profili {
    private Profili() {
    }

    /**
     * Downloads the stand-in's university (ThreadDownloadUni) and the timetable of each given
     * period (ThreadDownloadTime), and stores one profile per period showing all its subjects, as
     * ActivityMaterie would save it. Then starts ActivityHome, which reads them from the Store.
     */
    static ActivityHome salvaEAvviaHome(int... periodi) throws Exception {
        StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        Common.state = new State();
        new ThreadDownloadUni(context, context.getString(R.string.url_uni)).execute();
        for (Facolta facolta : Common.state.getUniversity().getFaculties()) {
            for (PeriodoDidattico periodo : facolta.getPeriodiDidattici()) {
                for (int id : periodi) {
                    if (periodo.getId() != id) continue;
                    new ThreadDownloadTime(context, periodo).execute();
                    Orario orario = new Orario();
                    orario.setFacolta(facolta.getName());
                    orario.setUniversita(facolta.getUniName());
                    orario.setPeriodoDidattico(periodo);
                    orario.setFiltro(new FiltroOrario("Laurea triennale", "Ingegneria informatica", "1", "Sistemi"));
                    orario.setEtichetta("Profilo " + id);
                    for (Insegnamento insegnamento : periodo.getInsegnamenti()) {
                        insegnamento.setShow(true);
                        orario.addInsegnamentoOrario(insegnamento);
                    }
                    Common.state.addOrario(orario);
                }
            }
        }
        assertEquals(periodi.length, Common.state.getOrariSalvati().size());
        Store.storeUni(Common.state.getUniversity(), context);
        Store.storeOrari(Common.state.getOrariSalvati(), context);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        idle();
        return home;
    }

    /** Runs the main looper, frames included, so that the screens are laid out. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Starts the activity that from asked for, after checking that it is of the expected class. */
    static <T extends Activity> T avviata(Activity from, Class<T> attesa) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(attesa.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(attesa, intent).setup().get();
        idle();
        return activity;
    }
}
