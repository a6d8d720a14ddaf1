package com.selralio.Meteo;

/**
 * One cloud group of a METAR report, such as "BKN020CB": coverage "BKN", height 20 (hundreds of
 * feet) and type "CB".
 */
public class CloudLayer {

    private String          coverage;
    private int             height        = -1;
    private String          cloudType;

    public void setCoverage(String coverage) {
        this.coverage = coverage;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    /**
     * Called to find the sky cover of the layer in oktas, the step that picks WeatherCanvas's
     * cover icon. FEW is up to 2 oktas, SCT up to 4, BKN up to 7 and OVC 8; a vertical
     * visibility (VV, sky obscured) is above 8. SKC, CLR, NSC, NCD and "///" give 0.
     * @return The upper okta of the coverage code, or 0 for none.
     */
    public int getCoverage() {
        if ("FEW".equals(coverage)) return 2;
        if ("SCT".equals(coverage)) return 4;
        if ("BKN".equals(coverage)) return 7;
        if ("OVC".equals(coverage)) return 8;
        if ("VV".equals(coverage))  return 9;
        return 0;
    }
}
