/*
 * Exposes the filter package's ResourceFilter in this package, adding no behavior.
 */
package de.obvetec.j2ee;

public class ResourceFilter extends de.obvetec.j2ee.filter.ResourceFilter {}
