/*
 * Refreshes the timetable of one teaching period from its calendar XML. execute downloads the XML
 * from the period's calendar URL and parses it into courses and a faculty id. It then carries over
 * which courses were marked to be shown and writes the result back into the PeriodoDidattico held
 * by this thread before calling commit. An empty download is reported as a connection error
 * through manageException. decompress is a standalone helper that turns gzip bytes into a UTF-8
 * string.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.PeriodoDidattico;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class ThreadDownloadTime extends ThreadDownload{
	private PeriodoDidattico periodo;

	public ThreadDownloadTime(Context cont, PeriodoDidattico per){
		super(cont);
		periodo = per;
	}

	@Override
	public boolean execute() throws Exception {
		String xml = this.downloadXml(periodo.getUrlCalendario());
		// An empty string counts as a failed download. execute returns true in both branches, so
		// the failure reaches callers only through manageException.
		if(!xml.equals("")){
			XmlManagerTimeTable.TimeTableParseData result = XmlManagerTimeTable.parseTimeTable(xml);
			
			ArrayList<Insegnamento> listaIns = result.insegnamenti;
			//copio i flag di show nella nuova lista di insegnamenti scaricati dallo xml
			for (Insegnamento insOld :periodo.getInsegnamentiDaMostrare()) {
				for (Insegnamento insNew : listaIns) {
					if(insOld.getCodice().equals(insNew.getCodice()))
						insNew.setShow(true);
				}
			}
			
			// The period is updated only after parsing and flag copying, so if parseTimeTable
			// throws, the period keeps its previous data.
			periodo.setFacoltaId(result.facoltaId);
			periodo.setInsegnamenti(listaIns);
			
			this.commit();
		}
		else{
			Log.d(VolleyLog.TAG, "Errore connessione8");
			this.manageException(new Exception(context.getString(R.string.erroreConnessione)));
		}
		
		return true;
	}
	/**
	 * Legge l'xml dalla risorsa raw di test
	 */
	private String readXmlFromFile(){
		StringBuffer xml = new StringBuffer();
		InputStream ins = this.context.getResources().openRawResource(R.raw.test);
		BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
	    String line;

		try {
			while ((line = reader.readLine()) != null) {
				        xml.append(line);
					    }
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return xml.toString();
	}
	
	public static String decompress(byte[] data) throws IOException {

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        // 32 is the size of GZIPInputStream's internal input buffer. The constructor reads the
        // gzip header at once, so non-gzip data makes it throw an IOException here.
        GZIPInputStream gzipInputStream  = new GZIPInputStream(byteArrayInputStream, 32);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int size = 32;
        byte[] buffer = new byte[size];

        int bytesRead = 0;
        while( (bytesRead = gzipInputStream.read(buffer)) != -1 ) {
            // The chunks are joined as bytes and decoded once, so a multibyte character split
            // across two 32-byte reads stays whole.
            bytes.write(buffer, 0, bytesRead);
        }

        gzipInputStream.close();
        byteArrayInputStream.close();
        return bytes.toString("UTF-8");
}

	@Override
	protected int getCommitValue() {
		return Common.DOWNLOAD_TIME;
	}
}
