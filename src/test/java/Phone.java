import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Test helper: the stand-ins of stubs/ and the MIDlet Main in headless MicroEmulator, started once per JVM. */
final class Phone {
    static final List<String> stubLog = Collections.synchronizedList(new ArrayList<String>());
    static PrintWriter stubInput;
    private static boolean started;

    /**
     * The flag is set before anything starts, so later calls return at once even if this start
     * failed.
     */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        final Process stub = new ProcessBuilder("bash", "stubs/run.sh").redirectErrorStream(true).start();
        // The stub process is ended when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // Autoflush sends each println to the stub at once.
        stubInput = new PrintWriter(new OutputStreamWriter(stub.getOutputStream(), "UTF-8"), true);
        // This thread drains the merged output so the stub never blocks on a full pipe.
        final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    stubLog.add(line);
                }
            } catch (IOException e) {
                // the stub ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The MIDlet starts only after the stub prints its marker, so its first connections find
        // the stub ready.
        waitFor("the stand-ins", () -> stubSaw("YahooStub:"));
        // The in-memory record store keeps no state between runs.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Main"});
        waitFor("the first screen", () -> Main.display != null && Main.display.getCurrent() != null);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds, checked every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        RuntimeException lastError = null;
        while (true) {
            try {
                // A null or false result counts as not yet. Checked exceptions and Errors are not
                // caught, so they end the wait at once.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException e) {
                // read while the program's own threads change the same lists: try again
                lastError = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what, lastError);
            }
            Thread.sleep(50);
        }
    }

    static boolean stubSaw(String text) {
        synchronized (stubLog) {
            for (String line : stubLog) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Displayable current() {
        return Main.display.getCurrent();
    }

    /** Chooses a command of the screen by its label, as the phone's menu does: on its event thread, then waits for the screens it shows. */
    static void choose(Object screen, String label) throws Exception {
        final Displayable shown = current();
        // A new Command with the same label is passed, so the listener has to match on the label,
        // not on the instance.
        onPhone(() -> ((CommandListener) screen).commandAction(new Command(label, Command.SCREEN, 1), shown));
        // An empty action queued behind the command returns only after the events queued before it
        // have run.
        onPhone(() -> { });
    }

    /** Runs the action on the phone's event thread, where the phone hands its keys and commands to the program. */
    static void onPhone(Runnable action) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Main.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        // This uses the same 20-second limit as waitFor.
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the phone's event thread is stuck");
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (RuntimeException) failure[0];
        }
    }

    static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Types into the text field of the form that has this label. */
    static void type(Form form, String label, String text) {
        ((TextField) item(form, label)).setString(text);
    }

    /** Picks the choice with this text in a choice group of the form. */
    static void pick(Form form, String text) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int k = 0; k < group.size(); k++) {
                    if (group.getString(k).equals(text)) {
                        // The first matching choice in any group is picked.
                        group.setSelectedIndex(k, true);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** Types into the TextBox that the phone shows. */
    static void typeInBox(String text) throws Exception {
        waitFor("a text box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString(text);
    }

    /** Moves the friend list's selection to a row ("group#" or "group#friend"). */
    static void selectRow(String row) {
        ListPanel list = FriendListCanvas.instance.listView;
        for (int i = 0; i < list.itemCount(); i++) {
            if (list.getEntry(i).content.equals(row)) {
                list.selectItem(i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Selects a row of the friend list and chooses a command on it, again if the list changed under it. */
    static void chooseOnRow(String row, String label, Callable<Boolean> done) throws Exception {
        // done is checked before choosing, so a command that already took effect is not repeated.
        // A missing row throws AssertionError, which waitFor does not retry.
        waitFor(label + " on " + row, () -> {
            if (!done.call()) {
                selectRow(row);
                choose(FriendListCanvas.instance, label);
                Thread.sleep(100);
            }
            return done.call();
        });
    }
}
