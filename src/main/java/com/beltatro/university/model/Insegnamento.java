package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A subject (insegnamento) of a teaching period: its codes, texts, teachers, the curricula it
 * belongs to and its lessons, plus whether the profile shows it. Natural order is by name
 * (ActivityMaterie sorts with it); two subjects are equal when their codes are equal.
 */
public class Insegnamento implements Serializable, Comparable<Insegnamento>
{
	private static final long serialVersionUID = 1L;

	private String codice = "";
	private String codice_combinato = "";
	private String name = "";
	/**
	 * "DIFFERITA" for a subject held in deferred mode, otherwise usually empty.
	 */
	private String tipo = "";
	private String tipologia = "";
	private String crediti = "0";
	private int numeroAppelli = 0;
	/**
	 * null unless the subject belongs to another faculty; then it is the text shown in place of the
	 * teachers.
	 */
	private String extraFacolta = null;
	private String corsoDisattivato = "";
	private boolean extracurricolare = false;
	private boolean prenotabile = true;
	private String note = "";
	private String label_profilo = "";
	private boolean show = false;
	private ArrayList<Docente> docenti = new ArrayList<Docente>();
	private ArrayList<Curriculum> curricula = new ArrayList<Curriculum>();
	private ArrayList<Lezione> lezioni = new ArrayList<Lezione>();

	public Insegnamento()
	{
	}

	public String getCodice()
	{
		return codice;
	}

	public void setCodice(String codice)
	{
		this.codice = codice;
	}

	public String getCodice_combinato()
	{
		return codice_combinato;
	}

	public void setCodice_combinato(String codice_combinato)
	{
		this.codice_combinato = codice_combinato;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTipo()
	{
		return tipo;
	}

	public void setTipo(String tipo)
	{
		this.tipo = tipo;
	}

	public String getTipologia()
	{
		return tipologia;
	}

	public void setTipologia(String tipologia)
	{
		this.tipologia = tipologia;
	}

	public String getCrediti()
	{
		return crediti;
	}

	public void setCrediti(String crediti)
	{
		this.crediti = crediti;
	}

	public int getNumeroAppelli()
	{
		return numeroAppelli;
	}

	public void setNumeroAppelli(int numeroAppelli)
	{
		this.numeroAppelli = numeroAppelli;
	}

	public String getExtraFacolta()
	{
		return extraFacolta;
	}

	public void setExtraFacolta(String extraFacolta)
	{
		this.extraFacolta = extraFacolta;
	}

	public String getCorsoDisattivato()
	{
		return corsoDisattivato;
	}

	public void setCorsoDisattivato(String corsoDisattivato)
	{
		this.corsoDisattivato = corsoDisattivato;
	}

	public boolean isExtracurricolare()
	{
		return extracurricolare;
	}

	public void setExtracurricolare(boolean extracurricolare)
	{
		this.extracurricolare = extracurricolare;
	}

	public boolean isPrenotabile()
	{
		return prenotabile;
	}

	public void setPrenotabile(boolean prenotabile)
	{
		this.prenotabile = prenotabile;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public String getLabel_profilo()
	{
		return label_profilo;
	}

	public void setLabel_profilo(String label_profilo)
	{
		this.label_profilo = label_profilo;
	}

	public boolean isShown()
	{
		return show;
	}

	public void setShow(boolean show)
	{
		this.show = show;
	}

	public ArrayList<Docente> getDocenti()
	{
		return docenti;
	}

	public void addDocente(Docente docente)
	{
		docenti.add(docente);
	}

	public ArrayList<Curriculum> getAllCurriculum()
	{
		return curricula;
	}

	public void addCurriculum(Curriculum curriculum)
	{
		curricula.add(curriculum);
	}

	public ArrayList<Lezione> getLezioni()
	{
		return lezioni;
	}

	public void addLezione(Lezione lezione)
	{
		lezioni.add(lezione);
	}

	/**
	 * True when the text, already lowercased by the caller, occurs in the lowercased name, code or
	 * the full name of one of the teachers.
	 */
	public boolean contieneStringa(String testo)
	{
		Locale locale = Locale.getDefault();
		if (name != null && name.toLowerCase(locale).contains(testo))
			return true;
		if (codice != null && codice.toLowerCase(locale).contains(testo))
			return true;
		for (Docente d : docenti)
		{
			String nomeCompleto = d.getNomeCompleto();
			if (nomeCompleto != null && nomeCompleto.toLowerCase(locale).contains(testo))
				return true;
		}
		return false;
	}

	/**
	 * Alphabetical by name, ignoring case.
	 */
	@Override
	public int compareTo(Insegnamento other)
	{
		String a = name == null ? "" : name;
		String b = other.name == null ? "" : other.name;
		return a.compareToIgnoreCase(b);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Insegnamento))
			return false;
		Insegnamento other = (Insegnamento) o;
		return codice == null ? other.codice == null : codice.equals(other.codice);
	}

	@Override
	public int hashCode()
	{
		return codice == null ? 0 : codice.hashCode();
	}
}
