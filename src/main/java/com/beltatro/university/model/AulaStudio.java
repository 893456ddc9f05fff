package com.beltatro.university.model;

/**
 * A study room. Only named as the element type of Common.aule_studio; no member is used.
 */
public class AulaStudio
{
}
