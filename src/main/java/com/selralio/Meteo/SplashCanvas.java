/*
 * Shows a centred splash image on white while a background thread waits up to five seconds, or
 * until any key sets skipRequested, and then calls the midlet's startApp and drops the image.
 */
package com.selralio.Meteo;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class SplashCanvas extends Canvas implements Runnable {

    private Image splashImage = null;

    private Meteo midlet = null;

    private Thread thread = null;

    /**
     * Written by keyPressed on the UI thread and read by run's polling loop; volatile makes the
     * write visible to that loop.
     */
    private volatile boolean skipRequested = false;

    public SplashCanvas(Display display, Meteo meteoMidlet) {
        midlet = meteoMidlet;
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (IOException ex) {
        }
        display.setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (splashImage != null) {
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

    }

    protected void keyPressed(int keyCode) {

        skipRequested = true;

    }

    public void run() {
        long timeUp = System.currentTimeMillis() + 5000;
        // Polls the clock without sleeping and leaves at the deadline or as soon as a key has been
        // pressed.
        while (System.currentTimeMillis() < timeUp) {
            if (skipRequested) {
                break;
            }
        }

        try {
            midlet.startApp();
        } catch (MIDletStateChangeException e) {
        }
        // The image is released after startApp so its memory can be reclaimed.
        splashImage = null;
        System.gc();
        thread = null;
    }
}
