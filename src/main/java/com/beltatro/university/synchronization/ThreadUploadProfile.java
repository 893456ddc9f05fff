package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.gcm.TokenKeeper;

import org.json.JSONObject;

/**
 * Sends the notification profiles of the saved timetables (State.getNotificationsProfile) with the
 * token fields to the push server. postProfile runs on the caller's thread, since its callers are
 * already background threads, and a failure is only logged.
 */
public class ThreadUploadProfile extends ThreadDownload {

	public ThreadUploadProfile(Context context) {
		super(context);
	}

	public static void postProfile(Context context) {
		try {
			new ThreadUploadProfile(context).execute();
		} catch (Exception e) {
			Log.d(VolleyLog.TAG, "Errore invio profili");
		}
	}

	@Override
	public boolean execute() throws Exception {
		JSONObject requestObject = new JSONObject();
		requestObject.put("profili", Common.state.getNotificationsProfile());
		TokenKeeper.addTokenInfoParameters(context, requestObject);
		downloadJsonWithPost(Common.pushUrl + "/profili", requestObject);
		TokenKeeper.confirmNewToken(context);
		return true;
	}

	@Override
	int getCommitValue() {
		return Common.UPLOAD_PROFILE;
	}
}
