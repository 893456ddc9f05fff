package com.beltatro.university.model;

/**
 * A student's career in Esse3. Only named as the element type of Common.carriere; no member is used.
 */
public class CarrieraEsse3
{
}
