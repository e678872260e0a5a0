/*
 * Holds two values of possibly different types in final fields set by the constructor.
 */
package app.model;

public class Pair<X, Y> {
	public final X first;
	public final Y second;
	public Pair(X x, Y y) {
		first = x;
		second = y; 
	}
}
