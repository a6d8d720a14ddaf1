package com.selralio.Meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Start, first-run setup, later starts, the version check and its server notice. */
public class StartTest {

    @Test
    public void firstStartSetsUpAndStoresTextsModelUnitsAndCountries() throws Exception {
        MeteoHarness app = MeteoHarness.start();
        app.waitFor("Phone model");
        // The request log is cleared at each start, so this matches only the en1 texts fetched
        // during this setup.
        MeteoHarness.waitForRequest("/meteo/teksti.php?s=teksti&l=en1");
        assertEquals(Arrays.asList("Motorola", "Nokia", "Sony Ericsson", "Other"), app.items());
        app.select(0);
        app.waitFor("Metric units?");
        app.select("Yes");
        app.waitFor("Meteo");
        assertEquals(Arrays.asList("Locations", " ", "Legend", "Help", "Phone model", "About"), app.items());
        // The stored texts begin with the version and language code, then the fetched fields, each
        // ended by ';'.
        assertTrue(MeteoHarness.storedText("Jezik").startsWith("1.60;en1;OK;Exit;"));
        // Index 0 is the first model picked (Motorola); units 0 follows answering Yes to metric.
        assertEquals(0, MeteoHarness.storedInt("Model"));
        assertEquals(0, MeteoHarness.storedInt(RecordStoreHelper.unitStoreName));
        // drzave.php sorts regions by their leading area digit, and the store keeps the body as
        // served.
        assertEquals("0Primorska;0Osrednja Slovenija;1Kvarner;1Istra;2Austria;3Egypt;",
                MeteoHarness.stored(RecordStoreHelper.countryStoreName));
    }

    @Test
    public void laterStartSkipsSetupButChecksTheVersion() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        // waitFor accepts only a screen object other than this one, so it passes once startApp has
        // set its main list.
        app.before = app.current();
        MeteoHarness.requests.clear();
        app.midlet.startApp();
        app.waitFor("Meteo");
        // Texts and countries are already stored, so only the version is asked for.
        assertTrue(MeteoHarness.requested("/meteo/ver160.php"));
        assertFalse(MeteoHarness.requested("teksti.php"));
        assertFalse(MeteoHarness.requested("drzave.php"));
    }

    @Test
    public void failedVersionCheckShowsCommunicationErrorAndBackExits() throws Exception {
        // With the server down, the version check of the new start cannot connect.
        MeteoHarness.stopServer();
        try {
            MeteoHarness app = MeteoHarness.start();
            assertEquals("Communication error!", app.waitForError());
            app.back();
            app.waitForExit();
        }
        finally {
            // startServer asks for the same port again, which keeps meteo.server valid for tests
            // that run afterwards.
            MeteoHarness.startServer();
        }
    }

    @Test
    public void billingNoticeIsShownInTheUsersLanguageOrTheFirstAndBackExits() throws Exception {
        // Each notice line starts with a language code; the EN1 line matches the user's en1.
        MeteoHarness app = MeteoHarness.start("version.txt", "BILLING\nSL1Narocnina je potekla.\nEN1Your subscription has ended.\n");
        assertEquals("Your subscription has ended.", app.waitForError());
        app.back();
        app.waitForExit();

        // Without an EN1 line, the first notice (SL1) is shown.
        app = MeteoHarness.start("version.txt", "BILLING\nSL1Narocnina je potekla.\nDE1Ihr Abonnement ist abgelaufen.\n");
        assertEquals("Narocnina je potekla.", app.waitForError());
    }

    @Test
    public void storedTextsOfAnOlderVersionAreLoadedAgain() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        String texts = MeteoHarness.storedText("Jezik");
        String[] versions = {"1.59", "0.99", "1.61", "2.00"};
        boolean[] supported = {false, false, true, true};
        for (int i = 0; i < versions.length; i++) {
            RecordStoreHelper helper = new RecordStoreHelper("Jezik");
            // substring(4) drops "1.60", so the store holds, for example, "1.59;en1;OK;Exit;...".
            helper.setStoredString(versions[i] + texts.substring(4));
            helper.close();
            app.before = app.current();
            MeteoHarness.requests.clear();
            app.midlet.startApp();
            // 1.61 and 2.00 are at or above 1.60 and keep their texts; 1.59 and 0.99 are older and
            // make the texts load again.
            if (supported[i]) {
                app.waitFor("Meteo");
                assertFalse(versions[i], MeteoHarness.requested("teksti.php"));
            }
            else {
                // new texts, then the units question, as the model is known
                app.waitFor("Metric units?");
                assertTrue(versions[i], MeteoHarness.storedText("Jezik").startsWith("1.60;en1;"));
                app.select("Yes");
                app.waitFor("Meteo");
            }
        }
    }
}
