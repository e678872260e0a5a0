/*
 * Models one traffic movement as an approach direction, an exit direction and a ring, and
 * classifies it as a TurnType from the angle between the two directions' degree values. Static
 * helpers group movements by ring and render an array of them as one key string.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Movement {
	public CompassDirection from, to;
	public int ring;

	public Movement(CompassDirection from, CompassDirection to, int ring) {
		this.from = from;
		this.to = to;
		this.ring = ring;
	}

	/**
	 * Keeps input order within each ring's list; a null argument gives an empty map, not null.
	 */
	public static HashMap<Integer, ArrayList<Movement>> groupByRing(ArrayList<Movement> moves) {
		HashMap<Integer, ArrayList<Movement>> byRing = new HashMap<Integer, ArrayList<Movement>>();
		if (moves != null) {
			for (Movement m : moves) {
				ArrayList<Movement> ringList = byRing.get(m.ring);
				if (ringList == null)
					ringList = new ArrayList<Movement>();
				ringList.add(m);
				byRing.put(m.ring, ringList);
			}
		}
		return byRing;
	}

	public static HashMap<Integer, ArrayList<Movement>> groupArrayByRing(Movement[] moves) {
		ArrayList<Movement> all = new ArrayList<Movement>();
		Collections.addAll(all, moves);
		return groupByRing(all);
	}

	/**
	 * Three bracketed fields in order: from code, to code, ring.
	 */
	private String key() {
		return "[" + from.getCode() + "][" + to.getCode() + "][" + ring + "]";
	}

	public static String describeAll(Movement[] moves) {
		String desc = "";
		if (moves != null && moves.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (Movement m : moves) {
				sb.append(m.key());
				sb.append(",");
			}
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			// Two moves yield "vphases{K1,K2}", where K1 and K2 are their keys; null or empty
			// input yields the empty string.
			desc = "vphases{" + sb + "}";
		}
		return desc;
	}

	public CompassDirection getTo() {
		return to;
	}

	public CompassDirection getFrom() {
		return from;
	}

	public double turnAngle() {
		double a1 = from.degrees(), a2 = to.degrees();
		// Adds 360 once when the difference is negative, so from 90 and to 180 gives -90, raised
		// to 270.
		double deg = a1 - a2;
		if (deg < 0)
			deg += 360;
		return deg;
	}

	public TurnType turnType() {
		double deg = turnAngle();
		// Bands are half-open, and values below 1, from 180 up to 180.1, or 360 and above fall
		// through to straight, so exactly 180 is straight; 270 lands in left and 90 in right.
		if (deg >= 1 && deg < 68)
			return TurnType.hardRight;
		else if (deg >= 68 && deg < 114)
			return TurnType.right;
		else if (deg >= 114 && deg < 180)
			return TurnType.slightRight;
		else if (deg >= 180.1 && deg < 247)
			return TurnType.slightLeft;
		else if (deg >= 247 && deg < 293)
			return TurnType.left;
		else if (deg >= 293 && deg < 360)
			return TurnType.hardLeft;

		return TurnType.straight;
	}

	public int getRing() {
		return ring;
	}

	@Override
	public String toString() {
		return ring + ": From " + from.displayName() + " to " + to.displayName();
	}
}
