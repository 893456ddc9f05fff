package com.beltatro.university.model;

/**
 * One entry of the student's study plan (libretto), as read by
 * ActivityGestioneProfili.autoCreateProfile: entries already passed, or without a combined course
 * code, are skipped there.
 */
public class ElementoLibretto
{
	private String codiceCombinato;
	private boolean superato;

	/**
	 * codiceCombinato may be null when the entry has no combined course code.
	 */
	public ElementoLibretto(String codiceCombinato, boolean superato)
	{
		this.codiceCombinato = codiceCombinato;
		this.superato = superato;
	}

	public String getCodiceCombinato()
	{
		return codiceCombinato;
	}

	public boolean isSuperato()
	{
		return superato;
	}
}
