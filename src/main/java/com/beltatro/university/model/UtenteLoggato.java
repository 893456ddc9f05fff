package com.beltatro.university.model;

import java.io.Serializable;

/**
 * The student who logged in. hash is the token the EasyLesson services expect in the
 * "Authorizations" header. A new UtenteLoggato() (Store.loadUtente with nothing stored) has every
 * field null.
 */
public class UtenteLoggato implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String matricola;
	private String nome;
	private String cognome;
	private String codiceFiscale;
	private String mail;
	private String hash;

	public UtenteLoggato()
	{
	}

	public UtenteLoggato(String matricola, String nome, String cognome, String codiceFiscale, String mail, String hash)
	{
		this.matricola = matricola;
		this.nome = nome;
		this.cognome = cognome;
		this.codiceFiscale = codiceFiscale;
		this.mail = mail;
		this.hash = hash;
	}

	public String getMatricola()
	{
		return matricola;
	}

	public String getNome()
	{
		return nome;
	}

	public String getCognome()
	{
		return cognome;
	}

	public String getCodiceFiscale()
	{
		return codiceFiscale;
	}

	public String getMail()
	{
		return mail;
	}

	public String getHash()
	{
		return hash;
	}
}
