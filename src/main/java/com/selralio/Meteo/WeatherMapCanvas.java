/*
 * Shows one weather map tile on a canvas, lets the arrow keys scroll it, and fetches a
 * neighbouring tile over HTTP when the user pushes past an edge. loadMap is the entry point: it
 * either shows a numeric login form, or opens a progress form and starts a loader thread. run then
 * does the job chosen by the shared state field, 0 for a tile download and 1 for a login. A
 * successful login stores the returned ten-byte token in the midlet and in a record store, then
 * starts another thread in state 0. Errors end in an alert form, and what its commands do depends
 * on the alert type that showAlert records.
 */
package com.selralio.Meteo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Canvas and command listener for the map screen, and also the Runnable body of its loader
 * threads. offsetX and offsetY hold the image's top-left corner relative to the canvas; when the
 * image is larger than the screen they stay between screen size minus image size and zero. The
 * state field must be set before each new thread starts, because run picks its job from it.
 */
class WeatherMapCanvas extends Canvas implements CommandListener, Runnable {
    // Pomembni URLji
    private static final String loginUrl = Meteo.serverUrl + "porabitoken.php";

    // odmik slike po x osi
    private int offsetX;

    // odmik slike po y osi
    private int offsetY;

    // Privzeto zapeljemo desno
    private boolean movingRight = true;

    // … in navzdol
    private boolean movingDown = true;

    // gremo najprej v eno smer levo ali desno
    private boolean movingHorizontally = true;

    // pomik po x osi, v pikslih
    private int stepX;

    // ter po y osi
    private int stepY;

    // trenutna meteo slika
    private Image mapImage;

    // začetek poizvedbe, ki ji dodamo indeks slike
    private String baseQuery;

    // trenutni indeks slike
    private int tileIndex;

    // nit, v kateri se izvaja prenos slik in logina
    private Thread loaderThread;

    // Stanji razreda
    private int state = 0;

    // Tole je definicija obrazca. Izpišemo ga takrat, ko želimo od uporabnika
    // dobiti informacije, ali skrbi, da se avtentificira.
    private Form loginForm;
    
    // MIDlet, ki generira ta objekt
    private Meteo midlet;

    // Prva risba je posebnost
    private boolean firstPaint = true;

    // Zaslon
    private Display display;

    // Pri prenosu uporabnik vidi progress bar
    private Gauge progressGauge;

    // in dialogno okno z obvestilom o prenosu
    private Form loadingForm;

    // Ko je napaka, uporabniku damo alarm z obvestilom
    private Form alertForm;

    // Tekstni polji v obrazcu za login)
    private TextField usernameField;
    /**
     * Both text fields keep their values after clearLoginForm drops the form, so run can still
     * read them in state 1.
     */
    private TextField passwordField;

    // Kadar smo na robu, a je možno le av eno strani, pričakujemo še en klik
    private boolean atEdge;

    // Tip alarma, da veliko tekstov uporabimo za več alarmov
    private int alertType = -1;

    // Tip slike, določa mrežo ploščic
    private int screenType = 9;
    
    /**
     * tileIndex is the 1-based tile number appended to baseQuery, and screenType picks the grid
     * rule that keyPressed uses.
     */
    WeatherMapCanvas(
        Display display,
        Meteo midlet,
        String baseQuery,
        int tileIndex,
        int screenType
    ) {
        this.display = display;
        this.midlet = midlet;
        this.baseQuery = baseQuery;
        this.tileIndex = tileIndex;
        this.screenType = screenType;
        mapImage = null;
        // One arrow press scrolls a seventh of the screen, e.g. 34 pixels on a 240-pixel-wide
        // canvas (integer division), so about seven presses cross one screen.
        stepX = getWidth() / 7;
        stepY = getHeight() / 7;
        // The first download starts from the constructor, so the display switches to the login or
        // progress form before the canvas is ever shown.
        loadMap();
    }

    public void paint(Graphics graphics) {
        // Draws nothing while mapImage is null, which is the case during each download because run
        // clears it first.
        if (mapImage != null) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // In MIDP, anchor 0 counts as top-left, so the offsets are where the image's top-left
            // corner lands.
            graphics.drawImage(mapImage, offsetX, offsetY, 0);
        }
    }
    
    /**
     * Every branch reads mapImage's size, so this expects a loaded tile. Within a tile, each press
     * moves the view by one step. A press that would pass the edge snaps to the edge and sets
     * atEdge instead, and only a further press in that state changes tileIndex and calls loadMap.
     * Tiles are numbered from 1 row by row, so the column tests use the remainder by the row
     * width.
     */
    protected void keyPressed(int keyCode) {
        // Three columns; moving down is allowed only while the new index stays below 7, so indexes
        // run from 1 to 6.
        if (screenType == 6) {
            if (getGameAction(keyCode) == Canvas.RIGHT) {
                // The lowest allowed offsetX is canvas width minus image width, where the image's
                // right edge meets the screen's right edge. Example: canvas 240, image 480, step
                // 34, offsetX -220: -254 is not greater than -240, so the view snaps to -240 and
                // waits for another press.
                if (offsetX - stepX > getWidth() - mapImage.getWidth()) {
                    offsetX -= stepX;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = true;
                    // A remainder of 0 marks the right column (3, 6), which has no neighbour to
                    // the right; the press then only repaints.
                    if (tileIndex % 3 != 0) {
                        tileIndex++;
                        movingRight = true;
                        loadMap();
                    }
                } else {
                    // Snapping to the exact edge, rather than stepping past it, keeps the image
                    // covering the screen.
                    offsetX = getWidth() - mapImage.getWidth();
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.LEFT) {
                if (offsetX + stepX < 0) {
                    offsetX += stepX;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = true;
                    // A remainder of 1 marks the left column (1, 4), which has nothing to its
                    // left.
                    if (tileIndex % 3 != 1) {
                        tileIndex--;
                        // run uses movingRight and movingHorizontally to place the new tile with
                        // its matching edge on screen.
                        movingRight = false;
                        loadMap();
                    }
                } else {
                    offsetX = 0;
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.DOWN) {
                if (offsetY - stepY > getHeight() - mapImage.getHeight()) {
                    offsetY -= stepY;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = false;
                    // Example: from tile 4 the sum is 7, which is not below 7, so the bottom row
                    // stays put.
                    if (tileIndex + 3 < 7) {
                        tileIndex += 3;
                        movingDown = true;
                        loadMap();
                    }
                } else {
                    offsetY = getHeight() - mapImage.getHeight();
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.UP) {
                if (offsetY + stepY < 0) {
                    offsetY += stepY;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = false;
                    // Keeps the index at 1 or above, so nothing lies above the top row.
                    if (tileIndex - 3 > 0) {
                        tileIndex -= 3;
                        movingDown = false;
                        loadMap();
                    }
                } else {
                    offsetY = 0;
                    atEdge = true;
                }
            }
        } else if (screenType == 9) {
            // Three-by-three grid: the same rules as above, with indexes 1 to 9.
            if (getGameAction(keyCode) == Canvas.RIGHT) {
                if (offsetX - stepX > getWidth() - mapImage.getWidth()) {
                    offsetX -= stepX;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = true;
                    if (tileIndex % 3 != 0) {
                        tileIndex++;
                        movingRight = true;
                        loadMap();
                    }
                } else {
                    offsetX = getWidth() - mapImage.getWidth();
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.LEFT) {
                if (offsetX + stepX < 0) {
                    offsetX += stepX;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = true;
                    if (tileIndex % 3 != 1) {
                        tileIndex--;
                        movingRight = false;
                        loadMap();
                    }
                } else {
                    offsetX = 0;
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.DOWN) {
                if (offsetY - stepY > getHeight() - mapImage.getHeight()) {
                    offsetY -= stepY;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = false;
                    // From tile 7, 8 or 9 the sum is 10 or more, so the bottom row stays put.
                    if (tileIndex + 3 < 10) {
                        tileIndex += 3;
                        movingDown = true;
                        loadMap();
                    }
                } else {
                    offsetY = getHeight() - mapImage.getHeight();
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.UP) {
                if (offsetY + stepY < 0) {
                    offsetY += stepY;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = false;
                    if (tileIndex - 3 > 0) {
                        tileIndex -= 3;
                        movingDown = false;
                        loadMap();
                    }
                } else {
                    offsetY = 0;
                    atEdge = true;
                }
            }
        } else if (screenType == 12) {
            // Four columns: remainders by 4 mark the right column (0) and the left column (1), and
            // moving down is allowed while the new index stays below 17.
            if (getGameAction(keyCode) == Canvas.RIGHT) {
                if (offsetX - stepX > getWidth() - mapImage.getWidth()) {
                    offsetX -= stepX;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = true;
                    // e.g. tiles 4, 8 and 12 have no tile to their right.
                    if (tileIndex % 4 != 0) {
                        tileIndex++;
                        movingRight = true;
                        loadMap();
                    }
                } else {
                    offsetX = getWidth() - mapImage.getWidth();
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.LEFT) {
                if (offsetX + stepX < 0) {
                    offsetX += stepX;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = true;
                    if (tileIndex % 4 != 1) {
                        tileIndex--;
                        movingRight = false;
                        loadMap();
                    }
                } else {
                    offsetX = 0;
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.DOWN) {
                if (offsetY - stepY > getHeight() - mapImage.getHeight()) {
                    offsetY -= stepY;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = false;
                    if (tileIndex + 4 < 17) {
                        tileIndex += 4;
                        movingDown = true;
                        loadMap();
                    }
                } else {
                    offsetY = getHeight() - mapImage.getHeight();
                    atEdge = true;
                }
            } else if (getGameAction(keyCode) == Canvas.UP) {
                if (offsetY + stepY < 0) {
                    offsetY += stepY;
                    atEdge = false;
                } else if (atEdge) {
                    movingHorizontally = false;
                    if (tileIndex - 4 > 0) {
                        tileIndex -= 4;
                        movingDown = false;
                        loadMap();
                    }
                } else {
                    offsetY = 0;
                    atEdge = true;
                }
            }
        } else {
            // Any other screenType only scrolls within the current image: a press that would pass
            // an edge does nothing, no tile is loaded and atEdge is left alone.
            if (getGameAction(keyCode) == Canvas.RIGHT) {
                if (offsetX - stepX > getWidth() - mapImage.getWidth()) {
                    offsetX -= stepX;
                }
            } else if (getGameAction(keyCode) == Canvas.LEFT) {
                if (offsetX + stepX < 0) {
                    offsetX += stepX;
                }
            } else if (getGameAction(keyCode) == Canvas.DOWN) {
                if (offsetY - stepY > getHeight() - mapImage.getHeight()) {
                    offsetY -= stepY;
                }
            } else if (getGameAction(keyCode) == Canvas.UP) {
                if (offsetY + stepY < 0) {
                    offsetY += stepY;
                }
            }
        }
        // Repaints after every key, including presses that changed nothing.
        repaint();
    }

    // Tukaj tolmačimo obrazec
    public void commandAction(Command command, Displayable displayable) {
        // Ob potrditvi obrazca zbrišemo uporabnikove vnose in sprožimo prijavo
        if (displayable == loginForm) {
            // Reload on the login form starts a login; state 1 is set before the thread starts so
            // that run takes the login branch.
            if (command == midlet.reloadCommand) {
                clearLoginForm();
                // The progress form replaces the login form on screen, while the text fields stay
                // referenced for run.
                showProgress(midlet.versionLabel);
                state = 1;
                loaderThread = new Thread(this);
                loaderThread.start();
            } else if (command == midlet.helpCommand) {   
                clearLoginForm();
                // Help abandons the login and returns to the midlet's area picker.
                midlet.showAreaPicker();
            }
        } else if (displayable == alertForm) {
            // For a given alertType, every command on the alert form is handled the same way.
            handleAlertCommand(command);
        }
    }

    // Prikažemo obrazec za prijavo ali sprožimo prenos slike
    private void loadMap() {
        // Čas pred pol ure
        Calendar calendar = Calendar.getInstance();
        long timeLong = calendar.getTime().getTime();
        long halfHour = 1800 * 1000;
        long hoursAgo = (timeLong - halfHour);
        calendar.setTime(new Date(hoursAgo));
        
        // With no stored token and Meteo.enabled off, the user must log in first. Otherwise the
        // download runs on its own thread, which keeps the blocking connection off the event
        // thread.
        if ((midlet.dateCheck == null) && !(Meteo.enabled)) {
            showLoginForm();
        } else {
            showProgress(midlet.progressTitle);
            // state 0 tells run to download the tile named by baseQuery and tileIndex.
            state = 0;
            loaderThread = new Thread(this);
            loaderThread.start();
        }
    }

    // Dejanski prenos ene meteo slike ali preverimo veljavnost uporabnika
    public void run() {
        // Branch 0 downloads the tile. Because clearMap runs first, the mapImage == null test
        // below always passes.
        if (state == 0) {
            boolean successful = true;
            clearMap();
            boolean loginExpired = false;
            if (mapImage == null) {
                // The query is "?" followed by baseQuery and the decimal tile number, e.g. tile 5
                // appends "5".
                String query = "?" + baseQuery + String.valueOf(tileIndex);
                byte[] imageData = null;
                HttpConnection connection = null;
                DataInputStream inputStream = null;
                
                try {
                    try {
                        StringBuffer sb = new StringBuffer();
                        connection = (HttpConnection)Connector.open(sb.append(Meteo.meteoUrl).append(query).toString(), Connector.READ_WRITE, true);
                        connection.setRequestMethod(HttpConnection.GET);
                        inputStream = connection.openDataInputStream();
                        // Odgovor: 5 bajtov dolžine, 10 bajtov žetona, nato podatki
                        byte[] buffer = new byte[5];
                        // The first five bytes hold the payload length as decimal text. A header
                        // that does not parse throws NumberFormatException, which the outer catch
                        // handles.
                        inputStream.readFully(buffer, 0, 5);
                        String lengthStr = new String(buffer);
                        int length = Integer.valueOf(lengthStr).intValue();
                        buffer = new byte[10];
                        inputStream.read(buffer, 0, 10);
                        // The next ten bytes are a token that is compared with the one stored at
                        // login.
                        String dateCheckStr = new String(buffer);
                        // When Meteo.enabled is on, the token is not checked and loginExpired
                        // stays false.
                        if (Meteo.enabled == false) {
                            loginExpired = !dateCheckStr.equals(midlet.dateCheck);
                        }
                        if (loginExpired) {
                            successful = false;
                        } else if (length > 0) {
                            imageData = new byte[length];
                            int totalLength = 0;
                            int oldProgress = 0;
                            buffer = new byte[1];
                            // Bytes are read one at a time so the gauge can move in tenths: with a
                            // length of 2000, the value reaches 1 after 200 bytes and 10 after the
                            // last byte.
                            while (totalLength < length) {
                                inputStream.readFully(buffer, 0, 1);
                                imageData[totalLength++] = buffer[0];
                                int progress = totalLength * 10 / length;
                                // The gauge is set only when the tenth changes, so it gets at most
                                // ten updates.
                                if (progress > oldProgress) {
                                    oldProgress = progress;
                                    progressGauge.setValue(oldProgress);
                                }
                            }
                        } else {
                            successful = false;
                            showAlert(0);
                        }
                    } finally {
                        // Closing runs whether the body returned or threw, and a failure while
                        // closing also lands in the outer catch.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (connection != null) {
                            connection.close();
                        }
                    }
                } catch (Exception e) {
                    // A failed connection or read, or a header that is no number, shows the
                    // communication error.
                    imageData = null;
                    successful = false;
                    showAlert(0);
                }
                
                // An image is built only from a complete payload received under a valid token.
                if (successful && (imageData != null) && !loginExpired) {
                    mapImage = Image.createImage(imageData, 0, imageData.length);
                }
                
                // Dropping the references before System.gc lets the raw bytes be reclaimed once
                // the image exists.
                query = null;
                connection = null;
                inputStream = null;
                imageData = null;
                System.gc();
            }
            
            // This only drops the progress objects; the screen changes later, when the canvas or
            // an alert is made current.
            hideProgress();
            
            // Expired token: alert 2, whose command ends the application.
            if (loginExpired && !(Meteo.enabled)) {
                showAlert(2);
            } else {
                if (successful) {
                    // The first tile is centred. With a 480-pixel-wide image on a 240-pixel
                    // screen, offsetX = -(240 - 120) = -120.
                    if (firstPaint) {
                        firstPaint = false;
                        offsetX = - ((mapImage.getWidth() / 2) - (getWidth() / 2));
                        offsetY = - ((mapImage.getHeight() / 2) - (getHeight() / 2));
                    } else {
                        // Later tiles are entered from the side they were reached from. Moving
                        // right shows the new tile's left edge (0), and moving left shows its
                        // right edge, e.g. -(480 - 240) = -240. The other axis keeps its offset.
                        if (movingHorizontally) {
                            if (movingRight) {
                                offsetX = 0;
                            } else {
                                offsetX = -(mapImage.getWidth() - getWidth());
                            }
                        } else {
                            if (movingDown) {
                                offsetY = 0;
                            } else {
                                offsetY = -(mapImage.getHeight() - getHeight());
                            }
                        }
                    }
                    // Making the canvas current here hides the progress form or login progress
                    // screen.
                    display.setCurrent(this);
                    repaint();
                }
            }
        } else if (state == 1) {
            // Branch 1 sends the numeric username and password as query parameters to loginUrl and
            // expects the same header: a five-byte length followed by a ten-byte token.
            boolean loginSuccess = false;
            byte[] responseData = null;
            String dateCheckStr = null;
            String query = "?username=" + usernameField.getString() + "&password=" + passwordField.getString();
            HttpConnection connection = null;
            DataInputStream inputStream = null;
            try {
                try {
                    connection = (HttpConnection)Connector.open(new StringBuffer().append(loginUrl).append(query).toString(), Connector.READ, true);
                    connection.setRequestMethod(HttpConnection.GET);
                    inputStream = connection.openDataInputStream();
                    byte[] buffer = new byte[5];
                    inputStream.read(buffer, 0, 5);
                    String lengthStr = new String(buffer);
                    int length = Integer.valueOf(lengthStr).intValue();
                    buffer = new byte[10];
                    inputStream.read(buffer, 0, 10);
                    dateCheckStr = new String(buffer);
                    responseData = new byte[length];
                    int totalLength = 0;
                    int oldProgress = 0;
                    buffer = new byte[1];
                    while (totalLength < length) {
                        inputStream.read(buffer, 0, 1);
                        responseData[totalLength++] = buffer[0];
                        int progress = totalLength * 10 / length;
                        if (progress > oldProgress) {
                            oldProgress = progress;
                            progressGauge.setValue(oldProgress);
                        }
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught here; it clears responseData, so the login counts as
                // failed.
                responseData = null;
            }
            
            // The login succeeds only when the payload text starts with OK, so an empty payload
            // (length 0) fails.
            if ((responseData != null) && (new String(responseData).indexOf("OK") == 0)) {
                loginSuccess = true;
            }
            
            if (loginSuccess) {
                // The new token is kept in memory for the token check in branch 0 and is also
                // saved in the "Datum" record store.
                midlet.dateCheck = dateCheckStr;
                RecordStoreHelper recordStoreHelper = new RecordStoreHelper("Datum");
                recordStoreHelper.setStoredString(dateCheckStr);
                recordStoreHelper.close();
                // A successful login goes straight on to the tile download on a fresh thread. The
                // login's progress form stays on screen, and the download reuses its gauge.
                state = 0;
                loaderThread = new Thread(this);
                loaderThread.start();
            } else {
                // Failed login: alert 3, whose command shows the login form again.
                showAlert(3);
            }
            
            query = null;
            connection = null;
            inputStream = null;
            dateCheckStr = null;
            responseData = null;
            System.gc();
        }
    }

    private void showProgress(String title) {
        // A fresh ten-step gauge is built on each call, so run's progress values from 0 to 10 fill
        // it. The title argument overrides the form's initial title.
        progressGauge = new Gauge(null, false, 10, 0);
        loadingForm = new Form(midlet.progressTitle);
        loadingForm.append(progressGauge);
        loadingForm.setTitle(title);
        progressGauge.setValue(0);
        display.setCurrent(loadingForm);
    }

    private void hideProgress() {
        // The form stays on screen until something else is made current.
        progressGauge = null;
        loadingForm = null;
        System.gc();
    }

    private void showLoginForm() {
        loginForm = new Form(midlet.loginFormTitle);
        loginForm.append(midlet.loginIntroText);
        // Both fields accept up to four digits. Each call builds a new form and new fields, so
        // earlier input is discarded.
        usernameField = new TextField(midlet.usernameLabel, null, 4, TextField.NUMERIC);
        loginForm.append(usernameField);
        passwordField = new TextField(midlet.passwordLabel, null, 4, TextField.NUMERIC);
        loginForm.append(passwordField);
        loginForm.append(midlet.loginNoteText);
        loginForm.setCommandListener(this);
        loginForm.addCommand(midlet.reloadCommand);
        loginForm.addCommand(midlet.helpCommand);

        display.setCurrent(loginForm);
    }

    private void handleLoginCommand(Command command) {
        // Does the same as the login-form branch of commandAction, but keeps the form reference.
        if (command == midlet.reloadCommand) {
            showProgress(midlet.versionLabel);
            state = 1;
            loaderThread = new Thread(this);
            loaderThread.start();
        } else if (command == midlet.helpCommand) {
            midlet.showAreaPicker();
        }
    }

    private void clearLoginForm() {
        loginForm = null;
        System.gc();
    }

    private void showAlert(int alertType) {
        alertForm = new Form(midlet.errorTitle);
        alertForm.setCommandListener(this);
        alertForm.addCommand(midlet.extraCommand);
        alertForm.addCommand(midlet.backCommand);
        // Records alertType so handleAlertCommand knows what to do. A type outside 0 to 3 shows an
        // empty message.
        this.alertType = alertType;
        for (int i = alertForm.size() - 1; i >= 0; i--) {
            alertForm.delete(i);
        }
        String message = "";
        switch (this.alertType) {
            case 0:
                message = midlet.communicationError;
                break;
            case 1:
                message = midlet.otherError;
                break;
            case 2:
                message = midlet.tokenExpiredError;
                break;
            case 3:
                message = midlet.loginFailedError;
                break;
        }
        alertForm.append(message);
        display.setCurrent(alertForm);
    }

    private void handleAlertCommand(Command command) {
        // The pressed command is not examined. Types 0 and 1 return to the area picker, 2 ends the
        // application through destroyApp(true), and 3 reopens the login form. Any other type only
        // drops the form.
        switch (alertType) {
            case 0:
            case 1:
                midlet.showAreaPicker();
                break;
            case 2:
                midlet.destroyApp(true);
                break;
            case 3:
                showLoginForm();
                break;
        }
        alertForm = null;
        System.gc();
    }
    
    public void clearMap() {
        // run calls this before each download, which leaves paint with nothing to draw until the
        // new tile arrives.
        mapImage = null;
        System.gc();
    }
}
