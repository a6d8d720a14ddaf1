/*
 * Shows one of five map images centred on the screen, outlines a grid of cells over it in blue,
 * and marks the chosen cell with a thicker green border. The constructor picks the map, and the
 * first selected cell, from the region code it is given. keyPressed moves the selection with the
 * direction keys, wrapping around the grid, and then asks for a repaint. paint reads the same
 * region and selection fields to decide which grid and which highlight to draw. releaseImage drops
 * the map, after which paint only clears the screen.
 */
package com.selralio.Meteo;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas whose layout depends only on the region fixed at construction; selection is
 * the only state that changes while it is shown.
 */
class AdriaRegionCanvas extends Canvas {

    /**
     * Region codes accepted by the constructor; any other value matches no case there, so no map
     * is loaded and selection stays 0.
     */
    public static final int REGION_ISTRA = 0;
    public static final int REGION_KOPER = 1;
    public static final int REGION_KVARNER = 2;
    public static final int REGION_JADRAN = 3;
    public static final int REGION_SLOVENIJA = 4;


    /**
     * Koper cell codes run row by row from 11 to 19, so (code - 11) % 3 gives the column (0 to 2)
     * and (code - 11) / 3 gives the row; keyPressed relies on this ordering.
     */
    public static final int KOPER_TOP_LEFT = 11;
    public static final int KOPER_TOP_MIDDLE = 12;
    public static final int KOPER_TOP_RIGHT = 13;
    public static final int KOPER_MIDDLE_LEFT = 14;
    public static final int KOPER_MIDDLE_MIDDLE = 15;
    public static final int KOPER_MIDDLE_RIGHT = 16;
    public static final int KOPER_BOTTOM_LEFT = 17;
    public static final int KOPER_BOTTOM_MIDDLE = 18;
    public static final int KOPER_BOTTOM_RIGHT = 19;

    /**
     * Kvarner codes use the same 3 by 3 row-by-row layout from 21 to 29; paint draws them with the
     * Koper geometry.
     */
    public static final int KVARNER_TOP_LEFT = 21;
    public static final int KVARNER_TOP_MIDDLE = 22;
    public static final int KVARNER_TOP_RIGHT = 23;
    public static final int KVARNER_MIDDLE_LEFT = 24;
    public static final int KVARNER_MIDDLE_MIDDLE = 25;
    public static final int KVARNER_MIDDLE_RIGHT = 26;
    public static final int KVARNER_BOTTOM_LEFT = 27;
    public static final int KVARNER_BOTTOM_MIDDLE = 28;
    public static final int KVARNER_BOTTOM_RIGHT = 29;

    /**
     * Jadran codes run row by row from 31 to 46 over four columns, so (code - 31) % 4 is the
     * column; for example 38 is row 2, column 4.
     */
    public static final int JADRAN_ROW1_COL1 = 31;
    public static final int JADRAN_ROW1_COL2 = 32;
    public static final int JADRAN_ROW1_COL3 = 33;
    public static final int JADRAN_ROW1_COL4 = 34;
    public static final int JADRAN_ROW2_COL1 = 35;
    public static final int JADRAN_ROW2_COL2 = 36;
    public static final int JADRAN_ROW2_COL3 = 37;
    public static final int JADRAN_ROW2_COL4 = 38;
    public static final int JADRAN_ROW3_COL1 = 39;
    public static final int JADRAN_ROW3_COL2 = 40;
    public static final int JADRAN_ROW3_COL3 = 41;
    public static final int JADRAN_ROW3_COL4 = 42;
    public static final int JADRAN_ROW4_COL1 = 43;
    public static final int JADRAN_ROW4_COL2 = 44;
    public static final int JADRAN_ROW4_COL3 = 45;
    public static final int JADRAN_ROW4_COL4 = 46;

    /**
     * Slovenija codes run from 51 to 56 over three columns and two rows, so (code - 51) % 3 is the
     * column.
     */
    public static final int SLOVENIJA_ROW1_COL1 = 51;
    public static final int SLOVENIJA_ROW1_COL2 = 52;
    public static final int SLOVENIJA_ROW1_COL3 = 53;
    public static final int SLOVENIJA_ROW2_COL1 = 54;
    public static final int SLOVENIJA_ROW2_COL2 = 55;
    public static final int SLOVENIJA_ROW2_COL3 = 56;

    /**
     * Code of the highlighted cell, using the constants above for their region; Istra instead uses
     * the plain numbers 1 and 2. A value that matches no case in paint draws no highlight.
     */
    public int selection = 0;
    /**
     * Set once by the constructor and never changed here; it chooses the map file, the grid drawn
     * and the key rules used.
     */
    public int region = -1;

    /**
     * Null when the region is unknown, when loading failed, or after releaseImage; paint checks
     * for this before touching the image.
     */
    private Image mapImage;

    /**
     * Loads the map for the region and places the selection on the first cell, top left for the
     * grid regions and 1 for Istra.
     */
    public AdriaRegionCanvas(int region) {

        this.region = region;

        try {
            switch (region) {
                case REGION_ISTRA:
                    mapImage = Image.createImage("/istra.png");
                    selection = 1;
                    break;
                case REGION_KOPER:
                    mapImage = Image.createImage("/koper.png");
                    selection = KOPER_TOP_LEFT;
                    break;
                case REGION_KVARNER:
                    mapImage = Image.createImage("/kvarner.png");
                    selection = KVARNER_TOP_LEFT;
                    break;
                case REGION_JADRAN:
                    mapImage = Image.createImage("/jadran.png");
                    selection = JADRAN_ROW1_COL1;
                    break;
                case REGION_SLOVENIJA:
                    mapImage = Image.createImage("/slovenija.png");
                    selection = SLOVENIJA_ROW1_COL1;
                    break;

            }
        }

        catch(NullPointerException e) {
            // A load failure is only printed, so the object is still built with mapImage null and
            // the canvas stays blank instead of failing.
            System.out.println(e + ", status:" + region);
        }

        catch(IOException e) {
            System.out.println(e + ", status:" + region);
        }


    }

    /**
     * Draws in layers, each over the last: white background, centred map, blue grid, then the
     * green highlight. This order is what keeps the highlight visible over the grid.
     */
    public void paint(Graphics g) {




        // Clearing the whole canvas first removes the previous frame, including the old highlight
        // after a key press.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        // A map that failed to load leaves the canvas blank.
        if (mapImage == null) return;

        // The HCENTER | VCENTER anchor puts the centre of the image at the centre of the canvas.
        g.drawImage(mapImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);

       // Top-left corner of the centred image, which all cell offsets below are relative to; for
       // example, a 128-pixel image on a 240-pixel-wide canvas gives cornerX = 120 - 64 = 56.
       int cornerX = getWidth()/2 - mapImage.getWidth() / 2;
       int cornerY = getHeight()/2 - mapImage.getHeight() / 2;


        // Blue outlines for every cell of the current region; the rectangles here must match those
        // in the highlight switch below.
        g.setColor(0, 0, 255);


        switch (region) {
            case REGION_ISTRA:
                // Istra has two separate, partly overlapping 62 by 62 squares rather than a grid,
                // which is why its selection is just 1 or 2.
                g.drawRect(cornerX+1, cornerY+1 , 62, 62);
                g.drawRect(cornerX+65, cornerY+40 , 62, 62);
                break;


            case REGION_KOPER:
            case REGION_KVARNER:
                // Koper and Kvarner share one 3 by 3 grid: columns start at x 1, 52 and 103 with
                // widths 51, 51 and 24, and rows start at y 1, 25 and 76 with heights 24, 51 and
                // 51. Each cell starts where the previous one ends, so neighbours share an edge.
                g.drawRect(cornerX+1, cornerY+1 , 51, 24);
                g.drawRect(cornerX+52, cornerY+1 , 51, 24);
                g.drawRect(cornerX+103, cornerY+1 , 24, 24);

                g.drawRect(cornerX+1, cornerY+25 , 51, 51);
                g.drawRect(cornerX+52, cornerY+25 , 51, 51);
                g.drawRect(cornerX+103, cornerY+25 , 24, 51);

                g.drawRect(cornerX+1, cornerY+76 , 51, 51);
                g.drawRect(cornerX+52, cornerY+76, 51, 51);
                g.drawRect(cornerX+103, cornerY+76 , 24, 51);
                break;

            case REGION_JADRAN:
                // Jadran is a 4 by 4 grid in 36-pixel steps, with the last column and last row
                // narrowed to 17 pixels.
                g.drawRect(cornerX+1, cornerY+1 ,  36, 36);
                g.drawRect(cornerX+37, cornerY+1 ,  36, 36);
                g.drawRect(cornerX+73, cornerY+1 ,  36, 36);
                g.drawRect(cornerX+109, cornerY+1 ,  17, 36);

                g.drawRect(cornerX+1, cornerY+37 ,  36, 36);
                g.drawRect(cornerX+37, cornerY+37 ,  36, 36);
                g.drawRect(cornerX+73, cornerY+37 ,  36, 36);
                g.drawRect(cornerX+109, cornerY+37 ,  17, 36);

                g.drawRect(cornerX+1, cornerY+73 ,  36, 36);
                g.drawRect(cornerX+37, cornerY+73 ,  36, 36);
                g.drawRect(cornerX+73, cornerY+73 ,  36, 36);
                g.drawRect(cornerX+109, cornerY+73 ,  17, 36);

                g.drawRect(cornerX+1, cornerY+109 ,  36, 17);
                g.drawRect(cornerX+37, cornerY+109 ,  36, 17);
                g.drawRect(cornerX+73, cornerY+109 ,  36, 17);
                g.drawRect(cornerX+109, cornerY+109 ,  17, 17);

                break;

            case REGION_SLOVENIJA:
                // Slovenija is a 3 by 2 grid: columns at x 1, 57 and 113 with widths 56, 56 and
                // 14, and rows at y 1 and 65 with heights 64 and 62.
                g.drawRect(cornerX+1, cornerY+1 ,  56, 64);
                g.drawRect(cornerX+57, cornerY+1 ,  56, 64);
                g.drawRect(cornerX+113, cornerY+1 , 14, 64);


                g.drawRect(cornerX+1, cornerY+65 ,  56, 62);
                g.drawRect(cornerX+57, cornerY+65 ,  56, 62);
                g.drawRect(cornerX+113, cornerY+65 , 14, 62);
                break;

        }

        // draw selection rectangle


        g.setColor(0, 255, 0);

        // Each highlight is two rectangles: one matching the blue cell and one inset by 1 pixel on
        // every side, width and height reduced by 2. Together they form a 2-pixel green border
        // that covers the blue outline of that cell.
        switch (region) {
            case REGION_ISTRA:
                // Istra compares against the literal values 1 and 2, the same range keyPressed
                // clamps to.
                switch(selection) {
                    case 1:
                        g.drawRect(cornerX+1, cornerY+1 , 62, 62);
                        g.drawRect(cornerX+2, cornerY+2 , 60, 60);
                        break;
                    case 2:
                        g.drawRect(cornerX+65, cornerY+40 , 62, 62);
                        g.drawRect(cornerX+66, cornerY+41 , 60, 60);
                        break;
                }
                break;



            case REGION_KOPER:
            case REGION_KVARNER:
                // The Koper and Kvarner codes for the same position share a case, so either
                // region's selection maps to the same cell rectangle.
                switch (selection) {

                    case KOPER_TOP_LEFT:
                    case KVARNER_TOP_LEFT:
                        g.drawRect(cornerX+1, cornerY+1 , 51, 24);
                        g.drawRect(cornerX+2, cornerY+2 , 49, 22);
                        break;
                
                    case KOPER_TOP_MIDDLE:
                    case KVARNER_TOP_MIDDLE:
                        g.drawRect(cornerX+52, cornerY+1 , 51, 24);
                        g.drawRect(cornerX+53, cornerY+2 , 49, 22);
                        break;

                    case KOPER_TOP_RIGHT:
                    case KVARNER_TOP_RIGHT:
                        g.drawRect(cornerX+103, cornerY+1 , 24, 24);
                        g.drawRect(cornerX+104, cornerY+2 , 22, 22);
                        break;

                    case KOPER_MIDDLE_LEFT:
                    case KVARNER_MIDDLE_LEFT:
                        g.drawRect(cornerX+1, cornerY+25 , 51, 51);
                        g.drawRect(cornerX+2, cornerY+26 , 49, 49);
                        break;

                    case KOPER_MIDDLE_MIDDLE:
                    case KVARNER_MIDDLE_MIDDLE:
                        g.drawRect(cornerX+52, cornerY+25 , 51, 51);
                        g.drawRect(cornerX+53, cornerY+26 , 49, 49);
                        break;

                    case KOPER_MIDDLE_RIGHT:
                    case KVARNER_MIDDLE_RIGHT:
                        g.drawRect(cornerX+103, cornerY+25 , 24, 51);
                        g.drawRect(cornerX+104, cornerY+26 , 22, 49);
                        break;

                    case KOPER_BOTTOM_LEFT:
                    case KVARNER_BOTTOM_LEFT:
                        g.drawRect(cornerX+1, cornerY+76 , 51, 51);
                        g.drawRect(cornerX+2, cornerY+77 , 49, 49);
                        break;

                    case KOPER_BOTTOM_MIDDLE:
                    case KVARNER_BOTTOM_MIDDLE:
                        g.drawRect(cornerX+52, cornerY+76, 51, 51);
                        g.drawRect(cornerX+53, cornerY+77, 49, 49);
                        break;

                    case KOPER_BOTTOM_RIGHT:
                    case KVARNER_BOTTOM_RIGHT:
                        g.drawRect(cornerX+103, cornerY+76 , 24, 51);
                        g.drawRect(cornerX+104, cornerY+77 , 22, 49);
                        break;

                    // Codes outside the grid draw no highlight, leaving only the blue outlines.
                    default:
                        // unknown selection
                }

                break;

            case REGION_JADRAN:
                // Same geometry as the blue Jadran grid; for example, code 37 (row 2, column 3) is
                // the cell at offset (73, 37).
                switch (selection) {            
                    case JADRAN_ROW1_COL1:
                        g.drawRect(cornerX+1, cornerY+1 ,  36, 36);
                        g.drawRect(cornerX+2, cornerY+2 ,  34, 34);
                        break;

                    case JADRAN_ROW1_COL2:
                        g.drawRect(cornerX+37, cornerY+1 ,  36, 36);
                        g.drawRect(cornerX+38, cornerY+2 ,  34, 34);
                        break;

                    case JADRAN_ROW1_COL3:
                        g.drawRect(cornerX+73, cornerY+1 ,  36, 36);
                        g.drawRect(cornerX+74, cornerY+2 ,  34, 34);
                        break;

                    case JADRAN_ROW1_COL4:
                        g.drawRect(cornerX+109, cornerY+1 ,  17, 36);
                        g.drawRect(cornerX+110, cornerY+2 ,15, 34);
                        break;

                    case JADRAN_ROW2_COL1:
                        g.drawRect(cornerX+1, cornerY+37 ,  36, 36);
                        g.drawRect(cornerX+2, cornerY+38 ,  34, 34);
                        break;

                    case JADRAN_ROW2_COL2:
                        g.drawRect(cornerX+37, cornerY+37 ,  36, 36);
                        g.drawRect(cornerX+38, cornerY+38 ,  34, 34);
                        break;

                    case JADRAN_ROW2_COL3:
                        g.drawRect(cornerX+73, cornerY+37 ,  36, 36);
                        g.drawRect(cornerX+74, cornerY+38 ,  34, 34);
                        break;

                    case JADRAN_ROW2_COL4:
                        g.drawRect(cornerX+109, cornerY+37 ,  17, 36);
                        g.drawRect(cornerX+110, cornerY+38 ,  15, 34);
                        break;

                    case JADRAN_ROW3_COL1:
                        g.drawRect(cornerX+1, cornerY+73 ,  36, 36);
                        g.drawRect(cornerX+2, cornerY+74 ,  34, 34);
                        break;

                    case JADRAN_ROW3_COL2:
                        g.drawRect(cornerX+37, cornerY+73 ,  36, 36);
                        g.drawRect(cornerX+38, cornerY+74 ,  34, 34);
                        break;

                    case JADRAN_ROW3_COL3:
                        g.drawRect(cornerX+73, cornerY+73 ,  36, 36);
                        g.drawRect(cornerX+74, cornerY+74 ,  34, 34);
                        break;

                    case JADRAN_ROW3_COL4:
                        g.drawRect(cornerX+109, cornerY+73 ,  17, 36);
                        g.drawRect(cornerX+110, cornerY+74 ,15, 34);
                        break;

                    case JADRAN_ROW4_COL1:
                        g.drawRect(cornerX+1, cornerY+109 ,  36, 17);
                        g.drawRect(cornerX+2, cornerY+110 ,  34, 15);
                        break;

                    case JADRAN_ROW4_COL2:
                        g.drawRect(cornerX+37, cornerY+109 ,  36, 17);
                        g.drawRect(cornerX+38, cornerY+110 ,  34, 15);
                        break;

                    case JADRAN_ROW4_COL3:
                        g.drawRect(cornerX+73, cornerY+109 ,  36, 17);
                        g.drawRect(cornerX+74, cornerY+110 ,  34, 15);
                        break;

                    case JADRAN_ROW4_COL4:
                        g.drawRect(cornerX+109, cornerY+109 ,  17, 17);
                        g.drawRect(cornerX+110, cornerY+110 ,  15, 15);
                        break;

                    default:
                        // unknown selection, do nothing;

                }

                break;


            case REGION_SLOVENIJA:

                // Same geometry as the blue Slovenija grid; a selection outside 51 to 56 draws
                // nothing.
                switch (selection) {

                    case SLOVENIJA_ROW1_COL1:
                        g.drawRect(cornerX+1, cornerY+1 ,  56, 64);
                        g.drawRect(cornerX+2, cornerY+2 ,  54, 62);
                        break;
                    case SLOVENIJA_ROW1_COL2:
                        g.drawRect(cornerX+57, cornerY+1 ,  56, 64);
                        g.drawRect(cornerX+58, cornerY+2 ,  54, 62);
                        break;
                    case SLOVENIJA_ROW1_COL3:
                        g.drawRect(cornerX+113, cornerY+1 , 14, 64);
                        g.drawRect(cornerX+114, cornerY+2 ,  12, 62);
                        break;

                    case SLOVENIJA_ROW2_COL1:
                        g.drawRect(cornerX+1, cornerY+65 ,  56, 62);
                        g.drawRect(cornerX+2, cornerY+66 ,  54, 60);
                        break;

                    case SLOVENIJA_ROW2_COL2:
                        g.drawRect(cornerX+57, cornerY+65 ,  56, 62);
                        g.drawRect(cornerX+58, cornerY+66 ,  54, 60);
                        break;

                    case SLOVENIJA_ROW2_COL3:
                        g.drawRect(cornerX+113, cornerY+65 , 14, 62);
                        g.drawRect(cornerX+114, cornerY+66 ,  12, 60);
                        break;

                    default:
                        // unknown selection, do nothing;

                }





                break;

                        
        }




    }


    /**
     * Turns the key into a game action with getGameAction and moves the selection according to the
     * region. Istra clamps at its ends, while the grid regions wrap around in both directions
     * along rows and columns. Keys that map to no handled action leave the selection as it was.
     */
    protected void keyPressed(int keyCode){

        switch (region) {
            case REGION_ISTRA:
                // Right and Down both step forward, and Left and Up both step back, clamped to 1
                // and 2 with no wrap; for example, 2 plus Right gives 3, which is set back to 2.
                if (getGameAction(keyCode) == RIGHT ||
                    getGameAction(keyCode) == DOWN) {
                    selection++;
                    if (selection > 2) selection = 2;
                } else if (getGameAction(keyCode) == LEFT ||
                            getGameAction(keyCode) == UP) {
                    selection--;
                    if (selection < 1) selection = 1;
                }

                break;


            case REGION_KOPER:
                // The column is (selection - 11) % 3, which is never negative because the
                // selection stays within 11 to 19. From the right column, Right goes back 2 to the
                // left column of the same row; for example, 13 becomes 11.
                if (getGameAction(keyCode) == RIGHT) {
                    if ((selection - KOPER_TOP_LEFT)%3 == 2) {
                        selection = selection - 2;
                    } else {
                        selection++;
                    }
                } else if (getGameAction(keyCode) == DOWN) {
                    // Moving down adds one row of 3; past 19, it wraps to the top row in the same
                    // column. For example, 18 gives 21, and 11 + (10 % 3) = 12.
                    selection = selection+3;
                    if (selection > KOPER_BOTTOM_RIGHT) { // we go out of list, make new selection with same column
                        selection = KOPER_TOP_LEFT + ((selection-KOPER_TOP_LEFT)%3);
                    }
                } else if (getGameAction(keyCode) == LEFT) {
                    // From the left column, Left adds 2 to reach the right column of the same row;
                    // for example, 14 becomes 16.
                    if ((selection - KOPER_TOP_LEFT)%3 == 0) {
                        selection = selection + 2;
                    } else {
                        selection--;
                    }
                } else if (getGameAction(keyCode) == UP) {
                    // Moving up subtracts one row; above the top row, it wraps to the bottom row
                    // in the same column. For example, 12 gives 9, which is below 11, so the
                    // result is 17 + 1 = 18.
                    int next = selection - 3;
                    if (next < KOPER_TOP_LEFT) { // wrap to the bottom row, same column
                        selection = KOPER_BOTTOM_LEFT + ((selection-KOPER_TOP_LEFT)%3);
                    } else {
                        selection = next;
                    }
                }

                break;


            case REGION_KVARNER:
                // Same rules as Koper with base 21 and last code 29; for example, Right from 29
                // gives 27.
                if (getGameAction(keyCode) == RIGHT) {
                    if ((selection - KVARNER_TOP_LEFT)%3 == 2) {
                        selection = selection - 2;
                    } else {
                        selection++;
                    }
                } else if (getGameAction(keyCode) == DOWN) {
                    selection = selection+3;
                    if (selection > KVARNER_BOTTOM_RIGHT) { // we go out of list, make new selection with same column
                        selection = KVARNER_TOP_LEFT + ((selection-KVARNER_TOP_LEFT)%3);
                    }
                } else if (getGameAction(keyCode) == LEFT) {
                    if ((selection - KVARNER_TOP_LEFT)%3 == 0) {
                        selection = selection + 2;
                    } else {
                        selection--;
                    }
                } if (getGameAction(keyCode) == UP) {
                    // Wraps from the top row to the bottom row: 23 gives 20, which is below 21, so
                    // the result is 27 + 2 = 29.
                    int next = selection - 3;
                    if (next < KVARNER_TOP_LEFT) { // wrap to the bottom row, same column
                        selection = KVARNER_BOTTOM_LEFT + ((selection-KVARNER_TOP_LEFT)%3);
                    } else {
                        selection = next;
                    }
                }

                break;

            case REGION_JADRAN:
                // Four columns, so the column is (selection - 31) % 4; Right from column 4
                // subtracts 3, so 34 becomes 31.
                if (getGameAction(keyCode) == RIGHT) {
                    if ((selection - JADRAN_ROW1_COL1)%4 == 3) {
                        selection = selection - 3;
                    } else {
                        selection++;
                    }
                } else if (getGameAction(keyCode) == DOWN) {
                    // Moving down adds one row of 4 and wraps past 46; for example, 44 gives 48,
                    // and 31 + (17 % 4) = 32.
                    selection = selection+4;
                    if (selection > JADRAN_ROW4_COL4) { // we go out of list, make new selection with same column
                        selection = JADRAN_ROW1_COL1 + ((selection-JADRAN_ROW1_COL1)%4);
                    }
                } else if (getGameAction(keyCode) == LEFT) {
                    // From the first column, Left adds 3 to reach column 4 of the same row; for
                    // example, 35 becomes 38.
                    if ((selection - JADRAN_ROW1_COL1)%4 == 0) {
                        selection = selection + 3;
                    } else {
                        selection--;
                    }
                } else if (getGameAction(keyCode) == UP) {
                    // Moving up wraps to row 4 in the same column; for example, 33 gives 29, which
                    // is below 31, so the result is 43 + 2 = 45.
                    int next = selection - 4;
                    if (next < JADRAN_ROW1_COL1) { // wrap to the bottom row, same column
                        selection = JADRAN_ROW4_COL1 + ((selection-JADRAN_ROW1_COL1)%4);
                    } else {
                        selection = next;
                    }
                }

                break;

            case REGION_SLOVENIJA:
                // Three columns and only two rows, so Up and Down each just switch rows; Right
                // from column 3 subtracts 2, so 53 becomes 51.
                if (getGameAction(keyCode) == RIGHT) {
                    if ((selection - SLOVENIJA_ROW1_COL1)%3 == 2) {
                        selection = selection - 2;
                    } else {
                        selection++;
                    }
                } else if (getGameAction(keyCode) == DOWN) {
                    // Moving down from row 2 wraps to row 1; for example, 55 gives 58, which is
                    // above 56, so the result is 51 + (7 % 3) = 52.
                    selection = selection+3;
                    if (selection > SLOVENIJA_ROW2_COL3) { // we go out of list, make new selection with same column
                        selection = SLOVENIJA_ROW1_COL1 + ((selection-SLOVENIJA_ROW1_COL1)%3);
                    }
                } else if (getGameAction(keyCode) == LEFT) {
                    // From the first column, Left adds 2 to reach column 3; for example, 54
                    // becomes 56.
                    if ((selection - SLOVENIJA_ROW1_COL1)%3 == 0) {
                        selection = selection + 2;
                    } else {
                        selection--;
                    }
                } if (getGameAction(keyCode) == UP) {
                    // Moving up from row 1 wraps to row 2; for example, 52 gives 49, which is
                    // below 51, so the result is 54 + 1 = 55.
                    int next = selection - 3;
                    if (next < SLOVENIJA_ROW1_COL1) { // wrap to the bottom row, same column
                        selection = SLOVENIJA_ROW2_COL1 + ((selection-SLOVENIJA_ROW1_COL1)%3);
                    } else {
                        selection = next;
                    }
                }

                break;

            // An unknown region leaves the selection unchanged, but repaint still runs below.
            default:
                // unknown region

        }

        // A repaint is requested after every key, even one that changed nothing, so the highlight
        // always shows the current selection.
        repaint();

    }



    /**
     * Drops the map image; afterwards, paint stops after clearing to white, so neither the map nor
     * the grid is drawn, although keys still change the selection.
     */
    public void releaseImage() {

        mapImage = null;

        // System.gc() only asks the virtual machine to collect garbage; nothing here waits for the
        // image memory to be freed.
        System.gc();

    }


}
