package com.beltatro.university.model;

import java.io.Serializable;

/**
 * The path a profile was built for: degree type, degree course (by name), year and curriculum
 * (by name), as chosen in ActivityCurriculum's spinners.
 */
public class FiltroOrario implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String laureaTipo;
	private String corso;
	private String anno;
	private String curriculum;

	public FiltroOrario(String laureaTipo, String corso, String anno, String curriculum)
	{
		this.laureaTipo = laureaTipo;
		this.corso = corso;
		this.anno = anno;
		this.curriculum = curriculum;
	}

	public String getLaureaTipo()
	{
		return laureaTipo;
	}

	public String getCorso()
	{
		return corso;
	}

	public String getAnno()
	{
		return anno;
	}

	public String getCurriculum()
	{
		return curriculum;
	}
}
