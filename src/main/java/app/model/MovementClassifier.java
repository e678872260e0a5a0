/*
 * Turns movements into integer arrow codes from TurnArrows. Each code is chosen by the movement's
 * TurnType, by whether 150 pixels were requested, and by whether the set holds one movement or
 * several. A list is copied to an array and handled the same way.
 */
package app.model;

import java.util.ArrayList;

public class MovementClassifier {
    public static ArrayList<Integer> turnCodes(ArrayList<Movement> moves, int pixels) {
        return turnCodesFor(moves.toArray(new Movement[0]), pixels);
    }

    public static ArrayList<Integer> turnCodesFor(Movement[] moves, int pixels) {
        ArrayList<Integer> codes = new ArrayList<Integer>();
        // A lone movement gets its code with withThru false; a null lone entry yields an empty
        // list, as does an empty array.
        if (moves.length == 1) {
            Movement move = moves[0];
            if (move != null)
                codes.add(turnCode(move.turnType(), pixels, false));
        }
        else if (moves.length > 0) {
            // With several movements, codes come out in array order, each with withThru true; the
            // first entry always matches itself, later nulls are skipped, and a null first entry
            // yields an empty list.
            Movement move = moves[0];
            if (move != null) {
                // collect every move sharing the first move's approach direction and ring
                CompassDirection dir = move.getFrom();
                int ring = move.getRing();
                for (int i = 0, len = moves.length; i < len; i++) {
                    Movement m = moves[i];
                    if (m != null && m.getFrom() == dir && m.getRing() == ring)
                        codes.add(turnCode(m.turnType(), pixels, true));
                }
            }
        }
        return codes;
    }

    public static int turnCode(TurnType type, int pixels, boolean withThru) {
        // Only exactly 150 selects the 150 constants; every other value, larger or smaller,
        // selects the plain set.
        boolean doublePix = (pixels == 150);
        switch (type) {
            case straight:
                return doublePix ? (withThru ? TurnArrows.prow01wt150 : TurnArrows.prow01at150) : (withThru ? TurnArrows.prow01wt : TurnArrows.prow01at);
            case slightLeft:
                return doublePix ? (withThru ? TurnArrows.prow02wt150 : TurnArrows.prow02at150) : (withThru ? TurnArrows.prow02wt : TurnArrows.prow02at);
            case left:
                return doublePix ? (withThru ? TurnArrows.prow03wt150 : TurnArrows.prow03at150) : (withThru ? TurnArrows.prow03wt : TurnArrows.prow03at);
            case hardLeft:
                return doublePix ? (withThru ? TurnArrows.prow04wt150 : TurnArrows.prow04at150) : (withThru ? TurnArrows.prow04wt : TurnArrows.prow04at);
            case slightRight:
                return doublePix ? (withThru ? TurnArrows.prow05wt150 : TurnArrows.prow05at150) : (withThru ? TurnArrows.prow05wt : TurnArrows.prow05at);
            case right:
                return doublePix ? (withThru ? TurnArrows.prow06wt150 : TurnArrows.prow06at150) : (withThru ? TurnArrows.prow06wt : TurnArrows.prow06at);
            case hardRight:
                return doublePix ? (withThru ? TurnArrows.prow07wt150 : TurnArrows.prow07at150) : (withThru ? TurnArrows.prow07wt : TurnArrows.prow07at);
        }

        // All seven TurnType constants return inside the switch, so a non-null type never reaches
        // this 0.
        return 0;
    }
}
