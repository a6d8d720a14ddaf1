/*
 * Draws a scrollable table of forecast entries, one column per entry three hours apart, with rows
 * for wind speed, wind direction, temperature, relative humidity, precipitation and cloud cover.
 * The constructor splits each colon-separated entry into fields with parseRows and then shows the
 * canvas. The first paint measures how many columns fit the screen width and stores that count in
 * rowStep, and keyPressed moves the firstRow..lastRow window by that step. Speed and temperature
 * cells get a background colour from colorFor, precipitation and cloud cover become icons chosen
 * by iconPath, and the midlet's unitSystem switches labels and values to knots and Fahrenheit.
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

public class ForecastCanvas extends Canvas implements CommandListener {

    private Display display;
    private Meteo midlet;
    /**
     * Number of forecast entries, fixed at construction; it bounds every column index.
     */
    private int entryCount;
    private String[] forecastLines;
    private String timestamp;
    private String location;
    /**
     * One array of six fields per entry, indexed as listed in parseRows; the constructor fills it
     * before the first paint reads it.
     */
    private String[][] rows = null;
    /**
     * Window of columns shown: firstRow inclusive to lastRow exclusive, moved by keyPressed once
     * the first paint has set rowStep.
     */
    private int firstRow;
    private int lastRow;
    /**
     * Height of /n.png, used as the vertical advance after the speed label.
     */
    private int iconHeight;
    /**
     * 0 until the first paint has measured rowStep, then 1, so the width measurement runs only
     * once.
     */
    private int layoutDone;
    /**
     * Columns per page, counted by paint from the display width; paging in keyPressed moves by
     * this amount.
     */
    private int rowStep;

    ForecastCanvas(Display display, Meteo midlet,
                   String[] forecastLines, String timestamp, String location) {

        this.display = display;
        this.midlet = midlet;
        this.forecastLines = forecastLines;
        this.entryCount = forecastLines.length;
        this.timestamp = timestamp;
        this.location = location;

        // Add "Back" command
        this.addCommand(midlet.backCommand);

        // add the listener for all commands
        this.setCommandListener(this);

        Image icon = null;
        try {
            icon = Image.createImage("/n.png");
        } catch (Exception e) {
        }
        // The icon is loaded only for its height; if loading fails, icon stays null and getHeight
        // throws.
        iconHeight = icon.getHeight();

        firstRow = 0;
        // Provisional value; the first paint recomputes lastRow from rowStep.
        lastRow = 2;
        layoutDone = 0;
        rowStep = 0;

        this.parseRows();

        // put the GUI on display, once the rows and the layout's starting values are set
        display.setCurrent(this);

        repaint();
    }

    /**
     * Draws the header lines and a column of row labels on the left, then one column per entry
     * from firstRow to lastRow - 1, each cell right-aligned under its hour header.
     */
    public void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        g.setFont(font);

        // Lines are packed two pixels tighter than the font height.
        int lineheight = font.getHeight() - 2;
        int row_x;
        int row_x_shift;
        int row_x_shift_extra;
        int p_width;
        int hour_width;
        int row_y = 0;
        int header_y;
        String hour;
        String temp_timestamp = "";


        if (layoutDone == 0) {

            int displayWidth = this.getWidth();

            String testString = "Cloud %: +33h";
            int k = 1;

            // Each pass checks the current string, allowing 2 pixels per column for gaps, and then
            // adds one more '+33h'. With 8-pixel characters on a 176-pixel screen, widths 106, 140
            // and 174 fit and 208 does not, so rowStep ends at 3; if even one column does not fit,
            // rowStep stays 0.
            while (font.stringWidth(testString) + 2 * k < displayWidth) {
                testString = testString + "+33h";
                k++;
                rowStep++;
            }

            // lastRow is exclusive; the visible columns are firstRow up to lastRow - 1, and no
            // more than there are entries.
            lastRow = Math.min(firstRow + rowStep, entryCount);

            layoutDone = 1;
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0x000000);

        row_x = 0;
        row_x_shift_extra = 0;
        row_y = 0;

        // Location and labels
        g.drawString(location.substring(0, location.indexOf(":")), row_x,
                row_y, Graphics.TOP | Graphics.LEFT);

        // The timestamp needs at least ten characters: characters 0-3, 4-5 and 6-7 are joined with
        // dashes and 8-9 give the hour in UTC. The location line above shows only the text before
        // its first ':', so that colon must be present.
        temp_timestamp = timestamp.substring(0, 4) + "-"
                + timestamp.substring(4, 6) + "-" + timestamp.substring(6, 8)
                + " at " + timestamp.substring(8, 10) + "z (UTC)";

        row_y = row_y + lineheight;

        g.drawString(temp_timestamp, row_x, row_y, Graphics.TOP | Graphics.LEFT);
        row_y = row_y + lineheight;

        // Hour headers of the columns go on this line
        header_y = row_y;

        // A blank string keeps the label column empty on the hour-header line.
        g.drawString(" ", row_x, row_y, Graphics.TOP | Graphics.LEFT);
        row_y = row_y + lineheight;

        if (midlet.unitSystem == 0) {
            g.drawString("Sp. m/s:", row_x, row_y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("Sp. kn :", row_x, row_y, Graphics.TOP | Graphics.LEFT);
        }

        // The speed label advances by the icon height instead of a text line.
        row_y = row_y + iconHeight;

        g.drawString("Direct.:", row_x, row_y, Graphics.TOP | Graphics.LEFT);
        row_y = row_y + lineheight;

        if (midlet.unitSystem == 0) {
            g.drawString("Tmp. \u00b0C:", row_x, row_y, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            g.drawString("Tmp. \u00b0F:", row_x, row_y, Graphics.TOP
                    | Graphics.LEFT);
        }
        row_y = row_y + lineheight;

        g.drawString("RH %   :", row_x, row_y, Graphics.TOP | Graphics.LEFT);
        row_y = row_y + lineheight;

        g.drawString("Precip.:", row_x, row_y, Graphics.TOP | Graphics.LEFT);
        row_y = row_y + lineheight;

        g.drawString("Cloud. :", row_x, row_y, Graphics.TOP | Graphics.LEFT);
        // end labels

        row_y = header_y;
        // The first column starts just right of the label text; later columns start from the
        // previous column's right edge, which is set at the end of the loop.
        row_x_shift = font.stringWidth("Cloud %:");

        for (int ii = firstRow; ii < lastRow; ii++) {
            row_x = row_x_shift + 2
                + row_x_shift_extra;

            // Entries are three hours apart: ii = 2 gives '+06h', and ii = 5 gives '+15h'.
            hour = ii * 3 + "";

            if (ii * 3 < 10) {
                hour = "+0" + hour;
            } else {
                hour = "+" + hour;
            }
            hour = hour + "h";
            p_width = font.stringWidth(hour);
            // Every cell in the column is as wide as its hour header and is right-aligned at row_x
            // + p_width.
            hour_width = p_width;

            // Draw header
            g.drawString(hour, row_x + p_width, row_y, Graphics.TOP
                    | Graphics.RIGHT);
            row_y = row_y + lineheight;

            for (int j = 0; j < 6; j++) {
                String text = rows[ii][j];

                if (j == 0 || j == 2) { // Wind speed and temperature, colored by value
                    if (!text.equals("N/A")) {
                        // The colour is taken from the metric value before any unit conversion, so
                        // colorFor's bands stay in m/s and degrees Celsius.
                        g.setColor(colorFor(text, j));
                    } else {
                        // 'N/A' gets a plain white cell.
                        g.setColor(0xFFFFFF);
                    }

                    // Convert speed to knots and deg C to F
                    if (midlet.unitSystem == 1) {
                        // Temperature goes through F = C × 1.8 + 32, and speed is multiplied by
                        // 0.54 for knots.
                        if (j == 2) {
                            String temp_F = midlet.multiplyScaled(text,
                                    "1.8", 1);

                            // Adds 32 in tenths of a degree, and multiplyScaled puts the point
                            // back: a product of "-6.6" is -66 + 320 = 254 tenths, "25.4", and
                            // one of "36" becomes "68".
                            temp_F = midlet.multiplyScaled(String.valueOf(
                                    midlet.parseScaled(temp_F, 1) + 320), "0.1", 1);

                            text = temp_F;

                        } else {
                            // Speed to knots
                            text = midlet.multiplyScaled(text, "0.54", 2);
                        }
                    }

                    // The cell background is filled with the chosen colour first, and then the
                    // text is drawn over it in black.
                    g.fillRect(row_x, row_y, hour_width, lineheight);
                    g.setColor(0x000000);
                    g.drawString(text, row_x + p_width, row_y, Graphics.TOP
                            | Graphics.RIGHT);

                    row_y = row_y + lineheight;

                } else if (j == 1) { // Wind direction
                    g.setColor(0xFFFFFF);
                    g.fillRect(row_x, row_y, hour_width, lineheight);
                    g.setColor(0x000000);

                    Image wd_img = null;
                    try {
                        // The direction value names the image file directly, so each direction
                        // string needs a matching '/<value>.png' resource. The row advances by
                        // that image's height rather than by a text line.
                        wd_img = Image.createImage("/" + rows[ii][j] + ".png");
                    } catch (Exception e) {
                    }
                    g.drawImage(wd_img, row_x + p_width, row_y, Graphics.TOP
                            | Graphics.RIGHT);
                    row_y = row_y + wd_img.getHeight();

                } else if (j == 4 || j == 5) { // Precip and Cloud cover icon
                    g.setColor(0xFFFFFF);
                    g.fillRect(row_x, row_y, hour_width, lineheight);
                    g.setColor(0x000000);
                    Image img = null;

                    // Precipitation and cloud cover are drawn as icons chosen by value bands, not
                    // as numbers.
                    String image_name = iconPath(text, j);

                    try {
                        img = Image.createImage(image_name);
                    } catch (Exception e) {
                    }
                    g.drawImage(img, row_x + p_width, row_y, Graphics.TOP
                            | Graphics.RIGHT);
                    row_y = row_y + img.getHeight();

                } else {
                    // Field 3, relative humidity, is drawn as plain text on white.
                    g.setColor(0xFFFFFF);
                    g.fillRect(row_x, row_y, hour_width, lineheight);
                    g.setColor(0x000000);
                    g.drawString(text, row_x + p_width, row_y, Graphics.TOP
                            | Graphics.RIGHT);
                    row_y = row_y + lineheight;
                }
            }

            row_y = header_y;
            // The next column starts 2 pixels past this column's right edge.
            row_x_shift = row_x + 2 + hour_width;
            row_x_shift_extra = 0;
        }
    }

    // Handle command events
    public void commandAction(Command c, Displayable d) {
        // Any command, here only Back, returns to the detail options for the midlet's current
        // location.
        midlet.showDetailOptions(midlet.location);
    }

    /**
     * Splits each entry at its first five ':' characters into fields 0 to 4 and keeps the rest as
     * field 5, so '5.2:N:12.3:80:0.4:35' gives six strings. An entry with fewer than five colons
     * makes charAt run past the end and throw StringIndexOutOfBoundsException.
     */
    public void parseRows() {

        /*
         * 0 - wind speed, 1 - wind direction, 2 - temperature, 3 - relative
         * humidity, 4 - precip, 5 - cloud cover
         */
        rows = new String[forecastLines.length][6];

        int i = 0, j = 0, ii = 0;
        String curr_data = "";

        // Parse data
        for (i = 0; i < entryCount; i++) {
            curr_data = forecastLines[i];

            for (ii = 0; ii < 5; ii++) {
                int x = 0;
                // Finds the next colon; the characters before it become the field, and the string
                // is cut just after it.
                for (x = 0; curr_data.charAt(x) != ':'; x++);
                String col_temp = "";
                for (int y = 0; y < x; y++) {
                    col_temp = col_temp + curr_data.charAt(y);
                }
                rows[i][j++] = col_temp;
                curr_data = curr_data.substring(x + 1);
            }
            rows[i][j] = curr_data;
            // j indexes the field within an entry and restarts at 0 for each entry.
            j = 0;
        }
    }

    /**
     * RIGHT pages forward by rowStep and clamps to the entries. With 8 entries and rowStep 3, the
     * window goes 0-3, 3-6 and 6-8; one more press sets firstRow 8 and lastRow 11, which clamp to
     * 7 and 8 and leave the last column alone. LEFT from 3-6 returns to 0-3.
     */
    protected void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == Canvas.RIGHT) {
            firstRow = lastRow;
            lastRow = firstRow + rowStep;

            while (firstRow >= entryCount) {
                firstRow--;
            }
            while (lastRow > entryCount) {
                lastRow--;
            }

            repaint();
        } else if (getGameAction(keyCode) == Canvas.LEFT) {
            // Pages back by rowStep. When this goes below zero, the page restarts at 0 with a full
            // rowStep width, or all entries if there are fewer.
            lastRow = firstRow;
            firstRow = lastRow - rowStep;

            while (firstRow < 0) {
                firstRow++;
                lastRow = Math.min(firstRow + rowStep, entryCount);
            }

            repaint();
        }
    }

    /**
     * Turns the value into tenths by dropping the decimal point or appending a 0, so '-6.6' gives
     * -66 and '12' gives 120, and then picks a colour band. Temperature (field 2) runs from
     * 0xff66ff at -20.0 or below to 0xcc0033 above 40.0, and -66 lands in the -10.0 to -5.0 band,
     * 0x0099ff. Wind speed (field 0) is white below 3.4 and 0xcc0033 above 32.7, and any other
     * field gets a grey per 10.0 step. Non-numeric text throws NumberFormatException, and paint
     * checks for 'N/A' before calling.
     */
    private int colorFor(String v, int field) {
        int pr = 0;

        String str;
        if (v.indexOf('.') > 0) {
            str = v.substring(0, v.indexOf('.')) + v.substring(v.indexOf('.') + 1);
        } else {
            str = v + "0";
        }

        pr = Integer.parseInt(str);

        int retval = 0xffffff;

        if (field == 2) {
            if (pr <= -200) {
                retval = 0xff66ff;
            } else if (pr > -200 && pr <= -150) {
                retval = 0x9966cc;
            } else if (pr > -150 && pr <= -100) {
                retval = 0x0000ff;
            } else if (pr > -100 && pr <= -50) {
                retval = 0x0099ff;
            } else if (pr > -50 && pr <= 0) {
                retval = 0x00ffff;
            } else if (pr > 0 && pr <= 50) {
                retval = 0x33ffcc;
            } else if (pr > 50 && pr <= 100) {
                retval = 0x66ff66;
            } else if (pr > 100 && pr <= 150) {
                retval = 0x99ff33;
            } else if (pr > 150 && pr <= 200) {
                retval = 0xcccc00;
            } else if (pr > 200 && pr <= 250) {
                retval = 0xffcc00;
            } else if (pr > 250 && pr <= 300) {
                retval = 0xff9933;
            } else if (pr > 300 && pr <= 400) {
                retval = 0xff6633;
            } else if (pr > 400) {
                retval = 0xcc0033;
            }
        } else if (field == 0) {
            if (pr < 34) {
                retval = 0xffffff;
            } else if (pr >= 34 && pr <= 55) {
                retval = 0x66ff66;
            } else if (pr > 55 && pr <= 80) {
                retval = 0x99ff33;
            } else if (pr > 80 && pr <= 108) {
                retval = 0xcccc00;
            } else if (pr > 108 && pr <= 172) {
                retval = 0xffcc00;
            } else if (pr > 172 && pr <= 245) {
                retval = 0xff9933;
            } else if (pr > 245 && pr <= 327) {
                retval = 0xff6633;
            } else if (pr > 327) {
                retval = 0xcc0033;
            }
        } else {
            if (pr < 100) {
                retval = 0xf6f6f6;
            } else if (pr >= 100 && pr < 200) {
                retval = 0xf7f7f7;
            } else if (pr >= 200 && pr < 300) {
                retval = 0xeeeeee;
            } else if (pr >= 300 && pr < 400) {
                retval = 0xe7e7e7;
            } else if (pr >= 400 && pr < 500) {
                retval = 0xdddddd;
            } else if (pr >= 500 && pr < 600) {
                retval = 0xd7d7d7;
            } else if (pr >= 600 && pr < 700) {
                retval = 0xcccccc;
            } else if (pr >= 700 && pr < 800) {
                retval = 0xc7c7c7;
            } else if (pr >= 800 && pr < 900) {
                retval = 0xbbbbbb;
            } else if (pr >= 900) {
                retval = 0xb7b7b7;
            }
        }
        return retval;
    }

    /**
     * Uses the same tenths conversion and counts 'N/A' as 0. Precipitation (field 4) maps values
     * below 1.0, below 3.0, below 5.0 and 5.0 or more to four icons. Cloud cover (field 5) bands
     * percentages, also in tenths, at 10, 30, 50 and 80, so '45' gives 450 and '/do50.png'. Any
     * other field returns an empty path.
     */
    private String iconPath(String value, int field) {
        String path = "";
        String temp = "";

        if (value.equals("N/A")) {
            temp = "0";
        } else if (value.indexOf('.') > 0) {
            temp = value.substring(0, value.indexOf('.'))
                    + value.substring(value.indexOf('.') + 1);
        } else {
            temp = value + "0";
        }

        int temp_num = Integer.parseInt(temp);

        if (field == 4) {
            if (temp_num < 10) {
                path = "/prazno.png";
            } else if (temp_num >= 10 && temp_num < 30) {
                path = "/rahlo.png";
            } else if (temp_num >= 30 && temp_num < 50) {
                path = "/zmerno.png";
            } else if (temp_num >= 50) {
                path = "/mocno.png";
            }
        }

        if (field == 5) // *10 to be able to handle real cloud pct values
        {
            if (temp_num <= 100) {
                path = "/do10.png";
            } else if (temp_num > 100 && temp_num <= 300) {
                path = "/do30.png";
            } else if (temp_num > 300 && temp_num <= 500) {
                path = "/do50.png";
            } else if (temp_num > 500 && temp_num <= 800) {
                path = "/do80.png";
            } else if (temp_num > 800) {
                path = "/nad80.png";
            }
        }
        return path;
    }
}
