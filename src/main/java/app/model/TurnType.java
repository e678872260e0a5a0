/*
 * Seven turn categories that Movement.turnType assigns from angle bands.
 */
package app.model;

public enum TurnType {
	straight,
	slightLeft,
	left,
	hardLeft,
	slightRight,
	right,
	hardRight;
}
