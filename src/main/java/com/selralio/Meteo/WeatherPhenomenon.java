package com.selralio.Meteo;

import javax.microedition.lcdui.Image;

/**
 * One weather group of a METAR report, such as "-SHRA": intensity "-", descriptor "SH" and code
 * "RA".
 */
public class WeatherPhenomenon {

    private String          intensity     = "";
    private String          descriptor    = "";
    private String          code          = "";

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Called to write the phenomenon as the report gives it.
     * @return Intensity, descriptor and code, e.g. "-SHRA".
     */
    public String getText() {
        return intensity + descriptor + code;
    }

    /**
     * Called to find the phenomenon's icon, named by its lower-case text, e.g. "/-shra.png".
     * @return The icon, or null when the resources hold none.
     */
    public Image getIcon() {
        try {
            return Image.createImage("/" + getText().toLowerCase() + ".png");
        }
        catch (Exception ex) {
            return null;
        }
    }
}
