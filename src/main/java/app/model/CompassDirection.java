/*
 * Lists the sixteen compass points clockwise from north, 22.5 degrees apart, plus an island value
 * that lies outside the circle. Each point has three forms that the lookups convert between: an
 * index from 0 to 15 (fromIndex and index), a short code (fromCode and getCode, used when
 * parceling) and a display name (toString and fromName). fromDegrees and degrees convert between
 * angles and indexes. Island takes index 16 and -1 degrees.
 */
package app.model;

public enum CompassDirection {
    north("n"),
    nne("nne"),
    ne("ne"),
    ene("ene"),
    east("e"),
    ese("ese"),
    se("se"),
    sse("sse"),
    south("s"),
    ssw("ssw"),
    sw("sw"),
    wsw("wsw"),
    west("w"),
    wnw("wnw"),
    nw("nw"),
    nnw("nnw"),
    island("i");

    private String code;

    CompassDirection(String code) {
        this.code = code;
    }

    /**
     * Builds a new array on every call, in the same order as index(), with island last, so callers
     * may modify the result.
     */
    public static CompassDirection[] all() {
        return new CompassDirection[] {
                north,
                nne,
                ne,
                ene,
                east,
                ese,
                se,
                sse,
                south,
                ssw,
                sw,
                wsw,
                west,
                wnw,
                nw,
                nnw,
                island};
    }

    public static CompassDirection fromDegrees(double degrees) {
        if (degrees >= 0) {
            // The angle is reduced modulo 360, divided into 22.5-degree sectors centred on each
            // point and rounded half up, and the final modulo folds index 16 back to north.
            // Example: 350 / 22.5 ≈ 15.56 rounds to 16, which becomes 0, North. 11.25 gives
            // exactly 0.5, which rounds up to 1, North-Northeast.
            return fromIndex((int) Math.round(((degrees % 360) / 22.5)) % 16);
        }
        // Negative angles reach this line, and so does NaN, because the comparison above is false
        // for it; both map to island.
        return island;
    }


    /**
     * Compares against the display names from toString, such as "North-Northeast", not the
     * constant names. It returns null when nothing matches, which includes a null name.
     */
    public static CompassDirection fromName(String name) {
        for (CompassDirection compassDirection : all()) {
            if (compassDirection.toString().equals(name)) {
                return compassDirection;
            }
        }
        return null;
    }

    /**
     * Any index outside 0 to 15, negatives included, yields island instead of an error.
     */
    public static CompassDirection fromIndex(int index) {
        switch (index) {
            case 0:
                return north;
            case 1:
                return nne;
            case 2:
                return ne;
            case 3:
                return ene;
            case 4:
                return east;
            case 5:
                return ese;
            case 6:
                return se;
            case 7:
                return sse;
            case 8:
                return south;
            case 9:
                return ssw;
            case 10:
                return sw;
            case 11:
                return wsw;
            case 12:
                return west;
            case 13:
                return wnw;
            case 14:
                return nw;
            case 15:
                return nnw;
            default:
                return island;
        }
    }


    /**
     * Returns display names in compass order: 16 entries without island, or 17 with island last.
     */
    public static String[] names(boolean includeIsland) {
        return (includeIsland) ? new String[]{
                north.toString(),
                nne.toString(),
                ne.toString(),
                ene.toString(),
                east.toString(),
                ese.toString(),
                se.toString(),
                sse.toString(),
                south.toString(),
                ssw.toString(),
                sw.toString(),
                wsw.toString(),
                west.toString(),
                wnw.toString(),
                nw.toString(),
                nnw.toString(),
                island.toString()}
                :
                new String[]{
                        north.toString(),
                        nne.toString(),
                        ne.toString(),
                        ene.toString(),
                        east.toString(),
                        ese.toString(),
                        se.toString(),
                        sse.toString(),
                        south.toString(),
                        ssw.toString(),
                        sw.toString(),
                        wsw.toString(),
                        west.toString(),
                        wnw.toString(),
                        nw.toString(),
                        nnw.toString()};
    }

    /**
     * Matches short codes such as "nne". An unknown or null code gives null, so a parcel holding
     * an unknown code yields a CrossingPhase with a null direction.
     */
    public static CompassDirection fromCode(String code) {
        for (CompassDirection compassDirection : all()) {
            if (compassDirection.getCode().equals(code)) {
                return compassDirection;
            }
        }
        return null;
    }

    /**
     * This is the inverse of fromDegrees at exact points: ene has index 3 and so 67.5 degrees.
     */
    public double degrees() {
        return (this != island) ?
                index() * 22.5
                :
                -1;
    }

    public String displayName() {
        return toString();
    }

    /**
     * Must stay in step with fromIndex so that fromIndex(d.index()) returns d for every value;
     * island's 16 falls to the default there.
     */
    public int index() {
        switch (this) {
            case north:
                return 0;
            case nne:
                return 1;
            case ne:
                return 2;
            case ene:
                return 3;
            case east:
                return 4;
            case ese:
                return 5;
            case se:
                return 6;
            case sse:
                return 7;
            case south:
                return 8;
            case ssw:
                return 9;
            case sw:
                return 10;
            case wsw:
                return 11;
            case west:
                return 12;
            case wnw:
                return 13;
            case nw:
                return 14;
            case nnw:
                return 15;
            case island:
            default:
                return 16;
        }
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        switch (this) {
            case north:
                return "North";
            case nne:
                return "North-Northeast";
            case ne:
                return "Northeast";
            case ene:
                return "East-Northeast";
            case east:
                return "East";
            case ese:
                return "East-Southeast";
            case se:
                return "Southeast";
            case sse:
                return "South-Southeast";
            case south:
                return "South";
            case ssw:
                return "South-Southwest";
            case sw:
                return "Southwest";
            case wsw:
                return "West-Southwest";
            case west:
                return "West";
            case wnw:
                return "West-Northwest";
            case nw:
                return "Northwest";
            case nnw:
                return "North-Northwest";
            case island:
            default:
                return "Island";
        }
    }


}
