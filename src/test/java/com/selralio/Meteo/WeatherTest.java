package com.selralio.Meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The current weather of a place: the nearest station's METAR, parseMetar and WeatherCanvas. */
public class WeatherTest {

    /**
     * Lines are "lon:lat:Name:METAR"; each report holds different groups, such as fractional
     * statute miles, runway range, MPS wind with NDV, and KMH gusts with CAVOK.
     */
    static final String STATIONS = "10.00:50.00:Test One:KXYZ AUTO 00000KT 1 1/2SM 2000SW R04/P2000 +TSRA VCFG VV003 M04/M07 A2992 RMK\n"
            + "20.00:50.00:Test Two:LXXX 35005MPS 0800NDV FZFG NCD M00/M01 Q0998\n"
            + "30.00:50.00:Test Three:LYYY 27015G25KMH 250V310 CAVOK 05/M01 Q1021\n";

    /** Opens the current weather of a new favourite, and returns to the main list after reading it. */
    static List<String> weather(MeteoHarness app, String name, String latitude, String longitude) throws Exception {
        app.openPlace(name, latitude, longitude);
        String options = app.current().getTitle();
        app.select("Observations");
        // The observations list has the same title as the place options; the wait passes because
        // it is a different screen object.
        app.waitFor(options);
        app.select("Current weather");
        app.waitFor(d -> d instanceof WeatherCanvas);
        List<String> drawn = app.drawn();
        // Four backs lead from canvas to observations, place options, Favourites and the main
        // list, so the next call can start with Locations again.
        app.back();
        app.waitFor(options);
        app.back();
        app.waitFor(options);
        app.back();
        app.waitFor("Favourites");
        app.back();
        app.waitFor("Meteo");
        return drawn;
    }

    static void assertDrawn(List<String> drawn, String... texts) {
        // Only membership is checked, not order or count.
        for (String text : texts) {
            assertTrue(text + " not in " + drawn, drawn.contains(text));
        }
    }

    @Test
    public void currentWeatherOfTheNearestStationIsDrawn() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        // openPlace takes latitude first, but the request below is lon:lat.
        app.openPlace("Ljubljana", "46.05", "14.51");
        assertEquals(Arrays.asList("Forecast", "Observations"), app.items());
        app.select("Observations");
        app.waitFor("Ljubljana:14.51:46.05");
        assertEquals(Arrays.asList("Current weather", "Satellite infrared", "Satellite visible"), app.items());
        app.select("Current weather");
        app.waitFor(d -> d instanceof WeatherCanvas);
        MeteoHarness.waitForRequest("/meteo/findicao.php?s=14.51:46.05");
        List<String> drawn = app.drawn();
        // The server rounds the time down to :00 or :30, so the minutes read 00 or 30.
        assertTrue(drawn.get(0), drawn.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:[03]0z \\(UTC\\)"));
        // 12 knots gusting 25 are 6.2 and 13 m/s
        assertDrawn(drawn, "Station", "Ljubljana Airport", "Temp.", ": -01\u00b0 C", "Pressure", ": 1008 hPa",
                "Visibility", ": 6000 m", "Wind 6.2 m/s /", " / ", "Gusts", ": 13 m/s", "-SHRA", "BR");
        app.back();
        app.waitFor("Ljubljana:14.51:46.05");
    }

    @Test
    public void metarGroupsAreReadAndDrawnInMetricUnits() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList("stations.txt", STATIONS);
        // A2992 (29.92 inHg) is 1013.2 hPa, 1 1/2SM is 2.4 km and M04 is -04.
        assertDrawn(weather(app, "One", "50", "10"), "Test One", ": -04\u00b0 C", ": 1013.2 hPa", ": 2.4 km",
                ": 2000 m in direction SW", "+TSRA", "VCFG");
        // M00 is drawn as -00, and 35005MPS gives 05 m/s.
        assertDrawn(weather(app, "Two", "50", "20"), ": -00\u00b0 C", ": 0998 hPa", ": 0800 m", "No directional variation",
                "Wind 05 m/s /", "FZFG");
        // CAVOK reads as over 10 km; 27015G25KMH gives 15 km/h gusting 25.
        assertDrawn(weather(app, "Three", "50", "30"), ": 05\u00b0 C", ": > 10 km", "Wind 15 km/h /", " / ", ": 25 km/h");
    }

    @Test
    public void metarGroupsAreReadAndDrawnInImperialUnits() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList(false, "stations.txt", STATIONS);
        // -4 and -0 degrees C are 24.8 and 32 F; 800 m is 2624.67 ft, cut to one decimal
        assertDrawn(weather(app, "One", "50", "10"), ": 24.8\u00b0 F", ": 29.9 inHg", ": 1.50 SM", ": 1.2 SM in direction SW");
        // Q0998 gives 29.4 inHg, and 5 m/s gives 9.7 knots.
        assertDrawn(weather(app, "Two", "50", "20"), ": 32\u00b0 F", ": 29.4 inHg", "Wind 9.7 knots /", ": 2624.6 ft");
        // 10 km gives 6.2 SM; 15 and 25 km/h give 8.1 and 13.5 knots.
        assertDrawn(weather(app, "Three", "50", "30"), ": > 6.2 SM", "Wind 8.1 knots /", ": 13.5 knots");
    }
}
