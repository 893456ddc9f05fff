package com.beltatro.university.model;

/**
 * An exam date of a course. Only named as the value type of Common.mapAppelli; no member is used.
 */
public class Appello
{
}
