package com.beltatro.university.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the device's push token in the app's preferences: the token the server has confirmed, and a
 * new one that is sent until a server answer confirms it. A token that was never registered is left
 * out of the requests.
 */
public class TokenKeeper {
	private static final String PREFS = "TokenKeeper";
	private static final String TOKEN = "token";
	private static final String NEW_TOKEN = "new_token";

	public static void addTokenInfoParameters(Context context, JSONObject request) throws JSONException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		request.put("token", prefs.getString(TOKEN, null));
		request.put("new_token", prefs.getString(NEW_TOKEN, null));
	}

	public static void confirmNewToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String newToken = prefs.getString(NEW_TOKEN, null);
		if (newToken != null)
			prefs.edit().putString(TOKEN, newToken).remove(NEW_TOKEN).apply();
	}
}
