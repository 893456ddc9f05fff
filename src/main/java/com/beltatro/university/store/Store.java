/*
 * Persists the app's model objects in the app's private internal storage using Java serialization,
 * with one file per kind of data, and reads them back. Each store method opens its file with
 * openFileOutput, writes one object through an ObjectOutputStream, and only prints any exception.
 * The matching load method reads that single object back and casts it to the expected type. Most
 * load methods start from a new empty object and return it when the file is missing or unreadable,
 * but loadUtente returns null instead. saveImgToFileBmp is different: it writes a PNG into a
 * directory named by a string resource and returns the file's path.
 */
package com.beltatro.university.store;

import android.content.Context;
import android.graphics.Bitmap;

import com.beltatro.university.R;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.model.Orario;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.State;
import com.beltatro.university.model.Universita;
import com.beltatro.university.model.UtenteLoggato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Store {
	//Nomi dei file di salvataggio
	private static String ELMessageFilePath = "easylesson_messaggio";
	
	private static String NotificationFilePath = "notifiche";
	
	private static String uniFilePath = "uni";
	
	private static String OrariSalvatiFilePath = "orari";
	
	private static String ServiceMessageFilePath = "messaggio";
	
	private static String loginFilePath = "log";
	
	private static String statusFilePath="state";
	
	private static String utenteFilePath="ul";

	private static String EntriesFilePath="entries";
	
	private static String ModificheFilePath="modifiche";
	
	/**
	 * Salva le informazioni sullo stato corrente dell'applicazione
	 */
	public static void storeStatus(State T, Context cnt)
	{
		try
		{
			// MODE_PRIVATE replaces any earlier content of the file. If the write fails after this
			// point, the previous state is lost and the next loadStatus falls back to a new State.
			FileOutputStream fos = cnt.openFileOutput(statusFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			// writeObject needs State, and every object it references, to be Serializable.
			// Otherwise it throws, the exception is only printed, and the file is left without a
			// complete object.
			oos.writeObject(T);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Carica le informazioni sullo stato corrente dell'applicazione, salvate con lo Store
	 * @param cnt
	 */
	
	public static State loadStatus(Context cnt)
	{
		// This object is returned unchanged when the file does not exist yet or cannot be
		// deserialized, for example after an incompatible change to State's class.
		State T = new State();
		// try-with-resources closes both streams whether or not the read succeeds.
		try (FileInputStream fis = cnt.openFileInput(statusFilePath);
			 ObjectInputStream ois = new ObjectInputStream(fis))
		{
			T = (State) ois.readObject();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return T;
	}
	
	
	
	
	
	
	
	/**
	 * Salva i dati dell'ateneo
	 * @param uni
	 * @param cnt
	 */
	public static void storeUni(Universita uni, Context cnt)
	{
		try
		{
			// Overwrites the previously stored university, so loadUni reads back the most recent
			// successful store.
			FileOutputStream fos = cnt.openFileOutput(uniFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(uni);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Carica i dati dell'ateneo dalla memoria salvati con store
	 * @param cnt
	 * @return
	 */
	public static Universita loadUni(Context cnt)
	{
		// Same fallback as loadStatus: a fresh Universita is returned when nothing valid is
		// stored.
		Universita uni = new Universita();
		try (FileInputStream fis = cnt.openFileInput(uniFilePath);
			 ObjectInputStream ois = new ObjectInputStream(fis))
		{
			uni = (Universita) ois.readObject();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return uni;
	}
	
	
	
	
	
	
	/**
	 * Salva l'arraylist di orari scelto
	 * @param A
	 * @param cnt
	 */
	public static void storeOrari(ArrayList<Orario> A, Context cnt)
	{
		try
		{
			FileOutputStream fos = cnt.openFileOutput(OrariSalvatiFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(A);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Carica l'arraylist di orari da memoria
	 * @param cnt
	 * @return
	 */
	public static ArrayList<Orario> loadOrari(Context cnt)
	{
		ArrayList<Orario> A = new ArrayList<Orario>();

		try
		{
			FileInputStream fis = cnt.openFileInput(OrariSalvatiFilePath);
			
			ObjectInputStream ois =new ObjectInputStream(fis);
			// Because of type erasure, the cast only checks the raw ArrayList type. An element of
			// the wrong type surfaces later, as a ClassCastException at the point where that
			// element is used.
			A = (ArrayList<Orario>) ois.readObject();
			ois.close();
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return A;
	}
	
	
	
	
	/**
	 * Salva la bitmap come PNG nella cartella delle immagini
	 * @param imageName
	 * @param image
	 * @param context
	 * @return percorso assoluto del file, stringa vuota in caso di errore
	 */
	public static String saveImgToFileBmp(String imageName, Bitmap image, Context context) {
        // Save bitmap to file and return file path

        String rootPath =  context.getString(R.string.path_images);

        // Assigned a path only after every step below succeeds; callers detect failure by getting
        // back this empty string.
        String imagePath = "";

        File rootPathFile;
        File imageFile;

        FileOutputStream filOutputStream;

        ByteArrayOutputStream byteArrayOutputStream;
        try {

            rootPathFile = new File(rootPath);

            if (!rootPathFile.exists()) {
                // mkdir creates only the last directory of the path, so this step depends on the
                // parent already existing. Its result is not checked, so a failure shows up only
                // when the file is created or opened.
                rootPathFile.mkdir();
            }

            imageFile = new File(rootPath, imageName);

            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }

            filOutputStream = new FileOutputStream(imageFile);
            byteArrayOutputStream = new ByteArrayOutputStream();

            // PNG is lossless, so the quality value 70 does not change the output. The whole image
            // is encoded into memory before anything is written to the file.
            image.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);

            filOutputStream.write(byteArrayOutputStream.toByteArray());
            filOutputStream.flush();
            filOutputStream.close();

            imagePath = imageFile.getAbsolutePath();

        } catch (Exception e) {

        }

        return imagePath;
    }
	
	/**
	 * Salva l'oggetto Notification Map
	 */
	public static void storeNotification(Map<String, NotificationMessage> map, Context cnt)
	{
		try
		{
			FileOutputStream fos = cnt.openFileOutput(NotificationFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(map);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Carica l'oggetto Notification Map
	 * @return
	 */
	public static Map<String, NotificationMessage> loadNotification(Context cnt)
	{
		// The stored map is whatever storeNotification last wrote. ThreadDownloadNotifications
		// writes Common.state.GetNotificationMap() there after each successful download.
		Map<String, NotificationMessage> T = new HashMap<String, NotificationMessage>();
		
		try
		{
			FileInputStream fis = cnt.openFileInput(NotificationFilePath);
			
			ObjectInputStream ois =new ObjectInputStream(fis);
			
			// As with the orari list, the cast checks only that the object is a Map; key and value
			// types are not verified until they are used.
			T =  (Map<String, NotificationMessage>) ois.readObject();
			
			ois.close();
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return T;
	}
	
	/**
	 * Overwrites the stored service message unconditionally. ThreadDownloadUni calls this only
	 * when the downloaded message has a newer timestamp than the one returned by
	 * loadServiceMessage.
	 */
	public static void storeServiceMessage(ServiceMessage service, Context cnt)
	{
		try
		{
			FileOutputStream fos = cnt.openFileOutput(ServiceMessageFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(service);
			
			oos.flush();
			oos.close();
			fos.close();
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	public static ServiceMessage loadServiceMessage(Context cnt)
	{
		// When the file is missing or unreadable, the caller gets this fresh ServiceMessage rather
		// than null. ThreadDownloadUni then compares its timestamp with the downloaded one.
		ServiceMessage T = new ServiceMessage();
		
		try
		{
			FileInputStream fis = cnt.openFileInput(ServiceMessageFilePath);
			
			ObjectInputStream ois =new ObjectInputStream(fis);
			
			T = (ServiceMessage) ois.readObject();
			
			ois.close();
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return T;
	}

	
	/**
	 * Permette di salvare nella memoria del dispositivo le preferenze rispetto a facolta e aule che lo studente vuole seguire
	 * @param ArrayToSave
	 * @param cnt
	 * @param filePathFavorite
	 */
	public static void storeFavortite(ArrayList ArrayToSave, Context cnt, String filePathFavorite)
	{
		try
		{
			// The file name comes from the caller, so each favourites list lives in its own file.
			// loadFavortite must be given the same name to read that list back.
			FileOutputStream fos = cnt.openFileOutput(filePathFavorite, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(ArrayToSave);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Carica le preferenze di aule e facolta che uno studente segue con precisione
	 * @param cnt
	 * @param filePathFavorite
	 * @return
	 */
	public static ArrayList loadFavortite(Context cnt, String filePathFavorite) {
		ArrayList T;
		
		T = new ArrayList();
		
		try
		{
			FileInputStream fis = cnt.openFileInput(filePathFavorite);
			
			ObjectInputStream ois =new ObjectInputStream(fis);
			
			// The raw cast accepts any ArrayList, so the caller must know which element type was
			// stored under this file name.
			T = (ArrayList) ois.readObject();
			
			ois.close();
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return T;
	}
	
	
	
	public static void storeModifiche(HashMap<String, ArrayList<String>> A, Context cnt)
	{
		try
		{
			FileOutputStream fos = cnt.openFileOutput(ModificheFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(A);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public static HashMap<String, ArrayList<String>> loadModifiche(Context cnt)
	{
		// An empty map is returned when nothing is stored, so callers can look up keys without
		// first checking the map for null.
		HashMap<String, ArrayList<String>> A = new HashMap<String, ArrayList<String>>();

		try
		{
			FileInputStream fis = cnt.openFileInput(ModificheFilePath);
			
			ObjectInputStream ois =new ObjectInputStream(fis);
			A = (HashMap<String, ArrayList<String>>) ois.readObject();
			ois.close();
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return A;
	}
	
	
	/**
	 * Permette di salvare l'oggetto entries
	 * @param ArrayToSave
	 * @param cnt
	 */
	public static void storeEntries(ArrayList ArrayToSave, Context cnt)
	{
		try
		{
			FileOutputStream fos = cnt.openFileOutput(EntriesFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(ArrayToSave);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Carica l'oggetto entries
	 * @param cnt
	 * @return
	 */
	public static ArrayList loadEntries(Context cnt) {
		ArrayList T;
		
		T = new ArrayList();
		
		try
		{
			FileInputStream fis = cnt.openFileInput(EntriesFilePath);
			
			ObjectInputStream ois =new ObjectInputStream(fis);
			
			// Entries are saved and read as a raw ArrayList; the element type is not checked here.
			T = (ArrayList) ois.readObject();
			
			ois.close();
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return T;
	}
	
	
	/**
	 * Permette di salvare l'utente loggato
	 * @param U
	 * @param cnt
	 */
	public static void storeUtente(UtenteLoggato U, Context cnt)
	{
		try
		{
			FileOutputStream fos = cnt.openFileOutput(utenteFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(U);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Carica l'utente loggato dalla memoria
	 * @param cnt
	 * @return l'utente salvato, null se non disponibile
	 */
	public static UtenteLoggato loadUtente(Context cnt) {
		
		// This initial object is never returned: success returns the deserialized user, and any
		// failure returns null.
		UtenteLoggato U = new UtenteLoggato();
		
		try
		{
			FileInputStream fis = cnt.openFileInput(utenteFilePath);
			ObjectInputStream ois =new ObjectInputStream(fis);	
			U = (UtenteLoggato) ois.readObject();
			ois.close();
			fis.close();
			
			return U;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Unlike the other load methods, a missing or unreadable file yields null here, so
			// callers must check for null before using the user.
			return null;
		}
	}
	
	/**
	 * Uses its own file, so this ServiceMessage is kept apart from the one written by
	 * storeServiceMessage and neither overwrites the other.
	 */
	public static void storeELMessage(ServiceMessage EL, Context cnt)
	{
		try
		{
			FileOutputStream fos = cnt.openFileOutput(ELMessageFilePath, Context.MODE_PRIVATE);
			
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(EL);
			
			oos.flush();
			oos.close();
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static ServiceMessage loadELMessage(Context cnt)
	{
		// Falls back to an empty ServiceMessage on any failure, the same way loadServiceMessage
		// does.
		ServiceMessage EL = new ServiceMessage();
		try
		{
			FileInputStream fis = cnt.openFileInput(ELMessageFilePath);
			ObjectInputStream ois =new ObjectInputStream(fis);
			EL = (ServiceMessage) ois.readObject();
			ois.close();
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return EL;
	}
	

	
	

	
}
