package com.beltatro.university.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A teaching period of a faculty: a lesson period or an exam session. urlCalendario is the address
 * of its timetable XML ("" while the timetable is not published); insegnamenti stays empty until
 * that timetable has been downloaded.
 */
public class PeriodoDidattico implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id = -1;
	private String name = "";
	private String urlCalendario = "";
	private Date startDate;
	private Date endDate;
	private long timestamp = 0;
	private boolean abilitato = false;
	private String facoltaId = "";
	private ArrayList<Insegnamento> insegnamenti = new ArrayList<Insegnamento>();
	private String annoAccademico = "";
	private boolean examPeriod = false;

	/**
	 * An empty period: id -1, not enabled, no subjects.
	 */
	public PeriodoDidattico()
	{
	}

	/**
	 * A lesson period; setExamPeriod(true) turns it into an exam session.
	 */
	public PeriodoDidattico(int id, String name, String urlCalendario, Date startDate, Date endDate, long timestamp,
			boolean abilitato, String facoltaId, ArrayList<Insegnamento> insegnamenti, String annoAccademico)
	{
		this.id = id;
		this.name = name;
		this.urlCalendario = urlCalendario;
		this.startDate = startDate;
		this.endDate = endDate;
		this.timestamp = timestamp;
		this.abilitato = abilitato;
		this.facoltaId = facoltaId;
		this.insegnamenti = insegnamenti;
		this.annoAccademico = annoAccademico;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getUrlCalendario()
	{
		return urlCalendario;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public boolean abilitato()
	{
		return abilitato;
	}

	public String getFacoltaId()
	{
		return facoltaId;
	}

	public void setFacoltaId(String facoltaId)
	{
		this.facoltaId = facoltaId;
	}

	public String getAnnoAccademico()
	{
		return annoAccademico;
	}

	public boolean isExamPeriod()
	{
		return examPeriod;
	}

	public boolean isCoursePeriod()
	{
		return !examPeriod;
	}

	public void setExamPeriod(boolean examPeriod)
	{
		this.examPeriod = examPeriod;
	}

	public ArrayList<Insegnamento> getInsegnamenti()
	{
		return insegnamenti;
	}

	public void setInsegnamenti(ArrayList<Insegnamento> insegnamenti)
	{
		this.insegnamenti = insegnamenti;
	}

	/**
	 * The subjects whose show flag is set.
	 */
	public ArrayList<Insegnamento> getInsegnamentiDaMostrare()
	{
		ArrayList<Insegnamento> daMostrare = new ArrayList<Insegnamento>();
		for (Insegnamento i : insegnamenti)
		{
			if (i.isShown())
				daMostrare.add(i);
		}
		return daMostrare;
	}

	/**
	 * The start date in the locale's long form, e.g. "1 ottobre 2026"; "" when there is none.
	 */
	public String getPeriodoDidatticoStartDateStringLong(Locale locale)
	{
		return dateStringLong(startDate, locale);
	}

	/**
	 * The end date in the locale's long form; "" when there is none.
	 */
	public String getPeriodoDidatticoEndDateStringLong(Locale locale)
	{
		return dateStringLong(endDate, locale);
	}

	private static String dateStringLong(Date date, Locale locale)
	{
		if (date == null)
			return "";
		return DateFormat.getDateInstance(DateFormat.LONG, locale).format(date);
	}
}
