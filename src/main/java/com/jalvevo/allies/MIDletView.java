package com.jalvevo.allies;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * This is the entry point and view for the Allies program for handheld
 * devices.  It uses the Model class to represent the model and uses callbacks
 * to watch for changes in the model state.
 *
 * (i.e. this implements the Model/View/Controller paradigm)
 */

public class MIDletView extends MIDlet implements ModelObserver, CommandListener {
    /**
     * The entire form that contains all of the output fields and buttons.
     */
    private Form form;

    /**
     * The model object for this view.
     */
    private Model model;

    /**
     * The field contain the attacker specification.
     */
    private TextField attackerEntry;

    /**
     * The field contain the defender specification.
     */
    private TextField defenderEntry;

    /**
     * This displays the total number of battles run.
     */
    private StringItem battlesView;

    /**
     * This displays the average number of rounds for each battle.
     */
    private StringItem averageRoundsView;

    /**
     * This displays the percentage of battles in which the attacker won.
     */
    private StringItem attackerWinsView;

    /**
     * This displays the percentage of battles in which the defender won.
     */
    private StringItem defenderWinsView;

    /**
     * This displays the percentage of battles in which there was mutual
     * destruction.
     */
    private StringItem mutualDestructionView;

    /**
     * The 'start' command.
     */
    private Command startCommand;

    /**
     * The 'stop' command.
     */
    private Command stopCommand;

    /**
     * The 'reset' command.
     */
    private Command resetCommand;

    /**
     * The 'quit' command.
     */
    private Command quitCommand;

    /**
     * The 'about' command.
     */
    private Command aboutCommand;

    /**
     * This holds a reference to the calculation thread.  If no calculation
     * is running, this is set to null.
     */
    private Thread currentThread = null;

    /**
     * This is the title displayed when there is no calculation status
     * (which is the same as the title when the calculation is stopped).
     */
    private static final String FORM_TITLE_SOLO = "Battle Simulator";

    /**
     * This is the portion of the title to display the thread status.
     * It is followed by the status of the thread (e.g. Started or Stopped)
     */
    private static final String FORM_TITLE_PREFIX = "Battle Simulator: ";

    /**
     * This constructor creates the new view.
     */
    public MIDletView() {
        // The model is built first because the text fields below take their starting text from it.
        model = new Model();

        // *** Create and add the form fields

        form = new Form(FORM_TITLE_SOLO);

        // Each field starts with the model's current text and accepts up to 256 characters of any
        // kind.
        form.append( attackerEntry = new TextField("Attacker:", model.getAttackerText(), 256, TextField.ANY));
        form.append( defenderEntry = new TextField("Defender:", model.getDefenderText(), 256, TextField.ANY));

        battlesView = new StringItem("Battles: ", "");
        form.append(battlesView);

        averageRoundsView = new StringItem("Average Rounds: ", "");
        form.append(averageRoundsView);

        attackerWinsView = new StringItem("Attacker Wins: ", "");
        form.append(attackerWinsView);

        defenderWinsView = new StringItem("Defender Wins: ", "");
        form.append(defenderWinsView);

        mutualDestructionView = new StringItem("Mutual Destruction: ", "");
        form.append(mutualDestructionView);

        // *** Create the commands ***

        startCommand = new Command("Start", Command.OK, 1);
        form.addCommand(startCommand);

        // Stop is created but not added. _start() and _stop() swap it with Start so that only one
        // of the two is offered at a time.
        stopCommand = new Command("Stop", Command.STOP, 2);

        resetCommand = new Command("Reset", Command.SCREEN, 3);
        form.addCommand(resetCommand);

        quitCommand = new Command("Quit", Command.EXIT, 4);
        form.addCommand(quitCommand);

        aboutCommand = new Command("About", Command.HELP, 5);
        form.addCommand(aboutCommand);

        // *** Set up the listeners ***

        form.setCommandListener(this);

        // *** Final model initialization ***

        model.setObserver(this);
        // No thread is running yet, so the refresh check passes. With zero battles every result
        // field shows "-".
        modelStateChanged(model);
    }

    /**
     * Called when the application starts.
     */
    protected void startApp() {
        Display.getDisplay(this).setCurrent(form);
    }

    /**
     * Called when the application pauses.
     */
    protected void pauseApp() {
        // Pausing stops the worker. startApp() does not restart it, so the user must choose Start
        // again.
        _stop();
    }

    /**
     * Called when the application is being destroyed.
     */
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called when the model's state changes.
     */
    public void modelStateChanged(Model model) {
        // *** If we're running, don't refresh the display unless it changed
        // *** a whole lot

        if (currentThread != null && model.getBattleCount() % 100 != 0) {
            // While a thread is running, the display refreshes only on every 100th battle (100,
            // 200, ...). _stop() clears currentThread before it calls here, so the final counts
            // are always shown.
            return;
        }

        // *** Update the display

        StringBuffer tempBuffer = new StringBuffer();
        _formatLong(tempBuffer, model.getBattleCount());
        battlesView.setText(tempBuffer.toString());

        // Model results are in thousandths, so 2345 is shown as 2.345. A negative value shows as
        // "-".
        _setText(averageRoundsView, model.getAverageRoundsX1000R());
        _setText(attackerWinsView, model.getFreqAttackerWinsX1000R());
        _setText(defenderWinsView, model.getFreqDefenderWinsX1000R());
        _setText(mutualDestructionView, model.getFreqMutualDestructionX1000R());
    }

    /**
     * This helps set the text of a string item to display a value that was
     * multiplied by 1000, showing it with three decimal places.  A negative
     * value indicates that we don't have any data yet.
     */
    private void _setText(StringItem stringItem, long value) {
        if (value < 0) {
            stringItem.setText("-");
        } else {
            StringBuffer s = new StringBuffer();
            // Whole part first, with commas, then three fixed digits. For example, 1234507 gives
            // "1,234.507".
            _formatLong(s, value / 1000);
            s.append('.');
            s.append(value / 100 % 10);
            s.append(value / 10 % 10);
            s.append(value % 10);
            stringItem.setText(s.toString());
        }
    }

    /**
     * This formats a number as a string with commas inserted where necessary.
     */
    private void _formatLong(StringBuffer sb, long value) {
        // Values below 1000 need no comma. This is also where the recursion stops.
        if (value < 1000) {
            sb.append(value);
        } else {
            // Every group after the leading one is printed as three digits, zero-padded. For
            // example, 1005 gives "1,005" and 1234567 gives "1,234,567".
            _formatLong(sb, value / 1000);
            sb.append(',');
            sb.append(value / 100 % 10);
            sb.append(value / 10 % 10);
            sb.append(value % 10);
        }
    }

    /**
     * This starts the background computation thread.
     */
    private synchronized void _start() {
        // *** First update the model and check to make sure that the model
        // *** terms are all valid; changed terms start the results afresh

        try {
            // Results are cleared only when an entry differs from what the model already holds.
            // Pressing Start again with the same text continues to build on the earlier counts.
            if (!attackerEntry.getString().equals(model.getAttackerText())
                || !defenderEntry.getString().equals(model.getDefenderText())) {
                model.resetBattles();
            }
            // A parse failure throws before the model's text or units change, so that side keeps
            // its previous setup.
            model.setAttackerText(attackerEntry.getString());
            model.setDefenderText(defenderEntry.getString());
        } catch (IllegalArgumentException e) {
            // The error is shown over the form and no thread is started.
            Alert alert = new Alert("Error", e.getMessage(), null,
                                    AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert, form);
            return;
        }

        // *** Now actually start the thread - BUT, we do it from inside a
        // *** runnable class because this is a synchronized method and we
        // *** don't want all of _runBattles() to be executed inside a
        // *** synchronized block

        currentThread = new Thread( new Runnable() {
            // Only the creation and start are synchronized. The battle loop itself runs outside
            // the lock, so _stop() can always get in.
            public void run() {
                _runBattles();
            }
        } );

        currentThread.start();

        // The status goes into the title as "Battle Simulator: Started".
        _setStatus("Started");

        form.addCommand(stopCommand);
        form.removeCommand(startCommand);
    }

    /**
     * This stops the background computation thread.
     */
    private synchronized void _stop() {
        // Clearing this field is the stop signal. The worker checks it against its own thread
        // after every battle and exits once they differ.
        currentThread = null;
        modelStateChanged(model);
        _setStatus("Stopped");
        form.addCommand(startCommand);
        form.removeCommand(stopCommand);
    }

    /**
     * This causes the model battle system to start running battles.
     */
    private void _runBattles() {
        // *** Keep track of how many battles we've done because we'll have
        // *** to do a Thread.sleep() every once in a while or the UI won't
        // *** respond

        long battles = 0;

        // *** Number of battles to run before checking if we should stop
        // *** running or sleeping

        int BATCH_SIZE = 50;

        // *** How many battles must we run before sleeping

        int SLEEP_INTERVAL = 1000;

        // *** Get the attacker and defender strings - if / when these change,
        // *** it's time to stop this thread because that means the user
        // *** changed the model parameters

        String attackerText = attackerEntry.getString();
        // These are copied once at start. Any later edit to either field stops the run and clears
        // the results.
        String defenderText = defenderEntry.getString();

        // *** Now loop as long as our current thread is still the master so
        // *** we know we should keep running battles

        while (Thread.currentThread() == currentThread) {
            // One batch is 50 battles. The thread checks after each one so that a stop takes
            // effect within a single battle.
            for (int i = 0; i < BATCH_SIZE; i++) {
                model.runSingleBattle();

                // Check here as well so we exit quickly

                if (Thread.currentThread() != currentThread) {
                    return;
                }
            }

            // See if it's time to stop running

            if (!attackerText.equals(attackerEntry.getString())
                || !defenderText.equals(defenderEntry.getString()))
            {
                // Stop first, so that currentThread is null when the reset's notification arrives.
                // The display then shows the cleared results right away.
                _stop();
                model.resetBattles();
                return;
            }

            // See if we should sleep.  We don't do this every time so that
            // we don't have *too* much overhead.

            battles += BATCH_SIZE;

            // The counter grows by 50 per batch, so every 20th batch (each 1000 battles) sleeps
            // for 100 ms. Other batches only yield.
            if (battles % SLEEP_INTERVAL == 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // Don't do anything - a thread interruption will
                    // just interrupt the sleep and it will quickly end
                }
            } else {
                // just yield
                Thread.yield();
            }
        }
    }

    /**
     * This is called by the system whenever a command is detected.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        // Commands arrive here, on a different thread from the battle thread.
        if (cmd.equals(startCommand)) {
            _start();
        } else if (cmd.equals(stopCommand)) {
            _stop();
        } else if (cmd.equals(resetCommand)) {
            model.resetBattles();
        } else if (cmd.equals(quitCommand)) {
            // The worker is told to stop before the MIDlet reports itself destroyed.
            _stop();
            notifyDestroyed();
        } else if (cmd.equals(aboutCommand)) {
            Alert alert = new Alert("About", "Copyright 2004 - 2005, Jordan Example - All Rights Reserved", null, AlertType.INFO);
            // FOREVER keeps the alert up until the user dismisses it. After that the form is shown
            // again.
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, form);
        }
    }

    /**
     * This sets the status in the form title.
     */
    private void _setStatus(String status) {
        // A null or empty status gives the plain title with no suffix.
        if (status == null || status.equals("")) {
            form.setTitle(FORM_TITLE_SOLO);
        } else {
            form.setTitle(FORM_TITLE_PREFIX + status);
        }
    }
}

// *** End of MIDletView.java ***
