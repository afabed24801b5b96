/*
 * Runs the battle MIDlet in MicroEmulator's headless phone and checks its form, alerts and
 * commands as each job presses them. `startPhone` launches the MIDlet once and keeps the MIDlet,
 * its display and its form in static fields that every job shares. After each job,
 * `backToStoppedForm` stops any battles and restores both sides to 5@2 with cleared figures, so
 * the next job starts from the defaults. Jobs that need the model's exact numbers read its private
 * `model` field by reflection. Running battles are detected from thread stacks, and every wait
 * polls through `await`.
 */
package com.jalvevo.allies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;

/**
 * This runs each job of the MIDlet in MicroEmulator's headless phone and
 * presses its commands as a user would.  The jobs run in name order, since
 * the last one quits the MIDlet.
 */

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MIDletViewTest {
    private static MIDlet midlet;
    private static DisplayAccess display;
    private static Form form;

    @BeforeClass
    public static void startPhone() {
        // *** MicroEmulator's EventDispatcher.put() can throw a
        // *** NullPointerException, which ends the battle thread, when a
        // *** repaint races the dispatch of the last one: pacing the paints,
        // *** as its applet's maxFps does, makes that race rare
        EventDispatcher.maxFps = 25;
        // The MIDlet is named by class; the waits below poll for it rather than assume it is
        // current when this returns.
        Headless.main(new String[] {"com.jalvevo.allies.MIDletView"});
        // Matching the class name keeps any other current MIDlet from ending the wait early.
        await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.jalvevo.allies.MIDletView"));
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        await("the form", () -> display.getCurrent() instanceof Form);
        form = (Form) display.getCurrent();
    }

    @After
    public void backToStoppedForm() {
        // Once job9 has quit, the launcher is current, so the clean-up is skipped.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            // A job may leave an Alert showing, and `commands()` reads whatever is current, so the
            // form goes back first.
            display.setCurrent(form);
            if (commands().contains("Stop")) {
                press("Stop");
            }
            // Stop only ends the running battles; waiting keeps a late refresh from overwriting
            // the figures that Reset clears.
            await("the battles to end", () -> !battlesRunning());
            // Both sides go back to the launch defaults that job1 checks, and Reset then zeroes
            // the figures.
            field(0).setString("5@2");
            field(1).setString("5@2");
            press("Reset");
        }
    }

    @Test
    public void job1LaunchShowsTheFormWithDefaults() {
        assertEquals("Battle Simulator", form.getTitle());
        assertEquals("5@2", field(0).getString());
        assertEquals("5@2", field(1).getString());
        // The figures are the count and four rates; "-" stands for a rate with no battles behind
        // it yet.
        assertEquals("0|-|-|-|-", figures());
        assertEquals("[Start, Reset, Quit, About]", commands().toString());
    }

    @Test
    public void job2StartRunsBattlesAndRefreshesEveryHundred() {
        // *** Large sides of strength 6 always destroy each other in one
        // *** round, and are slow enough to be seen between two refreshes
        field(0).setString("1000@6");
        field(1).setString("1000@6");
        press("Start");
        assertEquals("Battle Simulator: Started", form.getTitle());
        assertTrue(commands().contains("Stop"));
        assertFalse(commands().contains("Start"));
        // A grouping comma first appears at 1,000 battles.
        await("a thousand battles", () -> text(2).indexOf(',') > 0);
        String thousand = text(2);
        await("a refresh", () -> !text(2).equals(thousand));
        String battles = text(2);
        // The count must be comma-grouped, such as "1,300".
        assertTrue(battles, battles.matches("\\d{1,3}(,\\d{3})+"));
        // Refreshes come every hundred battles, so 1,300 gives 1300 % 100 = 0.
        assertEquals(battles, 0, Long.parseLong(battles.replace(",", "")) % 100);
        // The substring skips the count and its '|'; for "1,300" it starts at 6. Every battle is a
        // one-round mutual destruction.
        assertEquals("1.000|0.000|0.000|1.000", figures().substring(battles.length() + 1));
    }

    @Test
    public void job3StartWithABadSpecShowsTheError() {
        field(0).setString("2@7");
        press("Start");
        Alert alert = alert();
        assertEquals("Error", alert.getTitle());
        assertEquals("Cannot have a strength > 6", alert.getString());
        assertFalse(battlesRunning());
        // The dismiss command goes through the display, as the phone would send it.
        display.commandAction(Alert.DISMISS_COMMAND, alert);
        await("the form", () -> display.getCurrent() == form);
        assertFalse(form.getTitle().endsWith("Started"));
        assertTrue(commands().contains("Start"));
    }

    @Test
    public void job4StopEndsTheBattlesAndShowsExactFigures() throws Exception {
        // *** Slow battles, so that Stop comes between two refreshes, ending
        // *** in mutual destruction or a defender win
        field(0).setString("1000@6");
        field(1).setString("999@6 2@1");
        startBattles();
        press("Stop");
        assertEquals("Battle Simulator: Stopped", form.getTitle());
        assertTrue(commands().contains("Start"));
        assertFalse(commands().contains("Stop"));
        await("the battles to end", () -> !battlesRunning());
        // After Stop, the form must match the model's own values, not the last hundred-battle
        // refresh; Locale.US gives the same comma grouping as the count.
        assertEquals(String.format(Locale.US, "%,d|%s|%s|%s|%s", model("getBattleCount"),
            decimal("getAverageRoundsX1000R"), decimal("getFreqAttackerWinsX1000R"),
            decimal("getFreqDefenderWinsX1000R"), decimal("getFreqMutualDestructionX1000R")), figures());
    }

    @Test
    public void job5ResetClearsTheFigures() {
        startBattles();
        press("Stop");
        press("Reset");
        assertEquals("0|-|-|-|-", figures());
    }

    @Test
    public void job6EditingAFieldResetsTheFigures() {
        startBattles();
        // An edit made during battles stops them and clears the figures.
        field(1).setString("2@6");
        await("the battles to end", () -> !battlesRunning());
        assertEquals("Battle Simulator: Stopped", form.getTitle());
        assertTrue(commands().contains("Start"));
        assertEquals("0|-|-|-|-", figures());

        // *** An edit made while stopped clears the figures at the next
        // *** Start: one unit that always hits against one that never does
        startBattles();
        press("Stop");
        await("the battles to end", () -> !battlesRunning());
        field(0).setString("1@6");
        field(1).setString("1@0");
        startBattles();
        press("Stop");
        await("the battles to end", () -> !battlesRunning());
        // 1@6 against 1@0 gives an attacker win in one round every time, so the average rounds and
        // the attacker rate are both 1.000.
        assertEquals("1.000|1.000|0.000|0.000", figures().substring(text(2).length() + 1));
    }

    @Test
    public void job7AboutShowsTheCopyrightUntilDismissed() {
        press("About");
        Alert alert = alert();
        assertEquals("About", alert.getTitle());
        assertTrue(alert.getString().startsWith("Copyright"));
        // FOREVER keeps the alert up until it is dismissed.
        assertEquals(Alert.FOREVER, alert.getTimeout());
        display.commandAction(Alert.DISMISS_COMMAND, alert);
        await("the form", () -> display.getCurrent() == form);
    }

    @Test
    public void job8PauseFromThePhoneStopsTheBattles() {
        startBattles();
        // This is the phone pausing the MIDlet, not a command on the form.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        await("the battles to end", () -> !battlesRunning());
        assertEquals("Battle Simulator: Stopped", form.getTitle());
    }

    @Test
    public void job9QuitStopsTheBattlesAndDestroysTheMIDlet() {
        startBattles();
        press("Quit");
        await("the battles to end", () -> !battlesRunning());
        assertEquals("Battle Simulator: Stopped", form.getTitle());
        // Quitting destroys the MIDlet, and MicroEmulator makes its launcher current.
        await("the launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    // *** Helpers that reach the form and the phone

    private static Alert alert() {
        await("an alert", () -> display.getCurrent() instanceof Alert);
        return (Alert) display.getCurrent();
    }

    private static TextField field(int index) {
        // Items 0 and 1 are the attacker and defender fields; items 2 to 6 hold the count and the
        // four rates.
        return (TextField) form.get(index);
    }

    private static String text(int index) {
        return ((StringItem) form.get(index)).getText();
    }

    private static long model(String getter) throws Exception {
        // The MIDlet's private `model` field is read by name. The getter must return a `Long`, or
        // the cast fails.
        java.lang.reflect.Field modelField = midlet.getClass().getDeclaredField("model");
        modelField.setAccessible(true);
        Object model = modelField.get(midlet);
        return ((Long) model.getClass().getMethod(getter).invoke(model)).longValue();
    }

    private static String decimal(String getter) throws Exception {
        long value = model(getter);
        // Turns a x1000 value into three decimals. Adding 1000 keeps the leading zeros: 63 gives
        // "1063", then "063", and so "0.063"; 1063 gives "1.063".
        return value / 1000 + "." + String.valueOf(1000 + value % 1000).substring(1);
    }

    private static String figures() {
        return text(2) + "|" + text(3) + "|" + text(4) + "|" + text(5) + "|" + text(6);
    }

    private static Vector commands() {
        Vector labels = new Vector();
        // Labels come in the order the UI holds them, which job1 expects to be Start, Reset, Quit,
        // About.
        Vector commandsUI = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commandsUI.size(); i++) {
            labels.addElement(((CommandUI) commandsUI.elementAt(i)).getCommand().getLabel());
        }
        return labels;
    }

    private static void press(String label) {
        // The index found among the labels picks the command at the same position in the UI's
        // list. The form is always sent as its displayable.
        int index = commands().indexOf(label);
        assertTrue("No command " + label + " in " + commands(), index >= 0);
        display.commandAction(((CommandUI) display.getCurrentUI().getCommandsUI().elementAt(index)).getCommand(), form);
    }

    private static void startBattles() {
        press("Start");
        // The count leaves "0" at the first refresh, so battles are surely under way when this
        // returns.
        await("battles", () -> !text(2).equals("0"));
    }

    private static boolean battlesRunning() {
        // There is no handle on the battle thread, so every thread's stack is searched for a
        // `_runBattles` frame.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("_runBattles")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void await(String what, BooleanSupplier condition) {
        // Each wait polls every 10 ms for up to 30 seconds. A timeout or an interrupt becomes an
        // AssertionError that names what was awaited.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
