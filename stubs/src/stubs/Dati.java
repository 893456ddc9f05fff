// Stands in for the university's servers (stubs/): reads the data files of stubs/data and computes
// from them (and from today's date) the university XML, the timetables and the agenda answers.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.Json.obj;

final class Dati {
    static final DateTimeFormatter GIORNO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter GMA = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    final Map<String, Object> uni;
    final List<Object> studenti;
    /** CSV rows: insegnamenti.csv, lezioni.csv, slot.csv, messaggi.csv (columns as in their header). */
    final List<String[]> insegnamenti, lezioni, slot, messaggi;

    Dati(File dir) throws IOException {
        uni = map(Json.parse(read(new File(dir, "universita.json"))));
        studenti = list(map(Json.parse(read(new File(dir, "studenti.json")))).get("studenti"));
        insegnamenti = csv(new File(dir, "insegnamenti.csv"));
        lezioni = csv(new File(dir, "lezioni.csv"));
        slot = csv(new File(dir, "slot.csv"));
        messaggi = csv(new File(dir, "messaggi.csv"));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static List<String[]> csv(File f) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : read(f).split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split(";", -1));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }

    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    static int num(Object o) { return Integer.parseInt(str(o).trim()); }

    // ---- dates: everything is relative to today and to the Monday of the current week ----

    static LocalDate oggi() { return LocalDate.now(); }

    static LocalDate lunedi() { return oggi().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); }

    /** The academic year that contains today: from September on it starts this year. */
    static String annoAccademico() {
        LocalDate t = oggi();
        int y = t.getMonthValue() >= 9 ? t.getYear() : t.getYear() - 1;
        return y + "/" + (y + 1);
    }

    /** First day (Monday of week daSettimana) and last day (Saturday of week aSettimana) of a period. */
    static LocalDate inizio(Map<String, Object> p) { return lunedi().plusWeeks(num(p.get("daSettimana"))); }

    static LocalDate fine(Map<String, Object> p) { return lunedi().plusWeeks(num(p.get("aSettimana"))).plusDays(5); }

    /** The dates of one lezioni.csv row: its week alone, or every week of the period. */
    static List<LocalDate> date(String[] lez, Map<String, Object> p) {
        List<LocalDate> r = new ArrayList<>();
        int giorno = Integer.parseInt(lez[4]) - 1;
        int da = lez[3].isEmpty() ? num(p.get("daSettimana")) : Integer.parseInt(lez[3]);
        int a = lez[3].isEmpty() ? num(p.get("aSettimana")) : da;
        for (int w = da; w <= a; w++) r.add(lunedi().plusWeeks(w).plusDays(giorno));
        return r;
    }

    // ---- look-ups ----

    static List<Map<String, Object>> maps(Object lista) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Object o : list(lista)) r.add(map(o));
        return r;
    }

    List<Map<String, Object>> facolta() { return maps(uni.get("facolta")); }

    static List<Map<String, Object>> periodi(Map<String, Object> facolta) { return maps(facolta.get("periodi")); }

    static boolean pubblicato(Map<String, Object> p) { return Boolean.TRUE.equals(p.get("pubblicato")); }

    /** Published and enabled: the periods crea_profili and EasyLesson draw on. */
    static boolean attivo(Map<String, Object> p) { return pubblicato(p) && Boolean.TRUE.equals(p.get("abilitato")); }

    private Map<String, Object> cerca(String lista, String chiave, String valore) {
        for (Object o : list(uni.get(lista))) {
            if (str(map(o).get(chiave)).equals(valore)) return map(o);
        }
        return null;
    }

    Map<String, Object> curriculum(String codice) { return cerca("curricula", "codice", codice); }

    Map<String, Object> laurea(Map<String, Object> curriculum) {
        return cerca("lauree", "codice", str(curriculum.get("laurea")));
    }

    List<String[]> insegnamentiDi(Object periodoId) {
        List<String[]> r = new ArrayList<>();
        for (String[] ins : insegnamenti) if (ins[0].equals(str(periodoId))) r.add(ins);
        return r;
    }

    /** The "codice:anno" references of a subject row. */
    static List<String> refs(String[] ins) { return Arrays.asList(ins[7].trim().split("\\s+")); }

    String nomeInsegnamento(String codice) {
        for (String[] ins : insegnamenti) if (ins[1].equals(codice)) return ins[3];
        return null;
    }

    /** Subject name for a subject code or a lesson code; null when the code is unknown. */
    String descriviCodice(String codice) {
        for (String[] lez : lezioni) if (lez[1].equals(codice)) return nomeInsegnamento(lez[2]);
        return nomeInsegnamento(codice);
    }

    Map<String, Object> studente(String matricola) {
        for (Object s : studenti) if (str(map(s).get("matricola")).equals(matricola)) return map(s);
        return null;
    }

    // ---- XML ----

    private static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void tag(StringBuilder x, String nome, Object... attr) {
        x.append('<').append(nome);
        for (int k = 0; k < attr.length; k += 2) {
            x.append(' ').append(attr[k]).append("=\"").append(esc(str(attr[k + 1]))).append('"');
        }
        x.append('>');
    }

    /** A self-closing element. */
    private static void solo(StringBuilder x, String nome, Object... attr) {
        tag(x, nome, attr);
        x.insert(x.length() - 1, '/');
    }

    /** GET /uni.xml: a known matricola gets its own mailBloccata. */
    String uniXml(String base, String matricola) {
        Map<String, Object> st = matricola == null ? null : studente(matricola);
        Map<String, Object> servizio = map(uni.get("servizio"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        tag(x, "universita", "name", uni.get("name"), "code", uni.get("code"), "appVersion", uni.get("appVersion"),
                "granularita", uni.get("granularita"), "urlMapRooms", "", "urlDocenti", "", "urlEsse3", "",
                "wsBadge", base + "/badge", "linkHelp", base + "/help", "badgeMessaggio", uni.get("badgeMessaggio"),
                "linkPrivacy1", base + "/privacy1", "linkPrivacy2", base + "/privacy2",
                "mailBloccata", st != null && Boolean.TRUE.equals(st.get("mail_bloccata")), "messaggio", uni.get("messaggio"));
        x.append("\n  ");
        tag(x, "servizio", "timestamp", servizio.get("timestamp"));
        x.append(esc(str(servizio.get("testo")))).append("</servizio>\n");
        for (Map<String, Object> f : facolta()) {
            x.append("  ");
            tag(x, "facolta", "id", f.get("id"), "name", f.get("name"), "uniName", uni.get("name"), "push", f.get("push"));
            x.append('\n');
            for (Map<String, Object> p : periodi(f)) {
                x.append("    ");
                solo(x, "periodo", "id", p.get("id"), "name", p.get("name"), "tipo", p.get("tipo"),
                        "annoAccademico", annoAccademico(), "start", inizio(p).format(GIORNO), "end", fine(p).format(GIORNO),
                        "timestamp", p.get("timestamp"), "abilitato", p.get("abilitato"),
                        "urlCalendario", pubblicato(p) ? base + "/orario/" + p.get("id") + ".xml" : "");
                x.append('\n');
            }
            x.append("  </facolta>\n");
        }
        for (Object o : list(uni.get("sedi"))) {
            x.append("  ");
            tag(x, "sede", "name", map(o).get("name"));
            for (Object aula : list(map(o).get("aule"))) {
                solo(x, "aula", "name", aula);
            }
            x.append("</sede>\n");
        }
        return x.append("</universita>\n").toString();
    }

    /** GET /orario/{id}.xml; null when no published period has that id. */
    String orarioXml(String id) {
        for (Map<String, Object> f : facolta()) {
            for (Map<String, Object> p : periodi(f)) {
                if (str(p.get("id")).equals(id) && pubblicato(p)) return orarioXml(f, p);
            }
        }
        return null;
    }

    private String orarioXml(Map<String, Object> f, Map<String, Object> p) {
        boolean esami = "esami".equals(p.get("tipo"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        tag(x, "orario", "facoltaId", f.get("id"));
        x.append('\n');
        for (String[] ins : insegnamentiDi(p.get("id"))) {
            List<String> lez = new ArrayList<>();
            for (String[] l : lezioni) {
                if (!l[0].equals(ins[0]) || !l[2].equals(ins[1])) continue;
                for (LocalDate d : date(l, p)) lez.add(d.format(GIORNO) + " " + l[5] + ";" + d.format(GIORNO) + " " + l[6] + ";" + l[7]);
            }
            lez.sort(null);
            x.append("  ");
            tag(x, "insegnamento", "codice", ins[1], "codiceCombinato", ins[2], "nome", ins[3], "tipo", "",
                    "tipologia", ins[4], "crediti", ins[5], "numeroAppelli", esami ? lez.size() : 0, "extraFacolta", "",
                    "corsoDisattivato", "", "extracurricolare", ins[8], "prenotabile", ins[9], "note", ins[10], "labelProfilo", "");
            x.append('\n');
            for (String d : ins[6].split("\\|")) {
                int sp = d.indexOf(' ');
                x.append("    ");
                solo(x, "docente", "nome", d.substring(0, sp), "cognome", d.substring(sp + 1));
                x.append('\n');
            }
            for (String ref : refs(ins)) {
                String[] ca = ref.split(":");
                Map<String, Object> c = curriculum(ca[0]), l = laurea(c);
                x.append("    ");
                solo(x, "curriculum", "codice", ca[0], "nome", c.get("nome"), "annoCorso", ca[1], "laureaCodice", l.get("codice"),
                        "laureaNome", l.get("nome"), "laureaTipo", l.get("tipo"));
                x.append('\n');
            }
            for (String l : lez) {
                String[] v = l.split(";");
                x.append("    ");
                solo(x, "lezione", "inizio", v[0], "fine", v[1], "aula", v[2]);
                x.append('\n');
            }
            x.append("  </insegnamento>\n");
        }
        return x.append("</orario>\n").toString();
    }

    // ---- agenda (url_agenda) ----

    private static Map<String, Object> zero(Object v) { return obj("0", v); }

    /**
     * POST crea_profili.php: for every active lesson period, the subjects carrying one of the combined
     * codes are covered greedily by curricula (the curriculum holding most of them first); each
     * curriculum gives one profile with its subjects' combined codes.
     */
    List<Object> creaProfili(String base, Collection<?> codici) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : facolta()) {
            for (Map<String, Object> p : periodi(f)) {
                if (!attivo(p) || !"lezioni".equals(p.get("tipo"))) continue;
                List<String[]> trovati = new ArrayList<>();
                for (String[] ins : insegnamentiDi(p.get("id"))) if (codici.contains(ins[2])) trovati.add(ins);
                while (!trovati.isEmpty()) {
                    String migliore = null;
                    int max = 0;
                    for (String[] ins : trovati) {
                        for (String ref : refs(ins)) {
                            int n = 0;
                            for (String[] altro : trovati) if (refs(altro).contains(ref)) n++;
                            if (n > max) { max = n; migliore = ref; }
                        }
                    }
                    if (migliore == null) break;
                    List<String> cc = new ArrayList<>();
                    for (String[] ins : new ArrayList<>(trovati)) {
                        if (refs(ins).contains(migliore)) { cc.add(ins[2]); trovati.remove(ins); }
                    }
                    String[] ca = migliore.split(":");
                    Map<String, Object> c = curriculum(ca[0]), l = laurea(c);
                    out.add(obj("FiltroOrario", obj("laureaTipo", zero(l.get("tipo")), "corso", zero(l.get("nome")),
                                    "anno", zero(ca[1]), "curriculum", zero(c.get("nome"))),
                            "PeriodoDidattico", obj("id", zero(p.get("id")), "nome", zero(p.get("name")),
                                    "file", base + "/orario/" + p.get("id") + ".xml",
                                    "startDate", zero(inizio(p).format(GMA)), "endDate", zero(fine(p).format(GMA)),
                                    "timestamp", zero(p.get("timestamp")), "annoAccademico", zero(annoAccademico()),
                                    "facolta", zero(f.get("name")), "facoltaID", zero(f.get("id"))),
                            "Insegnamenti", cc));
                }
            }
        }
        return out;
    }

    /** GET api_cdl_periodi_didattici.php: faculty → degree type → degree course → curricula, from the active lesson periods. */
    List<Object> cdlPeriodiDidattici() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : facolta()) {
            Map<String, Map<String, Map<String, Object>>> tipi = new LinkedHashMap<>();
            for (Map<String, Object> p : periodi(f)) {
                if (!attivo(p) || !"lezioni".equals(p.get("tipo"))) continue;
                for (String[] ins : insegnamentiDi(p.get("id"))) {
                    for (String ref : refs(ins)) {
                        Map<String, Object> c = curriculum(ref.split(":")[0]), l = laurea(c);
                        Map<String, Map<String, Object>> cdl = tipi.computeIfAbsent(str(l.get("tipo")), k -> new LinkedHashMap<>());
                        Map<String, Object> corso = cdl.computeIfAbsent(str(l.get("codice")), k -> obj("label", l.get("nome"),
                                "valore", str(l.get("id")), "pub_periodi", new ArrayList<>()));
                        Map<String, Object> periodo = obj("label", c.get("nome"), "id", str(c.get("id")));
                        if (!list(corso.get("pub_periodi")).contains(periodo)) list(corso.get("pub_periodi")).add(periodo);
                    }
                }
            }
            List<Object> lauree = new ArrayList<>();
            for (Map.Entry<String, Map<String, Map<String, Object>>> t : tipi.entrySet()) {
                lauree.add(obj("tipo", t.getKey(), "elenco_cdl", new ArrayList<Object>(t.getValue().values())));
            }
            out.add(obj("label", f.get("name"), "elenco_lauree", lauree));
        }
        return out;
    }

    /** GET api_lista_insegnamenti.php: the subjects of one curriculum (any year) of one degree course, by year. */
    List<Object> listaInsegnamenti(String cdl, String periodoDidattico) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<String> visti = new HashSet<>();
        for (Object o : list(uni.get("curricula"))) {
            Map<String, Object> c = map(o);
            if (!str(c.get("id")).equals(periodoDidattico) || !str(laurea(c).get("id")).equals(cdl)) continue;
            for (Map<String, Object> f : facolta()) {
                for (Map<String, Object> p : periodi(f)) {
                    if (!attivo(p) || !"lezioni".equals(p.get("tipo"))) continue;
                    for (String[] ins : insegnamentiDi(p.get("id"))) {
                        for (String ref : refs(ins)) {
                            if (!ref.startsWith(c.get("codice") + ":") || !visti.add(ins[1])) continue;
                            out.add(obj("anno", ref.split(":")[1], "docente", ins[6].replace("|", ", "), "nome", ins[3],
                                    "id", ins[1], "prenotabile", Boolean.valueOf(ins[9]), "nota", ins[10]));
                        }
                    }
                }
            }
        }
        out.sort((a, b) -> str(a.get("anno")).compareTo(str(b.get("anno"))));
        return new ArrayList<Object>(out);
    }
}
