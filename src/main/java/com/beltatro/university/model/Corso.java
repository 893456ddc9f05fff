package com.beltatro.university.model;

/**
 * A course, the key of Common.mapAppelli. It has no fields, so the identity equals and hashCode
 * of Object are the consistent pair a HashMap key needs.
 */
public class Corso
{
}
