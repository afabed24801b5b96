package com.jalvevo.allies;

import java.util.Random;
import java.util.Vector;

/**
 * This class provides the model for the Allies program for handheld devices.
 * It generically supports running battles and storing the results.  Other
 * objects may set an 'Observer' for this model in order to be notified of
 * the results of the model's battles.
 */

public class Model {
    /**
     * This is the number of times battles have been run.
     */
    private long battles;

    /**
     * This is the total number of rounds that have occurred for all battles
     * that have been run.
     */
    private long totalRounds;

    /**
     * This is the number of times the attackers have won.
     */
    private long attackerWins;

    /**
     * This is the number of times the defenders have won.
     */
    private long defenderWins;

    /**
     * This is the number of times there has been mutual destruction.
     */
    private long mutualDestruction;

    /**
     * This contains the observer that is notified of changes in the model
     * state.
     */
    private ModelObserver observer = null;

    /**
     * This contains the attacker text that is used to generate the attackers.
     */
    private String attackerText = "5@2";

    /**
     * This contains the defender text that is used to generate the defenders.
     */
    private String defenderText = "5@2";

    /**
     * These contain the starting number and strength of the attackers in the
     * current battle configuration.  It contains one Integer for each attacker,
     * and the value of each entry indicates the combat strength of the attacker
     * (i.e. number from 0 to 6 where a higher number is stronger).  It is
     * sorted from most strong to least strong.
     */
    private Vector attackersStart = new Vector();

    /**
     * These contain the starting number and strength of the defenders in the
     * current battle configuration.  It contains one Integer for each defender,
     * and the value of each entry indicates the combat strength of the defender
     * (i.e. number from 0 to 6 where a higher number is stronger).  It is
     * sorted from most strong to least strong.
     */
    private Vector defendersStart = new Vector();

    /**
     * This is the random number generator used for the Battle runs.
     */
    private Random random = new Random();

    /**
     * This constructor creates the model.
     */
    public Model() {
        // The start vectors begin empty. These calls parse the default "5@2" into five units of
        // strength 2 per side. No observer is set yet, so the reset notifies no one.
        setAttackerText("5@2");
        setDefenderText("5@2");
        resetBattles();
    }

    /**
     * Sets the attacker text.  Throws an IllegalArgumentException if the text
     * could not be parsed.
     */
    public synchronized void setAttackerText(String newAttackerText) {
        // The text is parsed before anything is assigned. If parsing throws, both the text and the
        // unit vector stay as they were.
        this.attackersStart = _textToVector(newAttackerText);
        this.attackerText = newAttackerText;
    }

    /**
     * Sets the defender text.  Throws an IllegalArgumentException if the text
     * could not be parsed.
     */
    public synchronized void setDefenderText(String newDefenderText) {
        this.defendersStart = _textToVector(newDefenderText);
        this.defenderText = newDefenderText;
    }

    /**
     * This converts the attacker or defender text into a vector of Integer
     * objects ranging from 0 to 6 in value that represents each attacker /
     * defender.
     */
    private Vector _textToVector(String units) {
        Vector v = new Vector();

        // First separate it by spaces, commas, +'s and #'s

        StringBuffer sb = new StringBuffer();
        // Space, comma, '+' and '#' all separate units. Repeated separators produce no empty unit.
        // For example, "3@2, 1@4" yields [4, 2, 2, 2].
        for (int i = 0; i < units.length(); i++) {
            char ch = units.charAt(i);

            if (    ch == ' '
                 || ch == ','
                 || ch == '+'
                 || ch == '#')
            {
                if (sb.length() > 0) {
                    _addUnit(sb.toString(), v);
                    sb.setLength(0);
                }
            } else {
                sb.append(ch);
            }
        }

        // *** Process the last unit item, if necessary

        if (sb.length() > 0) {
            _addUnit(sb.toString(), v);
        }

        // *** Sort the units from the strongest unit to the weakest unit so
        // *** that casualties, which are removed from the end, take the
        // *** weakest units first

        for (int i = 1; i < v.size(); i++) {
            for (int j = i; j > 0; j--) {
                Integer x = (Integer)v.elementAt(j - 1);
                Integer y = (Integer)v.elementAt(j);
                if (y.intValue() > x.intValue()) {
                    v.setElementAt(y, j - 1);
                    v.setElementAt(x, j);
                } else {
                    break;
                }
            }
        }

        // Empty or separator-only text gives an empty vector, meaning a side with no units.
        return v;
    }

    /**
     * This is a helper method for _textToVector().
     */
    private void _addUnit(String spec, Vector v) {
        // *** Parse the spec as a quantity and a strength separated by
        // *** '@', 'a' or '*'

        int posAtSign = spec.indexOf('@');

        // '@' takes priority, then 'a', then '*'. Only the first occurrence of the chosen
        // character splits the spec. For example, "3a2" means 3 units of strength 2.
        if (posAtSign < 0) {
            posAtSign = spec.indexOf('a');
        }

        if (posAtSign < 0) {
            posAtSign = spec.indexOf('*');
        }

        if (posAtSign < 0) {
            throw new IllegalArgumentException("Invalid spec: " + spec);
        }

        int qty;
        int strength;

        try {
            // A missing or non-numeric part, such as "@2" or "3@x", is reported as an invalid
            // spec.
            qty = Integer.parseInt(spec.substring(0, posAtSign));
            strength = Integer.parseInt(spec.substring(posAtSign + 1));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid spec: " + spec);
        }

        // A quantity of zero is allowed and adds no units.
        if (qty < 0) {
            throw new IllegalArgumentException("Cannot have negative units");
        }

        if (strength < 0) {
            throw new IllegalArgumentException("Cannot have negative strength");
        } else if (strength > 6) {
            // Strength is limited to 0 to 6, matching the 1 to 6 roll. Strength 0 never hits and
            // strength 6 always hits.
            throw new IllegalArgumentException("Cannot have a strength > 6");
        }
  
        // *** Okay, now actually add the unit to the vector

        Integer strengthI = new Integer(strength);

        // All units from one spec share the same Integer object.
        while (qty-- > 0) {
            v.addElement(strengthI);
        }
    }

    /**
     * This gets the attacker text that is used to generate the attackers.
     */
    public synchronized String getAttackerText() {
        return this.attackerText;
    }

    /**
     * This gets the defender text that is used to generate the defenders.
     */
    public synchronized String getDefenderText() {
        return this.defenderText;
    }

    /**
     * This returns the number of battles that have been run.
     */
    public synchronized long getBattleCount() {
        return battles;
    }

    /**
     * This returns the average number * 1000 of rounds per battle, rounded to
     * 3 decimal places.  If the result can't be calculated, -1 is returned.
     */
    public synchronized long getAverageRoundsX1000R() {
        // -1 means no data. The view displays it as "-".
        if (battles == 0) {
            return -1;
        } else {
            // Adding half the divisor rounds half up. For example, 7 rounds over 3 battles gives
            // (7000 + 1) / 3 = 2333, which is 2.333.
            return (totalRounds * 1000 + (battles / 2)) / battles;
        }
    }

    /**
     * This returns the frequency * 1000 of battles that the attacker won,
     * rounded to 3 decimal places.  If the result can't be calculated, -1 is
     * returned.
     */
    public synchronized long getFreqAttackerWinsX1000R() {
        if (battles == 0) {
            return -1;
        } else {
            // Same rounding. For example, 2 wins in 3 battles gives (2000 + 1) / 3 = 667, which is
            // 66.7%.
            return (attackerWins * 1000 + (battles / 2)) / battles;
        }
    }

    /**
     * This returns the frequency * 1000 of battles that the defender won,
     * rounded to 3 decimal places.  If the result can't be calculated, -1 is
     * returned.
     */
    public synchronized long getFreqDefenderWinsX1000R() {
        if (battles == 0) {
            return -1;
        } else {
            return (defenderWins * 1000 + (battles / 2)) / battles;
        }
    }

    /**
     * This returns the frequency * 1000 of battles that ended in mutual
     * destruction, rounded to 3 decimal places.  If the result can't be
     * calculated, -1 is returned.
     */
    public synchronized long getFreqMutualDestructionX1000R() {
        if (battles == 0) {
            return -1;
        } else {
            return (mutualDestruction * 1000 + (battles / 2)) / battles;
        }
    }

    /**
     * This resets the stored results from the battles that have been run.
     */
    public synchronized void resetBattles() {
        battles = 0;
        totalRounds = 0;
        attackerWins = 0;
        defenderWins = 0;
        mutualDestruction = 0;
        _stateChanged();
    }

    /**
     * This sets the observer for this model.
     */
    public synchronized void setObserver(ModelObserver observer) {
        this.observer = observer;
    }

    /**
     * This is called when the state of this model has changed
     */
    private synchronized void _stateChanged() {
        if (observer == null) {
            return;
        }
        // The observer runs while this model's lock is held, on whichever thread changed the
        // state.
        observer.modelStateChanged(this);
    }

    /**
     * This runs a single battle and stores the results.
     */
    public synchronized void runSingleBattle() {
        // *** Keep track of mutable battle items

        Vector attackers = _clone(attackersStart);
        Vector defenders = _clone(defendersStart);
        int round = 0;

        // *** Loop until one side has no units left

        while (attackers.size() > 0 && defenders.size() > 0) {
            // *** Determine the results of a single round: Attackers fire at
            // *** defenders, defenders fire at attackers

            int defenderSurvivors = defenders.size() - _calculateHits(attackers);
            // Hits beyond the number of targets are discarded.
            if (defenderSurvivors < 0) {
                defenderSurvivors = 0;
            }

            // Defenders fire back using their count from before this round's losses. That makes
            // fire simultaneous, so the two vectors must not shrink until both hit counts are
            // known.
            int attackerSurvivors = attackers.size() - _calculateHits(defenders);
            if (attackerSurvivors < 0) {
                attackerSurvivors = 0;
            }

            // *** Shrink each side to its surviving units, which removes the
            // *** weakest units at the end of each list

            defenders.setSize(defenderSurvivors);
            attackers.setSize(attackerSurvivors);

            // *** Move on to the next round

            round++;
        }

        // *** At this point, we should know who won or if there was mutual
        // *** destruction

        if (attackers.size() > 0) {
            // If both sides are wiped out in the same round, the battle counts as mutual
            // destruction.
            attackerWins++;
        } else if (defenders.size() > 0) {
            defenderWins++;
        } else {
            mutualDestruction++;
        }

        // *** Update statistics that consider all battles and notify the
        // *** observer of the change

        battles++;
        totalRounds += round;

        _stateChanged();
    }

    /**
     * This clones a Vector of objects that are not modified.
     */
    private synchronized Vector _clone(Vector v) {
        // A shallow copy is enough because the Integer elements are immutable.
        Vector dest = new Vector();

        for (int i = 0; i < v.size(); i++) {
            dest.addElement(v.elementAt(i));
        }

        return dest;
    }

    /**
     * This calculates the number of hits scored by the given units, with one
     * die roll per unit.
     */
    private int _calculateHits(Vector units) {
        int hits = 0;

        for (int i = 0; i < units.size(); i++) {
            int strength = ((Integer)units.elementAt(i)).intValue();

            // *** Now determine the roll

            int roll;

            do {
                // Java's remainder keeps the sign of nextInt(), so results range from -7 to 7.
                // Only 1 to 6 are kept, and each comes from non-negative draws only, so each is
                // equally likely.
                roll = random.nextInt() % 8;
            } while (roll < 1 || roll > 6);

            // *** Determine and record the result: units
            // *** with a higher strength number score hits more easily

            if (roll <= strength) {
                hits++;
            }
        }

        return hits;
    }
}

// *** End of Model.java ***
