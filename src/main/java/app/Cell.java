/*
 * Plain mutable holder pairing an integer index with a one-character kind.
 */
package app;

public class Cell {
	public int index;
	public char kind;
}
