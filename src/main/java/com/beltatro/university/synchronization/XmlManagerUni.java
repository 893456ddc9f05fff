/*
 * Turns a university description held in an XML string into a Universita, using the DOM parser.
 * Attributes of the root go to the matching setters, most of them only when present, so a missing
 * one keeps Universita's default. The root's direct child elements are then read in document
 * order: servizio becomes the service message, facolta becomes a Facolta holding one
 * PeriodoDidattico per periodo, and sede becomes an Office holding its aula rooms. One date format
 * is shared by every period of a call, and the offices are gathered in a list that is set on the
 * university at the end.
 */
package com.beltatro.university.synchronization;

import com.beltatro.university.model.Facolta;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Office;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.model.Room;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.Universita;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the university XML (GET url_uni):
 *
 * <universita name="..." code="..." appVersion="11" granularita="20" urlMapRooms="" urlDocenti=""
 *     urlEsse3="" wsBadge="http://..." linkHelp="http://..." badgeMessaggio="..."
 *     linkPrivacy1="http://..." linkPrivacy2="http://..." mailBloccata="false" messaggio="">
 *   <servizio timestamp="1700000000000">service message text</servizio>        (optional)
 *   <facolta id="ING" name="Ingegneria" uniName="..." push="true">
 *     <periodo id="101" name="Primo semestre" tipo="lezioni|esami" annoAccademico="2026/2027"
 *         start="yyyy-MM-dd" end="yyyy-MM-dd" timestamp="1700000000000" abilitato="true"
 *         urlCalendario="http://.../orario/101.xml"/>                         (urlCalendario "" = not published)
 *   </facolta>
 *   <sede name="Sede centrale"><aula name="B1"/></sede>
 * </universita>
 *
 * A missing attribute keeps Universita's default (periods: tipo lezioni, abilitato true,
 * urlCalendario "", no dates; facolta: uniName = the university's name, push false).
 */
public class XmlManagerUni {

	/**
	 * Returns null when the root element is not &lt;universita&gt;; malformed XML or a bad number or
	 * date throws.
	 */
	public static Universita parseUni(String xml) throws Exception {
		// The parser reads the in-memory string; malformed XML throws out of parseUni, not null.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		Element root = doc.getDocumentElement();
		// The tag is matched exactly, so a root named differently, even only by case, gives null
		// instead of a partial result.
		if (!root.getTagName().equals("universita"))
			return null;

		Universita uni = new Universita();
		// Name, urlMapRooms and messaggio are always set, "" when missing, while the guarded
		// setters below leave Universita's default in place; the name is set first because facolta
		// elements default their uniName to it.
		uni.setName(attr(root, "name", ""));
		if (root.hasAttribute("code"))
			uni.setCode(root.getAttribute("code"));
		if (root.hasAttribute("appVersion"))
			uni.setAppVersion(Integer.parseInt(root.getAttribute("appVersion").trim()));
		if (root.hasAttribute("granularita"))
			uni.setGranularita(Integer.parseInt(root.getAttribute("granularita").trim()));
		uni.setUrlMapRooms(attr(root, "urlMapRooms", ""));
		if (root.hasAttribute("urlDocenti"))
			uni.setUrlDocenti(root.getAttribute("urlDocenti"));
		if (root.hasAttribute("urlEsse3"))
			uni.setUrlEsse3(root.getAttribute("urlEsse3"));
		if (root.hasAttribute("wsBadge"))
			uni.setwsBadge(root.getAttribute("wsBadge"));
		if (root.hasAttribute("linkHelp"))
			uni.setlink_help(root.getAttribute("linkHelp"));
		if (root.hasAttribute("badgeMessaggio"))
			uni.setbadge_messaggio(root.getAttribute("badgeMessaggio"));
		if (root.hasAttribute("linkPrivacy1"))
			uni.setLink_privacy1(root.getAttribute("linkPrivacy1"));
		if (root.hasAttribute("linkPrivacy2"))
			uni.setLink_privacy2(root.getAttribute("linkPrivacy2"));
		if (root.hasAttribute("mailBloccata"))
			uni.setMail_bloccata(Boolean.parseBoolean(root.getAttribute("mailBloccata").trim()));
		uni.setMessage(attr(root, "messaggio", ""));

		// Locale.US keeps the digit parsing independent of the device locale; the format is local
		// to this call and reused for every period.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		ArrayList<Office> sedi = new ArrayList<Office>();

		// getChildNodes lists only direct children, whitespace text nodes included, which the type
		// check below skips.
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) children.item(i);

			if (e.getTagName().equals("servizio")) {
				// A missing timestamp reads as "0", so the message gets timestamp 0.
				long ts = Long.parseLong(attr(e, "timestamp", "0").trim());
				uni.setServiceMessage(new ServiceMessage(e.getTextContent().trim(), ts));
			}
			else if (e.getTagName().equals("facolta")) {
				// The faculty id is not kept on the Facolta itself but is copied into each of its
				// periods.
				String facoltaId = attr(e, "id", "");
				Facolta f = new Facolta(attr(e, "name", ""), attr(e, "uniName", uni.getName()),
						Boolean.parseBoolean(attr(e, "push", "false").trim()));
				// getElementsByTagName finds periodo elements at any depth below this facolta, in
				// document order.
				NodeList periodi = e.getElementsByTagName("periodo");
				for (int j = 0; j < periodi.getLength(); j++) {
					Element p = (Element) periodi.item(j);
					// The id is read with getAttribute, not attr, so a missing id gives "" and
					// NumberFormatException; an empty start or end gives a null date.
					PeriodoDidattico periodo = new PeriodoDidattico(
							Integer.parseInt(p.getAttribute("id").trim()),
							attr(p, "name", ""),
							attr(p, "urlCalendario", ""),
							date(dateFormat, attr(p, "start", "")),
							date(dateFormat, attr(p, "end", "")),
							Long.parseLong(attr(p, "timestamp", "0").trim()),
							Boolean.parseBoolean(attr(p, "abilitato", "true").trim()),
							facoltaId,
							new ArrayList<Insegnamento>(),
							attr(p, "annoAccademico", ""));
					// Only the exact value "esami" marks an exam period; "Esami", a missing tipo
					// or anything else counts as lessons.
					periodo.setExamPeriod(attr(p, "tipo", "lezioni").equals("esami"));
					f.addPeriodoDidattico(periodo);
				}
				uni.addFaculty(f);
			}
			else if (e.getTagName().equals("sede")) {
				Office sede = new Office(attr(e, "name", ""));
				// As with periods, aula elements are found at any depth below the sede.
				NodeList aule = e.getElementsByTagName("aula");
				for (int j = 0; j < aule.getLength(); j++) {
					sede.addRoom(new Room(attr((Element) aule.item(j), "name", "")));
				}
				sedi.add(sede);
			}
		}
		// Set even when no sede was found, as an empty list.
		uni.setOffices(sedi);
		return uni;
	}

	/**
	 * A present but empty attribute returns "" rather than def; for example timestamp="" yields ""
	 * and Long.parseLong throws.
	 */
	private static String attr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	/**
	 * "" gives null (no date).
	 */
	private static Date date(SimpleDateFormat format, String value) throws ParseException {
		// Blank or whitespace-only text gives null; otherwise "2026-09-15" parses to local
		// midnight of that day in the default time zone.
		if (value.trim().equals(""))
			return null;
		return format.parse(value.trim());
	}
}
