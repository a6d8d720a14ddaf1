/*
 * Opens a place's text forecast through MeteoHarness in metric or imperial units. It checks the
 * strings ForecastCanvas draws, how many columns each page shows, and the error for a place
 * without a forecast. Ljubljana opens the canvas straight away, while Koper first shows a chart
 * menu and reaches the canvas through its Wind item.
 */
package com.selralio.Meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The text forecast of a place, ForecastCanvas. */
public class ForecastTest {

    static MeteoHarness openForecast(boolean metric, String name, String latitude, String longitude, String... fileAndText) throws Exception {
        // The metric flag chooses the units the harness sets up before the main list; fileAndText
        // pairs go to the harness unchanged.
        MeteoHarness app = MeteoHarness.startToMainList(metric, fileAndText);
        app.openPlace(name, latitude, longitude);
        app.select("Forecast");
        return app;
    }

    @Test
    public void forecastOfPlaceOutsideTheAdriaticIsShownAtOnce() throws Exception {
        MeteoHarness app = openForecast(true, "Ljubljana", "46.05", "14.51");
        app.waitFor(d -> d instanceof ForecastCanvas);
        // The forecast request joins name, longitude, latitude and two zeros with ':', each ':'
        // URL-encoded as %3A.
        MeteoHarness.waitForRequest("/meteo/napoved.php?s=Ljubljana%3A14.51%3A46.05%3A0%3A0");
        List<String> drawn = app.drawn();
        assertEquals("Ljubljana", drawn.get(0));
        assertTrue(drawn.get(1), drawn.get(1).matches("\\d{4}-\\d\\d-\\d\\d at (00|12)z \\(UTC\\)"));
        assertEquals(Arrays.asList("Sp. m/s:", "Direct.:", "Tmp. \u00b0C:"), drawn.subList(3, 6));
        // Each column adds seven drawn strings, so column +00h starts at index 9 and +03h at index
        // 16. The speed follows the label, and the temperature comes two places after the speed.
        assertEquals(Arrays.asList("+00h", "4.3"), drawn.subList(9, 11));
        assertEquals("-3.7", drawn.get(12));
        app.back();
        app.waitFor("Ljubljana:14.51:46.05");
    }

    @Test
    public void adriaticPlaceReachesItThroughWindInImperialUnits() throws Exception {
        MeteoHarness app = openForecast(false, "Koper", "45.55", "13.73");
        app.waitFor("Koper:13.73:45.55");
        assertEquals(Arrays.asList("Wind ", "Waves", "Pressure", "Local charts"), app.items());
        app.select("Wind ");
        app.waitFor(d -> d instanceof ForecastCanvas);
        List<String> drawn = app.drawn();
        assertEquals(Arrays.asList("Sp. kn :", "Direct.:", "Tmp. \u00b0F:"), drawn.subList(3, 6));
        // 6.0 m/s is 3.2 knots; -3.7 degrees C is 25.4 F (cut from -6.66 + 32), -0.3 is 31.5 F
        assertEquals(Arrays.asList("+00h", "3.2"), drawn.subList(9, 11));
        assertEquals("25.4", drawn.get(12));
        assertEquals(Arrays.asList("+03h", "3.6"), drawn.subList(16, 18));
        assertEquals("31.5", drawn.get(19));
    }

    static List<String> hours(MeteoHarness app) throws Exception {
        List<String> hours = new ArrayList<String>();
        for (String text : app.drawn()) {
            // Only "+NNh" labels are kept, one for each column shown, in drawing order.
            if (text.matches("\\+\\d\\dh")) {
                hours.add(text);
            }
        }
        return hours;
    }

    static String hour(int column) {
        // Columns are three hours apart, so column 2 gives "+06h" and column 11 gives "+33h".
        return (column * 3 < 10 ? "+0" : "+") + column * 3 + "h";
    }

    @Test
    public void columnsArePagedAndPagingStopsAtBothEnds() throws Exception {
        MeteoHarness app = openForecast(true, "Ljubljana", "46.05", "14.51");
        app.waitFor(d -> d instanceof ForecastCanvas);
        List<String> first = hours(app);
        // The page size is the number of columns that fit on the canvas.
        int page = first.size();
        assertEquals("+00h", first.get(0));
        app.key(Canvas.RIGHT);
        // RIGHT moves a whole page, so the new first label is the hour of column page.
        assertEquals(hour(page), hours(app).get(0));
        app.key(Canvas.LEFT);
        assertEquals(first, hours(app));
        // LEFT on the first page changes nothing.
        app.key(Canvas.LEFT);
        assertEquals(first, hours(app));
        // 17 columns: the pages end at +48h, and the last one left alone there
        for (int i = 0; i < 17; i++) {
            app.key(Canvas.RIGHT);
        }
        assertEquals(Arrays.asList("+48h"), hours(app));
        app.key(Canvas.LEFT);
        // LEFT from the last column shows the page that ends just before column 16: with a page of
        // 5 columns it starts at column 11, +33h, and still holds five columns.
        assertEquals(hour(16 - page), hours(app).get(0));
        assertEquals(page, hours(app).size());
    }

    @Test
    public void forecastShorterThanAPageShowsItsColumnsOnly() throws Exception {
        MeteoHarness app = openForecast(true, "Ljubljana", "46.05", "14.51",
                "forecast.txt", "14.51:46.05:4.3:sw:-3.7:85:2.2:90;3.8:sw:-2.8:83:1.5:85;\n");
        app.waitFor(d -> d instanceof ForecastCanvas);
        assertEquals(Arrays.asList("+00h", "+03h"), hours(app));
        // With all columns on one page, LEFT leaves them unchanged.
        app.key(Canvas.LEFT);
        assertEquals(Arrays.asList("+00h", "+03h"), hours(app));
    }

    @Test
    public void placeWithoutForecastShowsErrorWhoseBackReturnsToItsOptions() throws Exception {
        MeteoHarness app = openForecast(true, "Vienna", "48.21", "16.37");
        assertEquals("Forecast not available.", app.waitForError());
        app.back();
        // Back from the error returns to the place's options list, which is titled by its entry.
        app.waitFor("Vienna:16.37:48.21");
    }
}
