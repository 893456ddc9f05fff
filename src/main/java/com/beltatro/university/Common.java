/*
 * Keeps app-wide state in static fields that screens read and write directly, plus a few helpers:
 * a room-name formatter, a reset of the current selections and an uppercase SHA-256 hex hash.
 * Values last for the life of the process until they are overwritten or cleared by clean().
 * Nothing here synchronises access, so a reader sees whatever value was assigned last.
 */
package com.beltatro.university;

import com.beltatro.university.model.Appello;
import com.beltatro.university.model.AulaStudio;
import com.beltatro.university.model.CarrieraEsse3;
import com.beltatro.university.model.Corso;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.ElementoLibretto;
import com.beltatro.university.model.Facolta;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.Map;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.model.Office;
import com.beltatro.university.model.Orario;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.model.Prenotazione;
import com.beltatro.university.model.Room;
import com.beltatro.university.model.State;
import com.beltatro.university.model.UtenteLoggato;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {

    /**
     * Keys used as intent actions and extras; receivers match them by their string value, not by
     * the constant's name.
     */
    public static final String ACTION_CONNECTION_ERROR_VALUE = "ACTION_CONNECTION_ERROR_VALUE";
    public static final String ACTION_NETOPERATION_OK_VALUE = "DOWNLOADED_OK_VALUE";
    public static final String ACTION_NETOPERATION_OBJECT = "DOWNLOADED_OBJECT";
    public static final String ACTION_DATA_DOWNLOADED= "ACTION_DATA_DOWNLOADED";
    public static final String ACTION_DATA_UPLOADED= "ACTION_DATA_UPLOADED";

    public static String userId = "";

    public static String matricola;
    public static String nome_completo;

    public static long timestamp = 0;
    public static long timestamp_entries = 0;
    public static boolean all = false;
    public static boolean course = true;
    public static boolean Iscrizione = false;

    public static String pushUrl;
    public static ArrayList<Docente> list_docenti;

    public static HashMap<String,ArrayList<String>> modifiche_orario;

    /**
     * Choices made on one screen and read by the next; clean() sets this group, together with
     * modifiche_orario, back to null.
     */
    public static Facolta selectedFaculty = null;
    public static Map selectedMap = null;
    public static PeriodoDidattico selectedPeriod = null;
    public static Room selectedRoom = null;
    public static NotificationMessage selectedMessage = null;
    public static Insegnamento insegnamento = null;
    public static Lezione lezione = null;
    public static String ultimoIdNotificaPush = "";
    public static JSONObject lezioni = null;
    public static Docente docente = null;

    public static boolean showLezioni = true;
    public static boolean hasExam = false;
    public static boolean failed_login = false;

    public static Orario currentOrario = null;
    public static ArrayList<AulaStudio> aule_studio = null;

    public static UtenteLoggato utenteLoggato = null;
    public static ArrayList<Lezione> impegni_docente = null;

    public static ArrayList<String> lettere = null;
    public static JSONArray libretto = null;
    public static ArrayList<ElementoLibretto> elementi_libretto;
    public static Number media_ponderata30 = null;
    public static Number media_ponderata110 = null;

    public static boolean settingsModify = false;
    public static boolean openLesson = false;
    public static boolean openLibretto = false;
    public static boolean openEsami = false;
    public static boolean openPrenotazioni = false;
    public static boolean openAgenda = false;
    public static boolean openWebview = false;
    public static boolean openAulaStudio = false;
    public static boolean openProfilo = false;
    public static boolean openRilevazione = false;

    public static ArrayList<Prenotazione> prenotazioni;
    public static HashMap<Corso, ArrayList<Appello>> mapAppelli;
    public static ArrayList<Prenotazione> esiti;

    public static JSONObject feedback = null;
    public static  double latitudine = 0;
    public static double longitudine = 0;
    public static String active_directory;
    public static String credenziali;
    public static HashMap login = null;
    public static Office sede = null;
    public static JSONObject corsi = null;
    public static State state = null;
    public static String urlDownload = null;
    public static ArrayList<CarrieraEsse3> carriere;

    /**
     * Prefixes "Aula " unless the lowercased name already starts with aula, lab, sala, studio or
     * room. Example: "B1" lowercases to "b1", matches none of these and becomes "Aula B1", while
     * "Lab 3" lowercases to "lab 3", matches "lab" and is returned unchanged. Only the test
     * ignores case; the result keeps the original casing. A null argument throws on toLowerCase.
     */
    public static String getNomeAula(String nomeAula) {
        String name = "";
        String nome = nomeAula.toLowerCase(Locale.getDefault());
        if (!( nome.startsWith("aula") || nome.startsWith("lab") || nome.startsWith("sala") || nome.startsWith("studio") || nome.startsWith("room") ) ) {
            name = "Aula ";
        }
        return name + nomeAula;
    }

    /**
     * Resets only the selection fields and modifiche_orario; the logged-in user, the career data
     * and the downloaded lists are left as they are.
     */
    public static void clean(){
        selectedFaculty = null;
        selectedMap = null;
        selectedPeriod = null;
        selectedRoom = null;
        selectedMessage = null;
        insegnamento = null;
        lezione = null;
        modifiche_orario = null;
    }

    /**
     * Integer codes for the kind of network request a caller asks for.
     */
    public static final int DOWNLOAD_UNI = 0;
    public static final int DOWNLOAD_TIME = 1;
    public static final int DOWNLOAD_ALL = 2;
    public static final int DOWNLOAD_NOTIFICATIONS = 3;
    public static final int DOWNLOAD_NOTIFICATION_DETAIL = 4;
    public static final int UPLOAD_PROFILE = 5;

    /**
     * Hashes the bytes of text with SHA-256 and returns them as uppercase hex. text.getBytes()
     * uses the platform default charset, so non-ASCII text gives a different hash if that charset
     * differs. Because the digest is always 32 bytes, the result is always 64 characters long.
     */
    public static String getHash(String text) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
        return bin2hex(digest.digest(text.getBytes()));
    }
    /**
     * Reads data as an unsigned big-endian number (signum 1) and prints it in uppercase hex,
     * padded with zeros to two digits per byte. The padding matters because BigInteger drops
     * leading zero bytes. Example: {0x00, 0x0A} would print as "A" without it, but with width 4 it
     * gives "000A".
     */
    static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    }
}
