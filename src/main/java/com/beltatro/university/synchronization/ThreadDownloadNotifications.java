/*
 * Downloads the list of notification messages for the user's notification profiles and makes it
 * the app's current list. execute posts the profiles from Common.state, together with token
 * parameters added by TokenKeeper, to the messagelist endpoint and parses the JSON reply into
 * Common.state. It then persists the resulting map through Store before calling commit.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.gcm.TokenKeeper;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.store.Store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadDownloadNotifications extends ThreadDownload{
	private String url;

	public ThreadDownloadNotifications(Context context, String url) {
		super(context);
		this.url = url;
	}

	@Override
	public boolean execute() throws Exception {
		try {

			JSONArray profili = Common.state.getNotificationsProfile();
			JSONObject requestObject = new JSONObject();
			requestObject.put("profili", profili);

			TokenKeeper.addTokenInfoParameters(this.context, requestObject);
			JSONObject jsonResponse = this.downloadJsonWithPost(url + "/messagelist", requestObject);

			// verifico e memorizzo il token per le operazioni successive
			TokenKeeper.confirmNewToken(context);

			ArrayList<NotificationMessage> notificationsFromServer = JSONManagerNotifications.parseNotificationsList(jsonResponse);
			Common.state.setNotificationMessages(notificationsFromServer);			
			Store.storeNotification(Common.state.GetNotificationMap(), this.context);
			this.commit();
			return true;
		} catch (JSONException e) {
			// A JSONException thrown anywhere in the try is reported as a data error, and anything
			// else as a connection error. JSONException must be caught first because it is a
			// subclass of Exception.
			this.manageException(new Exception(context.getString(R.string.erroreDati)));
		} catch (Exception e1) {
			this.manageException(new Exception(context.getString(R.string.erroreConnessione)));
			Log.d(VolleyLog.TAG, "Errore connessione1");
		}
		return false;
	}

	@Override
	int getCommitValue() {
		return Common.DOWNLOAD_NOTIFICATIONS;
	}

}
