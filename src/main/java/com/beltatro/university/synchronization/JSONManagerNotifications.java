/*
 * Turns the message-list answer into NotificationMessage objects, one per array entry and in array
 * order. Both dates use the same minute-precision pattern, and a date that fails to parse is
 * rethrown as JSONException, so callers handle one exception type.
 */
package com.beltatro.university.synchronization;

import com.beltatro.university.model.NotificationMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the answer of POST push/messagelist:
 *
 * {"messages":[{"id":"m1","testo":"...","creazione":"yyyy-MM-dd HH:mm","scadenza":"yyyy-MM-dd HH:mm"}]}
 *
 * A missing "messages" array, a missing field or a date in another shape throws JSONException.
 */
public class JSONManagerNotifications {

	public static ArrayList<NotificationMessage> parseNotificationsList(JSONObject json) throws JSONException {
		// A new formatter on each call keeps a formatter instance from being shared between
		// threads. The US locale makes digit parsing independent of the device's locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>();

		JSONArray array = json.getJSONArray("messages");
		for (int i = 0; i < array.length(); i++) {
			JSONObject m = array.getJSONObject(i);
			messages.add(new NotificationMessage(
					m.getString("id"),
					m.getString("testo"),
					date(dateFormat, m.getString("creazione")),
					date(dateFormat, m.getString("scadenza"))));
		}
		return messages;
	}

	private static Date date(SimpleDateFormat format, String value) throws JSONException {
		try {
			// Parsing is lenient and ignores trailing text, so only a bad leading part fails.
			return format.parse(value);
		} catch (ParseException e) {
			throw new JSONException("Data non valida: " + value);
		}
	}
}
