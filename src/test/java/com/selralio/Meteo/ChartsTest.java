/*
 * Drives the MIDlet through MeteoHarness from the main list to the chart screens, and checks both
 * what is shown and which chart requests reach the harness server. The static helpers chain:
 * openRuns reaches a place's run list, openPicker goes from a run and an hour to the area picker,
 * and openKvarnerPicker reaches the Kvarner grid through Rijeka. Tests that change shared static
 * state, such as the harness server or Meteo.enabled, restore it in a finally block so later tests
 * start from the usual setup.
 */
package com.selralio.Meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Satellite images and forecast charts: run and hour lists, the area picker and WeatherMapCanvas. */
public class ChartsTest {

    /**
     * The list title of Koper's place menu gives name, longitude, then latitude, since openRuns
     * passes 45.55 as latitude and 13.73 as longitude.
     */
    static final String KOPER = "Koper:13.73:45.55";

    /** The run list of a chart item of Koper's forecast or observations menu. */
    static MeteoHarness openRuns(String menu, String item, String... fileAndText) throws Exception {
        // Any file name and text pairs go to the harness unchanged before the main list is
        // reached; failedChartListShowsErrorWhoseBackOpensMainList passes charts.txt this way.
        MeteoHarness app = MeteoHarness.startToMainList(fileAndText);
        app.openPlace("Koper", "45.55", "13.73");
        app.select(menu);
        // Waiting for the place's title makes sure the menu is on screen before the chart item is
        // chosen.
        app.waitFor(KOPER);
        app.select(item);
        return app;
    }

    /** The area picker of the first run's hour. */
    static AdriaRegionCanvas openPicker(MeteoHarness app, String hours, int hour) throws Exception {
        app.waitFor("Forecast charts");
        // Row 0 is the first run. The hour list that follows is titled by area, for example
        // "Adriatic", which the hours argument must match.
        app.select(0);
        app.waitFor(hours);
        // In the wave hour list, rows 1 to 8 carry the +06 to +48 labels, so hour 1 picks the +06
        // row.
        app.select(hour);
        return (AdriaRegionCanvas) app.waitFor(d -> d instanceof AdriaRegionCanvas);
    }

    /** The Kvarner area picker, through Rijeka's local charts. */
    static AdriaRegionCanvas openKvarnerPicker(MeteoHarness app) throws Exception {
        app.openPlace("Rijeka", "45.33", "14.44");
        app.select("Forecast");
        app.waitFor("Rijeka:14.44:45.33");
        app.select("Local charts");
        return openPicker(app, "Kvarner", 1);
    }

    static int mapX(MeteoHarness app) throws Exception {
        for (String drawn : app.drawn()) {
            if (drawn.startsWith("image@")) {
                // Takes the x of the first drawn image. For an entry "image@-40,0", the text
                // between the six-character prefix and the first comma gives -40.
                return Integer.parseInt(drawn.substring(6, drawn.indexOf(',')));
            }
        }
        // Reached only when no drawn entry starts with "image@".
        throw new AssertionError("no map drawn");
    }

    /** The summer time rule of the hour lists: last Sunday of March to last Sunday of October. */
    static int runOffset() {
        LocalDate today = LocalDate.now();
        // Both bounds are midnight of the last Sunday of the current year's March and October
        // respectively.
        LocalDateTime start = today.withMonth(3).with(TemporalAdjusters.lastInMonth(DayOfWeek.SUNDAY)).atStartOfDay();
        LocalDateTime end = today.withMonth(10).with(TemporalAdjusters.lastInMonth(DayOfWeek.SUNDAY)).atStartOfDay();
        LocalDateTime now = LocalDateTime.now();
        // Outside that span the expected offset is 1 hour and inside it 2; the tests add this
        // offset to the run hour in the labels they expect.
        return now.isBefore(start) || now.isAfter(end) ? 1 : 2;
    }

    @Test
    public void satelliteImageIsListedShownAndPanned() throws Exception {
        MeteoHarness app = openRuns("Observations", "Satellite infrared");
        app.waitFor("Satellite images");
        // The chart list request comes first. The image for the single blank row is requested as
        // GMIR2 once that row is opened.
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=GMIR");
        assertEquals(Arrays.asList(" "), app.items());
        app.select(0);
        app.waitFor(d -> d instanceof WeatherMapCanvas);
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=GMIR2");
        int x = mapX(app);
        app.key(Canvas.RIGHT);
        // One RIGHT key moves the map's x left by a seventh of the canvas width, and LEFT undoes
        // it exactly; with a width of 240 that is 34 pixels.
        assertEquals(x - app.current().getWidth() / 7, mapX(app));
        app.key(Canvas.LEFT);
        assertEquals(x, mapX(app));
        app.back();
        app.waitFor("Satellite images");
    }

    @Test
    public void waveChartOfTheChosenAreaIsLoaded() throws Exception {
        MeteoHarness app = openRuns("Forecast", "Waves");
        app.waitFor("Forecast charts");
        // Both runs' lists, the 00 one and the 12 one, are requested before the labels are
        // checked.
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AS00_v10H_WAVE_0060");
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AS12_v10H_WAVE_0060");
        int offset = runOffset();
        // With an offset of 2 the labels read "02h" and "14h". The "0" prefix pads the first label
        // only because the offset is a single digit.
        assertEquals(Arrays.asList("0" + offset + "h", (12 + offset) + "h"), app.items());
        AdriaRegionCanvas picker = openPicker(app, "Adriatic", 1);
        // The picker opens on the Adriatic grid. One RIGHT key moves the selection, so the
        // requested tile ends in 0062 rather than the 0060 requested for the run list.
        assertEquals(AdriaRegionCanvas.REGION_JADRAN, picker.region);
        app.key(Canvas.RIGHT);
        app.command("OK");
        app.waitFor(d -> d instanceof WeatherMapCanvas);
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AS00_v10H_WAVE_0062");
        app.back();
        // Each back steps one screen up: from the map to the hour list, then the run list, then
        // the place menu.
        app.waitFor("Adriatic");
        app.back();
        app.waitFor("Forecast charts");
        app.back();
        app.waitFor(KOPER);
    }

    @Test
    public void windChartOfTheChosenLevelIsLoaded() throws Exception {
        MeteoHarness app = openRuns("Forecast", "Pressure");
        app.waitFor("Forecast charts");
        // The pressure item lists levels instead of runs.
        assertEquals(Arrays.asList("10m", "850 HPa", "925 HPa"), app.items());
        app.select("925 HPa");
        app.waitFor("Slovenia");
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AW00_veter_850_0060");
        // The Slovenia list holds eleven rows, and row 10 opens the picker on the Slovenia grid.
        assertEquals(11, app.items().size());
        app.select(10);
        AdriaRegionCanvas picker = (AdriaRegionCanvas) app.waitFor(d -> d instanceof AdriaRegionCanvas);
        assertEquals(AdriaRegionCanvas.REGION_SLOVENIJA, picker.region);
        app.command("OK");
        app.waitFor(d -> d instanceof WeatherMapCanvas);
        // OK without moving requests the tile for the 925 level that ends in 0481.
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AW00_veter_925_0481");
        app.back();
        app.waitFor("Slovenia");
        app.back();
        app.waitFor("Forecast charts");
        app.back();
        app.waitFor(KOPER);
    }

    @Test
    public void localChartsOfKoperAndKvarnerAreLoaded() throws Exception {
        MeteoHarness app = openRuns("Forecast", "Local charts");
        app.waitFor("Forecast charts");
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AD00_vf10H_KP_0090");
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AD12_vf10H_KP_0150");
        // Row 1 is the second run. Its hour list is titled Koper and holds twelve rows, and row 2
        // opens the picker.
        app.select(1);
        app.waitFor("Koper");
        assertEquals(12, app.items().size());
        app.select(2);
        app.waitFor(d -> d instanceof AdriaRegionCanvas);
        // One DOWN key moves the selection by one row, so the requested tile of run 12 ends in
        // 0094.
        app.key(Canvas.DOWN);
        app.command("OK");
        app.waitFor(d -> d instanceof WeatherMapCanvas);
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AD12_vf10H_KP_0094");

        // A fresh harness reaches Kvarner through Rijeka's local charts, where the picker opens on
        // the Kvarner grid and OK asks for the PRE tile.
        app = MeteoHarness.startToMainList();
        AdriaRegionCanvas picker = openKvarnerPicker(app);
        assertEquals(AdriaRegionCanvas.REGION_KVARNER, picker.region);
        app.command("OK");
        app.waitFor(d -> d instanceof WeatherMapCanvas);
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AD00_vf10H_PRE_0061");
    }

    @Test
    public void hourListLabelsGiveTheLocalHourOfEachRun() throws Exception {
        MeteoHarness app = openRuns("Forecast", "Waves");
        int offset = runOffset();
        for (int run = 0; run < 2; run++) {
            app.waitFor("Forecast charts");
            app.select(run);
            app.waitFor("Adriatic");
            List<String> expected = new ArrayList<String>();
            for (int step = 6; step <= 48; step += 6) {
                // The local hour is the step plus the offset, plus 12 for the second run, brought
                // below 24 by at most one subtraction of 48 and one of 24. For run 1, step 48 and
                // offset 2 this gives 62, then 14, labelled "+48  (local 14h)". For run 0, step 24
                // and offset 2 it gives 26, then 02.
                int hour = step + offset + 12 * run;
                hour = hour > 48 ? hour - 48 : hour;
                hour = hour > 24 ? hour - 24 : hour;
                expected.add(String.format("+%02d  (local %02dh)", step, hour));
            }
            // Row 0 is skipped; rows 1 to 8 are the eight steps from +06 to +48.
            assertEquals(expected, app.items().subList(1, 9));
            // Back returns to the run list, so the next pass can pick the other run.
            app.back();
        }
    }

    @Test
    public void areaPickerWrapsAroundInEachGrid() throws Exception {
        // LEFT from the first cell goes to the row's last, UP to the last row, RIGHT from the last
        // column to the row's first, DOWN from the last row to the first
        int[] keys = {Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN};
        // Each row lists the expected selection after each of the four keys in turn, starting from
        // the grid's first cell. In grid 0, LEFT from 11 gives 13, so rows hold three cells; UP
        // gives 19 in the last row; RIGHT wraps 19 to 17; DOWN wraps 17 to 11.
        int[][] cells = {{13, 19, 17, 11}, {23, 29, 27, 21}, {34, 46, 43, 31}, {53, 56, 54, 51}};
        for (int grid = 0; grid < cells.length; grid++) {
            MeteoHarness app;
            // Grid 1, Kvarner, is reached through Rijeka on a fresh harness rather than through
            // openRuns.
            if (grid == 1) {
                app = MeteoHarness.startToMainList();
                openKvarnerPicker(app);
            }
            else if (grid == 3) {
                // Grid 3 is the Slovenia grid of the 10m level: row 0 of the level list, then row
                // 1 of the Slovenia list.
                app = openRuns("Forecast", "Pressure");
                app.waitFor("Forecast charts");
                app.select(0);
                app.waitFor("Slovenia");
                app.select(1);
                app.waitFor(d -> d instanceof AdriaRegionCanvas);
            }
            else {
                app = openRuns("Forecast", grid == 0 ? "Local charts" : "Waves");
                openPicker(app, grid == 0 ? "Koper" : "Adriatic", 1);
            }
            for (int i = 0; i < keys.length; i++) {
                app.key(keys[i]);
                // The message names the grid and the key, so a failure shows which wrap went
                // wrong.
                assertEquals("grid " + grid + " key " + i, cells[grid][i], ((AdriaRegionCanvas) app.current()).selection);
            }
        }
    }

    @Test
    public void mapLoadsTheNeighbouringTileAtAnEdgeOnly() throws Exception {
        MeteoHarness app = openRuns("Forecast", "Waves");
        openPicker(app, "Adriatic", 1);
        app.command("OK");
        WeatherMapCanvas map = (WeatherMapCanvas) app.waitFor(d -> d instanceof WeatherMapCanvas);
        // keys pan to the edge, and one more key there loads the next tile
        for (int i = 0; i < 20 && app.current() == map; i++) {
            // The loop stops as soon as the map is replaced, which happens once a key at the edge
            // starts loading; the limit of 20 presses ends it if no edge is reached.
            app.key(Canvas.RIGHT);
        }
        MeteoHarness.waitForRequest("/meteo/meteo1.php?s=AS00_v10H_WAVE_0062");
        // The same map object comes back showing the neighbouring tile, which starts at x 0.
        MeteoHarness.waitUntil("the next tile", () -> app.current() == map);
        assertEquals(0, mapX(app));
        // the top row has no tile above it
        for (int i = 0; i < 20; i++) {
            app.key(Canvas.UP);
            // UP at the top row neither loads a tile nor replaces the map on any of the 20
            // presses.
            assertSame(map, app.current());
        }
    }

    /** Answers one request on the socket with the body, as a server that ends it by closing. */
    static void answer(ServerSocket socket, String body) {
        // Accepts one connection, and try-with-resources closes it. Closing ends the body, since
        // an HTTP/1.0 reply without a length header ends where the connection closes.
        try (Socket client = socket.accept()) {
            // A single read of up to 4096 bytes takes in the request so that the reply follows it;
            // the request's content is not checked.
            client.getInputStream().read(new byte[4096]);
            client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes("ISO-8859-1"));
        }
        catch (IOException ex) {
        }
    }

    @Test
    public void failedTileShowsCommunicationErrorWhoseBackOpensThePicker() throws Exception {
        MeteoHarness app = openRuns("Forecast", "Waves");
        openPicker(app, "Adriatic", 1);
        // The harness server is stopped so that this test can bind its port itself.
        MeteoHarness.stopServer();
        // no server, then an error page, then a body that ends before its length of 100 bytes
        String[] answers = {null, "<html>Not Found</html>", "00100" + "2026121600" + "GIF89a"};
        try {
            for (String answer : answers) {
                // With a null answer no socket is opened, so the connection is refused;
                // try-with-resources skips closing a null resource.
                try (ServerSocket socket = answer == null ? null : new ServerSocket(MeteoHarness.port)) {
                    if (socket != null) {
                        // The answer runs on another thread because accept blocks until the MIDlet
                        // connects after OK.
                        new Thread(() -> answer(socket, answer)).start();
                    }
                    app.command("OK");
                    assertEquals("Communication error!", app.waitForError());
                }
                // Back from each error returns to the picker, where the next answer's OK starts.
                app.back();
                app.waitFor(d -> d instanceof AdriaRegionCanvas);
            }
        }
        finally {
            // Restarting the server keeps it up for the tests that follow, whichever answer
            // failed.
            MeteoHarness.startServer();
        }
    }

    @Test
    public void failedChartListShowsErrorWhoseBackOpensMainList() throws Exception {
        // The given chart list text replaces the usual one, so loading the wave charts then fails.
        MeteoHarness app = openRuns("Forecast", "Waves", "charts.txt", "GMIR\n");
        assertEquals("Communication error!", app.waitForError());
        app.back();
        app.waitFor("Meteo");
        // The MIDlet still has its context after back, so the error did not end it.
        assertNotNull(MIDletBridge.getMIDletContext(app.midlet));
    }

    @Test
    public void chartLoginIsOfferedWhenDisabledAndTheStandInRefusesIt() throws Exception {
        // Meteo.enabled is static and shared by all tests, so it is reset in finally even when an
        // assertion fails.
        Meteo.enabled = false;
        try {
            MeteoHarness app = openRuns("Forecast", "Waves");
            openPicker(app, "Adriatic", 1);
            app.command("OK");
            app.waitFor("Login");
            // The form's texts in order: the prompt, the two empty fields, then the note.
            assertEquals(Arrays.asList("Enter your user number and PIN.", "", "", "Charts need a subscription."), app.texts());
            app.fill("1234", "5678");
            app.command("Log in");
            assertEquals("Login failed.", app.waitForError());
            // The number and PIN entered are sent as the username and password parameters of the
            // request.
            MeteoHarness.waitForRequest("/meteo/porabitoken.php?username=1234&password=5678");
            app.back();
            // Back from the failure returns to the login form, not to the picker.
            app.waitFor("Login");
        }
        finally {
            Meteo.enabled = true;
        }
    }
}
