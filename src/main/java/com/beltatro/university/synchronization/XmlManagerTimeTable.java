package com.beltatro.university.synchronization;

import com.beltatro.university.model.Curriculum;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the timetable XML of one teaching period (its PeriodoDidattico.getUrlCalendario()):
 *
 * <orario facoltaId="ING">
 *   <insegnamento codice="A001" codiceCombinato="CC-A001" nome="Analisi matematica 1" tipo=""
 *       tipologia="Obbligatorio" crediti="9" numeroAppelli="3" extraFacolta="" corsoDisattivato=""
 *       extracurricolare="false" prenotabile="true" note="" labelProfilo="">
 *     <docente nome="Mario" cognome="Rossi"/>
 *     <curriculum codice="ING-INF-1" nome="Comune" annoCorso="1" laureaCodice="L8"
 *         laureaNome="Ingegneria informatica" laureaTipo="Laurea triennale"/>
 *     <lezione inizio="yyyy-MM-dd HH:mm" fine="yyyy-MM-dd HH:mm" aula="B1"/>
 *   </insegnamento>
 * </orario>
 *
 * Missing attributes keep Insegnamento's defaults; extraFacolta="" means none (null).
 * tipo="DIFFERITA" marks a deferred subject. Curricula of a deactivated degree course carry
 * laureaTipo="disattivato" (ActivityMaterie.CORSO_DISATTIVATO).
 */
public class XmlManagerTimeTable {

	public static class TimeTableParseData {
		public ArrayList<Insegnamento> insegnamenti;
		public String facoltaId;
	}

	/**
	 * Malformed XML, a root other than &lt;orario&gt;, or a bad number or date throws.
	 */
	public static TimeTableParseData parseTimeTable(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		Element root = doc.getDocumentElement();
		if (!root.getTagName().equals("orario"))
			throw new Exception("Orario non valido: " + root.getTagName());

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

		TimeTableParseData result = new TimeTableParseData();
		result.facoltaId = attr(root, "facoltaId", "");
		result.insegnamenti = new ArrayList<Insegnamento>();

		NodeList lista = root.getElementsByTagName("insegnamento");
		for (int i = 0; i < lista.getLength(); i++) {
			Element e = (Element) lista.item(i);
			Insegnamento ins = new Insegnamento();
			ins.setCodice(attr(e, "codice", ""));
			ins.setCodice_combinato(attr(e, "codiceCombinato", ""));
			ins.setName(attr(e, "nome", ""));
			ins.setTipo(attr(e, "tipo", ""));
			ins.setTipologia(attr(e, "tipologia", ""));
			ins.setCrediti(attr(e, "crediti", "0"));
			ins.setNumeroAppelli(Integer.parseInt(attr(e, "numeroAppelli", "0").trim()));
			String extraFacolta = attr(e, "extraFacolta", "");
			ins.setExtraFacolta(extraFacolta.equals("") ? null : extraFacolta);
			ins.setCorsoDisattivato(attr(e, "corsoDisattivato", ""));
			ins.setExtracurricolare(Boolean.parseBoolean(attr(e, "extracurricolare", "false").trim()));
			ins.setPrenotabile(Boolean.parseBoolean(attr(e, "prenotabile", "true").trim()));
			ins.setNote(attr(e, "note", ""));
			ins.setLabel_profilo(attr(e, "labelProfilo", ""));

			NodeList docenti = e.getElementsByTagName("docente");
			for (int j = 0; j < docenti.getLength(); j++) {
				Element d = (Element) docenti.item(j);
				ins.addDocente(new Docente(attr(d, "nome", ""), attr(d, "cognome", "")));
			}

			NodeList curricula = e.getElementsByTagName("curriculum");
			for (int j = 0; j < curricula.getLength(); j++) {
				Element c = (Element) curricula.item(j);
				ins.addCurriculum(new Curriculum(attr(c, "codice", ""), attr(c, "nome", ""), attr(c, "annoCorso", ""),
						attr(c, "laureaCodice", ""), attr(c, "laureaNome", ""), attr(c, "laureaTipo", "")));
			}

			NodeList lezioni = e.getElementsByTagName("lezione");
			for (int j = 0; j < lezioni.getLength(); j++) {
				Element l = (Element) lezioni.item(j);
				ins.addLezione(new Lezione(dateFormat.parse(l.getAttribute("inizio").trim()),
						dateFormat.parse(l.getAttribute("fine").trim()), attr(l, "aula", "")));
			}

			result.insegnamenti.add(ins);
		}
		return result;
	}

	private static String attr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}
}
