package com.beltatro.university.oidc.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltatro.university.R;

import org.json.JSONObject;

/**
 * Shows the provider's login page in a WebView. When the page redirects to the redirect_uri named
 * in the authorization URL, the answer is read from the fragment (implicit and hybrid flows) or the
 * query: an id token with a "matricola" claim stores that claim under "Matricola" and finishes with
 * result code 10; an error, a wrong state or a token without matricola finishes cancelled.
 */
public class AuthenticatorActivity extends Activity {

    public static final String KEY_AUTH_URL = "com.example.oidcsample.KEY_AUTH_URL";
    public static final int RESULT_LOGGED = 10;
    private static final String TAG = "AuthenticatorActivity";

    private String redirectUrl;
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);

        String authUrl = getIntent().getStringExtra(KEY_AUTH_URL);
        Uri authUri = Uri.parse(authUrl);
        redirectUrl = authUri.getQueryParameter("redirect_uri");
        state = authUri.getQueryParameter("state");

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        webView.loadUrl(authUrl);
    }

    /**
     * Returns false for any page other than the redirect, so the WebView loads it; the redirect
     * itself is consumed and ends the activity.
     */
    public boolean handleRedirect(String url) {
        if (redirectUrl == null || !url.startsWith(redirectUrl)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri answer = uri.getEncodedFragment() != null
                ? new Uri.Builder().encodedQuery(uri.getEncodedFragment()).build() : uri;

        String idToken = answer.getQueryParameter("id_token");
        String matricola = null;
        if (answer.getQueryParameter("error") != null) {
            Log.d(TAG, "Login refused: " + answer.getQueryParameter("error"));
        } else if (state != null && !state.equals(answer.getQueryParameter("state"))) {
            Log.d(TAG, "Redirect with a wrong state ignored");
        } else if (idToken != null) {
            matricola = matricolaFromIdToken(idToken);
        }

        if (matricola == null || matricola.equals("")) {
            setResult(RESULT_CANCELED);
        } else {
            SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().putString("Matricola", matricola).apply();
            setResult(RESULT_LOGGED);
        }
        finish();
        return true;
    }

    /**
     * Reads the "matricola" claim from the token's payload (its second, Base64 URL part). The
     * signature is not checked here; null when the token cannot be read or has no such claim.
     */
    static String matricolaFromIdToken(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, "UTF-8"));
            return claims.has("matricola") ? claims.getString("matricola") : null;
        } catch (Exception e) {
            Log.d(TAG, "Unreadable id token", e);
            return null;
        }
    }
}
