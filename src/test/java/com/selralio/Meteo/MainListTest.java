/*
 * Checks the main list items through MeteoHarness: each info page's request, title, text and image
 * count; the phone model and unit choice stored in record stores; and Exit.
 */
package com.selralio.Meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

/** The main list: info pages, the phone model, and Exit. */
public class MainListTest {

    @Test
    public void infoPagesShowTheirTextsAndMarkedImages() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        String[] items = {"Legend", "Help", "About"};
        String[] scripts = {"s=legenda&l=en1", "s=pomoc&l=en1", "s=oprogramu&l=en1"};
        String[] titles = {"1.60;Legend", "1.60;Help", "1.60;About"};
        String[] lines = {"Cloud cover: ", "Charts pan with the keys; at an edge the next key loads the neighbouring chart.", "Meteo 1.60"};
        int[] images = {2, 0, 0};
        for (int i = 0; i < items.length; i++) {
            app.select(items[i]);
            app.waitFor(titles[i]);
            MeteoHarness.waitForRequest(scripts[i]);
            // Only Legend, the page with two images, should have asked for the cover image.
            assertEquals(images[i] > 0, MeteoHarness.requested("/meteo/teksti/slika.php?s=cover"));
            // A line may arrive with a leading newline, so both forms are accepted.
            assertTrue(app.texts().toString(), app.texts().contains(lines[i]) || app.texts().contains("\n" + lines[i]));
            Form page = (Form) app.current();
            int found = 0;
            for (int item = 0; item < page.size(); item++) {
                // Counts the ImageItems on the page; other items add nothing to the count.
                found += page.get(item) instanceof ImageItem ? 1 : 0;
            }
            assertEquals(images[i], found);
            app.back();
            app.waitFor("Meteo");
        }
    }

    @Test
    public void phoneModelIsChosenAgainWithItsUnitsAndBothAreStored() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        app.select("Phone model");
        app.waitFor("Phone model");
        app.select("Nokia");
        app.waitFor("Metric units?");
        app.select("No");
        app.waitFor("Meteo");
        // Both choices are stored as numbers, here 1 for each.
        assertEquals(1, MeteoHarness.storedInt("Model"));
        assertEquals(1, MeteoHarness.storedInt(RecordStoreHelper.unitStoreName));
        // setStoredInt overwrites its record rather than adding one
        assertEquals(1, MeteoHarness.records("Model"));
        assertEquals(1, MeteoHarness.records(RecordStoreHelper.unitStoreName));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MeteoHarness app = MeteoHarness.startToMainList();
        // the blank row does nothing and leaves the list answering
        app.select(" ");
        app.command("Exit");
        // Waits until the MIDlet has ended after Exit.
        app.waitForExit();
    }
}
