package com.beltatro.university.model;

import java.io.Serializable;

/**
 * One curriculum a subject belongs to: the degree course (laurea: code, name and type), the year
 * of the course and the curriculum's code and name. ActivityCurriculum's chained spinners offer
 * laureaTipo, then laureaNome, then annoCorso, then nome.
 */
public class Curriculum implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String codice;
	private String nome;
	private String annoCorso;
	private String laureaCodice;
	private String laureaNome;
	private String laureaTipo;

	public Curriculum(String codice, String nome, String annoCorso, String laureaCodice, String laureaNome, String laureaTipo)
	{
		this.codice = codice;
		this.nome = nome;
		this.annoCorso = annoCorso;
		this.laureaCodice = laureaCodice;
		this.laureaNome = laureaNome;
		this.laureaTipo = laureaTipo;
	}

	public String getCodice()
	{
		return codice;
	}

	public String getNome()
	{
		return nome;
	}

	public String getAnnoCorso()
	{
		return annoCorso;
	}

	public String getLaureaCodice()
	{
		return laureaCodice;
	}

	public String getLaureaNome()
	{
		return laureaNome;
	}

	public String getLaureaTipo()
	{
		return laureaTipo;
	}
}
