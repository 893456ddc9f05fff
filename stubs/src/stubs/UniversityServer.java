// Stands in for the university's servers (stubs/): the timetable, agenda, EasyLesson, login, push
// and badge services the app calls, on one JDK HttpServer. Answers are computed from stubs/data and
// from what clients posted, which is kept in memory (each start() begins from the data files again).
// Run (GSON: the Gson jar, see stubs/README.md): javac -cp $GSON -d /tmp/stubs-out stubs/src/stubs/*.java && java -cp /tmp/stubs-out:$GSON stubs.UniversityServer [port]
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import static stubs.Dati.list;
import static stubs.Dati.map;
import static stubs.Dati.num;
import static stubs.Dati.oggi;
import static stubs.Dati.str;
import static stubs.Json.obj;

public final class UniversityServer {
    private static final DateTimeFormatter ORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** One student's record and EasyLesson state. */
    private static final class Studente {
        Map<String, Object> dati;
        String hash;
        Map<String, Object> profilo;                          // null until saved
        List<String> extra = new ArrayList<>();               // extracurricular courses added
        Map<Integer, Integer> prenotate = new LinkedHashMap<>(); // entry_id -> seat
    }

    private static final class Risposta {
        final int codice;
        final String tipo, testo;
        Risposta(int codice, String tipo, String testo) { this.codice = codice; this.tipo = tipo; this.testo = testo; }
    }

    private final Dati dati;
    private final List<Studente> studenti = new ArrayList<>();
    private Object profiliPush;                               // last body posted to /push/profili
    private final List<Map<String, Object>> presenze = new ArrayList<>();

    private UniversityServer(Dati dati) {
        this.dati = dati;
        for (Object o : dati.studenti) {
            Studente s = new Studente();
            s.dati = map(o);
            s.hash = sha256(s.dati.get("matricola") + ":" + s.dati.get("password"));
            if (s.dati.get("profilo") != null) {
                s.profilo = new LinkedHashMap<>(map(s.dati.get("profilo")));
                for (Object c : list(s.profilo.remove("extracurricolari"))) s.extra.add(str(c));
            }
            for (Object p : list(s.dati.get("prenotazioni"))) s.prenotate.put(num(map(p).get("entry")), num(map(p).get("posto")));
            studenti.add(s);
        }
    }

    /**
     * Starts the stand-in on localhost:port with fresh in-memory state and returns it (stop it with
     * stop(0)); a port in use throws java.net.BindException.
     */
    public static HttpServer start(int port) throws IOException {
        UniversityServer u = new UniversityServer(new Dati(cartellaDati()));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", u::gestisci);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubs-university");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("Stand-in dei server dell'università su http://localhost:" + port + "/ (dati: " + cartellaDati() + ")");
    }

    /** -Dstubs.data, else stubs/data or data under the working directory. */
    private static File cartellaDati() {
        String p = System.getProperty("stubs.data");
        if (p != null) return new File(p);
        for (String c : new String[]{"stubs/data", "data"}) {
            if (new File(c, "universita.json").isFile()) return new File(c);
        }
        throw new IllegalStateException("stubs/data non trovata: avviare dalla radice del progetto o usare -Dstubs.data=...");
    }

    private static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02X", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP plumbing ----

    private void gestisci(HttpExchange ex) throws IOException {
        Risposta r;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
            String corpo = leggi(ex.getRequestBody());
            synchronized (this) {
                r = rispondi(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders(), corpo, base);
            }
        } catch (RuntimeException e) {
            r = json(400, obj("errore", "Richiesta non valida: " + e));
        }
        byte[] b = r.testo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.tipo + "; charset=utf-8");
        ex.sendResponseHeaders(r.codice, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static String leggi(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        try {
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return m;
    }

    private static Risposta json(int codice, Object valore) {
        return new Risposta(codice, "application/json", Json.write(valore));
    }

    private static Risposta errore(int codice, String messaggio) { return json(codice, obj("errore", messaggio)); }

    private Risposta rispondi(String metodo, String path, Map<String, String> q, Headers h, String corpo, String base) {
        boolean post = metodo.equals("POST");
        if (path.equals("/uni.xml")) return new Risposta(200, "text/xml", dati.uniXml(base, q.get("matricola")));
        if (path.startsWith("/orario/") && path.endsWith(".xml")) {
            String xml = dati.orarioXml(path.substring(8, path.length() - 4));
            return xml == null ? errore(404, "Orario non pubblicato") : new Risposta(200, "text/xml", xml);
        }
        if (path.startsWith("/easylesson/")) {
            Studente st = null;
            for (Studente s : studenti) if (s.hash.equalsIgnoreCase(str(h.getFirst("Authorizations")))) st = s;
            if (st == null) return errore(401, "Non autorizzato");
            switch (path.substring(12)) {
                case "prenotazioni": return json(200, prenotazioni(st));
                case "salva_insegnamenti": return post ? salvaInsegnamenti(st, map(Json.parse(corpo))) : errore(405, "Usare POST");
                case "salva_insegnamento_extracurricolare": return post ? salvaExtra(st, map(Json.parse(corpo))) : errore(405, "Usare POST");
                case "salva_prenotazioni": return post ? prenota(st, map(Json.parse(corpo))) : errore(405, "Usare POST");
                case "cancella_prenotazioni":
                    boolean delete = metodo.equals("DELETE") || (post && "DELETE".equalsIgnoreCase(h.getFirst("X-HTTP-Method-Override")));
                    return delete ? cancella(st, map(Json.parse(corpo))) : errore(405, "Usare DELETE");
                default: return errore(404, "Servizio sconosciuto");
            }
        }
        switch (path) {
            case "/agenda/crea_profili.php":
                return post ? json(200, dati.creaProfili(base, list(Json.parse(corpo)))) : errore(405, "Usare POST");
            case "/agenda/api_cdl_periodi_didattici.php":
                return json(200, dati.cdlPeriodiDidattici());
            case "/agenda/api_lista_insegnamenti.php":
                return json(200, dati.listaInsegnamenti(q.get("cdl"), q.get("periodo_didattico")));
            case "/login":
                return post ? login(corpo) : errore(405, "Usare POST");
            case "/push/messagelist":
                return post ? json(200, obj("messages", messaggi(list(map(Json.parse(corpo)).get("profili"))))) : errore(405, "Usare POST");
            case "/push/profili":
                if (post) profiliPush = Json.parse(corpo);
                return post ? json(200, obj("ok", true)) : json(200, profiliPush != null ? profiliPush : obj("profili", new ArrayList<>()));
            case "/badge":
                return post ? json(200, badge(map(Json.parse(corpo)))) : json(200, obj("presenze", presenze));
            default:
                return errore(404, "Non trovato: " + path);
        }
    }

    // ---- login ----

    /** Body {"matricola","password"} as JSON (or as a form). */
    private Risposta login(String corpo) {
        Map<String, String> c = new HashMap<>();
        if (corpo.trim().startsWith("{")) {
            for (Map.Entry<String, Object> e : map(Json.parse(corpo)).entrySet()) c.put(e.getKey(), str(e.getValue()));
        } else {
            c = query(corpo);
        }
        for (Studente s : studenti) {
            if (s.dati.get("matricola").equals(c.get("matricola")) && s.dati.get("password").equals(c.get("password"))) {
                return json(200, obj("matricola", s.dati.get("matricola"), "nome", s.dati.get("nome"), "cognome", s.dati.get("cognome"),
                        "codice_fiscale", s.dati.get("codice_fiscale"), "mail", s.dati.get("mail"), "hash", s.hash));
            }
        }
        return errore(401, "Credenziali non valide");
    }

    // ---- push ----

    /** The messages whose every "key=value" of their target equals that field of one posted profile. */
    private List<Object> messaggi(List<Object> profili) {
        List<Object> out = new ArrayList<>();
        for (String[] m : dati.messaggi) {
            for (Object p : profili) {
                boolean tutti = true;
                for (String kv : m[1].split("&")) {
                    String[] k = kv.split("=", 2);
                    tutti &= k[1].equals(str(map(p).get(k[0])));
                }
                if (tutti) {
                    out.add(obj("id", m[0], "testo", m[2],
                            "creazione", oggi().plusDays(Integer.parseInt(m[3])).atTime(8, 0).format(ORA),
                            "scadenza", oggi().plusDays(Integer.parseInt(m[4])).atTime(23, 59).format(ORA)));
                    break;
                }
            }
        }
        return out;
    }

    // ---- badge ----

    private Map<String, Object> badge(Map<String, Object> b) {
        String codice = str(b.get("codice_lezione")).trim(), matricola = str(b.get("matricola_studente")), posto = str(b.get("posto"));
        String nome = dati.descriviCodice(codice);
        if (nome == null) return obj("esito", false, "messaggio", "Codice lezione non riconosciuto: " + codice);
        if (matricola.isEmpty()) return obj("esito", false, "messaggio", "Matricola mancante");
        for (Map<String, Object> p : presenze) {
            if (p.get("matricola").equals(matricola) && p.get("codice").equals(codice) && p.get("giorno").equals(oggi().toString())) {
                return obj("esito", false, "messaggio", "Presenza già registrata oggi per " + nome);
            }
        }
        Map<String, Object> dove = map(b.get("dati_addizionali"));
        presenze.add(obj("matricola", matricola, "codice", codice, "giorno", oggi().toString(), "posto", posto,
                "device", str(b.get("device_token")), "ora", LocalDateTime.now().format(ORA),
                "latitudine", dove.get("latitudine"), "longitudine", dove.get("longitudine")));
        return obj("esito", true, "messaggio", "Presenza registrata: " + nome + (posto.isEmpty() ? "" : ", posto " + posto));
    }

    // ---- EasyLesson ----

    private static String[] riga(List<String[]> righe, int entry) {
        for (String[] r : righe) if (Integer.parseInt(r[0]) == entry) return r;
        return null;
    }

    private Set<String> codiciProfilo(Studente st) {
        Set<String> codici = new LinkedHashSet<>();
        if (st.profilo == null) return codici;
        for (Object c : list(st.profilo.get("insegnamenti"))) codici.add(str(c));
        codici.addAll(st.extra);
        return codici;
    }

    private Map<String, Object> profilo(Studente st) {
        if (st.profilo == null) return null;
        Map<String, Object> p = new LinkedHashMap<>(st.profilo);
        p.put("extra", num(st.dati.get("max_extra")) - st.extra.size());
        p.put("insegnamenti", new ArrayList<>(codiciProfilo(st)));
        p.put("extracurricolari", st.extra);
        return p;
    }

    /**
     * GET prenotazioni: slot.csv rows of the profile's subjects, grouped by day, start and site;
     * presenti = the row's count plus the students who booked it; qr only when something is booked.
     */
    private Map<String, Object> prenotazioni(Studente st) {
        Set<String> codici = codiciProfilo(st);
        Map<String, Map<String, Object>> slot = new TreeMap<>();
        for (String[] r : dati.slot) {
            if (!codici.contains(r[5])) continue;
            LocalDate giorno = oggi().plusDays(Integer.parseInt(r[1]));
            Map<String, Object> s = slot.computeIfAbsent(giorno + " " + r[2] + " " + r[4], k -> obj("data", giorno.format(Dati.GIORNO),
                    "ora_inizio", r[2], "ora_fine", r[3], "sede", r[4], "qr", "", "prenotazioni", new ArrayList<>()));
            int entry = Integer.parseInt(r[0]), capacita = Integer.parseInt(r[9]), presenti = Integer.parseInt(r[10]);
            for (Studente altro : studenti) if (altro.prenotate.containsKey(entry)) presenti++;
            Integer posto = st.prenotate.get(entry);
            list(s.get("prenotazioni")).add(obj("entry_id", entry, "nome", dati.nomeInsegnamento(r[5]), "aula", r[6],
                    "ora_inizio", r[7], "ora_fine", r[8], "prenotata", posto != null, "last_minute", Boolean.valueOf(r[11]),
                    "prenotabile", !giorno.isBefore(oggi()) && (posto != null || presenti < capacita),
                    "posto", posto != null ? posto : 0, "capacita", capacita, "presenti", presenti,
                    "note", r[12].isEmpty() ? null : r[12]));
            if (posto != null) {
                String qr = str(s.get("qr"));
                s.put("qr", (qr.isEmpty() ? dati.uni.get("code") + "|" + st.dati.get("matricola") + "|" + s.get("data") + "|" : qr + ",") + entry);
            }
        }
        return obj("profilo", profilo(st), "slot", new ArrayList<Object>(slot.values()));
    }

    /** POST salva_insegnamenti: stores the profile; bookings from today on of subjects left out are dropped. */
    private Risposta salvaInsegnamenti(Studente st, Map<String, Object> b) {
        if (!(b.get("insegnamenti") instanceof List) || b.get("id_corso_laurea") == null || b.get("id_periodo_didattico") == null) {
            return errore(400, "Dati del profilo incompleti");
        }
        List<String> ins = new ArrayList<>();
        for (Object c : list(b.get("insegnamenti"))) ins.add(str(c));
        st.profilo = obj("corso_laurea", str(b.get("id_corso_laurea")), "periodo_didattico", str(b.get("id_periodo_didattico")),
                "mail", str(b.get("EmailStudente")), "insegnamenti", ins);
        Set<String> codici = codiciProfilo(st);
        for (Integer entry : new ArrayList<>(st.prenotate.keySet())) {
            String[] r = riga(dati.slot, entry);
            if (r != null && !codici.contains(r[5]) && Integer.parseInt(r[1]) >= 0) st.prenotate.remove(entry);
        }
        return json(200, obj("esito", true, "messaggio", "Profilo salvato", "profilo", profilo(st)));
    }

    /** POST salva_insegnamento_extracurricolare: adds "Corso"; 301 once the student's max_extra is reached. */
    private Risposta salvaExtra(Studente st, Map<String, Object> b) {
        String corso = str(b.get("Corso"));
        if (st.profilo == null) return errore(409, "Profilo assente: salvare prima il profilo");
        if (dati.nomeInsegnamento(corso) == null) return errore(404, "Insegnamento sconosciuto: " + corso);
        if (!codiciProfilo(st).contains(corso)) {
            if (st.extra.size() >= num(st.dati.get("max_extra"))) {
                return errore(301, "Non è possibile aggiungere altri insegnamenti extracurriculari");
            }
            st.extra.add(corso);
        }
        return json(200, obj("esito", true, "extra", num(st.dati.get("max_extra")) - st.extra.size()));
    }

    /**
     * POST salva_prenotazioni: books the listed entries (subject of the profile, not past, a free seat;
     * seat = presenti + 1) or, if one cannot be booked, none.
     */
    private Risposta prenota(Studente st, Map<String, Object> b) {
        if (b.get("CodiceFiscale") != null && !str(b.get("CodiceFiscale")).equalsIgnoreCase(str(st.dati.get("codice_fiscale")))) {
            return errore(403, "Codice fiscale diverso da quello dello studente");
        }
        Map<Integer, Integer> nuove = new LinkedHashMap<>();
        for (Object e : list(b.get("entry"))) {
            int entry = num(e);
            if (st.prenotate.containsKey(entry)) continue;
            String[] r = riga(dati.slot, entry);
            if (r == null || !codiciProfilo(st).contains(r[5])) return errore(404, "Lezione non prenotabile: " + entry);
            if (Integer.parseInt(r[1]) < 0) return errore(409, "Lezione già svolta: " + entry);
            int presenti = Integer.parseInt(r[10]);
            for (Studente altro : studenti) if (altro.prenotate.containsKey(entry)) presenti++;
            if (presenti >= Integer.parseInt(r[9])) return errore(409, "Nessun posto disponibile: " + entry);
            nuove.put(entry, presenti + 1);
        }
        st.prenotate.putAll(nuove);
        return json(200, obj("esito", true, "prenotate", new ArrayList<Object>(nuove.keySet())));
    }

    /** POST + X-HTTP-Method-Override: DELETE cancella_prenotazioni: removes the listed entries of this student. */
    private Risposta cancella(Studente st, Map<String, Object> b) {
        if (b.get("CodiceFiscale") != null && !str(b.get("CodiceFiscale")).equalsIgnoreCase(str(st.dati.get("codice_fiscale")))) {
            return errore(403, "Codice fiscale diverso da quello dello studente");
        }
        List<Object> cancellate = new ArrayList<>();
        for (Object e : list(b.get("entry"))) {
            if (st.prenotate.remove(num(e)) != null) cancellate.add(num(e));
        }
        return cancellate.isEmpty() ? errore(404, "Nessuna prenotazione da cancellare")
                : json(200, obj("esito", true, "cancellate", cancellate));
    }
}
