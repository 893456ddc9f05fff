/*
 * Downloads the university's configuration XML, optionally for a specific student number, and
 * installs it as the current university. The student number is read from the Matricola key in the
 * app's SharedPreferences, falling back to the logged-in user in Common. After parsing, the
 * privacy links and mail flag go into the same preferences, and the Universita goes into
 * Common.state. Its service message is persisted through Store when newer, and then commit runs.
 * Any failure, including an empty download, ends as a connection error through manageException and
 * a false result.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.Universita;
import com.beltatro.university.store.Store;

public class ThreadDownloadUni extends ThreadDownload{
	private String url;
	/**
	 * This field shadows the context inherited from ThreadDownload; the constructor gives both the
	 * same value.
	 */
	private Context context;
	
	public ThreadDownloadUni(Context context, String urlUni){
		super(context);
		this.context = context;
		this.url = urlUni;
	}
	
	@Override
	public boolean execute() {

		// The preferences file is named after the app's package name.
		SharedPreferences settings = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		String matricola = settings.getString("Matricola", "");
		
		// The stored preference takes precedence; the logged-in user's number is used only when
		// the preference is empty.
		if(matricola.equals("") && Common.utenteLoggato != null) {
			matricola = Common.utenteLoggato.getMatricola();
		}
		
		try{
			
			String xml = "";
			
			if(!matricola.equals("")) {
				xml = this.downloadXml(this.url+ "?matricola=" + matricola);
			} else {
				xml = this.downloadXml(this.url);
			}
			
			if(!xml.equals("")) {
				
				Universita uni = XmlManagerUni.parseUni(xml);

				if(uni != null && uni.getServiceMessage() != null && uni.getServiceMessage().isShown() == true) {
						uni.getServiceMessage().setShown(true);
				}
				
				if(uni!=null) {
					SharedPreferences.Editor edit = settings.edit();
					edit.putString("LinkP1", uni.getLink_privacy1());
					edit.putString("LinkP2", uni.getLink_privacy2());
					edit.putBoolean("ModificaMail", uni.getMail_bloccata());
					// apply updates the in-memory preferences at once and writes them to disk
					// asynchronously.
					edit.apply();
				}
				
				Common.state.setUniversity(uni); 
				
				// salvo il messaggio di servizio scaricato solo se piu' recente di quello memorizzato
				ServiceMessage servizio = Store.loadServiceMessage(this.context);
				// A university without a service message keeps the stored one.
				if(servizio == null || uni.getServiceMessage() != null && uni.getServiceMessage().getServiceTimestamp() > servizio.getServiceTimestamp()){ 
					Store.storeServiceMessage(Common.state.getUniversity().getServiceMessage(), this.context);
				}
				
				this.commit();
				return true;
				
			}
			else
				throw new Exception();
		}catch(Exception e){
			Log.d(VolleyLog.TAG, "Errore connessione9");
			this.manageException(new Exception(context.getString(R.string.erroreConnessione)));
		}
		return false;
	}

	@Override
	protected int getCommitValue() {
		return Common.DOWNLOAD_UNI;
	}

}
