/*
 * Follows seat booking while logged out. The home shows FragmentDaLoggare, whose login button
 * starts ActivityLoginAll for request 101 in student mode. A wrong password shows the error and
 * keeps the screen open, while the right one stores the user and hash, saves the matricola and
 * finishes with RESULT_OK. Handing that result back makes the home open
 * ActivityPrenotateEasyLesson, show the agenda and read the university again for the logged-in
 * student.
 */
package com.beltatro.university.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.Wait;
import com.beltatro.university.StandIn;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityLoginAll;
import com.beltatro.university.activity.ActivityPrenotateEasyLesson;
import com.beltatro.university.activity.FragmentAgendaOggi;
import com.beltatro.university.activity.FragmentDaLoggare;
import com.beltatro.university.store.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;


/** Seat booking while logged out asks for the student login, which then opens seat booking. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Common.openLesson is static, so it is reset before each test; otherwise a value left
        // over from another test would carry into this one.
        Common.openLesson = false;
    }

    @Test
    public void loginFromSeatBookingOpensSeatBooking() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        final SharedPreferences prefs = home.getSharedPreferences(home.getPackageName(), Context.MODE_PRIVATE);
        // ModificaMail is written once the start-up download is done. With no one logged in it is
        // false, so the mail can be edited.
        Wait.until(() -> prefs.contains("ModificaMail"));
        assertFalse(prefs.getBoolean("ModificaMail", true));
        home.openSection(ActivityHome.PRENOTAZIONI);
        ShadowLooper.idleMainLooper();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof FragmentDaLoggare);

        shown.getView().findViewById(R.id.btn_login).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        assertEquals(ActivityLoginAll.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Studente", started.intent.getStringExtra("Modalita"));

        ActivityLoginAll login = Robolectric.buildActivity(ActivityLoginAll.class, started.intent).setup().get();
        final TextView errore = login.findViewById(R.id.text_errore);
        // The password does not match this matricola, so the server refuses it.
        submit(login, "100001", "segreta2");
        Wait.until(() -> errore.getVisibility() == View.VISIBLE);
        assertEquals("Credenziali non valide", errore.getText().toString());
        assertFalse(login.isFinishing());
        // A refused login leaves Common.utenteLoggato null, so nothing from the failed try is
        // kept.
        assertNull(Common.utenteLoggato);

        submit(login, "100001", "segreta1");
        // The login runs in the background, so the test waits for the activity to finish instead
        // of checking right after the tap.
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Bianchi", Common.utenteLoggato.getCognome());
        // The stored hash is Common.getHash of "matricola:password" for the accepted pair.
        assertEquals(Common.getHash("100001:segreta1"), Store.loadUtente(home).getHash());
        assertEquals("100001", prefs.getString("Matricola", ""));

        // The result goes back with the same intent that was started for request 101. The home
        // reacts by starting seat booking.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityPrenotateEasyLesson.class.getName(), next.getComponent().getClassName());
        // Behind it the home shows the agenda, and the university is read again for this student,
        // whose mail is locked.
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentAgendaOggi);
        // After the second download this student's mail is locked, so ModificaMail turns true once
        // that download completes.
        Wait.until(() -> prefs.getBoolean("ModificaMail", false));
    }

    /**
     * Fills both fields and then taps. The answer comes later, so callers wait on the error text
     * or on finishing.
     */
    private static void submit(ActivityLoginAll login, String matricola, String password) {
        ((EditText) login.findViewById(R.id.edit_matricola)).setText(matricola);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.button_accedi).performClick();
    }
}
