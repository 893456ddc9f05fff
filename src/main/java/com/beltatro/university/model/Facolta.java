package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A faculty of the university with its teaching periods, lesson periods and exam sessions
 * together.
 */
public class Facolta implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String uniName;
	private boolean pushEnabled;
	private ArrayList<PeriodoDidattico> periodiDidattici = new ArrayList<PeriodoDidattico>();

	public Facolta(String name, String uniName, boolean pushEnabled)
	{
		this.name = name;
		this.uniName = uniName;
		this.pushEnabled = pushEnabled;
	}

	public String getName()
	{
		return name;
	}

	public String getUniName()
	{
		return uniName;
	}

	public boolean isPushEnabled()
	{
		return pushEnabled;
	}

	public ArrayList<PeriodoDidattico> getPeriodiDidattici()
	{
		return periodiDidattici;
	}

	public void addPeriodoDidattico(PeriodoDidattico p)
	{
		periodiDidattici.add(p);
	}

	/**
	 * The lesson periods, enabled or not, in their order.
	 */
	public ArrayList<PeriodoDidattico> getCourses()
	{
		ArrayList<PeriodoDidattico> courses = new ArrayList<PeriodoDidattico>();
		for (PeriodoDidattico p : periodiDidattici)
		{
			if (p.isCoursePeriod())
				courses.add(p);
		}
		return courses;
	}

	/**
	 * The exam sessions, enabled or not, in their order.
	 */
	public ArrayList<PeriodoDidattico> getExams()
	{
		ArrayList<PeriodoDidattico> exams = new ArrayList<PeriodoDidattico>();
		for (PeriodoDidattico p : periodiDidattici)
		{
			if (p.isExamPeriod())
				exams.add(p);
		}
		return exams;
	}
}
