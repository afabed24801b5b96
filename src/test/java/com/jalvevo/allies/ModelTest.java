package com.jalvevo.allies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

/**
 * These test the Model's rules on sides whose outcome is certain, so that no
 * random battle can make them flake.
 */

public class ModelTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with no battles.
     */
    private final Model model = new Model();

    /**
     * This sets both sides, runs the given number of battles and returns the
     * attacker wins, defender wins, mutual destructions and average rounds,
     * all x1000, of every battle so far.
     */
    private String run(String attackers, String defenders, int battles) {
        // Setting the sides does not clear the totals, which keep adding up until resetBattles.
        model.setAttackerText(attackers);
        model.setDefenderText(defenders);
        for (int i = 0; i < battles; i++) {
            model.runSingleBattle();
        }
        return model.getFreqAttackerWinsX1000R() + " " + model.getFreqDefenderWinsX1000R()
            + " " + model.getFreqMutualDestructionX1000R() + " " + model.getAverageRoundsX1000R();
    }

    @Test
    public void parsesEverySeparatorAndJoiner() {
        // *** Four strength 6 units on each side always destroy each other in
        // *** one round; three or five attackers would not
        assertEquals("0 0 1000 1000", run(" 1@6, 1a6+1*6#1@6 ", "4@6 0@6", 20));
    }

    @Test
    public void rejectsBadSpecsAndKeepsTheOldSide() {
        run("1@6", "1@0", 0);
        String[][] cases = {
            {"2@7", "Cannot have a strength > 6"},
            {"1@-1", "Cannot have negative strength"},
            {"-1@2", "Cannot have negative units"},
            {"1@6 5x2", "Invalid spec: 5x2"},
            {"x@2", "Invalid spec: x@2"},
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                // Every rejected spec must leave the earlier attacker text in place.
                model.setAttackerText(cases[i][0]);
                fail("Accepted " + cases[i][0]);
            } catch (IllegalArgumentException e) {
                assertEquals(cases[i][1], e.getMessage());
            }
        }
        assertEquals("1@6", model.getAttackerText());
        assertEquals("1000 0 0 1000", run(model.getAttackerText(), model.getDefenderText(), 20));
    }

    @Test
    public void casualtiesTakeTheWeakestUnitsFirst() {
        // *** Each side loses its strength 0 unit in the first round, then the
        // *** strength 6 units destroy each other
        assertEquals("0 0 1000 2000", run("1@0,1@6", "1@6 1@0", 20));
    }

    @Test
    public void strengthSixAlwaysHitsAndZeroNeverDoes() {
        // The defender kills one strength 0 unit a round, which takes three rounds.
        assertEquals("0 1000 0 3000", run("3@0", "1@6", 20));
    }

    @Test
    public void countsOutcomesAndRoundsHalfUp() {
        // With no battles, every figure is -1.
        assertEquals("-1 -1 -1 -1", run("1@6", "1@0", 0));
        // The attacker wins in one round, the next 14 are defender wins in one round each, and the
        // last is a mutual destruction in two rounds: 17 rounds in all.
        run("1@6", "1@0", 1);
        run("1@0", "1@6", 14);
        // *** 1, 14 and 1 of 16 battles, with 17 rounds in all
        assertEquals("63 875 63 1063", run("1@0,1@6", "1@6 1@0", 1));
        model.resetBattles();
        assertEquals("-1 -1 -1 -1", run("1@6", "1@0", 0));
    }

    @Test
    public void tellsTheObserverOnEachBattleAndOnReset() {
        final Vector seen = new Vector();
        model.setObserver(new ModelObserver() {
            public void modelStateChanged(Model changed) {
                seen.addElement(Long.valueOf(changed.getBattleCount()));
            }
        });
        run("1@6", "1@0", 2);
        model.resetBattles();
        // The observer is told after each battle and on reset, but not when the sides are set.
        assertEquals("[1, 2, 0]", seen.toString());
    }
}
