import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Test helper: the stand-ins of stubs/ and the MIDlet Main in headless MicroEmulator, started once per JVM. */
final class Phone {
    static final List<String> stubLog = Collections.synchronizedList(new ArrayList<String>());
    static PrintWriter stubInput;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        final Process stub = new ProcessBuilder("bash", "stubs/run.sh").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        stubInput = new PrintWriter(new OutputStreamWriter(stub.getOutputStream(), "UTF-8"), true);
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
        waitFor("the stand-ins", () -> stubSaw("YahooStub:"));
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Main"});
        waitFor("the first screen", () -> Main.display != null && Main.display.getCurrent() != null);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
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

    /** Chooses a command of the screen by its label, as the phone's menu does. */
    static void choose(Object screen, String label) {
        ((CommandListener) screen).commandAction(new Command(label, Command.SCREEN, 1), current());
    }
}
