/*
 * Walks the Locations screens of MeteoHarness to add favourites, both by searching through the
 * area, region and place-name screens and by typing coordinates. It checks the favourites list and
 * the text stored in the city record store. Stored favourites are name:longitude:latitude entries,
 * each ended by ';' and all kept in one record. openAreas and submit are the shared steps, and
 * every test starts from a fresh harness at the main list.
 */
package com.selralio.Meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Adding favourites by search and by coordinates, choosing and deleting them. */
public class FavouritesTest {

    static MeteoHarness openAreas() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        app.select("Locations");
        app.waitFor("Add a place");
        // This is the search path; "By coordinates" is the other way in, used with submit.
        app.select("From the place list");
        app.waitFor("Area");
        return app;
    }

    @Test
    public void placeFoundByNameIsStoredAsFavourite() throws Exception {
        MeteoHarness app = openAreas();
        assertEquals(Arrays.asList("Slovenia", "Croatia", "Europe", "Africa", "Asia", "Americas", "Oceania"), app.items());
        app.select("Slovenia");
        app.waitFor("Region");
        app.select("Primorska");
        app.waitFor("Place name");
        app.fill("ko");
        app.command("OK");
        app.waitFor("Places found");
        // The region and the typed text are joined by ';' and URL-encoded, so "Primorska;ko" is
        // sent as Primorska%3Bko.
        MeteoHarness.waitForRequest("/meteo/mesta.php?s=Primorska%3Bko");
        assertEquals(Collections.singletonList("Koper:13.73:45.55"), app.items());
        app.select(0);
        // Choosing a found place stores it and opens the favourites list at once.
        app.waitFor("Favourites");
        assertEquals(Collections.singletonList("Koper:13.73:45.55"), app.items());
        assertEquals("Koper:13.73:45.55;", MeteoHarness.stored(RecordStoreHelper.cityStoreName));
    }

    @Test
    public void emptyNameDoesNothingAndUnknownNameShowsErrorWhoseBackReturnsToAreas() throws Exception {
        MeteoHarness app = openAreas();
        app.select("Slovenia");
        app.waitFor("Region");
        app.select("Osrednja Slovenija");
        app.waitFor("Place name");
        app.fill("  ");
        app.command("OK");
        // A name made only of spaces leaves the same form on screen, with no request and no error.
        assertSame(app.before, app.current());
        app.fill("Zz");
        app.command("OK");
        assertEquals("Forecast not available.", app.waitForError());
        // urlEncode sends a space as %20 and the ';' between region and name as %3B
        MeteoHarness.waitForRequest("/meteo/mesta.php?s=Osrednja%20Slovenija%3BZz");
        app.back();
        app.waitFor("Area");
    }

    @Test
    public void storedCountryListGivesEachAreaItsRegions() throws Exception {
        MeteoHarness app = openAreas();
        String[] areas = {"Slovenia", "Croatia", "Europe", "Africa", "Oceania"};
        String[][] regions = {{"Primorska", "Osrednja Slovenija"}, {"Kvarner", "Istra"}, {"Austria"}, {"Egypt"}, {}};
        for (int i = 0; i < areas.length; i++) {
            app.select(areas[i]);
            app.waitFor("Region");
            // The area is the assertion message, so a failure names the area whose regions differ;
            // Oceania's empty array means an empty region list.
            assertEquals(areas[i], Arrays.asList(regions[i]), app.items());
            app.back();
            app.waitFor("Area");
        }
    }

    @Test
    public void missingCountryListShowsErrorWhoseBackOpensMainList() throws Exception {
        MeteoHarness app = openAreas();
        RecordStoreHelper countries = new RecordStoreHelper(RecordStoreHelper.countryStoreName);
        // The store is closed before it is deleted, since MIDP will not delete a record store that
        // is still open.
        countries.close();
        countries.deleteStore(RecordStoreHelper.countryStoreName);
        app.select("Slovenia");
        // The error shown for the missing store has empty text.
        assertEquals("", app.waitForError());
        app.back();
        app.waitFor("Meteo");
    }

    static Displayable submit(MeteoHarness app, String name, String latitude, String longitude) throws Exception {
        app.fill(name, latitude, longitude);
        app.command("OK");
        // Either title ends the wait: "New place" when the form comes back with a rejected value,
        // and "Favourites" when the place was stored.
        return app.waitFor(d -> d.getTitle().equals("New place") || d.getTitle().equals("Favourites"));
    }

    @Test
    public void coordinatesAreFormattedOrComeBackEmpty() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        app.select("Locations");
        app.waitFor("Add a place");
        app.select("By coordinates");
        app.waitFor("New place");
        // latitude up to 90, longitude up to 180; a value with a point must stay below the limit;
        // the form comes back with the rejected value empty and the accepted one formatted; a value
        // that is no number is rejected
        String[][] rejected = {{"90.5", "14", "", "14.0"}, {"95", "14", "", "14.0"}, {"", "14", "", "14.0"},
                               {"4a", "14", "", "14.0"}, {"45", "4.5.6", "45.0", ""},
                               {"45", "180.5", "45.0", ""}, {"45", "-181", "45.0", ""}};
        // Each row gives the latitude and longitude typed, then the latitude and longitude texts
        // expected back in the form.
        for (String[] values : rejected) {
            submit(app, "Home", values[0], values[1]);
            assertEquals("New place", app.current().getTitle());
            assertEquals(Arrays.asList("Home", values[2], values[3]), app.texts());
        }
        // No rejected entry is stored, so the city store does not exist yet.
        assertNull(MeteoHarness.stored(RecordStoreHelper.cityStoreName));
        // The third value is the stored entry. Latitude 45.678 is cut, not rounded, to 45.67; ".5"
        // becomes 0.5; whole numbers gain ".0"; and the longitude is written before the latitude.
        String[][] accepted = {{"45.678", "-14.5", "A:-14.5:45.67"}, {".5", "180", "B:180.0:0.5"}, {"-90", "12", "C:12.0:-90.0"}};
        String favourites = "";
        for (String[] values : accepted) {
            // After a place is stored the favourites list is on screen, so Details leads back to
            // the coordinates form.
            if (!app.current().getTitle().equals("New place")) {
                app.command("Details");
                app.waitFor("Add a place");
                app.select("By coordinates");
                app.waitFor("New place");
            }
            // The entry's first letter also serves as the place name: A, B or C.
            submit(app, values[2].substring(0, 1), values[0], values[1]);
            assertEquals("Favourites", app.current().getTitle());
            favourites += values[2] + ";";
        }
        assertEquals(favourites, MeteoHarness.stored(RecordStoreHelper.cityStoreName));
    }

    @Test
    public void favouriteOpensItsOptionsAndDeletingTheLastRemovesTheStore() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        // Opening a stored favourite shows its options, Forecast and Observations.
        app.openPlace("A", "45.1", "14.1");
        assertEquals(Arrays.asList("Forecast", "Observations"), app.items());
        app.back();
        app.waitFor("Favourites");
        app.command("Details");
        app.waitFor("Add a place");
        app.select("By coordinates");
        app.waitFor("New place");
        submit(app, "B", "45.2", "14.2");
        assertEquals(Arrays.asList("A:14.1:45.1", "B:14.2:45.2"), app.items());
        // the favourites stay one record
        assertEquals(1, MeteoHarness.records(RecordStoreHelper.cityStoreName));
        // The first favourite, A, is highlighted before Delete.
        app.highlight(0);
        app.command("Delete");
        app.waitFor("Favourites");
        assertEquals(Collections.singletonList("B:14.2:45.2"), app.items());
        assertEquals("B:14.2:45.2;", MeteoHarness.stored(RecordStoreHelper.cityStoreName));
        // Delete removes the highlighted favourite, here the only one left. With no favourites
        // left, the add screen opens and the store is gone.
        app.command("Delete");
        app.waitFor("Add a place");
        assertNull(MeteoHarness.stored(RecordStoreHelper.cityStoreName));
    }
}
