package com.beltatro.university.model;

/**
 * An exam booking. Only named as the element type of Common.prenotazioni and Common.esiti; no
 * member is used.
 */
public class Prenotazione
{
}
