/*
 * Draws one weather observation on a full-screen canvas and converts its values to the unit system
 * chosen in the Meteo MIDlet (0 metric, 1 imperial). The constructor makes the canvas current and
 * measures the north arrow image, so paint() can reserve an icon row below the header. paint()
 * writes header lines, then label/value rows for temperature, pressure, visibility or ceiling,
 * wind and gusts, while cloud, coverage and visibility icons go into the reserved row from the
 * left. toCompassPoint picks wind arrow images and convertUnit handles distance units; the Back
 * command returns to the detail options for meteo.location.
 */
package com.selralio.Meteo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * WeatherCanvas.
 * 
 */
public class WeatherCanvas extends Canvas implements CommandListener {

  private Display display = null;
  private Meteo meteo = null;
  private Observation observation = null;
  /**
   * Height of /n.png, used as the height of the icon row in paint().
   */
  private int iconHeight = 0;
  /**
   * Left edge for the next icon in the icon row; each drawn icon moves it right by its width plus
   * 1.
   */
  private int xOffset = 0;

  WeatherCanvas(Display display, Meteo meteoMIDlet, Observation observation) {
    this.display = display;
    this.meteo = meteoMIDlet;
    this.observation = observation;
    // The canvas makes itself the current screen here, so constructing it is enough to switch the
    // display.
    display.setCurrent(this);
    this.addCommand(meteo.backCommand);
    this.setCommandListener(this);
    Image icon = null;
    try {
      // Loaded only to read its height for the icon row.
      icon = Image.createImage("/n.png");
    } catch (Exception e) {
    }
    iconHeight = icon.getHeight();
    xOffset = 2;
    this.repaint();
  }// WeatherCanvas

  /**
   * Layout from the top is the time, then optional station lines, then one icon row at rowGap.
   * Cloud, coverage and visibility icons fill that row left to right, and label/value text rows
   * follow below it. unitSystem 0 shows metric units and 1 shows imperial units.
   */
  @Override
  public void paint(Graphics g) {
    Font stdFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    g.setFont(stdFont);
    // Rows are spaced two pixels tighter than the font height.
    int stdLineHeight = stdFont.getHeight() - 2;
    int lineGap = 0;
    g.setColor(255, 255, 255);
    // Clears the whole canvas to white first, because a Canvas must paint every pixel and would
    // otherwise show what was drawn before.
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.setColor(0, 0, 0);
    // Without an observation only "No data" is drawn, below.
    if (observation != null) {
      g.drawString(observation.getTime() + "z (UTC)", 0, lineGap,
          Graphics.LEFT | Graphics.TOP);
      lineGap += stdLineHeight;
      if (observation.getStationName() != null) {
        g.drawString(meteo.stationLabel, 0, lineGap, Graphics.LEFT | Graphics.TOP);
        lineGap += stdLineHeight;
        g.drawString(meteo.stationName.trim(), 0, lineGap, Graphics.LEFT
            | Graphics.TOP);
        lineGap += stdLineHeight;
      }// if
    }
    // rowGap fixes the y of the icon row just under the header; lineGap then skips iconHeight so
    // the text rows start below the icons drawn later.
    int rowGap = lineGap;
    // Reset on each paint so repeated repaints do not keep pushing the icons to the right; it
    // overrides the 2 set in the constructor.
    xOffset = 0;
    // nariši 1 izpraznjeno vrstico
    g.drawString(" ", 0, lineGap, Graphics.LEFT | Graphics.TOP);
    lineGap += iconHeight; // prostor za ikone oblakov

    String offsetText = meteo.pressureLabel; // Poravnava vrednosti za oznakami
    // Every value is drawn from this x, the width of the pressure label, so the value column lines
    // up on one edge.
    int xIconOffset = stdFont.stringWidth(offsetText);
    if (observation != null && meteo.fieldCount > 0) {
      // izpiši Temperature kot prvo
      if (observation.getTemperature() != null) {
        g.drawString(meteo.temperatureLabel, 0, lineGap, Graphics.LEFT | Graphics.TOP);
        String temperature = observation.getTemperature();
        String fahrText = "";
        if (meteo.unitSystem == 1) {
          // Multiplies by 1.8, then adds 32 in tenths of a degree, and multiplyScaled puts the
          // point back: M01 gives a product of -1.8, which is -18 + 320 = 302 tenths, 30.2.
          fahrText = meteo.multiplyScaled(temperature, "1.8", 1); 
          // temperatura * 1,8 (float)
          // pretvorba v °F in upoštevanje decimalnih mest
          fahrText = meteo.multiplyScaled(String.valueOf(meteo.parseScaled(fahrText, 1) + 320), "0.1", 1);
          temperature = fahrText + "° F";
        } else temperature += "° C";
        g.drawString(": " + temperature, xIconOffset, lineGap, Graphics.LEFT
            | Graphics.TOP);
        lineGap += stdLineHeight;
      }// if

      if (observation.getPressure() != null
          && observation.getPressureUnit() != null) {
        // A raw 2992 with unit inHg reads 29.92 inHg in imperial (times 0.01) and about 1013.2 hPa
        // in metric (times 0.33864); a raw 1013 hPa becomes about 29.91 inHg (times 0.02953).
        // Metric leaves hPa unchanged.
        String pressure = observation.getPressure();
        String pressureUnit = observation.getPressureUnit();
        // Pretvorba tlaka
        if (meteo.unitSystem == 0 && pressureUnit.equals("inHg")) {
          pressure = meteo.multiplyScaled(pressure, "0.33864", 5); // pretvori
                                                            // tlak v hPa
          pressureUnit = "hPa";
        } else if (meteo.unitSystem == 1) {
          if (pressureUnit.equals("hPa")) {
            pressure = meteo.multiplyScaled(pressure, "0.02953", 5); // pretvori
                                                              // tlak v inHg
            pressureUnit = "inHg";
          } else pressure = meteo.multiplyScaled(pressure, "0.01", 2);
        }
        g.drawString(meteo.pressureLabel, 0, lineGap, Graphics.LEFT | Graphics.TOP);
        g.drawString(": " + pressure + " " + pressureUnit, xIconOffset,
            lineGap, Graphics.LEFT | Graphics.TOP);
        lineGap += stdLineHeight;
      }

      String marker="";
      // 10 km and 6.2 SM are the same distance in the two unit systems; while this flag is set,
      // the visibility and ceiling rows below are skipped.
      if (observation.visibilityAboveMax) { // preveri, če je prekoračena max.
                                            // vidljivost
        g.drawString(meteo.visibilityLabel, 0, lineGap, Graphics.LEFT | Graphics.TOP);
        if (meteo.unitSystem == 0) {
          g.drawString(": > 10 km", xIconOffset, lineGap, Graphics.LEFT
              | Graphics.TOP);
        } else g.drawString(": > 6.2 SM", xIconOffset, lineGap,
            Graphics.LEFT | Graphics.TOP);
        lineGap += stdLineHeight;

      } else {
        if (observation.getVisibility() != null
            && observation.getVisibilityUnit() != null) {
          String visText = observation.getVisibility();
          String visUnit = observation.getVisibilityUnit();
          marker = "";
          // A leading < or > is cut off before conversion and put back with spaces around it, so
          // ">5" in km under metric becomes " > 5 km". When both signs appear, the > check runs
          // last and its marker wins.
          int markerIndex = visText.indexOf("<");
          if (markerIndex > -1) {
            visText = visText.substring(markerIndex + 1);
            marker = " < ";
          }
          markerIndex = visText.indexOf(">");
          if (markerIndex > -1) {
            visText = visText.substring(markerIndex + 1);
            marker = " > ";
          }
          visText = marker + convertUnit(visText.trim(), visUnit);
          g.drawString(meteo.visibilityLabel, 0, lineGap, Graphics.LEFT
              | Graphics.TOP);
          g.drawString(": " + visText, xIconOffset, lineGap, Graphics.LEFT
              | Graphics.TOP);
          lineGap += stdLineHeight;
        }
        if (observation.getCeiling() != null
            && observation.getCeilingDirection() != null) {
          // The ceiling value is always treated as metres, so in imperial units it becomes SM or
          // ft by convertUnit's rules.
          String ceiling = convertUnit(observation.getCeiling(), "m");
          g.drawString(meteo.visibilityLabel, 0, lineGap, Graphics.LEFT
              | Graphics.TOP);
          g.drawString(": " + ceiling + " in direction "
              + observation.getCeilingDirection(), xIconOffset, lineGap, Graphics.LEFT
              | Graphics.TOP);
          lineGap += stdLineHeight;
        } else if (observation.hasUnlimitedCeiling()) {
          g.drawString(meteo.ceilingUnlimitedLabel, 0, lineGap, Graphics.LEFT
              | Graphics.TOP);
          lineGap += stdLineHeight;
        }
      }// if
      if (observation.getWindSpeed() != null
          && observation.getWindSpeedUnit() != null) {
        // parseScaled with 2 decimals gives hundredths, so a speed of 0 skips the whole wind
        // block, gusts included.
        if (meteo.parseScaled(observation.getWindSpeed(), 2) > 0) {
          // Metric turns knots into m/s (times 0.52) and leaves m/s and km/h as they are; imperial
          // turns m/s (times 1.94) or km/h (times 0.54) into knots. For example, 10 knots reads
          // about 5.2 m/s in metric.
          String windText = observation.getWindSpeed();
          String windUnit = observation.getWindSpeedUnit();
          // Pretvorba vetra
          if (meteo.unitSystem == 0 && windUnit.equals("knots")) {
            windText = meteo.multiplyScaled(windText, "0.52", 2); // pretvori
                                                            // Veter v m/s
            windUnit = "m/s";
          } else if (meteo.unitSystem == 1) {
            if (windUnit.equals("m/s")) {
              windText = meteo.multiplyScaled(windText, "1.94", 2); // pretvori
                                                             // Veter v
                                                             // knots=nm/h
              windUnit = "knots";
            } else if (windUnit.equals("km/h")) {
              windText = meteo.multiplyScaled(windText, "0.54", 2); // pretvori
                                                             // Veter v
                                                             // knots=nm/h
              windUnit = "knots";
            }
          }// else
          // Label, speed, unit and a trailing slash share one line; the direction icons are placed
          // right after its pixel width plus 2.
          windText = meteo.windLabel + windText + " " + windUnit + " /";
          g.drawString(windText, 0, lineGap, Graphics.LEFT | Graphics.TOP);
          int xWindIconGap = 0;
          if (observation.hasWindRange()) { // variable wind
            Image windRangeIcon = null;
            xWindIconGap = stdFont.stringWidth(windText) + 2;
            // With both bounds of the variable wind, the from and to arrows are drawn side by side
            // with " / " between them, and the row advances by the arrow's height instead of a
            // text line.
            if ((observation.getWindRangeFrom() != null)
                && (observation.getWindRangeTo() != null)) {// smerni
                                                            // vetrovni
                                                            // koti
                                                            // na
                                                            // zaslonu
              try {
                windRangeIcon = Image.createImage("/"
                    + toCompassPoint((int) meteo.parseScaled(observation.getWindRangeFrom(), 2))+ ".png");
              } catch (Exception e) {
                windRangeIcon = null;
              }
              g.drawImage(windRangeIcon, xWindIconGap, lineGap, Graphics.LEFT | Graphics.TOP);
              xWindIconGap = xWindIconGap + windRangeIcon.getWidth() + 2;
              g.drawString(" / ", xWindIconGap, lineGap, Graphics.LEFT | Graphics.TOP);
              xWindIconGap = xWindIconGap + stdFont.stringWidth(" / ") + 2;
              try {
                windRangeIcon = Image.createImage("/"
                    + toCompassPoint((int) meteo.parseScaled(observation.getWindRangeTo(), 2))+ ".png");
              } catch (Exception e) {
                windRangeIcon = null;
              }
              g
                  .drawImage(windRangeIcon, xWindIconGap, lineGap,
                      Graphics.LEFT | Graphics.TOP);
              lineGap += windRangeIcon.getHeight();
            } else { // izpiši tekst Variable wind direction
              // Without the bounds, only the variable wind text follows the speed.
              g.drawString(meteo.variableWindLabel, xWindIconGap, lineGap,
                  Graphics.LEFT | Graphics.TOP);
              lineGap += stdLineHeight;
            }// else

          } else if (observation.getWindDirection() != null) {// single wind
                                                              // direction
            Image windDirection = null;
            // izpiši ikono smerni veter
            try {
              // The direction is parsed to hundredths of a degree for toCompassPoint, so "270"
              // gives 27000 and loads "/w.png".
              windDirection = Image.createImage("/"
                  + toCompassPoint((int) meteo.parseScaled(observation.getWindDirection(), 2))
                  + ".png");
            } catch (Exception e) {
            }
            xWindIconGap = stdFont.stringWidth(windText) + 2;
            g.drawImage(windDirection, xWindIconGap, lineGap, Graphics.LEFT
                | Graphics.TOP);
            lineGap += windDirection.getHeight();
          }

          // izpiši Hitrost sunkov vetra
          if (observation.getWindGust() != null
              && observation.getWindSpeedUnit() != null) {
            // Gusts reuse the wind speed unit and the same conversion factors as the speed above.
            String gustText = observation.getWindGust();
            String gustUnit = observation.getWindSpeedUnit();
            if (meteo.unitSystem == 0 && gustUnit.equals("knots")) {
              gustText = meteo.multiplyScaled(gustText, "0.52", 2); // pretvori 
                                                               // Sunke v m/s
              gustUnit = "m/s";
            } else if (meteo.unitSystem == 1) {
              if (gustUnit.equals("m/s")) { // pretvori Sunke v knots
                gustText = meteo.multiplyScaled(gustText, "1.94", 2);
                gustUnit = "knots";
              } else if (gustUnit.equals("km/h")) { // pretvori Sunke v
                                                    // knots=nautical miles
                                                    // per h
                gustText = meteo.multiplyScaled(gustText, "0.54", 2);
                gustUnit = "knots";
              }
            }// else
            
            g.drawString(meteo.gustLabel, 0, lineGap, Graphics.LEFT
                | Graphics.TOP);
            g.drawString(": " + gustText + " " + gustUnit, xIconOffset,
                lineGap, Graphics.LEFT | Graphics.TOP);
            lineGap += stdLineHeight;
          }// if sunki vetra in wind speed unit
        }// if wind!=0,00
      } // if hitrost vetra

      if (observation.getClouds() != null) {
        Image cloudImage = null;
        // Each cloud with an icon goes into the icon row; one without an icon is written as a text
        // line under the other rows.
        for (int i = 0; i < observation.getClouds().size(); i++) {
          cloudImage = observation.getCloud(i).getIcon();
          if (cloudImage != null) {
            g.drawImage(cloudImage, xOffset, rowGap, Graphics.LEFT
                | Graphics.TOP);
            xOffset = xOffset + cloudImage.getWidth() + 1;
          } else {
            g.drawString(observation.getCloud(i).getText(), 0, lineGap,
                Graphics.LEFT | Graphics.TOP);
            lineGap += stdLineHeight;
          }
        } // for
      }// clouds
      if (observation.getLayers() != null) {
        // izpiši največjo moč oblaka, če obstaja
        int coverNumeric = 0;
        // Only the largest coverage among all layers is shown, as one icon.
        for (int layers = 0; layers < observation.getLayers().size(); layers++) {
          if (coverNumeric < observation.getLayer(layers).getCoverage()) {
            coverNumeric = observation.getLayer(layers).getCoverage();
          }
        }// for
        if (coverNumeric > 0) { // obstaja vsaj ena moč oblakov
          Image skyCoverage = null;
          String coverImage = "";
          // Coverage above 8 loads "/nad80.png"; values 1 to 8 build the name from the number, so
          // 3 loads "/do30.png".
          if (coverNumeric > 8) {
            coverImage = "/nad80.png"; 
          } else coverImage = "/do" + String.valueOf(coverNumeric) + "0.png";
          try {
            skyCoverage = Image.createImage(coverImage);
          } catch (Exception e) {
          }
          if (skyCoverage != null) {
            g.drawImage(skyCoverage, xOffset, rowGap, Graphics.LEFT
                | Graphics.TOP);
            xOffset = xOffset + skyCoverage.getWidth() + 1;
          }
        }
      } // layers

      if (observation.visibilityAboveMax) { // prekoračena max. vidljivost
        Image visImage=null;
        try {
          // Appended after the cloud and coverage icons in the same row.
          visImage = Image.createImage("/do10.png");
        } catch (Exception e) {
        }
        g.drawImage(visImage, xOffset, rowGap, Graphics.LEFT | Graphics.TOP);
        xOffset = xOffset + visImage.getWidth() + 1;
      }
    } else g.drawString("No data", 0, lineGap, Graphics.LEFT | Graphics.TOP);
  }//paint

  public void commandAction(Command c, Displayable arg1) {
    if (c == meteo.backCommand) {// Nazaj
      // Returns to the detail options for the current meteo.location.
      meteo.showDetailOptions(meteo.location);
    }
  }

  /**
   * Maps a direction in hundredths of a degree to one of 16 compass point names used as image file
   * names. Each sector is 2250 wide and centred on its point, so 1125 still gives "n" and 1126
   * gives "nne". Both ends of the circle map to "n", and a value below 0 or above 36000 gives an
   * empty name.
   */
  private String toCompassPoint(int iSmerVetra) {
    String sWindArroy = "";
    if ((iSmerVetra >= 0) && (iSmerVetra <= 1125))
      sWindArroy = "n";
    else if ((iSmerVetra > 1125) && (iSmerVetra <= 3375))
      sWindArroy = "nne";
    else if ((iSmerVetra > 3375) && (iSmerVetra <= 5625))
      sWindArroy = "ne";
    else if ((iSmerVetra > 5625) && (iSmerVetra <= 7875))
      sWindArroy = "ene";
    else if ((iSmerVetra > 7875) && (iSmerVetra <= 10125))
      sWindArroy = "e";
    else if ((iSmerVetra > 10125) && (iSmerVetra <= 12375))
      sWindArroy = "ese";
    else if ((iSmerVetra > 12375) && (iSmerVetra <= 14625))
      sWindArroy = "se";
    else if ((iSmerVetra > 14625) && (iSmerVetra <= 16875))
      sWindArroy = "sse";
    else if ((iSmerVetra > 16875) && (iSmerVetra <= 19125))
      sWindArroy = "s";
    else if ((iSmerVetra > 19125) && (iSmerVetra <= 21375))
      sWindArroy = "ssw";
    else if ((iSmerVetra > 21375) && (iSmerVetra <= 23625))
      sWindArroy = "sw";
    else if ((iSmerVetra > 23625) && (iSmerVetra <= 25875))
      sWindArroy = "wsw";
    else if ((iSmerVetra > 25875) && (iSmerVetra <= 28125))
      sWindArroy = "w";

    else if ((iSmerVetra > 28125) && (iSmerVetra <= 30375))
      sWindArroy = "wnw";
    else if ((iSmerVetra > 30375) && (iSmerVetra <= 32625))
      sWindArroy = "nw";
    else if ((iSmerVetra > 32625) && (iSmerVetra <= 34875))
      sWindArroy = "nnw";
    else if ((iSmerVetra > 34875) && (iSmerVetra <= 36000))
      sWindArroy = "n";
    return sWindArroy;
  }// toCompassPoint

  // pretvori vidljivost med km, m, SM in ft glede na izbrani sistem enot
  private String convertUnit(String visText, String visUnit) {
    // Pretvorba vidljivosti
    if (meteo.unitSystem == 0 && visUnit.equals("SM")) {
      // Metric converts only SM to km and imperial converts only km and m; any other unit passes
      // through with its name appended, so "9999" m in metric returns "9999 m".
      visText = meteo.multiplyScaled(visText, "1.609", 3); // pretvori vidljivost v km
      visUnit = "km";
    } else if (meteo.unitSystem == 1) {
      if (visUnit.equals("km")) {
        visText = meteo.multiplyScaled(visText, "0.6214", 4); // pretvori vidljivost v SM
        visUnit = "SM";
      } else if (visUnit.equals("m")) {
        // Below one statute mile the value is given in feet, from the metres: 800 m gives 0.4 SM,
        // and 800 × 3.2808 is about 2625 ft.
        String visMetres = visText;
        visText = meteo.multiplyScaled(visText, "0.0006214", 7); // pretvori vidljivost v SM
        visUnit = "SM";
        // The whole-mile part decides between SM and ft: 2000 m gives 1.2428 SM, whose whole part
        // 1 keeps SM.
        int wholeMiles = 0;
        if (visText.indexOf('.') != -1) {// celo pred decimalno piko
          wholeMiles = Integer.valueOf(visText.substring(0, visText
                .indexOf('.')));
        } else wholeMiles = Integer.valueOf(visText);
        if (wholeMiles == 0) { // Konvertiraj v ft
          visText = meteo.multiplyScaled(visMetres, "3.2808", 4);
          visUnit = "ft";
        }
      }
    }
    visText = visText + " " + visUnit;
    return visText;
  }// convertUnit
}
