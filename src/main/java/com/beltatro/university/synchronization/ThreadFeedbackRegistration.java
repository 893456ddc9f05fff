/*
 * Sends one attendance feedback record for a lesson to the university's badge web service and
 * keeps the JSON reply in Common.feedback. execute builds a request with the student number,
 * lesson code, device token, seat and action name. It adds a nested object holding the current
 * time in milliseconds and the coordinates, then posts it to the URL taken from Common.state's
 * university.
 */
package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadFeedbackRegistration extends ThreadDownload{

	private String matricola, id_unico, code, posto;
	private double longi, latit;
	
	public ThreadFeedbackRegistration(Context context, String matricola, String code, double latit, double longi, String id_unico, String posto){
		super(context);
		this.matricola = matricola;
		this.id_unico = id_unico;
		this.code = code;
		this.longi = longi;
		this.latit = latit;
		this.posto = posto;
	}
	
	@Override
	public boolean execute() throws Exception {
		try {
			JSONObject jsonObject = new JSONObject();
			JSONObject dati_addizionali = new JSONObject();
			
			// primari
			jsonObject.put("matricola_studente", matricola);
			jsonObject.put("codice_lezione", code);
			jsonObject.put("device_token", id_unico);
			jsonObject.put("posto", posto);
			
			jsonObject.put("action", "CreateFromJSON");
			
			// The timestamp is taken on the device when the request is built, in milliseconds
			// since the epoch.
			dati_addizionali.put("timestamp", Calendar.getInstance().getTimeInMillis());
			dati_addizionali.put("longitudine", longi);
			dati_addizionali.put("latitudine", latit);
			jsonObject.put("dati_addizionali", dati_addizionali);
			// Common.feedback is assigned before commit runs, so the reply is already in place
			// when commit is called. On failure, Common.feedback keeps its previous value.
			Common.feedback = this.downloadJsonWithPost(Common.state.getUniversity().getwsBadge(), jsonObject);
			this.commit();
			return true;
		} catch (JSONException e) {
			this.manageException(new Exception(context.getString(R.string.erroreDati)));
		} catch (Exception e) {
			this.manageException(new Exception(context.getString(R.string.erroreConnessione)));
		}
		return false;
	}

	@Override
	int getCommitValue() {
		return 4;
	}
}
