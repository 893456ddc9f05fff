package com.beltatro.university.easylesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.StandIn;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityPrenotateEasyLesson;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The EasyLesson tests' one helper: a stand-in student logged in through /login, the home's seat
 * booking, and small look-ups on the screens. Not a test (its name does not end in Test).
 */
final class Studente {
    static final String ANNA = "100001";      // has a profile (8/11: A001 A002 A003), bookings 11 and 21, 2 extras
    static final String LUCA = "100002";      // no profile yet, mail editable

    private Studente() {
    }

    /**
     * Restarts the stand-in (so each test begins from its data files), logs the student in through
     * /login and keeps the answer as the app keeps it (Store and Common.utenteLoggato).
     */
    static UtenteLoggato login(String matricola) throws Exception {
        StandIn.stop();
        StandIn.start();
        String password = matricola.equals(ANNA) ? "segreta1" : "segreta2";
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8099/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("matricola", matricola).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
        }
        JSONObject o = new JSONObject(body.toString("UTF-8"));
        UtenteLoggato u = new UtenteLoggato(o.getString("matricola"), o.getString("nome"), o.getString("cognome"),
                o.getString("codice_fiscale"), o.getString("mail"), o.getString("hash"));
        Store.storeUtente(u, RuntimeEnvironment.getApplication());
        Common.utenteLoggato = u;
        return u;
    }

    /**
     * Starts the home (with the given intent, or a plain one), waits for its university download
     * and returns the seat-booking screen it opens (through OpenLesson or its section).
     */
    static ActivityPrenotateEasyLesson prenotazioni(Intent homeIntent) throws Exception {
        return schermataPrenotazioni(homeIntent).get();
    }

    /** As prenotazioni, with the screen's controller, to send it to the back and bring it to the front. */
    static ActivityController<ActivityPrenotateEasyLesson> schermataPrenotazioni(Intent homeIntent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (homeIntent == null) homeIntent = new Intent(app, ActivityHome.class);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, homeIntent).setup().get();
        Wait.until(() -> app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains("ModificaMail"));
        if (!homeIntent.getBooleanExtra("OpenLesson", false)) home.openSection(ActivityHome.PRENOTAZIONI);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityPrenotateEasyLesson.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPrenotateEasyLesson.class, next).setup();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until a dialog on screen shows the text (the latest such), and returns it. */
    static Dialog dialogCon(final String text) throws Exception {
        try {
            Wait.until(() -> conTesto(text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no dialog with \"" + text + "\"; the latest shows: " + (dialog() == null ? null : testi(dialog())));
        }
        return conTesto(text);
    }

    private static Dialog conTesto(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && testi(shown.get(i)).contains(text)) return shown.get(i);
        return null;
    }

    /** Taps a button of an AlertDialog (DialogInterface.BUTTON_...) and lets its listener run. */
    static void premi(Dialog d, int button) throws Exception {
        ((AlertDialog) d).getButton(button).performClick();
        Wait.until(() -> true);
    }

    /** All the texts a dialog shows, one a line. */
    static String testi(Dialog d) {
        StringBuilder b = new StringBuilder();
        testi(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void testi(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) testi(((ViewGroup) v).getChildAt(i), b);
    }

    /** The visible child of a list whose TextView idTesto shows the text, or null. */
    static View riga(ViewGroup lista, int idTesto, String text) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView t = lista.getChildAt(i).findViewById(idTesto);
            if (t != null && t.getText().toString().equals(text)) return lista.getChildAt(i);
        }
        return null;
    }
}
