package com.selralio.Meteo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the stand-in server of stubs/ on a data folder of the tests' own (a fresh copy of stubs/data
 * for each start, which a test may change), and the MIDlet in MicroEmulator headless, pointed at
 * it by meteo.server; then drives the MIDlet as a user does and reads what the user sees.
 */
class MeteoHarness {

    static final long TIMEOUT = 20000;

    static Path data;
    static Process server;
    static int port;
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    Meteo midlet;
    Display display;
    DisplayAccess access;
    Displayable before;

    /** Starts the server once for all tests: Meteo reads meteo.server once. */
    static synchronized void startServer() throws Exception {
        if (data == null) {
            data = Files.createTempDirectory("meteo-data");
        }
        File java = new File(System.getProperty("java.home"), "bin/java");
        server = new ProcessBuilder(java.getPath(), "stubs/MeteoServer.java", String.valueOf(port), data.toString())
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = output.readLine();
        assertTrue("stand-in did not start: " + first, first != null && first.startsWith("Meteo stand-in listening on "));
        port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    requests.add(line);
                }
            }
            catch (Exception ex) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        System.setProperty("meteo.server", "http://127.0.0.1:" + port);
    }

    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Copies stubs/data over the server's data folder, then writes the changes a test asks for. */
    static void resetData(String... fileAndText) throws Exception {
        Path source = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                }
                else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        for (int i = 0; i < fileAndText.length; i += 2) {
            Files.write(data.resolve(fileAndText[i]), fileAndText[i + 1].getBytes("UTF-8"));
        }
    }

    /** A new start of the MIDlet, with an empty record store, past its splash (any key skips it). */
    static MeteoHarness start(String... fileAndText) throws Exception {
        if (server == null) {
            startServer();
        }
        resetData(fileAndText);
        requests.clear();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Meteo.class.getName()});
        MeteoHarness app = new MeteoHarness();
        app.midlet = (Meteo) MIDletBridge.getCurrentMIDlet();
        app.display = Display.getDisplay(app.midlet);
        app.access = MIDletBridge.getMIDletAccess(app.midlet).getDisplayAccess();
        app.waitFor(d -> d instanceof SplashCanvas);
        app.key(Canvas.FIRE);
        // the splash would stay five seconds without the key
        waitUntil("the key to skip the splash", () -> !(app.current() instanceof SplashCanvas), 3000);
        return app;
    }

    /** A first start through the model (Motorola) and metric units to the main list. */
    static MeteoHarness startToMainList(String... fileAndText) throws Exception {
        return startToMainList(true, fileAndText);
    }

    static MeteoHarness startToMainList(boolean metric, String... fileAndText) throws Exception {
        MeteoHarness app = start(fileAndText);
        app.waitFor("Phone model");
        app.select(0);
        app.waitFor("Metric units?");
        app.select(metric ? "Yes" : "No");
        app.waitFor("Meteo");
        return app;
    }

    /** Adds a favourite through the coordinates form and opens its place options. */
    void openPlace(String name, String latitude, String longitude) throws Exception {
        select("Locations");
        Displayable shown = waitFor(d -> d.getTitle() != null && (d.getTitle().equals("Favourites") || d.getTitle().equals("Add a place")));
        if (shown.getTitle().equals("Favourites")) {
            command("Details");
        }
        waitFor("Add a place");
        select("By coordinates");
        waitFor("New place");
        fill(name, latitude, longitude);
        command("OK");
        waitFor("Favourites");
        select(items().size() - 1);
        waitFor(d -> d.getTitle() != null && d.getTitle().startsWith(name + ":"));
    }

    Displayable current() {
        return display.getCurrent();
    }

    static void waitUntil(String what, BooleanSupplier done) throws Exception {
        waitUntil(what, done, TIMEOUT);
    }

    static void waitUntil(String what, BooleanSupplier done, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a new screen, other than the one shown before the last action, that matches. */
    Displayable waitFor(Predicate<Displayable> test) throws Exception {
        waitUntil("a screen; shown: " + current() + " " + (current() == null ? "" : current().getTitle()),
                () -> current() != null && current() != before && test.test(current()));
        return current();
    }

    Displayable waitFor(String title) throws Exception {
        return waitFor(d -> title.equals(d.getTitle()));
    }

    /** Waits for the error form and returns its message. */
    String waitForError() throws Exception {
        waitFor("Meteo - Error");
        return texts().get(0);
    }

    /** Waits until the server has been asked for a URI that holds part, since the last action. */
    static void waitForRequest(String part) throws Exception {
        waitUntil("a request for " + part + " in " + requests, () -> requested(part));
    }

    static boolean requested(String part) {
        synchronized (requests) {
            for (String request : requests) {
                if (request.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs an action on the emulator's event thread, as the emulator runs keys, commands and paints. */
    void onEventThread(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                action.run();
            }
            finally {
                done.countDown();
            }
        });
        assertTrue("event thread busy", done.await(TIMEOUT, TimeUnit.MILLISECONDS));
    }

    void command(Command command) throws Exception {
        before = current();
        requests.clear();
        onEventThread(() -> access.commandAction(command, before));
    }

    /** Fires the command of the shown screen that has this label. */
    void command(String label) throws Exception {
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                command(command);
                return;
            }
        }
        fail("no command " + label + " on " + current().getTitle());
    }

    void back() throws Exception {
        command(midlet.backCommand);
    }

    void select(int index) throws Exception {
        highlight(index);
        command(javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    void highlight(int index) {
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
    }

    void select(String item) throws Exception {
        int index = items().indexOf(item);
        assertTrue(item + " not in " + items(), index >= 0);
        select(index);
    }

    void key(int gameAction) throws Exception {
        before = current();
        requests.clear();
        onEventThread(() -> access.keyPressed(((Canvas) before).getKeyCode(gameAction)));
        // the key is queued as an event: wait until the event thread has handled it
        onEventThread(() -> { });
    }

    List<String> items() {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    /** The texts of the shown form: string items, and text fields as their contents. */
    List<String> texts() {
        Form form = (Form) current();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                texts.add(((StringItem) form.get(i)).getText());
            }
            else if (form.get(i) instanceof TextField) {
                texts.add(((TextField) form.get(i)).getString());
            }
        }
        return texts;
    }

    /** Fills the text fields of the shown form in order. */
    void fill(String... values) {
        Form form = (Form) current();
        for (int i = 0, field = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[field++]);
            }
        }
    }

    /** What the shown canvas draws when it paints: its strings, and "image@x,y" for its images. */
    List<String> drawn() throws Exception {
        final List<String> drawn = new ArrayList<String>();
        onEventThread(() -> access.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                drawn.add("image@" + x + "," + y);
            }
        }));
        return drawn;
    }

    static String stored(String storeName) {
        RecordStoreHelper helper = new RecordStoreHelper(storeName);
        byte[] bytes = helper.readFirstRecord();
        helper.close();
        return bytes == null ? null : new String(bytes);
    }

    static String storedText(String storeName) {
        RecordStoreHelper helper = new RecordStoreHelper(storeName);
        String text = helper.getStoredString();
        helper.close();
        return text;
    }

    static int storedInt(String storeName) {
        RecordStoreHelper helper = new RecordStoreHelper(storeName);
        int value = helper.getStoredInt();
        helper.close();
        return value;
    }

    static int records(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        int records = store.getNumRecords();
        store.closeRecordStore();
        return records;
    }

    void waitForExit() throws Exception {
        waitUntil("the MIDlet to exit", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
