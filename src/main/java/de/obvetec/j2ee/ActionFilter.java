package de.obvetec.j2ee;

/**
 * Der Filter lagert das Management von Action-Requests as,
 * welches nun in {@link de.obvetec.j2ee.filter.ActionFilter}
 * enthalten ist. <br>
 * Somit erhält man eine kompatible Definition des Filters.
 * 
 * @see de.obvetec.j2ee.filter.ActionFilter
 */
public class ActionFilter extends de.obvetec.j2ee.filter.ActionFilter {
}
