/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package it.gemini.watch;

public abstract class WatchBase {}
