/*
 * Drives the home's attendance section through its two OK dialogs, the OpenID login in
 * AuthenticatorActivity when no matricola is stored, and the form that sends a lesson code, a seat
 * and the device position to the badge server. The test answers for the provider by passing
 * redirect URLs to handleRedirect. Robolectric does not return activity results to the caller by
 * itself, so each result is handed back with receiveResult. Every test builds a fresh home and
 * waits for the university's badge address. The helpers all work on that one home, its fragment
 * container and its shared preferences.
 */
package com.beltatro.university.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.StandIn;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityNewRegistrazione;
import com.beltatro.university.activity.ActivityStudentLogin;
import com.beltatro.university.activity.FragmentImpostazioni;
import com.beltatro.university.oidc.authenticator.AuthenticatorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** The notice dialogs, the OpenID login (the test stands in for the provider) and the attendance form. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    private ActivityHome home;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Common.feedback is static and outlives a test, so it is cleared before the home is
        // built.
        Common.feedback = null;
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // The form sends to the university's badge address, so nothing can run until the
        // downloaded university carries it.
        Wait.until(() -> Common.state.getUniversity().getwsBadge() != null);
    }

    @Test
    public void providerLoginLeadsToTheAttendanceForm() throws Exception {
        openAttendance();
        clickOk();   // notice
        clickOk();   // warning; no matricola yet, so the provider login starts

        // The login is started for a result, so it is read from the for-result queue. The auth URL
        // extra carries the response type, redirect URI and state that the provider's answer must
        // echo.
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AuthenticatorActivity.class.getName(), started.intent.getComponent().getClassName());
        String authUrl = started.intent.getStringExtra("com.example.oidcsample.KEY_AUTH_URL");
        Uri auth = Uri.parse(authUrl);
        assertEquals("id_token", auth.getQueryParameter("response_type"));
        String redirect = auth.getQueryParameter("redirect_uri");
        String state = auth.getQueryParameter("state");

        // The provider refuses: cancelled, the login screen stays.
        AuthenticatorActivity refused = Robolectric.buildActivity(AuthenticatorActivity.class, started.intent).setup().get();
        assertEquals(authUrl, shadowOf((WebView) refused.findViewById(R.id.webview)).getLastLoadedUrl());
        // A URL that is not the redirect is left for the WebView and returns false. A redirect
        // carrying an error is handled, returns true and cancels the screen.
        assertFalse(refused.handleRedirect("https://openid.example/oauth2/login?step=2"));
        assertTrue(refused.handleRedirect(redirect + "#error=access_denied&state=" + state));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        // The cancel result is passed back by hand and the looper is idled so the home's handler
        // runs. The login fragment stays on screen.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof ActivityStudentLogin);

        // A second try: the provider signs the student in, the token's matricola is kept and the form opens.
        shown().getView().findViewById(R.id.button_login).performClick();
        started = shadowOf(home).getNextStartedActivityForResult();
        // The state is read again from the second intent rather than reused from the first try, so
        // the signed-in answer matches the request it answers.
        state = Uri.parse(started.intent.getStringExtra("com.example.oidcsample.KEY_AUTH_URL")).getQueryParameter("state");
        AuthenticatorActivity signedIn = Robolectric.buildActivity(AuthenticatorActivity.class, started.intent).setup().get();
        // The token is three dot-joined parts, the first two URL-safe Base64 without padding. Only
        // the payload's matricola is checked afterwards, once it lands in the Matricola
        // preference.
        String token = base64("{\"alg\":\"RS256\"}") + "." + base64("{\"sub\":\"s-2\",\"matricola\":\"100002\"}") + ".firma";
        assertTrue(signedIn.handleRedirect(redirect + "#id_token=" + token + "&state=" + state));
        assertTrue(signedIn.isFinishing());
        // RESULT_LOGGED, not RESULT_OK, is the code the home expects before it opens
        // ActivityNewRegistrazione.
        assertEquals(AuthenticatorActivity.RESULT_LOGGED, shadowOf(signedIn).getResultCode());
        assertEquals("100002", prefs().getString("Matricola", ""));
        shadowOf(home).receiveResult(started.intent, AuthenticatorActivity.RESULT_LOGGED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof ActivityNewRegistrazione);

        // The form asks for the position; granted, the device's last known one goes with the send.
        ShadowActivity.PermissionsRequest richiesta = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(richiesta.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(home.getApplication()).grantPermissions(richiesta.requestedPermissions);
        Location qui = new Location(LocationManager.GPS_PROVIDER);
        qui.setLatitude(45.5647);
        qui.setLongitude(10.2319);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, qui);

        // A known lesson code is recorded (a second send finds the record), an unknown one refused.
        TextView esito = send("LZ-A001-1", "12");
        Wait.until(() -> esito.getText().toString().startsWith("Presenza registrata"));
        // The server's /badge record lists the presences in order, so the last entry is the one
        // this send created, with the matricola and coordinates checked below.
        JSONArray presenze = StandIn.get("/badge").getJSONArray("presenze");
        JSONObject presenza = presenze.getJSONObject(presenze.length() - 1);
        assertEquals("100002", presenza.getString("matricola"));
        assertEquals(45.5647, presenza.getDouble("latitudine"), 1e-9);
        assertEquals(10.2319, presenza.getDouble("longitudine"), 1e-9);
        // Sending the same code and seat again is answered as already registered. A code the
        // server does not know is refused.
        send("LZ-A001-1", "12");
        Wait.until(() -> esito.getText().toString().startsWith("Presenza già registrata"));
        send("XX-999", "3");
        Wait.until(() -> esito.getText().toString().startsWith("Codice lezione non riconosciuto"));
    }

    @Test
    public void storedMatricolaGoesStraightToTheForm() throws Exception {
        // With a matricola already in the preferences, the warning's OK skips the provider login.
        prefs().edit().putString("Matricola", "100001").apply();
        openAttendance();
        View help = shown().getView().findViewById(R.id.button_help_icon);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        Intent helpPage = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, helpPage.getAction());
        assertEquals(Common.state.getUniversity().getlink_help(), helpPage.getDataString());

        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox)).setChecked(true);
        clickOk();
        assertTrue(prefs().getBoolean("SaltaPopup", false));
        clickOk();
        // No login starts; the form only asks for the position.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertTrue(shown() instanceof ActivityNewRegistrazione);

        // The badge server cannot be reached: the connection error is shown.
        Common.state.getUniversity().setwsBadge("http://localhost:1/badge");
        TextView esito = send("LZ-A001-1", "12");
        Wait.until(() -> esito.getText().toString().equals(home.getString(R.string.erroreConnessione)));
    }

    @Test
    public void cancelReturnsToProfilesWithTheDrawerOpen() throws Exception {
        openAttendance();
        // The negative button on the first dialog leaves attendance for FragmentImpostazioni and
        // opens the drawer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof FragmentImpostazioni);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames, so the test steps the drawer's slide animation itself.
        Wait.until(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    private void openAttendance() {
        home.openSection(ActivityHome.PRESENZE);
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof ActivityStudentLogin);
        assertEquals("Registra la presenza", home.getSupportActionBar().getTitle());
    }

    /**
     * The main looper is idled after the tap so the listener's fragment change or next dialog is
     * in place before the caller goes on.
     */
    private void clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Both fields are filled before the tap. The returned text_esito is the same view on every
     * send, so callers wait on its text changing.
     */
    private TextView send(String codice, String posto) {
        View form = shown().getView();
        ((EditText) form.findViewById(R.id.edit_codice_lezione)).setText(codice);
        ((EditText) form.findViewById(R.id.edit_posto)).setText(posto);
        form.findViewById(R.id.button_invia).performClick();
        return form.findViewById(R.id.text_esito);
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private android.content.SharedPreferences prefs() {
        return home.getSharedPreferences(home.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * URL-safe Base64 without padding is the alphabet each JWT segment uses.
     */
    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
