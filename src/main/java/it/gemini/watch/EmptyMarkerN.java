/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package it.gemini.watch;

public abstract class EmptyMarkerN {
}
