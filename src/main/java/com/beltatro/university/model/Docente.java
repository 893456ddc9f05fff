package com.beltatro.university.model;

import java.io.Serializable;

/**
 * A teacher. Either name may be missing: ActivitySceltaInsegnamentoEasyLesson sets only the
 * surname.
 */
public class Docente implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String nome = "";
	private String cognome = "";

	public Docente()
	{
	}

	public Docente(String nome, String cognome)
	{
		this.nome = nome;
		this.cognome = cognome;
	}

	public String getCognome()
	{
		return cognome;
	}

	public void setCognome(String cognome)
	{
		this.cognome = cognome;
	}

	/**
	 * "Nome Cognome", or just the surname when no first name is set.
	 */
	public String getNomeCompleto()
	{
		if (nome == null || nome.equals(""))
			return cognome;
		return nome + " " + cognome;
	}
}
