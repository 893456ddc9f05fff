package com.beltatro.university.model;

/**
 * A map of a building. Only named as the type of Common.selectedMap; no member is used. Its name
 * hides java.util.Map inside this package, so classes here spell java.util.Map in full.
 */
public class Map
{
}
