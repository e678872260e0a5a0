/*
 * Holds a compass bearing in degrees, with an optional explicit direction that overrides the one
 * derived from the angle. Equality, ordering and hashing depend on degrees alone, so two bearings
 * with equal degrees but different directions are equal and sort together. The direction affects
 * only resolveDirection, toString and describe. Island is never stored as an explicit direction:
 * the two-argument constructor and setDirection both turn it into null, so the direction is then
 * derived from the angle.
 */
package app.model;

import java.io.Serializable;
import java.util.Objects;

public class Bearing implements Comparable<Bearing>, Serializable {

    /**
     * These instances are shared, and setDirection mutates a bearing in place, so setting a
     * direction on one of these constants changes it for every holder.
     */
    public static final Bearing DEG_0 = new Bearing(0.0);
    public static final Bearing DEG_22 = new Bearing(22.0);
    public static final Bearing DEG_45 = new Bearing(45.0);
    public static final Bearing DEG_68 = new Bearing(68.0);
    public static final Bearing DEG_90 = new Bearing(90.0);
    public static final Bearing DEG_112 = new Bearing(112.0);
    public static final Bearing DEG_135 = new Bearing(135.0);
    public static final Bearing DEG_158 = new Bearing(158.0);
    public static final Bearing DEG_180 = new Bearing(180.0);
    public static final Bearing DEG_202 = new Bearing(202.0);
    public static final Bearing DEG_225 = new Bearing(225.0);
    public static final Bearing DEG_247 = new Bearing(247.0);
    public static final Bearing DEG_270 = new Bearing(270.0);
    public static final Bearing DEG_292 = new Bearing(292.0);
    public static final Bearing DEG_315 = new Bearing(315.0);
    public static final Bearing DEG_338 = new Bearing(338.0);

    private CompassDirection direction;
    private double degrees;

    public Bearing(double degrees) {
        this.degrees = degrees;
        direction = null;
    }

    public Bearing(double degrees, CompassDirection direction) {
        this.direction = null;
        this.degrees = degrees;
        if (direction != null && direction != CompassDirection.island) {
            this.direction = direction;
        }
    }

    @Override
    public int compareTo(Bearing other) {
        return Double.compare(degrees, other.degrees);
    }

    public Bearing copy() {
        return new Bearing(degrees, direction);
    }

    public double getDegrees() {
        return degrees;
    }

    /**
     * Example with no explicit direction: 68.0 / 22.5 ≈ 3.02 rounds to index 3, which is
     * East-Northeast.
     */
    public CompassDirection resolveDirection() {
        return (direction != null) ?
                direction
                :
                CompassDirection.fromDegrees(degrees);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Bearing bearing = (Bearing) o;
        // Both values are boxed and compared with Double.equals, which compares bit patterns, so
        // NaN equals NaN and 0.0 differs from -0.0. This matches Double.compare in compareTo and
        // the hash below.
        return Objects.equals(degrees, bearing.degrees);
    }

    public String describe() {
        String dir = (direction != null) ?
                direction.getCode()
                :
                "";
        // Degrees are rounded half up before printing, so 22.5 with no explicit direction gives
        // "dir{[22.5 rounded]}" as "dir{[23][]}".
        return "dir{[" + (int)Math.round(degrees) + "][" + dir + "]}";
    }

    public boolean hasDirection() {
        return direction != null;
    }

    public void setDirection(CompassDirection direction) {
        this.direction = direction;
        if (this.direction == CompassDirection.island) {
            this.direction = null;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(degrees);
    }

    @Override
    public String toString() {
        return resolveDirection().displayName();
    }
}
