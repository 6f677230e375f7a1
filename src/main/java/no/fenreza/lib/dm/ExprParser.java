/*
 * Declares a class with no fields or methods.
 */
package no.fenreza.lib.dm;

public class ExprParser {
}
