/*
 * Defines a comparator that sorts VehiculoConductor values by the natural order of their dominio.
 */
package ar.com.ralletec.conductor

internal val DominioVehiculoComparator = compareBy<VehiculoConductor> { it.dominio }
