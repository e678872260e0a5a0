/*
 * Four pedestrian-signal states; ordinals follow declaration order, Off first.
 */
package app.model;

public enum PedestrianSignal {
	Off,
	Walk,
	DontWalk,
	Clearance
}
