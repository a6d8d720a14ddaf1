/*
 * Meteo runs a menu-driven weather client on MIDP. Each screen is rebuilt when needed, and
 * commandAction routes a command by comparing its source Displayable with the screen fields; the
 * matching handler then opens the next screen. Network work runs in run() on a new worker thread,
 * which picks its job from taskType, together with pageType or forecastType, set just before the
 * thread starts. Each reply carries a five-digit length, ten date bytes and the body, and reading
 * it advances progressGauge. Startup reads the stored texts and checks the version, then goes
 * through text loading, model choice, unit choice and the country list as needed before the main
 * list. Places are kept as ';'-ended entries in a record store, and their coordinates decide which
 * charts, text forecasts, satellite images and observations are offered.
 */
package com.selralio.Meteo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the MIDlet, as the CommandListener of every screen it builds and as the Runnable of each
 * worker thread. The UI thread and the worker share the fields below: a handler sets taskType,
 * location or the forecast fields, then starts a thread whose run() reads them. These fields must
 * therefore be set before worker.start().
 */
public class Meteo extends MIDlet implements CommandListener, Runnable {

    // server address, taken from the system property meteo.server where it is set
    private static final String     serverSetting = System.getProperty("meteo.server");
    public static final String      serverUrl     = (serverSetting != null ? serverSetting : "http://203.0.113.10") + "/meteo/";

    // server scripts
    public static final String      meteoUrl      = serverUrl + "meteo1.php";
    public static final String      versionUrl    = serverUrl + "ver160.php";
    public static final String      textUrl       = serverUrl + "teksti.php";
    public static final String      imageUrl      = serverUrl + "teksti/slika.php";
    public static final String      countriesUrl  = serverUrl + "drzave.php";
    public static final String      placesUrl     = serverUrl + "mesta.php";
    public static final String      forecastUrl   = serverUrl + "napoved.php";
    public static final String      metarUrl      = serverUrl + "findicao.php";
    
    // current version of the MIDlet
    private String                  version       = "1.60";
    
    // version of the stored configuration texts
    private String                  storedConfig  = null;

    // language version
    private static String languageCode  = "en1";
    
    // MIDlet state
    public static boolean           enabled       = true;
    
    /**
     * Filled by parseMetar in task 7 and handed to the WeatherCanvas created right after; each
     * parse replaces it with a new Observation.
     */
    private Observation             report        = null;
    /**
     * Number of space-separated fields in the last METAR text; parseMetar uses it to bound its
     * look-ahead while checking the visibility groups.
     */
    public int                      fieldCount    = 0;
    /**
     * Hold the last weather group and cloud layer that parseMetar built. Each group makes a new
     * object, so only the latest stays referenced here, while the report keeps the ones added to
     * it.
     */
    public WeatherPhenomenon        phenomenon    = null;
    public CloudLayer               cloudLayer    = null;
    
    // controllers and screens
    private Display                 display;
    /**
     * Any command from this screen goes straight to loadLocations in commandAction, whatever the
     * command is.
     */
    private AdriaRegionCanvas       pickerScreen;
    /**
     * Built by showAreaPicker for one choice; handleAreaPickerCommand releases its image and drops
     * the field after either command.
     */
    private AdriaRegionCanvas       areaPicker;
    private List                    modelList,
                                    hourList, 
                                    forecastList,
                                    mainList;
    private Form                    textForm, 
                                    errorForm;
    /**
     * Created on the first startApp call and dropped on the next one, which then runs the setup.
     */
    private SplashCanvas            splash;
    private WeatherMapCanvas        chart;
    private ForecastCanvas          forecastCanvas;
    /**
     * Rebuilt by every showProgress and nulled by hideProgress. Worker loops call
     * progressGauge.setValue while reading, so the form must be shown before a worker starts and
     * hidden only after its reads end.
     */
    private Form                    progressForm;
    private Gauge                   progressGauge;
    private List                    settingList,
                                    pressureList, 
                                    countryList, 
                                    regionList;
    private Form                    searchForm;
    private TextField               searchField;
    private List                    stationList,
                                    favoriteList,
                                    optionsList;
    private List                    detailList;
    private Form                    locationForm;
    private TextField               nameField,
                                    latField,
                                    lonField;
    
    // commands
    private Command                 exitCommand;
    /**
     * Created by addCommands from the parsed labels. extraCommand has an empty label and is added
     * only for model index 2, on charts, info texts and the error form.
     */
    public Command                  extraCommand,
                                    reloadCommand,
                                    helpCommand;
    /**
     * Created once in startApp with the default 'Ok' label, so the setup screens have a command
     * before any texts are parsed; addCommands later replaces it with the translated label.
     */
    private Command                 okCommand;
    /**
     * May also be created with the fixed label 'Back' by prepareErrorForm or by task 1, when an
     * error or message comes before addCommands has run.
     */
    public Command                  backCommand;
    private Command                 cancelCommand,
                                    detailsCommand,
                                    deleteCommand;
    
    // worker thread
    private Thread                  worker;
    
    // worker task: 0=forecast charts, 1=version check, 2=info text, 3=language texts, 4=country list
    // 5=place search, 6=text forecast, 7=current weather
    private int                     taskType      = 0;
    
    // forecast hour steps
    private int[]                   hourSteps     = new int[14];
    
    // title string for map charts
    private StringBuffer            titleBuffer   = new StringBuffer(9);
    
    // currently selected sub-region
    private int                     subRegion,
                                    // selected run in the forecast list
                                    selectedIndex,
                                    // currently selected forecast hour
                                    forecastHour,
                                    // chart index of the selected area
                                    chartOffset,
                                    // currently selected wind level
                                    windLevel,
                                    // phone model
                                    phoneModel    = -1,
                                    // type of error that occurred
                                    errorCode     = -1,
                                    // type of forecast
                                    forecastType  = 0,
                                    // type of page to be displayed in HTTP fetch
                                    pageType      = 0;
    
    // is this the first launch?
    private boolean                 firstLaunch   = true;
    
    // date of the version response, kept only when it matches the stored one
    public String                   dateCheck   = null, 
                                    countryCode;
    
    // location lists
    private String[]                regionNames, 
                                    stationNames;
    
    // currently selected region
    private String                  selectedRegion    = "";
    
    // currently selected location
    public String                   location      = "";
    
    // last fetched http header
    private String                  headerText      = "",
                                    nameText          = "",
                                    lonText           = "",
                                    latText           = "";
 
    /**
     * Place coordinates scaled by 100, set by showDetailOptions from the selected place name; for
     * example, 14.50 becomes 1450. handleDetailCommand tests them again to decide what the hourly
     * item does.
     */
    private int                     longitude = 0, latitude = 0;
    
    // satellite image area and tile for the current location
    private String                  satelliteSuffix   = "";
    
    /**
     * Reset to an empty suffix and tile 0 on each showDetailOptions call, then set only for points
     * inside one of the satellite boxes. showSatelliteChart passes both to the map canvas.
     */
    private int                      satelliteTile     = 0;
    
    // area type names for the current location
    private String[]                typeNames;
    
    // currently selected station name
    public String                   stationName = "";
    
    // forecast sub-type index for current location
    private int                     variant       = 0;
    
    // detail menu level of the current place: 0=top, 1=forecast items, 2=observation items
    private byte                    menuLevel    = 0;
    
    // unit system: 0=metric, 1=imperial
    public byte                      unitSystem = -1;
    
    // internationalization strings
    public static String               okLabel       = "Ok", 
              exitLabel, 
              reloadLabel, 
              helpLabel, 
              backLabel, 
              cancelLabel,
              progressTitle, 
              loadingLabel, 
              checkingLabel, 
              versionLabel,
              loginFailedError,
              configText13,
              errorTitle, 
              communicationError,
              otherError,
              tokenExpiredError,
              forecastTitle, 
              mainTitle, 
              jadranTitle, 
              koperTitle, 
              kvarnerTitle,
              hourlyLabel, 
              observationsLabel, 
              waveLabel,
              legendLabel, 
              helpItemLabel, 
              modelLabel, 
              aboutLabel,
              modelTitle,
              hourSuffix,
              loginFormTitle,
              loginIntroText,
              usernameLabel,
              passwordLabel,
              loginNoteText,
              pressureLabel,
              sloveniaTitle, 
              windLabel, 
              countryTitle, 
              firstAreaLabel, 
              secondAreaLabel, 
              thirdAreaLabel,
              fourthAreaLabel, 
              fifthAreaLabel,
              sixthAreaLabel,
              seventhAreaLabel,
              countriesLoadingLabel,
              regionTitle, 
              searchTitle, 
              searchPrompt, 
              stationsListTitle, 
              forecastPrompt,
            configText52,
            noForecastText,
            detailsLabel,
            deleteLabel,
            favoritesTitle,
            optionsTitle,
            placeListLabel,
            coordinatesLabel,
            locationTitle,
            lonLabel,
            latLabel,   
            locationsLabel,
            infraredLabel,
            visibleLabel,
            stationLabel,
            temperatureLabel,
            visibilityLabel,
            ceilingUnlimitedLabel,
            variableWindLabel,
            gustLabel,
            configText73,
            configText74,
            configText75,
            currentWeatherLabel,
            configText77,
            localChartLabel,
            fetchingLabel,
            configText81,
            settingTitle,
            yesLabel,
            noLabel,
            satelliteTitle;
    
    /**
     * Constructor for the main class.
     */
    public Meteo() {
        // The Display is taken here, once, and shared with every canvas this class creates.
        display = Display.getDisplay(this);
    }
    
    /**
     * Called by the virtual machine to start up the MIDlet.
     */
    public void startApp() throws MIDletStateChangeException {
        // On the first call only the splash canvas is built and the flag cleared; the setup below
        // runs on a later call to startApp.
        if (firstLaunch) {
            firstLaunch = false;
            splash = new SplashCanvas(display, this);
        } 
        else {
            splash = null;
            // The splash is dropped and garbage collection requested before the setup screens are
            // allocated.
            System.gc();
            okCommand   = new Command(okLabel,   Command.OK,     1);
            // read language version
            RecordStoreHelper storeHelper = new RecordStoreHelper("Jezik");
            // The record store 'Jezik' holds the text set written by task 3: the program version,
            // ';', then the semicolon-separated texts. If it is missing, or if its version header
            // is rejected, startSetup fetches the texts again.
            String lang = storeHelper.getStoredString();
            storeHelper.close();
            if (lang != null) {
                // parse language and check version
                if (isVersionSupported(lang)) {
                    // parseConfig sets storedConfig and every label, and addCommands needs those
                    // labels, so this order must be kept. The non-null storedConfig then sends
                    // task 1 to the model and unit checks instead of a text download.
                    parseConfig(lang);
                    // add commands
                    addCommands();
                    // check for new version
                    showProgress(loadingLabel);
                    // taskType is set before start because run() reads it on the new thread. The
                    // progress form is shown first so the worker has a gauge to update.
                    taskType = 1; worker = new Thread(this); worker.start();
                }
                else {
                    startSetup();
                }
            } 
            else {
                startSetup();
            }
        }
    }

    /**
     * Called by the virtual machine to pause the MIDlet.
     */
    public void pauseApp() {
    }
    
    /**
     * Called by the virtual machine to terminate the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    /**
     * Called to compare the version of the stored configuration to the current version.
     * @param storedConfig String starting with the stored version.
     * @return whether the stored configuration can be used.
     */
    private boolean isVersionSupported(String storedConfig) {
        // The version header is the text before the first ';'. Its major and minor parts are split
        // at '.' and compared as integers. A stored '1.60;...' against version 1.60 gives 1 = 1
        // and 60 not above 60, so true; a stored '1.50' gives 60 > 50, so false, and the texts are
        // fetched again. A stored major above the current one returns true at once. The string
        // must contain ';' and its header a '.', or substring or parsing throws.
        String versionHeader;
        int storedMinor, storedMajor, currentMajor;
        
        // parse version string
        versionHeader       = storedConfig.substring(0, storedConfig.indexOf(";"));
        storedMajor         = Integer.valueOf(versionHeader.substring(0, versionHeader.indexOf("."))).intValue();
        currentMajor        = Integer.valueOf(version.substring(0, version.indexOf("."))).intValue();
        
        // compare major numbers
        if (currentMajor > storedMajor) {
            return false;
        }
        if (currentMajor < storedMajor) {
            return true;
        }
        
        // compare minor numbers
        storedMinor         = Integer.valueOf(versionHeader.substring(versionHeader.indexOf(".") + 1, versionHeader.length())).intValue();
        if (Integer.valueOf(version.substring(version.indexOf(".") + 1, version.length())).intValue() > storedMinor) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Called to retrieve the size of the forecast step for the specified model and step.
     * According to different models, different step sizes may exist, so the chart has to be notified about them.
     * @param type The forecast type.
     * @param index The index of the step.
     * @return The actual forecast step. 
     */
    private int hourStep(int type, int index) {
        // Maps a list position to the forecast hour for a chart type. Type 0 has 8 steps, 6 to 48
        // every 6 hours. Type 1 has 11 steps, every 3 hours from 6 to 24, then 30 to 48 every 6.
        // Type 2 has 10 steps, 6 to 18 every 3 hours, then 24 to 48 every 6. Any other type or
        // index returns -1; for example, index 4 of type 1 gives 18.
        int hourStep = -1;
        
        if (type == 0) {
            switch (index) {
                case 0: hourStep = 6; break;
                case 1: hourStep = 12; break;
                case 2: hourStep = 18; break;
                case 3: hourStep = 24; break;
                case 4: hourStep = 30; break;
                case 5: hourStep = 36; break;
                case 6: hourStep = 42; break;
                case 7: hourStep = 48; break;
            }
        }
        else if (type == 1) {
            switch (index) {
                case 0: hourStep = 6; break;
                case 1: hourStep = 9; break;
                case 2: hourStep = 12; break;
                case 3: hourStep = 15; break;
                case 4: hourStep = 18; break;
                case 5: hourStep = 21; break;
                case 6: hourStep = 24; break;
                case 7: hourStep = 30; break;
                case 8: hourStep = 36; break;
                case 9: hourStep = 42; break;
                case 10: hourStep = 48; break;
            }
        } else if (type == 2) {
            switch (index) {
                case 0: hourStep = 6; break;
                case 1: hourStep = 9; break;
                case 2: hourStep = 12; break;
                case 3: hourStep = 15; break;
                case 4: hourStep = 18; break;
                case 5: hourStep = 24; break;
                case 6: hourStep = 30; break;
                case 7: hourStep = 36; break;
                case 8: hourStep = 42; break;
                case 9: hourStep = 48; break;
            }
        }
        
        return hourStep;
    }
    
    /**
     * Called to create the commands.
     */
    private void addCommands() {
        // Builds every command from the labels set by parseConfig, so it runs only after texts are
        // parsed. It replaces okCommand and any fallback backCommand. Handlers compare commands by
        // identity, so a screen must be built after this call to match the new objects.
        exitCommand     = new Command(exitLabel,    Command.EXIT,       1);
        extraCommand    = new Command("",           Command.SCREEN,     1);
        reloadCommand   = new Command(reloadLabel,  Command.OK,         1);
        helpCommand     = new Command(helpLabel,    Command.CANCEL,     1);
        okCommand       = new Command(okLabel,      Command.OK,         1);
        backCommand     = new Command(backLabel,    Command.BACK,       1);
        cancelCommand   = new Command(cancelLabel,  Command.CANCEL,     1);
        detailsCommand  = new Command(detailsLabel, Command.SCREEN,     4);
        deleteCommand   = new Command(deleteLabel,  Command.ITEM,       4);
    }
    
    /**
     * Called to pad a numeric value to the specified number of digits. 
     * @param input The value to pad.
     * @param length The number of digits.
     * @return The padded output. 
     */
    public String padNumber(int input, int length) {
        // Prepends '0' until the text reaches length: padNumber(6, 3) gives '006', and
        // padNumber(12, 2) stays '12'. A longer number is returned whole, so padNumber(123, 2)
        // gives '123'. Chart arguments use it for the three-digit hour, and the hour list for
        // two-digit labels.
        StringBuffer buffer = new StringBuffer(length);
        buffer.append(input);
        while (buffer.length() < length) {
            buffer.insert(0, "0");
        }
        return buffer.toString();
    }
    
    /**
     * Called to find the day before the first day of the given month.
     * @param input The month.
     * @return The last day of the previous month. 
     */
    public int lastDayOfMonth(int input) {
        // Sets day 1 of the given zero-based month in the current year, steps back one day of
        // milliseconds and reads the day. For input 3, April, 1 April minus a day is 31 March, so
        // it returns 31; input 2 returns 28 or 29, the end of February.
        Calendar calendar   = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH,        input);
        Date dayBefore      = calendar.getTime();
        dayBefore.setTime(dayBefore.getTime() - 24*60*60*1000);
        calendar.setTime(dayBefore);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * Called to find the last sunday of the given month.
     * @param input Calendar giving the year.
     * @param month The month input.
     * @return Date equivalent of the last sunday of the specified month. 
     */
    public Date lastSundayOfMonth(Calendar input, int month) {
        int         day; 
        boolean     stop;
        // The fields are set on a fresh Calendar in the default time zone, using the year of
        // input. Hour, minute and second become zero, while milliseconds keep the current value.
        Calendar    lastSunday = Calendar.getInstance();
        
        lastSunday.set(Calendar.YEAR,         input.get(Calendar.YEAR));
        lastSunday.set(Calendar.MONTH,        month);
        lastSunday.set(Calendar.DAY_OF_MONTH, lastDayOfMonth(month));
        lastSunday.set(Calendar.HOUR_OF_DAY,  0);
        lastSunday.set(Calendar.MINUTE,       0);
        lastSunday.set(Calendar.SECOND,       0);
        
        // The scan starts at day 31 and walks down, stopping at the first Sunday, which is the
        // last Sunday of a 31-day month. The callers pass 2 and 9, Calendar's March and October,
        // both 31 days long. Because of the post-decrement, the day set is the one tested, and the
        // loop leaves the Calendar on that Sunday.
        stop  = false; day = 31;

        while (!stop && day >= 1) {
            lastSunday.set(Calendar.DAY_OF_MONTH, day--);
            if (lastSunday.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                stop = true;
            }
        }
        
        return lastSunday.getTime();
    }
    
    /**
     * Called by the system to notify the MIDlet of a command event.
     */
    public void commandAction(Command c, Displayable d) {
        // Routes by the identity of the source screen. Most handlers test only for backCommand and
        // a few named commands, and treat anything else as choosing the highlighted item. That
        // includes the List.SELECT_COMMAND an IMPLICIT list fires on selection, which is how lists
        // without an OK command still work.
        if (d == modelList) {
            handleModelCommand(c);
        } 
        else if (d == mainList) {
            handleMainCommand(c);
        }
        else if (d == pickerScreen) {
            loadLocations();
        }
        else if (d == chart) {
            // Only back is acted on for the chart: the map is cleared and the canvas dropped.
            // Satellite charts (type 3) then return to their image list, which has no hour list;
            // the other types rebuild the hour list.
            if (c == backCommand) {
                chart.clearMap(); chart = null;
                if (forecastType == 3) {
                    display.setCurrent(forecastList);
                }
                else {
                    showHourList();
                }
            }
        }
        else if (d == forecastList) {
            handleForecastCommand(c);
        }
        else if (d == hourList) {
            handleHourListCommand(c);
        }
        else if (d == areaPicker) {
            handleAreaPickerCommand(c);
        }
        else if (d == textForm) {
            handleInfoCommand(c);
        }
        else if (d == errorForm) {
            handleErrorCommand(c);
        }
        else if (d == settingList) {
            handleUnitCommand(c);
        }
        else if (d == pressureList) {
            handlePressureCommand(c);
        }
        else if (d == countryList) {
            handleCountryCommand(c);
        }
        else if (d == regionList) {
            handleRegionCommand(c);
        }
        else if (d == searchForm) {
            handleSearchCommand(c);
        }
        else if (d == stationList) {
            handleStationCommand(c);
        }
        else if (d == favoriteList) {
            handleFavoriteCommand(c);
        }
        else if (d == detailList) {
            handleDetailCommand(c);
        }
        else if (d == optionsList) {
            handleOptionsCommand(c);
        }
        else if (d == locationForm) {
            handleLocationCommand(c);
        }
    }
    
    /**
     * Runs the current worker task.
     */
    public void run() {
        // Task 0 downloads overview images into forecastList. Pass 0 and pass 1 put '00' and '12'
        // into the argument; type 2 starts at pass 1 and so makes one request. offset also serves
        // as a stop flag: -1 after an empty reply ends the loop and keeps the list hidden.
        if (taskType == 0) {
            DataInputStream stream  = null;
            HttpConnection hc       = null;
            int         offset      = 0;
            
            if (forecastType == 2) {
                offset = 1;
            }

            for (int run = offset; run < 2 && (offset != -1); run++) {
                String argument = "?s=";
                // The argument is built by concatenation and gets a trailing '0' for types below
                // 3. Type 0 on pass 0 gives '?s=AS00_v10H_WAVE_0060'. Type 1 with REGION_KOPER on
                // pass 1 gives '?s=AD12_vf10H_KP_0150'. Type 3 sends only satelliteSuffix, such as
                // '?s=GMIR'.
                if (forecastType == 0) {
                    if (run == 0) argument += "AS00_v10H_WAVE_";
                    else          argument += "AS12_v10H_WAVE_";
                    argument += "006";
                } else if (forecastType == 1) {
                    if (run == 0) argument += "AD00_vf10H_";
                    else          argument += "AD12_vf10H_";
                    switch (subRegion) {
                        case AdriaRegionCanvas.REGION_KOPER: argument += "KP_"; break;
                        case AdriaRegionCanvas.REGION_KVARNER: argument += "PRE_";break;
                    }
                    if (run == 0) argument += "009";
                    else          argument += "015";
                }
                else if (forecastType == 2) {
                    argument += "AW00_veter_850_006";
                } 
                else if (forecastType == 3){                    
                    argument += satelliteSuffix;
                }
                if (forecastType < 3) {
                    argument += "0";
                }

                byte[] image;
                try {
                    try {
                        // Each reply starts with five ASCII digits giving the body length,
                        // followed by ten date bytes that this task reads and ignores. A length
                        // that is not a number throws NumberFormatException, which is caught below
                        // and leaves image null.
                        hc = (HttpConnection)Connector.open(meteoUrl + argument, Connector.READ_WRITE, true);
                        hc.setRequestMethod(HttpConnection.GET);
                        stream = hc.openDataInputStream();
                        // read length
                        byte[] bytes = new byte[5];
                        stream.readFully(bytes, 0, 5);
                        int length = Integer.valueOf(new String(bytes)).intValue();
                        // read date
                        bytes = new byte[10];
                        stream.readFully(bytes, 0, 10);
                        // read content
                        if (length > 0) {
                            int count = 0; image = new byte[length];
                            byte[] data = new byte[1];
                            int last = 0;
                            if (run == 1) last = 5;
                            while (count < length) {
                                stream.readFully(data, 0, 1);
                                image[count++] = data[0];
                                // The gauge runs 0 to 10 over both passes: value = 5 × count /
                                // length + 5 × run. With length 2000 and count 1000 on pass 1,
                                // that is (5000 + 10000) / 2000 = 7. last starts at 5 on pass 1,
                                // so the bar never moves back. A length of at most five digits
                                // keeps the products near one million, well inside int.
                                if ((count * 5 + run * 5 * length) / length > last) {
                                    progressGauge.setValue(last = (count * 5 + run * 5 * length) / length);
                                }
                            }
                        } else {
                            image = null;
                            // A zero length shows error 0 from this thread and sets offset to -1,
                            // which ends the loop and skips showing the list after hideProgress.
                            offset = -1; showError(0);
                        }
                    }
                    catch (Exception ex) {
                        // The inner catch turns any failure while reading into a null image; the
                        // outer catch covers an IOException thrown by close() in the finally
                        // block. A null image adds no list item, so a failed pass leaves the list
                        // shorter.
                        image = null;
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                        if (hc != null) {
                            hc.close();
                        }
                    }                
                } 
                catch (IOException ex) {
                    image = null;
                }
                
                // daylight saving time shifts the run hours by one
                int  utcOffset = 1;
                Calendar calendar = Calendar.getInstance(), calendar2 = Calendar.getInstance();
                calendar.setTime(lastSundayOfMonth(calendar, 2));
                calendar2.setTime(lastSundayOfMonth(calendar2, 9));
                // utcOffset is 2 from midnight local time on the last Sunday of March until
                // midnight at the start of the last Sunday of October, and 1 otherwise. It shifts
                // the labels, so pass 0 reads '01h' or '02h' and pass 1 reads '13h' or '14h'.
                if ((calendar.getTime().getTime() <= Calendar.getInstance().getTime().getTime()) && (calendar2.getTime().getTime() >= Calendar.getInstance().getTime().getTime())) {
                    utcOffset = 2;
                }
                
                if (image != null) {
                    // A satellite image sets run to 2, so one success ends the loop. A failed
                    // satellite pass leaves run alone, and the same argument is requested once
                    // more on the next pass.
                    if (forecastType == 3) {
                        Image icon = Image.createImage(image, 0, image.length);
                        forecastList.append(" ", icon); run = 2;
                    }
                    else if (run == 0) {
                        Image icon = Image.createImage(image, 0, image.length);
                        forecastList.append("0" + String.valueOf(utcOffset) + "h", icon);
                    } else {
                        Image icon = Image.createImage(image, 0, image.length);
                        forecastList.append(String.valueOf(12 + utcOffset) + "h", icon);
                    }
                }
            }
            
            hideProgress();
            
            // The list is shown even when every pass failed without an empty reply, in which case
            // it has no items. Type 2 goes on directly to the hour list, where its one image is
            // the overview item.
            if (offset != -1) {
                if (forecastType == 2){ 
                    showHourList();
                }
                else {
                    display.setCurrent(forecastList);
                }
            }
        }
        else if (taskType == 1) {
            // Task 1 fetches the version reply, compares its date with the store 'Datum', and then
            // either continues the setup or shows a message. Its gauge runs 0 to 10 over the body.
            HttpConnection  hc          = null;
            DataInputStream stream      = null;
            byte[]          array       = null;
            boolean         proceed     = false;
            
            // read newest version info
            try {
                try {
                    hc = (HttpConnection)Connector.open(versionUrl, Connector.READ_WRITE, true);
                    hc.setRequestMethod(HttpConnection.GET);
                    stream = hc.openDataInputStream();
                    // read length
                    byte[] output = new byte[5];
                    stream.read(output, 0, 5);
                    int length = Integer.valueOf(new String(output)).intValue();
                    // read date
                    output = new byte[10];
                    stream.read(output, 0, 10);
                    // dateCheck keeps the ten-byte date only when it equals the string stored in
                    // 'Datum'; otherwise it becomes null. The store is opened and closed here,
                    // before the body is read.
                    dateCheck = new String(output);  
                    // compare
                    RecordStoreHelper dateHelper = new RecordStoreHelper("Datum");
                    String storedDate = dateHelper.getStoredString();
                    if (!dateCheck.equals(storedDate)) dateCheck = null;
                    dateHelper.close();
                    // read content
                    if (length > 0) {
                        int count = 0; array = new byte[length];
                        byte[] data = new byte[1];
                        int last = 0;
                        while (count < length) {
                            stream.read(data, 0, 1);
                            array[count++] = data[0];
                            if ((int)((count * 10) / length) > last) {
                                progressGauge.setValue(last = (int)((count * 10) / length));
                            }
                        }
                    } else {
                        // On a zero length the ten date bytes become the array, so after error 0
                        // is shown, the code below still runs with that short text as the reply.
                        array = output;
                        showError(0);
                    }
                } catch (IOException ex) {
                    array = null;
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                    if (hc != null) {
                        hc.close();
                    }
                }
            } catch (IOException ex) {
                array = null;
            }

            // release progress form
            hideProgress();
            if (array == null) {
                showError(2);
            } else {
                String result = new String(array);
                // A reply without the text 'BILLING' lets the setup go on. A reply containing it
                // is treated as a set of per-language messages; the one for languageCode is shown
                // with code 1, whose back command exits.
                if (result.indexOf("BILLING") == -1) proceed = true;
                if (proceed) {
                    // storedConfig is null when no texts were parsed in this session, so task 3
                    // downloads them with pageType 1. Otherwise the texts are in place, and the
                    // stored model and unit choices decide the next screen.
                    if (storedConfig == null) {
                        // read stored model selection
                        RecordStoreHelper modelHelper = new RecordStoreHelper("Model");
                        phoneModel = modelHelper.getStoredInt();
                        modelHelper.close();
                        // load language texts
                        showProgress(checkingLabel);
                        taskType = 3; pageType = 1; worker = new Thread(this); worker.start();
                    } else {
                        // read stored model selection
                        RecordStoreHelper modelHelper = new RecordStoreHelper("Model");
                        phoneModel = modelHelper.getStoredInt();
                        modelHelper.close();            

                        // A stored model of -1 means none was chosen yet. The model list then
                        // leads on to the unit list.
                        if (phoneModel == -1) {
                            showModelList();                    
                        } else {
                            // add commands
                            addCommands();
                            // load unit system & continue
                            RecordStoreHelper unitHelper = new RecordStoreHelper(RecordStoreHelper.unitStoreName);
                            // -1 means no unit system choice is stored yet, so that list is
                            // shown before the countries.
                            unitSystem = (byte)unitHelper.getStoredInt();
                            unitHelper.close();
                            if (unitSystem == -1) {
                                showUnitList();
                            }
                            else {
                                loadCountries();
                            }
                        }
                    }
                } else {
                    // filter text for current language
                    byte[] delimiter = new byte[1];
                    // Messages are separated by CR (byte 13). Each piece starts two characters
                    // after a CR, skipping it and the next character, and ends before the
                    // following CR. The first piece, without its first three characters, is kept
                    // as the fallback; a piece starting with the upper-cased languageCode wins.
                    // With languageCode 'en1' and reply 'BILLING\r\nXX1Alpha\r\nEN1Beta\r', the
                    // fallback is 'Alpha' and the message is 'Beta'.
                    delimiter[0] = 13;
                    String splitter = new String(delimiter), test = null, fallback = null;
                    int startIndex = -1, endIndex = -1;
                    boolean keepOn = true;
                    String name = Meteo.languageCode.toUpperCase();
                    while (keepOn) {
                        if (startIndex == -1) startIndex = result.indexOf(splitter, endIndex + 1);
                        else startIndex = endIndex;
                        endIndex = result.indexOf(splitter, startIndex + 1);
                        if (endIndex == -1) keepOn = false;
                        if (keepOn) {
                            String found = result.substring(startIndex + 2, endIndex);
                            if (fallback == null) {
                                fallback = found.substring(3, found.length());
                            }
                            if (found.startsWith(name)) {
                                keepOn = false;
                                test = found.substring(name.length(), found.length());
                            }
                        }
                    }
                    // When no piece matches, the fallback, the first message, is shown; a reply
                    // with fewer than two CRs yields no piece at all.
                    if (test == null) test = fallback;
                    // make sure we have a back command
                    if (backCommand == null) {
                        // On this path addCommands may not have run yet, so a back command with
                        // the fixed label 'Back' is made for the message form.
                        backLabel       = "Back";
                        backCommand     = new Command(backLabel, Command.BACK, 1);
                    }
                    showMessage(1, test);
                }
            }
        }
        else if (taskType == 2) {
            // read teksti.php
            String argument = textUrl;
            // Task 2 fills textForm with the help (0), about (1) or legend (2) text in
            // languageCode and shows it. The body is read whole, decoded and split into lines; an
            // image marker in a line triggers a second download before the next line.
            switch (pageType) {
                case 0 :
                    argument += "?s=pomoc&l="     + Meteo.languageCode; break;
                case 1 :
                    argument += "?s=oprogramu&l=" + Meteo.languageCode; break;
                case 2 :
                    argument += "?s=legenda&l="   + Meteo.languageCode; break;
            }
            HttpConnection hc       = null;
            DataInputStream stream  = null;
            byte[] array            = null;
            byte[] data             = null;
            try {
                try {
                    hc = (HttpConnection)Connector.open(argument, Connector.READ, true);
                    hc.setRequestMethod(HttpConnection.GET);
                    stream = hc.openDataInputStream();
                    // read length
                    byte[] output = new byte[5];
                    stream.readFully(output, 0, 5);
                    int length = Integer.valueOf(new String(output)).intValue();
                    // read date
                    output = new byte[10];
                    stream.readFully(output, 0, 10);
                    // read text content
                    if (length > 0) {
                        int count = 0; array = new byte[length];
                        data = new byte[1];
                        int last = 0;
                        while (count < length) {
                            stream.readFully(data, 0, 1);
                            array[count++] = data[0];
                            if ((count * 10) / length > last) {
                                progressGauge.setValue(last = (count * 10) / length);
                            }
                        }
                    } else {
                        showError(0);
                    }
                } 
                catch (Exception ex) {
                    array = null;
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                    if (hc != null) {
                        hc.close();
                    }
                }                
            } 
            catch (IOException ex) {
                array = null;
            }

            if (array == null) {
                hideProgress();
                showError(2);
            }
            else {
                // print result to form
                String result = null;
                // The body is decoded with readUTF, so it must start with the two-byte length of
                // modified UTF-8 text. version and ';' are put in front, so the title taken next
                // starts with them. A decoded 'Help\r\nLine one\rLine two' gives the title
                // '1.60;Help', then the lines 'Line one' and 'Line two'.
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(array));
                try {
                    result = version + ";" + input.readUTF();
                    input.close();
                }
                catch (IOException ex) {
                    result = null;
                }
                String header = result.substring(0, result.indexOf('\r'));
                textForm.setTitle(header);
                result = result.substring(result.indexOf('\r') + 2, result.length());
                String line;
                int     sepIndex;
                // After the title, lines are split at each '\r', skipping only that character, so
                // with '\r\n' endings each later line begins with '\n'. A last line without '\r'
                // runs to the end of the text.
                while (result.length() > 0) {
                    sepIndex = result.indexOf('\r');
                    // found non-terminated string
                    if (sepIndex == -1) sepIndex = result.length();
                    // append string(-s) to text form
                    line = result.substring(0, sepIndex);
                    // A marker '#img:name#' is cut out of the line. The text before it is
                    // appended, the name loses its last four characters, the picture is fetched
                    // from imageUrl, and the text after the closing '#' follows. 'See
                    // #img:map.png# here' appends 'See ', the picture for 'map', then ' here'.
                    // Only the first marker of a line is handled.
                    int iIndex = line.indexOf("#img:");
                    // if image marker found, replace it with image
                    if (iIndex != -1) {
                        array = null;
                        if (iIndex > 0) {
                            String left = line.substring(0, iIndex);
                            textForm.append(left);
                        }
                        int eIndex = line.indexOf("#", iIndex + 1);
                        String imageName = line.substring(iIndex + 5, eIndex - 4);
                        // The gauge restarts at zero for each picture while the progress form
                        // stays up; hideProgress runs only after every line is done.
                        progressGauge.setValue(0);

                        try {
                            try {
                                hc = (HttpConnection)Connector.open(imageUrl + "?s=" + imageName, Connector.READ, true);
                                hc.setRequestMethod(HttpConnection.GET);
                                stream = hc.openDataInputStream();
                                // read length
                                byte[] bytes = new byte[5];
                                stream.readFully(bytes, 0, 5);
                                int length = Integer.valueOf(new String(bytes)).intValue();
                                // read date
                                bytes = new byte[10];
                                stream.readFully(bytes, 0, 10);
                                // read content
                                if (length > 0) {
                                    int count = 0; array = new byte[length];
                                    byte[] data2 = new byte[1];
                                    int last = 0;
                                    while (count < length) {
                                        stream.readFully(data2, 0, 1);
                                        array[count++] = data2[0];
                                        if ((count * 10) / length > last) {
                                            progressGauge.setValue(last = (count * 10) / length);
                                        }
                                    }
                                } else {
                                    showError(0);
                                }
                            }
                            catch (Exception ex) {
                                array = null;
                            } finally {
                                if (stream != null) {
                                    stream.close();
                                }
                                if (hc != null) {
                                    hc.close();
                                }
                            }                
                            
                        } 
                        catch (IOException ex) {
                            array = null;
                        }
                        // A picture that failed to load is left out, and the text around it is
                        // still appended.
                        if (array != null) {
                            Image image = Image.createImage(array, 0, array.length);
                            textForm.append(image);
                        }
                        // append string after the closing '#'
                        String tail = line.substring(eIndex + 1, line.length());
                        textForm.append(tail);
                    }                    
                    // normal text line
                    else {
                        textForm.append(line);
                    }
                    // When no '\r' remained, the whole rest was consumed and the loop ends;
                    // otherwise the text after the separator becomes the next remainder.
                    if (sepIndex == result.length()) result = "";
                    else {
                        result = result.substring(sepIndex + 1, result.length());
                    }
                }
                
                hideProgress();
                
                // switch current display to the loaded text form
                display.setCurrent(textForm);
            }
        }
        else if (taskType == 3) {
            // read language texts from teksti.php
            String argument = textUrl;
            // Task 3 downloads the label texts for languageCode. pageType must be 1, as both
            // callers set it, or the URL gets no query. The stored and parsed string is version,
            // ';', then the decoded body, so parseConfig finds the version as field 0 and the
            // server's fields from index 1 on.
            switch (pageType) {
                case 1 :
                    argument += "?s=teksti" + "&l=" + Meteo.languageCode;
                    break;
            }
            HttpConnection hc       = null;
            DataInputStream stream  = null;
            byte[] array            = null;
            byte[] data             = null;
            try {
                try {
                    hc = (HttpConnection)Connector.open(argument, Connector.READ, true);
                    hc.setRequestMethod(HttpConnection.GET);
                    stream = hc.openDataInputStream();
                    // read length
                    data = new byte[5];
                    stream.readFully(data, 0, 5);
                    int length = Integer.valueOf(new String(data)).intValue();
                    // skip date
                    stream.readFully(new byte[10]);
                    // read content
                    if (length > 0) {
                        int count = 0; array = new byte[length];
                        data = new byte[1];
                        int last = 0;
                        while (count < length) {
                            stream.readFully(data, 0, 1);
                            array[count++] = data[0];
                            if ((count * 10) / length > last) {
                                progressGauge.setValue(last = (count * 10) / length);
                            }
                        }
                    } else {
                        showError(0);
                    }
                } 
                catch (Exception ex) {
                    array = null;
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                    if (hc != null) {
                        hc.close();
                    }
                }                
            } 
            catch (IOException ex) {
                array = null;
            }
            hideProgress();
            if (array == null) {
                hideProgress();
                showError(2);
            } else {
                String result = null;
                switch (pageType) {
                    case 1 :
                        ByteArrayInputStream input = new ByteArrayInputStream(array);
                        DataInputStream output = new DataInputStream(input);

                        try {
                            result = version + ";" + output.readUTF();
                            output.close();
                        }
                        catch (IOException ex) {
                            result = null;
                        }
                        
                        // The text set is saved to 'Jezik' before parsing, so the next start can
                        // use it if isVersionSupported accepts its version header.
                        RecordStoreHelper rsHelper = new RecordStoreHelper("Jezik");
                        rsHelper.setStoredString(result);
                        rsHelper.close();
                        parseConfig(result);
                        // The commands are built only now, once the labels exist.
                        addCommands();
                        // A known model skips the model list, but the unit list is
                        // always shown after new texts.
                        if (phoneModel == -1) {
                            showModelList();                    
                        }
                        else {
                            showUnitList();
                        }
                        break;
                }
            }
        }
        else if (taskType == 4) {
            // read drzave.php?s=1
            String argument = countriesUrl + "?s=" + countryCode;
            // fetchBytes with type 0 skips the date and hides the progress form itself. The
            // country code sent is whatever countryCode holds when the task starts.
            byte[] array = fetchBytes(argument, (byte)0);
            if (array == null) {
                showError(2);
            } 
            else {
                // The reply is stored whole. handleCountryCommand reads it back and extractField
                // picks out one country.
                RecordStoreHelper storeHelper = new RecordStoreHelper(RecordStoreHelper.countryStoreName);
                storeHelper.setStoredBytes(array);
                storeHelper.close();
                // show main list
                showMainList();
            }
        }
        else if (taskType == 5) {
            // read mesta.php?s=region;place
            String argument = placesUrl + "?s=" + urlEncode(selectedRegion + ";" + location);
            // The search sends 'region;place' URL-encoded: region 'Alpha' and place 'Beta' give
            // '?s=Alpha%3BBeta'. On failure fetchBytes has already shown error 0, and showError(5)
            // then replaces it, so back leads to the country list.
            byte[] array = fetchBytes(argument, (byte)0);
            if (array == null) {
                showError(taskType);
            } 
            else {
                handleResponse(array, (byte)0);
            }
        }
        else if (taskType == 6) {
            // read napoved.php?s=place:0:0
            String argument = forecastUrl + "?s=" + urlEncode(location + ":0:0");
            // The query is the location plus ':0:0', encoded, so the favorite 'Home:14.50:45.50'
            // becomes 'Home%3A14.50%3A45.50%3A0%3A0'. Type 1 keeps the reply's date in headerText,
            // which ForecastCanvas receives as its header.
            byte[] array = fetchBytes(argument, (byte)1);
            if (array == null) {
                showError(2);
            }
            else {
                String output = new String(array);
                // A reply containing 'not available.' is shown as error 7, whose back returns to
                // the place options.
                if (output.indexOf("not available.") != -1) {                
                    showError(7);
                }
                else {
                    handleResponse(array, (byte)2);
                }
            }
        }
        else if (taskType == 7) {
            // Only the text after the first ':' is sent, unencoded: for 'Home:14.50:45.50' that is
            // '14.50:45.50'. The reply is parsed into report, and the canvas is built from it.
            String argument = metarUrl + "?s=" + location.substring(location.indexOf(':') + 1);
            byte[] array = fetchBytes(argument, (byte)2);
            if (array == null) {
                showError(taskType);
            }
            else {
                parseMetar(new String(array)); 
                new WeatherCanvas(display, this, report);
            } 
        }
    }
    
    /**
     * Called to show the progress form.
     * @param label Progress title.
     */
    private void showProgress(String label) {
        // A new non-interactive gauge from 0 to 10 is made each time, so workers always update the
        // gauge of the form on screen. The given label replaces the form title.
        progressGauge   = new Gauge(null, false, 10, 0);
        progressForm    = new Form(progressTitle);
        progressForm.append(progressGauge);
        progressGauge.setValue(0);
        progressForm.setTitle(label);
        display.setCurrent(progressForm);
    }
    
    /**
     * Called to hide the progress form.
     */
    private void hideProgress() {
        // Only the references are dropped; the form stays on screen until the next setCurrent. A
        // later setValue through the nulled field would fail, so callers hide the form only after
        // their reads.
        progressGauge   = null;
        progressForm    = null;
        System.gc();
    }
    
    /**
     * Called to show the forecast component list.
     * @param type Forecast type: 0=Adriatic waves, 1=local Adriatic charts, 2=wind, 3=satellite images
     */
    private void showForecastList(int type) {
        // forecastType is set before the worker starts because run() builds its requests from it.
        // The list is new each time, so images of an earlier type never mix in.
        forecastType = type;
        if (type == 3){
            forecastList    = new List(satelliteTitle,   Choice.IMPLICIT);
        }
        else{
            forecastList    = new List(forecastTitle, Choice.IMPLICIT);
        }
        forecastList.setCommandListener(this);
        // Lists for model index 2 get no OK command; their selections still arrive as
        // List.SELECT_COMMAND through commandAction.
        if (phoneModel != 2) {
            forecastList.addCommand(okCommand);
        }
        forecastList.addCommand(backCommand);
        // start fetching thread
        showProgress(progressTitle);
        taskType = 0; worker = new Thread(this); worker.start();
    }
    
    /**
     * Called to handle forecast list commands.
     * @param command Command.
     */
    private void handleForecastCommand(Command command) {
        if (command == backCommand) {
            showDetailOptions(location);
        }
        else {
            
            // satellite images have no hour list
            if (forecastType == 3) {
                showSatelliteChart();
            }
            else {
                // The chosen image's position becomes selectedIndex. When both images loaded, 0 is
                // the pass with '00' in its argument and 1 the pass with '12'. Later screens pick
                // the hours and chart arguments from it.
                selectedIndex = forecastList.getSelectedIndex();            
                showHourList();
            }
        }
    }
    
    /**
     * Called to show the current forecast type hours list.
     */
    private void showHourList() {
        hourList = new List(mainTitle, Choice.IMPLICIT);
        hourList.setCommandListener(this);
        hourList.addCommand(backCommand);
        if (phoneModel != 2) {
            hourList.addCommand(okCommand);
        }
        // set title
        titleBuffer = titleBuffer.delete(0, titleBuffer.length());
        // The screen title comes from the translated texts, chosen by type and sub-region, while
        // titleBuffer receives a fixed name alongside it.
        if (forecastType == 0) {
            titleBuffer.append("Jadran");
            hourList.setTitle(jadranTitle);
        }
        else if (forecastType == 1) {
            switch (subRegion) {
                case AdriaRegionCanvas.REGION_KOPER:
                    titleBuffer.append("Koper");
                    hourList.setTitle(koperTitle);
                    break;
                case AdriaRegionCanvas.REGION_KVARNER:
                    titleBuffer.append("Kvarner");
                    hourList.setTitle(kvarnerTitle);
                    break;
            }
        }
        else if (forecastType == 2) {
            titleBuffer.append("Slovenija");
            hourList.setTitle(sloveniaTitle);
        }
        
        // daylight saving time shifts the run hours by one
        int  utcOffset = 1;
        Calendar calendar = Calendar.getInstance(), calendar2 = Calendar.getInstance();
        calendar.setTime(lastSundayOfMonth(calendar, 2));
        calendar2.setTime(lastSundayOfMonth(calendar2, 9));
        if ((calendar.getTime().getTime() <= Calendar.getInstance().getTime().getTime()) && (calendar2.getTime().getTime() >= Calendar.getInstance().getTime().getTime())) {
            utcOffset = 2;
        }
        // add overview item
        hourList.append(forecastList.getString(selectedIndex), forecastList.getImage(selectedIndex));

        // Item 0 is the overview image copied from forecastList, so the hours start at index 1.
        // The number of hour items matches hourStep's table for the type (8, 11 or 10), so no -1
        // step is listed.
        int maxLength = 11;
        if (forecastType == 0) {
            maxLength = 8;
        } 
        else if (forecastType == 1 ) {
            maxLength = 11;
        } 
        else if (forecastType == 2){
            maxLength = 10; 
        }
        
        for (int i = 0; i < maxLength; i++) {
            int       step    = hourStep(forecastType, i);
            // The clock hour is step plus utcOffset, plus 12 for the second run, then reduced by
            // 48 and by 24 when above them. With summer offset 2, type 1, step 15 on the second
            // run gives 29, then 5, listed '+15  (… 05h)'. In winter, step 48 on the first run
            // gives 49, then 1.
            int       hour    = step + utcOffset;
            
            if (selectedIndex == 0) {
                if (hour > 48) hour -= 48; if (hour > 24) hour -= 24;
            } else {
                hour += 12;
                if (hour > 48) hour -= 48; if (hour > 24) hour -= 24;

            }
            hourList.append("+" + padNumber(step, 2) + "  (" + hourSuffix + " " + padNumber(hour, 2) + "h)", null);
        }
        display.setCurrent(hourList);
    }
    
    /**
     * Called to handle hour list commands.
     * @param command Item command.
     */
    private void handleHourListCommand(Command command) {
        // show previous forecast type screen
        if (command == backCommand) {
            // Wind charts came from the pressure list and skipped the image list, so back returns
            // there; the other types go back to the existing forecastList.
            if (forecastType == 2) {
                showPressureList();
            }
            else {
                display.setCurrent(forecastList);
            }
            hourList = null;
            System.gc();
        } 
        // download selected forecast charts
        else {
            if (hourList.getSelectedIndex() > 0) {
                // show map selection screen
                forecastHour = hourStep(forecastType, hourList.getSelectedIndex()-1);
                // Item 0, the overview, is ignored. Item i maps to hourStep(type, i - 1), so item
                // 1 of type 0 sets forecastHour to 6.
                showAreaPicker();
                hourList = null;
                System.gc();
            }
        }
    }
    
    /**
     * Called to show the current forecast area picker.
     */
    public void showAreaPicker() {        
        // Types 0 and 2 use one fixed sub-region; type 1 keeps the sub-region that
        // handleDetailCommand chose from variant.
        if (forecastType == 0) {
            subRegion = AdriaRegionCanvas.REGION_JADRAN;
        }
        else if (forecastType == 2) { 
            subRegion = AdriaRegionCanvas.REGION_SLOVENIJA;
        }
        // create map canvas
        areaPicker = new AdriaRegionCanvas(subRegion);
        areaPicker.setCommandListener(this);
        areaPicker.addCommand(backCommand); 
        areaPicker.addCommand(okCommand);
        display.setCurrent(areaPicker);
    }
    
    /**
     * Called to handle area picker commands.
     * @param command Item command.
     */
    private void handleAreaPickerCommand(Command command) {
        // show previous forecast type screen
        if (command == backCommand) {
            showHourList();
        } else {
            // determine offset & sub-region and make argument string            
            String argument = "s=";
            // The chart argument combines the run prefix from selectedIndex with the hour padded
            // to three digits: type 0, second run, hour 12 gives 's=AS12_v10H_WAVE_012'.
            // chartOffset turns the picker's selection into a 1-based cell number by subtracting
            // the sub-region's first cell constant and adding one.
            if (forecastType == 0) {
                if (selectedIndex == 0) argument += "AS00_v10H_WAVE_";
                else                    argument += "AS12_v10H_WAVE_";
                argument += padNumber(forecastHour, 3);
                chartOffset = areaPicker.selection - AdriaRegionCanvas.JADRAN_ROW1_COL1 + 1;
            }
            else if (forecastType == 1) {
                if (selectedIndex == 0) argument += "AD00_vf10H_";
                else                    argument += "AD12_vf10H_";
                switch (subRegion) {
                    case AdriaRegionCanvas.REGION_KOPER:
                        argument += "KP_";
                        chartOffset = areaPicker.selection - AdriaRegionCanvas.KOPER_TOP_LEFT + 1;
                        break;
                    case AdriaRegionCanvas.REGION_KVARNER:
                        argument += "PRE_";
                        chartOffset = areaPicker.selection - AdriaRegionCanvas.KVARNER_TOP_LEFT + 1;
                        break;
                }
                argument += padNumber(forecastHour, 3);
            }
            else if (forecastType == 2) {
                if (selectedIndex == 0) argument += "AW00_veter_";
                else                    argument += "AW12_veter_";
                // windLevel follows the pressure list order: 0 gives '10m_', 1 gives '850_' and 2
                // gives '925_'.
                switch(windLevel){
                    case 0: argument += "10m_"; break;
                    case 1: argument += "850_"; break;
                    case 2: argument += "925_"; break;
                }
                argument += padNumber(forecastHour, 3);
                chartOffset = areaPicker.selection - AdriaRegionCanvas.SLOVENIJA_ROW1_COL1 + 1;
            }
            // request map
            int offset = 9;
            switch(forecastType){
                case 0: offset = 12; break;
                case 1: offset = 9;  break;
                case 2: offset = 6;  break;
            }
            // The canvas receives display and is not set current here; its commands reach
            // commandAction through the listener set next.
            chart = new WeatherMapCanvas(display, this, argument, chartOffset, offset);
            chart.setCommandListener(this);
            if (phoneModel == 2) {
                chart.addCommand(extraCommand);
            }
            chart.addCommand(backCommand);
        }
        // Runs after both commands: the picker's image is released and the field dropped, so the
        // next visit builds a new picker.
        areaPicker.releaseImage(); areaPicker = null; System.gc();
    }
    
    /**
     * Called to show the wind level list.
     */
    private void showPressureList() {
        // The item order, 10m then 850 and 925 HPa, is the windLevel index that
        // handlePressureCommand reads and the chart argument uses.
        pressureList = new List(forecastTitle, Choice.IMPLICIT);
        pressureList.setCommandListener(this);
        pressureList.addCommand(backCommand); 
        if (phoneModel != 2){
            pressureList.addCommand(okCommand);
        }
        pressureList.append("10m", null);
        pressureList.append("850 HPa", null);
        pressureList.append("925 HPa", null);
        display.setCurrent(pressureList);
    }
    
    /**
     * Called to handle wind level list commands.
     * @param command Item command.
     */
    private void handlePressureCommand(Command command) {
        // show previous station screen
        if (command == backCommand) {
            showDetailOptions(location);
        } 
        else {
            // selectedIndex is forced to 0 because the wind image list has a single item, which is
            // therefore at position 0.
            windLevel       = pressureList.getSelectedIndex();
            selectedIndex   = 0;
            showForecastList(2);
        }
    }
    
    /**
     * Called to load favorite locations.
     */
    public void loadLocations() {
        // read favorites
        byte[] array = null;
        // Favorites are one record of ';'-ended place names in the city store. A read failure is
        // only printed and treated like an empty store, which opens the options list so a first
        // place can be added.
        try {
            RecordStoreHelper storeHelper = new RecordStoreHelper(RecordStoreHelper.cityStoreName);
            array = storeHelper.readFirstRecord();
            storeHelper.close();
        }
        catch (Exception ex){
            System.out.println(ex);
        }
        // handle response
        if (array != null) {
            // Type 1 splits the names into stationNames and shows the favorite list.
            handleResponse(array, (byte)1);
        }
        else showOptionsList();        
    }
    
    /**
     * Called to show the country list.
     */
    private void showCountryList() {
        // Seven area items are listed; the chosen position, 0 to 6, becomes the one-character key
        // that extractField looks for.
        countryList = new List(countryTitle, Choice.IMPLICIT);
        countryList.setCommandListener(this);
        if (phoneModel != 2) {
            countryList.addCommand(okCommand);
        }
        countryList.addCommand(backCommand);
        countryList.append(firstAreaLabel, null);
        countryList.append(secondAreaLabel,  null);
        countryList.append(thirdAreaLabel, null);
        countryList.append(fourthAreaLabel, null);
        countryList.append(fifthAreaLabel, null);
        countryList.append(sixthAreaLabel,null);
        countryList.append(seventhAreaLabel, null);
        display.setCurrent(countryList);
    }
    
    /**
     * Called to handle country list commands.
     * @param command Item command.
     */
    private void handleCountryCommand(Command command) {
        // show previous screen
        if (command == backCommand) {
            showOptionsList();
        } 
        else {
            byte[] array = null;
            try {
                // countryCode is set before the store is read, so a later task 4 also uses the
                // latest choice. A missing country list shows error 3, whose back leads to the
                // main list.
                countryCode = String.valueOf(countryList.getSelectedIndex());
                RecordStoreHelper storeHelper = new RecordStoreHelper(RecordStoreHelper.countryStoreName);
                array = storeHelper.readFirstRecord();
                storeHelper.close();
            }
            catch (Exception ex){
                System.out.println(ex);
            }
            if (array != null) {
                String output = new String(array);
                extractField(countryCode, output);
            } else {
                showError(3); 
            }
        }
    }
    
    /**
     * Called to load the country list.
     */    
    private void loadCountries() {
        // read stored country list
        RecordStoreHelper storeHelper = new RecordStoreHelper(RecordStoreHelper.countryStoreName);
        // The country reply is fetched only when the store holds none; later starts go straight to
        // the main list.
        byte[] array = storeHelper.readFirstRecord();
        storeHelper.close();
        
        if (array == null) {
            showProgress(countriesLoadingLabel);
            taskType = 4;
            worker = new Thread(this);
            worker.start();
        }
        else {
            // show main list
            showMainList();
        }
    }

    /**
     * Called to extract location information from the given string with the given key.
     * @param key Key string.
     * @param data Data stream.
     */
    private void extractField(String key, String data) {
        // The stored text is a run of entries, each a one-character key followed by a name and
        // ';', ordered by key. Matching entries are collected in order, and the scan stops at the
        // first key greater than the wanted one. With data '0Alpha;0Beta;1Gamma;', key '0' gives
        // Alpha and Beta, and key '1' skips two entries and gives Gamma. Every entry must end with
        // ';' for the inner scans to stop.
        boolean keepOn = true;
        int index = 0, endIndex;
        regionNames = new String[0];

        while ((index < data.length()) && keepOn) {
            if (data.substring(index, index + 1).equals(key)) {
                endIndex = index;
                while (!data.substring(endIndex, endIndex + 1).equals(";")) endIndex++;

                // regionNames grows by copying into an array one element longer for each match.
                String[] smallSet = new String[regionNames.length + 1];
                for (int i = 0; i < regionNames.length; i++) {
                    smallSet[i] = regionNames[i];
                }
                smallSet[regionNames.length] = data.substring(index + 1, endIndex);
                regionNames = smallSet;

                index = endIndex + 1;
            } else if (data.substring(index, index + 1).compareTo(key) > 0) {
                keepOn = false;
            } else {
               // skip remaining names
               while (!data.substring(index, index + 1).equals(";")) index++; index++;
            }
        }
        showRegionList();
    }

    /**
     * Called to show the region list of the selected country.
     */
    private void showRegionList() {
        regionList = new List(regionTitle, Choice.IMPLICIT);
        regionList.setCommandListener(this);
        if (phoneModel != 2) {
            regionList.addCommand(okCommand);
        }
        regionList.addCommand(backCommand);
        for (int i = 0; i < regionNames.length; i++) {
            regionList.append(regionNames[i], null);
        }
        display.setCurrent(regionList);
    }
    
    /**
     * Called to handle region list commands.
     * @param command Item command.
     */
    private void handleRegionCommand(Command command) {
        // show previous screen
        if (command == backCommand) {
            showCountryList();
        } 
        else {
            // The region name is kept for the place search in task 5.
            selectedRegion = regionList.getString(regionList.getSelectedIndex());
            showNameForm();
        }
    }
    
    /**
     * Called to show the place name search form.
     */
    private void showNameForm() {
        searchForm = new Form(searchTitle);
        searchForm.setCommandListener(this);
        searchForm.addCommand(okCommand);
        searchForm.addCommand(backCommand);
        
        // The search field accepts up to 30 characters of any kind.
        searchField = new TextField(null, null, 30, TextField.ANY);
        searchForm.append(searchField);
        
        display.setCurrent(searchForm);
    }
    
    /**
     * Called to handle place name search form commands.
     * @param command Item command.
     */
    private void handleSearchCommand(Command command) {
        // show previous list
        if (command == backCommand) {
            showRegionList();
        } else {
            // Input that is blank after trimming is ignored and the form stays; otherwise the
            // untrimmed text becomes location for task 5.
            if (!searchField.getString().trim().equals("")) {
                location = searchField.getString();
                showProgress(searchPrompt);
                taskType = 5;
                worker = new Thread(this);
                worker.start();
            }
        }
    }
    
    /**
     * Called to parse server response bytes.
     * @param array Server response byte array.
     * @param type Request type. 0=place search, 1=favorites, 2=text forecast
     */
    private void handleResponse(byte[] array, byte type) {
        // Replies are ';'-ended names, and a reply of exactly '00000' shows error 5. 'Alpha;Beta;'
        // gives ['Alpha', 'Beta']. The last name also needs its ';' for the end scan to stop
        // inside the text.
        String data = new String(array);
        if (data.equals("00000")) {
            showError(5);
        } 
        else {
            // get separator indices
            boolean keepOn = true;
            int index = 0, endIndex;
            // Type 2 replies are forecast lines for ForecastCanvas and leave stationNames
            // untouched; the other types replace it.
            if (type != 2) {
                if (type == 3){
                    typeNames = new String[0];
                }
                else{
                    stationNames = new String[0];
                }
            }
            
            String[] names = new String[0];
            while (index < data.length() && keepOn) {
                // trace end
                endIndex = index;
                while (!data.substring(endIndex, endIndex + 1).equals(";")) endIndex++;
                // copy to list
                String[] smallSet = new String[names.length + 1];
                for (int i = 0; i < names.length; i++) {
                    smallSet[i] = names[i];
                }
                smallSet[names.length] = data.substring(index, endIndex);
                names = smallSet;
                // prepare for next iteration
                index = endIndex + 1;
            }
            // Type 0 comes from a search and opens the station list; type 1 comes from the stored
            // favorites and opens the favorite list.
            if (type == 2) {
                forecastCanvas = new ForecastCanvas(display, this, names, headerText, location);
            }
            else {
                stationNames = names;
                if (type == 0) { 
                    showStationList(); 
                }
                else if (type == 1){
                    showFavoriteList();
                }
            }
        }
    }
    
    /**
     * Called to show the station list.
     */
    private void showStationList() {
        stationList = new List(stationsListTitle, Choice.IMPLICIT);
        stationList.setCommandListener(this);
        if (phoneModel != 2) {
            stationList.addCommand(okCommand);
        }
        stationList.addCommand(backCommand);
        for (int i = 0; i < stationNames.length; i++) {
            stationList.append(stationNames[i], null);
        }
        display.setCurrent(stationList);
    }
    
    /**
     * Called to handle station list commands.
     * @param command Item command.
     */
    private void handleStationCommand(Command command) {
        // show previous screen
        if (command == backCommand) {
            showCountryList();
        } 
        else {
            location = stationList.getString(stationList.getSelectedIndex());
            // The chosen name plus ';' is appended to the stored favorites, and the whole string
            // is written back, so a name chosen twice is stored twice. The favorite list is then
            // reloaded from the store.
            location = location + ";";
            try {
                RecordStoreHelper storeHelper = new RecordStoreHelper(RecordStoreHelper.cityStoreName);
                byte[] bytes = storeHelper.readFirstRecord();
                if (bytes != null){
                    location = new String(bytes) + location;
                } 
                storeHelper.setStoredBytes(location.getBytes());
                storeHelper.close();
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            // show favorite list
            loadLocations();
        }
    }

    /**
     * Called to show the favorite station list.
     */
    private void showFavoriteList() {
        favoriteList = new List(favoritesTitle, Choice.IMPLICIT);
        favoriteList.setCommandListener(this);
        if (phoneModel != 2) {
            favoriteList.addCommand(okCommand);
        }
        favoriteList.addCommand(detailsCommand);
        favoriteList.addCommand(deleteCommand); 
        favoriteList.addCommand(backCommand);
        for (int i = 0; i < stationNames.length; i++) {
            favoriteList.append(stationNames[i], null);
        }
        display.setCurrent(favoriteList);
    }
    
    /**
     * Called to handle favorite station list commands.
     * @param command Item command.
     */
    private void handleFavoriteCommand(Command command) {
        // show previous screen
        if (command == backCommand) { 
            showMainList();
        }
        else if (command == detailsCommand) {
            showOptionsList();
        }
        else {
            int index = favoriteList.getSelectedIndex();
            if (command == deleteCommand) {
                // Delete rebuilds the stored string from every item except the selected one, each
                // with its ';'. When nothing is left, the store is closed and deleted, so
                // loadLocations then opens the options list.
                String lista = "";
                for (int i=0; i < favoriteList.size(); i++){
                    if (i != index){
                        lista += favoriteList.getString(i)+";";
                    }
                }
                try {
                    RecordStoreHelper storeHelper = new RecordStoreHelper(RecordStoreHelper.cityStoreName);
                    if (!lista.equals("")){
                        storeHelper.setStoredBytes(lista.getBytes());
                        storeHelper.close();
                    }
                    else{
                        storeHelper.close();
                        storeHelper.deleteStore(RecordStoreHelper.cityStoreName);
                    }
                }
                catch(Exception ex){
                    System.out.println(ex);
                }
                loadLocations();
            } 
            else {
                // Any other command opens the detail menu for the chosen favorite, whose name must
                // carry its coordinates as 'name:lon:lat'.
                location = favoriteList.getString(index);
                showDetailOptions(location);
            }
        }
    }
    
    /**
     * placeName must have the form name:a:b with numeric a and b. The parts become longitude and
     * latitude, each scaled by 100: "Home:14.50:45.50" gives longitude 1450 and latitude 4550.
     * menuLevel picks the menu: 0 is the top level, 1 the forecast items and 2 the observation
     * items.
     */
    public void showDetailOptions(String placeName) {        
        // The satellite choice is reset here so the 'IR' or 'VS' ending added by
        // handleDetailCommand cannot pile up; the back path from the image list returns here and
        // starts over.
        satelliteSuffix = "";
        satelliteTile = 0;
        String str = placeName.substring(placeName.indexOf(':') + 1);
        String str2 = str.substring(str.indexOf(':')+1);
        // The first coordinate is the text before the ':' that starts str2.
        longitude = (int)parseScaled(str.substring(0, str.indexOf(':')),2);
        latitude = (int)parseScaled(str2,2);
        detailList = new List(placeName, Choice.IMPLICIT);
        detailList.setCommandListener(this);
        if (phoneModel != 2){
            detailList.addCommand(okCommand);
        }
        detailList.addCommand(backCommand);
        // Level 1 always offers wind. It adds waves and the wind-level charts inside their boxes,
        // plus one local chart item whose variant picks the sub-region. 'Home:14.50:45.40' gives
        // 1450 and 4540, so it offers waves, wind levels and the local chart with variant 1, since
        // 1400 < 1450 < 1500 and 4483 < 4540 < 4550.
        switch (menuLevel) {
            case 0: 
               detailList.append(hourlyLabel,     null);
               detailList.append(observationsLabel,     null);
               break;
            case 1:
                detailList.append(windLabel,      null);
                if ((longitude > 1200) && (longitude < 2000) && (latitude > 4000) && (latitude < 4600))
                    detailList.append(waveLabel,         null);  
                if ((longitude > 1300) && (longitude < 1657) && (latitude > 4500) && (latitude < 4700))
                    detailList.append(pressureLabel,  null);
                if ((longitude > 1300) && (longitude < 1400) && (latitude > 4517) && (latitude < 4583)){
                    detailList.append(localChartLabel,   null);
                    variant = 0;
                }
                else if ((longitude > 1400) && (longitude < 1500) && (latitude > 4483) && (latitude < 4550)){
                    detailList.append(localChartLabel,   null);
                    variant = 1;
                }
                break;
            case 2: 

                detailList.append(currentWeatherLabel, null);
                // The boxes below overlap and are tested in order, so the first match wins.
                // Longitude -5000 with latitude -1000 takes "GE" 1, although it also lies in the
                // last "GP" box. A point matching no inner box, such as one with latitude exactly
                // 0, leaves satelliteSuffix empty.
                if ((longitude > -13000) && (longitude < 15500) && (latitude > -9000) && (latitude < 9000)){
                    // Both satellite items appear for any point inside the outer box, even one
                    // that matches no inner box and so keeps an empty satelliteSuffix.
                    detailList.append(infraredLabel,  null);
                    detailList.append(visibleLabel,    null);                
                    if ((longitude > -8500) && (longitude < -3000) && (latitude > -6000) && (latitude < 0)){
                        satelliteSuffix = "GE";
                        satelliteTile = 1;
                    }
                    else if ((longitude > -9800) && (longitude < -4800) && (latitude > 0) && (latitude < 1400)){
                        satelliteSuffix = "GE";
                        satelliteTile = 2;
                    }
                    else if ((longitude > -13000) && (longitude < -4500) && (latitude > 1400) && (latitude < 9000)){
                        satelliteSuffix = "GE";
                        satelliteTile = 3;
                    }
                    else if ((longitude > 0) && (longitude < 7000) && (latitude > -4000) && (latitude < 0)){
                        satelliteSuffix = "GM";
                        satelliteTile = 1;
                    }
                    else if ((longitude > -2000) && (longitude < 4000) && (latitude > 0) && (latitude < 9000)){
                        satelliteSuffix = "GM";
                        satelliteTile = 2;
                    }
                    else if ((longitude > 4000) && (longitude < 9000) && (latitude > 0) && (latitude < 9000)){
                        satelliteSuffix = "GI";
                        satelliteTile = 1;
                    }
                    else if ((longitude > 9000) && (longitude < 15000) && (latitude > 500) && (latitude < 9000)){
                        satelliteSuffix = "GP";
                        satelliteTile = 1;
                    }
                    else if ((longitude > 9000) && (longitude < 15500) && (latitude > -4500) && (latitude < 500)){
                        satelliteSuffix = "GP";
                        satelliteTile = 2;
                    }
                    else if ((longitude > -12000) && (longitude < 15500) && (latitude > -9000) && (latitude < 0)){
                        satelliteSuffix = "GP";
                        satelliteTile = 3;
                    }
                }
                break;
        }

        display.setCurrent(detailList);
    }
    
    /**
     * Called to handle detail list commands.
     * @param command Item command.
     */
    private void handleDetailCommand(Command command) {
        // Back from a sub-menu resets menuLevel to 0 and redraws the top menu; back from the top
        // menu returns to the favorites.
        if (command == backCommand) {
            if (menuLevel == 0){
                showFavoriteList();
            }
            else{
                menuLevel = 0; showDetailOptions(location);
            }
        }
        else {
            // Items are matched by their label text, not by position, because which items are
            // present depends on the place's coordinates.
            String item = detailList.getString(detailList.getSelectedIndex());
            if (item.equals(hourlyLabel)) {
                // The hourly item opens the level-1 chart menu only inside the same box that
                // offers waves; elsewhere it fetches the text forecast at once.
                if ((longitude > 1200) && (longitude < 2000) && (latitude > 4000) && (latitude < 4600)){
                    menuLevel = 1; showDetailOptions(location);
                }
                else{
                    fetchForecastText();    
                }
            }
            else if (item.equals(observationsLabel)) {
                menuLevel = 2; showDetailOptions(location);
            }
            else if (item.equals(windLabel)){
                fetchForecastText();
            }
            else if (item.equals(currentWeatherLabel)) {
                fetchCurrentWeather();
            }
            else if (item.equals(infraredLabel) ) {
                // The ending is appended to the area code, so 'GM' becomes 'GMIR' or 'GMVS', which
                // task 0 sends as the image argument.
                satelliteSuffix = satelliteSuffix + "IR";
                showForecastList(3);
            }
            else if (item.equals(visibleLabel)) {
                satelliteSuffix = satelliteSuffix + "VS";
                showForecastList(3);
            }
            else if (item.equals(waveLabel)) {
                showForecastList(0);
            }
            else if (item.equals(pressureLabel)) {
                showPressureList();
            }
            else if (item.equals(localChartLabel)) {
                if (variant == 0){
                    subRegion = AdriaRegionCanvas.REGION_KOPER;
                    showForecastList(1);
                }
                else if (variant == 1){
                    subRegion = AdriaRegionCanvas.REGION_KVARNER;
                    showForecastList(1);
                }
            }
        }
    }
    
    /**
     * Called to fetch location forecasts.
     */
    private void fetchForecastText(){
        // A blank location shows error 5, whose back opens the country list.
        if (!location.trim().equals("")){
            showProgress(forecastPrompt);
            taskType = 6;
            worker = new Thread(this);
            worker.start();
        }
        else{
            showError(5);
        }
    }
    
    /**
     * Called to fetch location weather observations.
     */
    public void fetchCurrentWeather(){
        // Task 7 takes the text after the first ':' of location; no check on location is made
        // before the worker starts.
        showProgress(fetchingLabel);
        taskType = 7;
        worker = new Thread(this);
        worker.start();
    }
    
    /**
     * Called to show options list.
     */
    private void showOptionsList() {
        // Item 0 leads to the country, region and name search; item 1 leads to the coordinate
        // form.
        optionsList = new List(optionsTitle, Choice.IMPLICIT);
        optionsList.setCommandListener(this);
        optionsList.addCommand(backCommand);
        if (phoneModel != 2) {
            optionsList.addCommand(okCommand);
        }
        optionsList.append(placeListLabel, null);
        optionsList.append(coordinatesLabel,  null);
        display.setCurrent(optionsList);
    }
    
    /**
     * Called to handle options list commands.
     * @param command Item command.
     */
    private void handleOptionsCommand(Command command) {
        // show previous screen
        if (command == backCommand) {
            showMainList();
        } 
        else {
            if (optionsList.getSelectedIndex() == 0){
                showCountryList();
            }
            else{
                showLocationForm();
            }
        }
    }
    
    private void showLocationForm(){
        locationForm = new Form(locationTitle);
        locationForm.addCommand(backCommand); 
        locationForm.addCommand(okCommand);
        locationForm.setCommandListener(this);
        // The fields are refilled from nameText, latText and lonText, so after a rejected entry
        // the form shows the cleaned values, which are empty for any part formatValue rejected.
        // The name is capped at 13 characters, latitude at 6 and longitude at 7.
        nameField = new TextField(searchTitle, null, 13, TextField.ANY);
        nameField.setString(nameText);
        locationForm.append(nameField);
        latField = new TextField(latLabel, null, 6, TextField.URL);
        latField.setString(latText);
        locationForm.append(latField);
        lonField = new TextField(lonLabel, null, 7, TextField.URL);
        lonField.setString(lonText);
        locationForm.append(lonField);
        display.setCurrent(locationForm);
    }
    
    private void handleLocationCommand(Command command){
        if (command == backCommand) {
            showOptionsList();
        }
        else{
            nameText = nameField.getString();
            // formatValue returns '' for bad input, and any empty part keeps the form open. Name
            // 'Home', latitude '45.5' and longitude '14.5' give 'Home:14.5:45.5;'. Longitude comes
            // before latitude, the order showDetailOptions reads.
            latText = formatValue(latField.getString(),90);
            lonText = formatValue(lonField.getString(),180);
            if (!nameText.equals("") && !latText.equals("") && !lonText.equals("") ){
                location = nameText + ":" + lonText + ":" + latText + ";";
                try {
                    RecordStoreHelper storeHelper = new RecordStoreHelper(RecordStoreHelper.cityStoreName);
                    byte[] bytes = storeHelper.readFirstRecord();
                    if (bytes != null){
                        location = new String(bytes) + location;
                    } 
                    storeHelper.setStoredBytes(location.getBytes());
                    storeHelper.close();
                }
                catch(Exception ex){
                    System.out.println(ex);
                }
                // The saved inputs are cleared only after a successful save; then the favorites
                // are reloaded.
                nameText = "";
                latText = "";
                lonText = "";
                stationName = "";
                loadLocations();
            }
            else{
                showLocationForm();
            }
        }
    }
    
    /**
     * Called to show the selectable main list.
     */
    private void showMainList() {
        // Item 1 is a blank spacer that handleMainCommand ignores, so the positions in that method
        // must follow this order. Model index 2 gets neither OK nor Exit here.
        mainList = new List(mainTitle, Choice.IMPLICIT);
        mainList.setCommandListener(this);
        if (phoneModel != 2){
            mainList.addCommand(okCommand);
        }
        if (phoneModel != 2){
            mainList.addCommand(exitCommand);
        }
        mainList.append(locationsLabel, null);
        mainList.append(" ", null);
        mainList.append(legendLabel, null);
        mainList.append(helpItemLabel, null);
        mainList.append(modelLabel, null);
        mainList.append(aboutLabel, null);
        display.setCurrent(mainList);
    }
    
    /**
     * Called to handle main list commands.
     * @param command Item command.
     */
    private void handleMainCommand(Command command) {
        if (command == exitCommand) {
            destroyApp(true); mainList = null; System.gc();
        }
        else {
            // Positions 0 and 2 to 5 act; position 1, the spacer, does nothing.
            switch (mainList.getSelectedIndex()) {
                case 0:
                    loadLocations();
                    break;
                case 2: 
                    showInfoText(2);
                    break;
                case 3:
                    showInfoText(0); 
                    break;
                case 4:
                    // Clearing phoneModel makes the model list lead on to the unit list and then
                    // to the country list.
                    phoneModel = -1;
                    showModelList();
                    break;
                case 5: 
                    showInfoText(1); 
                    break;
            }
            // mainList is kept after the spacer and the legend and released after the other items;
            // each return to the main menu builds a new list anyway.
            if (mainList.getSelectedIndex() != 1 && mainList.getSelectedIndex() != 2) {
                mainList = null;
                System.gc();
            }
        }
    }
    
    /**
     * Called to show the info text form labeled with the specified type.
     * @param type Text type: 0=help, 1=about, 2=legend
     */
    private void showInfoText(int type) {
        // textForm is built before the worker starts, because task 2 appends to it and sets its
        // title from the reply.
        textForm = new Form(mainTitle);
        textForm.setCommandListener(this);
        if (phoneModel == 2) {
            textForm.addCommand(extraCommand);
        }
        textForm.addCommand(backCommand);
        showProgress(checkingLabel);
        // prepare worker thread
        pageType = type; taskType = 2;
        worker = new Thread(this);
        worker.start();
    }
    
    /**
     * Called to handle information forms commands.
     * @param command Item command.
     */
    private void handleInfoCommand(Command command) {
        // Any command returns to a fresh main list and drops the text form.
        showMainList();
        textForm = null;
        System.gc();
    }
    
    private void prepareErrorForm() {
        // Errors can come before texts or commands exist, as during the first version check, so a
        // fixed title and a 'Back' command are used when the fields are null.
        if (errorTitle == null) errorTitle = "Meteo - Error";
        errorForm = new Form(errorTitle);
        errorForm.setCommandListener(this);
        if (phoneModel == 2) {
            errorForm.addCommand(extraCommand);
        }
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        errorForm.addCommand(backCommand);
    }
    
    /**
     * Called to show the error form with buttons.
     * @param error Error code.
     */
    private void showError(int error) {
        prepareErrorForm();
        
        errorCode = error;
        
        // clear previous message
        for (int i = errorForm.size()-1; i >= 0; i--) {
            errorForm.delete(i);
        }
        String message = "";
        // Codes 0 and 2 show the communication text, and 5, 6 and 7 the no-forecast text, each
        // with an English default before texts are loaded. Any other code, such as 3, shows an
        // empty message. The code is kept for handleErrorCommand.
        switch (errorCode) {
            case 0:
                message = communicationError;
                if (message == null) {
                    message = "Communication error!";
                }
                break;
            case 2:
                message = communicationError;
                if (message == null) {
                    message = "Communication error!";
                }
                break;
            case 5: case 6: case 7:
                message = noForecastText;
                if (message == null) {
                    message = "Communication error!";
                }
                break;
        }
        // show error
        errorForm.append(message);
        // return to error screen
        display.setCurrent(errorForm);
    }
    
    /**
     * Shows the given text under the given code. Task 1 uses code 1 for its message, so back from
     * that message exits.
     */
    private void showMessage(int code, String message){
        prepareErrorForm();
        
        errorCode = code;
        
        // clear previous message
        for (int i = errorForm.size()-1; i >= 0; i--) {
            errorForm.delete(i);
        }
        
        // show message
        errorForm.append(message);
        
        // return to error screen
        display.setCurrent(errorForm);
    }
    
    /**
     * Called when an error screen's command is invoked.
     * @param command Error command.
     */
    private void handleErrorCommand(Command command) {
        // Back after code 1 or 2 exits. Codes 0 and 3 open the main list, 5 the country list, and
        // 6 and 7 the place options; other codes only release the form.
        switch (errorCode) {
            case 0:
                showMainList();
                break;
            case 1:
            case 2:
                // exit
                destroyApp(true);
                break;
            case 3:
                // show main list to repeat
                showMainList();
                break;
            case 5:
                // show country list to correct location
                showCountryList();
                break;
            case 6: case 7:
                // back to the place options
                showDetailOptions(location);
                break;
        }
        // The form is dropped after any command; codes not listed in the switch leave the current
        // screen in place.
        errorForm = null; System.gc();
    }
    
    /**
     * Called to show the mobile phone model selection list.
     */
    private void showModelList() {
        // The chosen position, 0 to 3, is stored in 'Model' as phoneModel; position 2 changes
        // which commands later screens receive.
        modelList = new List(modelTitle, Choice.IMPLICIT);
        modelList.append("Motorola", null);
        modelList.append("Nokia", null);
        modelList.append("Sony Ericsson", null);
        modelList.append("Other", null);
        modelList.setCommandListener(this);
        modelList.addCommand(okCommand);
        display.setCurrent(modelList);
    }
    
    /**
     * Called to handle the model selection commands.
     * @param input Item command.
     */
    private void handleModelCommand(Command input) {
        // Any command counts as a choice, since this list has only OK; the choice is stored before
        // the unit list opens.
        phoneModel  = modelList.getSelectedIndex();
        // store model selection to record store
        RecordStoreHelper rsHelper = new RecordStoreHelper("Model");
        rsHelper.setStoredInt(phoneModel);
        rsHelper.close();
        // clear list
        modelList   = null;
        System.gc();
        // show setting list
        showUnitList();
    }
    
    /**
     * Called to show the unit system selection list.
     */
    private void showUnitList() {
        settingList = new List(settingTitle, Choice.IMPLICIT);
        settingList.append(yesLabel, null);
        settingList.append(noLabel, null);
        settingList.setCommandListener(this);
        settingList.addCommand(okCommand);
        display.setCurrent(settingList);
    }
    
    /**
     * Called to handle the unit system list commands.
     * @param command Item command.
     */
    private void handleUnitCommand(Command command) {
        String output = settingList.getString(settingList.getSelectedIndex());
        // The label text, not the index, decides unitSystem: 0 for yesLabel, 1 otherwise. It is
        // stored so that the next start skips this list.
        if (output.equals(yesLabel)) {
            unitSystem = 0;
        }
        else{
            unitSystem = 1;
        }
        RecordStoreHelper storeHelper = new RecordStoreHelper(RecordStoreHelper.unitStoreName);
        storeHelper.setStoredInt(unitSystem);
        storeHelper.close();
        // load country list
        settingList = null;
        System.gc();
        loadCountries();
    }
    
    /**
     * Called to start setup with the default language.
     */
    private void startSetup() {
        // The language is reset to 'en1' so the following text download asks for that language.
        languageCode = "en1";
        // With no texts parsed, the version check comes first and leads on to the text download;
        // otherwise the texts are fetched straight away.
        if (storedConfig == null) {
            // check version first
            showProgress(loadingLabel);
            taskType = 1; 
            worker = new Thread(this); 
            worker.start();
        } else {
            // load new strings
            showProgress(checkingLabel);
            taskType = 3; 
            pageType = 1;
            worker = new Thread(this); 
            worker.start();
        }
        System.gc();
    }
    
    /**
     * Called to parse the stored label configuration.
     * @param stringBuffer Semicolon separated configuration texts.
     */
    private void parseConfig(String stringBuffer){
        // Reads exactly 86 ';'-ended fields in a fixed order, assigning field i to the label of
        // case i, so the text set must keep that order and hold at least 86 fields.
        // '1.60;en1;Ok;Exit;...' sets storedConfig '1.60', languageCode 'en1', okLabel 'Ok' and
        // exitLabel 'Exit'. The field order is not the declaration order: firstAreaLabel is field
        // 63, secondAreaLabel is 40 and observationsLabel is 80.
        int  index   = 0;
        
        while (index < 86) {
            int subIndex = stringBuffer.indexOf(";");
            switch (index++){
                case 0: storedConfig = stringBuffer.substring(0, subIndex); break;
                case 1: languageCode = stringBuffer.substring(0, subIndex); break;
                case 2: okLabel      
                        = stringBuffer.substring(0, subIndex); break;
                case 3: exitLabel    
                        = stringBuffer.substring(0, subIndex); break;
                case 4: reloadLabel  
                    = stringBuffer.substring(0, subIndex); break;
                case 5: helpLabel    
                    = stringBuffer.substring(0, subIndex); break;
                case 6: backLabel    
                    = stringBuffer.substring(0, subIndex); break;
                case 7: cancelLabel       
                    = stringBuffer.substring(0, subIndex); break;
                case 8: progressTitle     
                    = stringBuffer.substring(0, subIndex); break;
                case 9: loadingLabel      
                    = stringBuffer.substring(0, subIndex); break;
                case 10: checkingLabel     
                        = stringBuffer.substring(0, subIndex); break;
                case 11: versionLabel      
                        = stringBuffer.substring(0, subIndex); break;
                case 12: loginFailedError  = stringBuffer.substring(0, subIndex); break;
                case 13: configText13 = stringBuffer.substring(0, subIndex); break;
                case 14: errorTitle        
                        = stringBuffer.substring(0, subIndex); break;
                case 15: communicationError = stringBuffer.substring(0, subIndex); break;
                case 16: otherError        = stringBuffer.substring(0, subIndex); break;
                case 17: tokenExpiredError = stringBuffer.substring(0, subIndex); break;
                case 18: forecastTitle     = stringBuffer.substring(0, subIndex); break;
                case 19: mainTitle     = stringBuffer.substring(0, subIndex); break;
                case 20: jadranTitle       = stringBuffer.substring(0, subIndex); break;
                case 21: koperTitle        = stringBuffer.substring(0, subIndex); break;
                case 22: kvarnerTitle      = stringBuffer.substring(0, subIndex); break;
                case 23: hourlyLabel       = stringBuffer.substring(0, subIndex); break;
                case 24: waveLabel         = stringBuffer.substring(0, subIndex); break;
                case 25: legendLabel       = stringBuffer.substring(0, subIndex); break;
                case 26: helpItemLabel     = stringBuffer.substring(0, subIndex); break;
                case 27: modelLabel        = stringBuffer.substring(0, subIndex); break;
                case 28: aboutLabel        = stringBuffer.substring(0, subIndex); break;
                case 29: modelTitle          = stringBuffer.substring(0, subIndex); break;
                case 30: hourSuffix          = stringBuffer.substring(0, subIndex); break;
                case 31: loginFormTitle    = stringBuffer.substring(0, subIndex); break;
                case 32: loginIntroText    = stringBuffer.substring(0, subIndex); break;
                case 33: usernameLabel     = stringBuffer.substring(0, subIndex); break;
                case 34: passwordLabel     = stringBuffer.substring(0, subIndex); break;
                case 35: loginNoteText     = stringBuffer.substring(0, subIndex); break;
                case 36: pressureLabel     = stringBuffer.substring(0, subIndex); break;
                case 37: sloveniaTitle     = stringBuffer.substring(0, subIndex); break;
                case 38: windLabel         = stringBuffer.substring(0, subIndex); break;
                case 39: countryTitle      = stringBuffer.substring(0, subIndex); break;
                case 40: secondAreaLabel   = stringBuffer.substring(0, subIndex); break;
                case 41: thirdAreaLabel    = stringBuffer.substring(0, subIndex); break;
                case 42: fourthAreaLabel   = stringBuffer.substring(0, subIndex); break;
                case 43: fifthAreaLabel    = stringBuffer.substring(0, subIndex); break;
                case 44: sixthAreaLabel    = stringBuffer.substring(0, subIndex); break;
                case 45: seventhAreaLabel  = stringBuffer.substring(0, subIndex); break;
                case 46: countriesLoadingLabel = stringBuffer.substring(0, subIndex); break;
                case 47: regionTitle       = stringBuffer.substring(0, subIndex); break;
                case 48: searchTitle       = stringBuffer.substring(0, subIndex); break;
                case 49: searchPrompt      = stringBuffer.substring(0, subIndex); break;
                case 50: stationsListTitle = stringBuffer.substring(0, subIndex); break;
                case 51: forecastPrompt    = stringBuffer.substring(0, subIndex); break;
                case 52: configText52      = stringBuffer.substring(0, subIndex); break;
                case 53: noForecastText    = stringBuffer.substring(0, subIndex); break;
                case 54: detailsLabel      = stringBuffer.substring(0, subIndex); break;
                case 55: deleteLabel       = stringBuffer.substring(0, subIndex); break;
                case 56: favoritesTitle    = stringBuffer.substring(0, subIndex); break;
                case 57: optionsTitle      = stringBuffer.substring(0, subIndex); break;
                case 58: placeListLabel    = stringBuffer.substring(0, subIndex); break;
                case 59: coordinatesLabel  = stringBuffer.substring(0, subIndex); break;
                case 60: locationTitle    = stringBuffer.substring(0, subIndex); break;
                case 61: latLabel          = stringBuffer.substring(0, subIndex); break;
                case 62: lonLabel           = stringBuffer.substring(0, subIndex); break;
                case 63: firstAreaLabel    = stringBuffer.substring(0, subIndex); break;
                case 64: locationsLabel    = stringBuffer.substring(0, subIndex); break;
                case 65: infraredLabel     = stringBuffer.substring(0, subIndex); break;
                case 66: visibleLabel      = stringBuffer.substring(0, subIndex); break;
                case 67: stationLabel      = stringBuffer.substring(0, subIndex); break;
                case 68: temperatureLabel  = stringBuffer.substring(0, subIndex); break;
                case 69: visibilityLabel   = stringBuffer.substring(0, subIndex); break;
                case 70: ceilingUnlimitedLabel = stringBuffer.substring(0, subIndex); break;
                case 71: variableWindLabel = stringBuffer.substring(0, subIndex); break;
                case 72: gustLabel         = stringBuffer.substring(0, subIndex); break;
                case 73: configText73      = stringBuffer.substring(0, subIndex); break;
                case 74: configText74      = stringBuffer.substring(0, subIndex); break;
                case 75: configText75      = stringBuffer.substring(0, subIndex); break;
                case 76: currentWeatherLabel = stringBuffer.substring(0, subIndex); break;
                case 77: configText77      = stringBuffer.substring(0, subIndex); break;
                case 78: localChartLabel   = stringBuffer.substring(0, subIndex); break;
                case 79: fetchingLabel     = stringBuffer.substring(0, subIndex); break;
                case 80: observationsLabel = stringBuffer.substring(0, subIndex); break;
                case 81: configText81      = stringBuffer.substring(0, subIndex); break;
                case 82: settingTitle      = stringBuffer.substring(0, subIndex); break;
                case 83: yesLabel          = stringBuffer.substring(0, subIndex); break;
                case 84: noLabel           = stringBuffer.substring(0, subIndex); break;
                case 85: satelliteTitle    = stringBuffer.substring(0, subIndex); break;
            }    
            // After each field the text is cut just past its ';', so the next indexOf finds the
            // end of the next field.
            if (subIndex == stringBuffer.length()) stringBuffer = "";
            else stringBuffer = stringBuffer.substring(subIndex + 1, stringBuffer.length());
        }    

    }
    
    /**
     * Called to encode unsafe URL characters with safe ones.
     * @param input String to encode.
     * @return Encoded string.
     */
    public static String urlEncode(String input) {
        // Letters, digits and '.', '-', '*', '_' pass unchanged, and a space becomes '%20'. Any
        // other character is written as '%' plus two upper-case hex digits of its low byte only.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9' ||
                c >= 'a' && c <= 'z' ||
                c >= 'A' && c <= 'Z' ||
                c == '.' || c == '-' || c == '*' || c == '_') {
                result.append(c);
            } 
            else if (c == ' ') {
                result.append('%');
                result.append('2');
                result.append('0');
            } 
            else {
                // Shifting left 8, cutting to char and shifting back keeps the low 8 bits. ';'
                // (0x3B) gives '%3B', and a newline (0x0A) gets a leading zero as '%0A'. U+010D
                // also gives '%0D', since its high byte is dropped.
                char ch = (char)((char)(c << 8) >>> 8);
                result.append('%');
                if (ch < 0x10) {
                    result.append('0');
                }
                result.append(Integer.toHexString(ch).toUpperCase());
            }
        }
        return result.toString();
    }
    
    /**
     * Called to fetch a byte array from the specified URL.
     * @param url The URL to contact.
     * @param type Request type; 1 and 2 keep the date header.
     * @return Response byte array.
     */
    private byte[] fetchBytes(String url, byte type) {
        // This fetch requires HTTP 200, and it always releases the progress form before returning,
        // so callers do not. On an empty body, an IOException or a length that is no number it
        // returns null, after showing code taskType for tasks 6 and 7 and code 0 otherwise.
        // Callers may replace that form with their own error.
        byte[]          array     = null;
        HttpConnection  hc        = null;
        DataInputStream stream    = null;
        int             length;
        
        try {
            try {
                // contact server
                hc = (HttpConnection)Connector.open(url, Connector.READ, true);
                hc.setRequestMethod(HttpConnection.GET);
                
                // check for HTTP response code.
                int responseCode = hc.getResponseCode();
                // The status check runs before the stream is opened, so no body is read from a
                // reply with any other status.
                if (responseCode != 200) {
                    throw new IOException("HTTP response code: " + responseCode);
                }   
                
                stream = hc.openDataInputStream();
                // read length
                byte[] bytes = new byte[5];
                stream.readFully(bytes, 0, 5);
                length = Integer.valueOf(new String(bytes)).intValue();
                // Types 1 and 2 keep the ten-byte date in headerText for the forecast canvas.
                // Other types read the date bytes and drop them, leaving headerText as it was.
                if ((type == 1) || (type == 2)) {
                    // read date
                    bytes = new byte[10];
                    stream.readFully(bytes, 0, 10);
                    headerText = new String(bytes);
                }
                else {
                    // skip date
                    stream.readFully(new byte[10]);
                }
                // read content
                if (length > 0) {
                    int count = 0; array = new byte[length];
                    byte[] data = new byte[1];
                    int last = 0;
                    while (count < length) {
                        stream.readFully(data, 0, 1);
                        array[count++] = data[0];
                        // The gauge moves in tenths of the body: with length 250, bytes 25, 50 and
                        // so on set 1, 2 and up to 10 at byte 250.
                        if ((count * 10) / length > last) {
                            progressGauge.setValue(last = (count * 10) / length);
                        }
                    }
                } else {
                    if (taskType >= 6){
                        showError(taskType);
                    }
                    else{
                        showError(0);
                    }
                }
            } catch (Exception ex) {
                array = null;
                if (taskType >= 6){
                    showError(taskType);
                }
                else{
                    showError(0);
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }
                if (hc != null) {
                    hc.close();
                }
            }                
        } catch (IOException ex) {
            array = null;
        }
        
        hideProgress();
        return array;
    }
    
    /**
     * Called to check whether the input string is representative of a latitude or longitude. 
     * @param input The input string to trace.
     * @param limit The maximum allowed value.
     * @return Formated latitude or longitude value.
     */
    private String formatValue(String input, int limit) {
        // Checks a typed coordinate against limit and returns the cleaned text, or '' on failure.
        // With limit 90, '45.567' has integer part 45 < 90 and is cut to two decimals as '45.56'.
        // '.5' becomes '0.5', and '-45' becomes '-45.0'.
        String output       = "", 
               allowedChars = "0123456789.-";
        int    length       = input.length();
        boolean allowed     = false;
        
        if (length > 0) {
            allowed = true;
            for (int i = 0; allowed && (i < length); i++) {
                char ch = input.charAt(i);
                if (allowedChars.indexOf(ch)==-1){
                    allowed = false;
                }
                // The pass at index 0 removes the last allowed character, '-', and a point removes
                // the then last one, '.', so that "1-2" and "4.5.6" are rejected.
                if (i==0) {
                    allowedChars =  allowedChars.substring(0, allowedChars.length() - 1);
                }
                if (ch=='.') {
                    allowedChars =  allowedChars.substring(0, allowedChars.length() - 1);
                }
            }
            
            try {
                // A point at position 0 gets a leading zero. For '-.5' the integer part is '-',
                // which parseInt rejects.
                int index = input.indexOf('.');
                if (index==0){
                    input = "0" + input;
                }
                else if (index>0){
                    String str = input.substring(0, index);
                    // With a point, the integer part must be below limit, so '90.5' fails for
                    // latitude. Without a point the whole value may equal limit, so '90' passes as
                    // '90.0', while '100' fails.
                    if (Math.abs(Integer.parseInt(str))>=limit){
                        allowed = false;
                    }
                    else if (length>index+2){
                        // Decimals beyond two are dropped, not rounded: '14.999' gives '14.99'.
                        input = str + input.substring(index,index+3);
                    }
                }
                else if (Math.abs(Integer.parseInt(input)) > limit){
                    allowed = false;
                }
            }
            catch (NumberFormatException ex) {
                // A character that the loop rejected, as in "4a", or a '-' without digits, as in
                // "-", leaves no number: rejected.
                allowed = false;
            }
        }
        
        if (!allowed) {
            output = "";
        }
        else {
            output = input;
            if (output.indexOf('.') == -1) {
                output = output + ".0";
            }
        }            
        
        return output;
    }
    
    /**
     * Called to parse a decimal number string into a long scaled by the given number of decimal places.
     * @param str String to parse
     * @param precision Number of decimal places.
     * @return Long representation of the result.
     */
    public long parseScaled(String str, int precision){
        // Drops the point, right-pads the fraction with zeros to precision digits, then parses. At
        // precision 2, '14.5' gives 1450, '14' gives '14' + '00' = 1400, '-0.5' gives '-050', so
        // -50, and '.5' gives 50. A fraction longer than precision is kept whole, so '14.567'
        // gives 14567, at scale 3.
        String digits = "";
        String fraction;
        if (str.indexOf('.')!=-1){
            fraction = str.substring(str.indexOf('.')+1);
            while (fraction.length()<precision){
                fraction += "0";
            }
            digits =  str.substring(0,str.indexOf('.')) + fraction;
        }
        else{
            fraction = "0";
            while (fraction.length()<precision){
                fraction += "0";
            }
            digits =  str + fraction;
        }
        // Long.parseLong throws NumberFormatException when the text without its point is not a
        // number, so showDetailOptions depends on place names carrying numeric coordinates.
        return Long.parseLong(digits);
    }
    
    /**
     * Called to multiply two decimal number strings.
     * @param str1 First string; str2 Second string; precision Number of decimal places.
     * @return Product of the two strings.
     */
    public String multiplyScaled(String str1, String str2, int precision){
        // The product carries 2 × precision decimals. The point is put back that many digits from
        // the right, then the result is cut to one decimal and a trailing ".0" is dropped. Example
        // at precision 2: "1.25" × "1.1" is 125 × 110 = 13750, read as "1.3750", giving "1.3".
        // "1.5" × "2" gives 30000, read as "3.0000", giving "3". The digits are padded with zeros
        // to more than 2 × precision places and the sign is put in front of them, so at precision
        // 1 "-0.3" × "1.8" gives -54, read as "-0.54", giving "-0.5", and at precision 2 "0.1" ×
        // "0.54" gives 540, read as "0.0540", giving "0".
        long product = parseScaled(str1,precision)*parseScaled(str2,precision);
        // Both factors must come out at the same scale; a factor with more decimals than precision
        // shifts the result. At precision 2, '1.255' × '1' gives 1255 × 100 = 125500, read as
        // '12.5500', so '12.5'.
        String digits = String.valueOf(Math.abs(product));
        while (digits.length()<=2*precision){
            digits = "0" + digits;
        }
        String result = (product<0 ? "-" : "") + digits.substring(0,digits.length()-2*precision) + "." + digits.substring(digits.length()-2*precision);
        int index = result.indexOf('.');
        if (index > -1){
            result = result.substring(0,index+2);
            if (result.charAt(index+1)=='0'){
                result = result.substring(0,index);
            }
        }
        return result;
    }
    
    /**
     * Builds the satellite chart from the area code with its ending, such as 's=GMIR', the tile
     * that showDetailOptions chose, and 1 as the last argument. Like the forecast charts, it is
     * not set current here.
     */
    private void showSatelliteChart() {
        // create map canvas
        String argument = "s=" + satelliteSuffix;
        chart = new WeatherMapCanvas(display, this, argument, satelliteTile, 1);
        chart.setCommandListener(this);
        if (phoneModel == 2) {
            chart.addCommand(extraCommand);
        }
        chart.addCommand(backCommand);
    }
 
    /**
     * Parses a reply made of a 'name;' prefix, a timestamp line ending in '\n', then the report
     * fields separated by spaces. The fields are read in order: station, time, optional AUTO or
     * COR, wind, wind range, visibility, directional visibility, runway groups, weather, clouds,
     * temperature and pressure. Each optional group is tested at the current index, which moves
     * past a group only when it matches. Each look-up needs its field to exist.
     */
    private void parseMetar(String input){
        int     index,
                startIndex = 0,
                endIndex;         
        Vector  vector;
        
        report      = new Observation();
        vector      = new Vector();
        index       = input.indexOf(';');
        
        if(index != -1){
            // The text before the first ';' becomes stationName, separate from the station field
            // of the report itself.
            stationName = input.substring(0, index);
            input       = input.substring(index + 1);
        }
        index       = input.indexOf('\n');
        
        if(index != -1){
            report.setTimestamp(input.substring(0, index));
            input = input.substring(index +1);
        }
        
        while ((index = input.indexOf(' ')) >= 0) {
            vector.addElement(input.substring(0, index));
            input = input.substring(index + 1);
        }
        vector.addElement(input);
        // Every single space splits, so two spaces in a row produce an empty field.
        fieldCount = vector.size();

        index = 0;
        report.setStation(vector.elementAt(index++).toString());
        String s1, s2;
        s1 = vector.elementAt(index++).toString();
        // A time group ending in 'Z' is read as day (characters 0-1), hour (2-3) and minute (4-5).
        // The year comes from the timestamp line before its first '/', and the month from between
        // its first and second '/', minus one for Calendar's zero-based months.
        if (s1.endsWith("Z")) {
            String timestamp;
            int slash;
            Calendar cal = Calendar.getInstance();
            timestamp = report.getTimestamp();
            slash = timestamp.indexOf('/');
            cal.set(Calendar.YEAR,  Integer.valueOf(timestamp.substring(0, slash)).intValue());
            timestamp = timestamp.substring(slash + 1);
            slash = timestamp.indexOf('/');
            cal.set(Calendar.MONTH, Integer.valueOf(timestamp.substring(0, slash)).intValue() - 1);
            cal.set(Calendar.DATE,  Integer.valueOf(s1.substring(0, 2)).intValue());
            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(s1.substring(2, 4)).intValue());
            cal.set(Calendar.MINUTE,Integer.valueOf(s1.substring(4, 6)).intValue());
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            report.setObservationTime(cal.getTime());
        }
        s2 = vector.elementAt(index).toString();
        if (s2.equals("AUTO") || s2.equals("COR")) {
            report.setModifier(s2);
            index++;
        }
        s2 = vector.elementAt(index).toString();
        // Wind is a direction (three digits or 'VRB'), two or three speed digits, an optional 'G'
        // with two or three gust digits, and the unit. '27015G25KT' gives direction 270, speed
        // '15' because character 5 is 'G', and gust '25'. '270105KT' gives speed '105', and
        // 'VRB03KT' sets variable wind with speed '03'.
        if (s2.endsWith("KT") || s2.endsWith("MPS") || s2.endsWith("KMH")) {
            startIndex = 0;
            if (s2.endsWith("KT"))
                report.setWindUnit("knots");
            else if (s2.endsWith("MPS"))
                report.setWindUnit("m/s");
            else if (s2.endsWith("KMH"))
                report.setWindUnit("km/h");

            if (!s2.substring(0, 3).equals("VRB"))
                report.setWindDirection(s2.substring(0, 3));
            else
                report.setVariableWind(true);

            char ch = s2.charAt(5);
            if (ch >= '0' && ch <= '9') {
                s1 = s2.substring(3, 6);
                endIndex = 6;
            } else {
                s1 = s2.substring(3, 5);
                endIndex = 5;
            }

            report.setWindSpeed(s1);
            if (s2.charAt(endIndex) == 'G') {
                endIndex++; startIndex = endIndex;
                // The gust has three digits when the character two places after its start is a
                // digit; in '27015G25KT' that character is 'K', so the gust is '25'.
                ch = s2.charAt(endIndex + 2);
                if (ch >= '0' && ch <= '9') {
                    endIndex += 3;
                } else {
                    endIndex += 2;
                }
                s1 = s2.substring(startIndex, endIndex);
                report.setWindGust(s1);
            } 
            else {
                report.setWindGust(null);
            }
            index++;
        } else {
            report.setWindUnit(null);
            report.setWindDirection(null);
            report.setWindSpeed(null);
            report.setWindGust(null);
        }
        
        s2 = vector.elementAt(index).toString();
        // A seven-character group with 'V' at position 3, such as '250V310', gives the range of a
        // varying wind direction, here 250 to 310.
        if (s2.length() == 7 && s2.charAt(3) == 'V') {
            report.setVariableWind(true);
            report.setVariableFrom(s2.substring(0, 3));
            report.setVariableTo(s2.substring(4, 7));
            index++;
        } 
        else {
            report.setVariableFrom(null);
            report.setVariableTo(null);
        }
        
        s2 = vector.elementAt(index).toString();
        s1 = vector.elementAt(index + 1).toString();
        // Visibility is one of: CAVOK, a statute-mile or kilometre value, '9999' (shown as ' > 10'
        // km), or a value in metres; a leading 'M' becomes '<'. s1, the next field, matters only
        // for a whole number whose fraction follows, as in '1 1/2SM'.
        if (s2.equals("CAVOK")) {
            report.setCavok(true);
            index++;
        }
        else if (s2.endsWith("SM") || index + 1 < fieldCount && s1.endsWith("SM") || 
                 s2.endsWith("KM") || index + 1 < fieldCount && s1.endsWith("KM")) {
            String fraction = "";
            String lessThan = "";
            String whole;
            if (s2.endsWith("SM") || index + 1 < fieldCount && s1.endsWith("SM")) {
                report.setVisibilityUnit("SM");
            } 
            else {
                report.setVisibilityUnit("km");
            }
            
            if (s2.startsWith("M")) {
                lessThan = "<";
                s2 = s2.substring(1, s2.length());
            }
            if (!s2.endsWith("SM") && !s2.endsWith("KM")) {
                // whole part here, fraction in the next field
                whole = s2;
                index++;
                fraction = s1.substring(0, s1.length() - 2);
            } 
            else if (s2.indexOf('/') == -1) {
                whole = s2.substring(0, s2.length() - 2);
            } 
            else {
                whole = "0";
                fraction = s2.substring(0, s2.length() - 2);
            }
            String value = whole;
            if (!fraction.equals("")) {
                String numerator = fraction.substring(0, fraction.indexOf('/'));
                String denominator = fraction.substring(fraction.indexOf('/') + 1);
                // A fraction becomes hundredths through integer division: '1' followed by '1/2SM'
                // gives '1.50', '3/4SM' gives '0.75', and 'M1/4SM' gives '<0.25'.
                value = whole + "." + String.valueOf(Integer.valueOf(numerator).intValue() * 100 / Integer.valueOf(denominator).intValue());
            }
            report.setVisibility(lessThan + value);
            index++;
        } 
        else if (s2.equals("9999") || s2.equals("9999NDV")) {
            report.setVisibility(" > 10");
            // In '9999NDV', 'NDV' sits at index 4, which marks no directional variation; plain
            // '9999' gives -1.
            endIndex = s2.indexOf("NDV");
            report.setVisibilityUnit("km");
            if (endIndex == 4){
                report.setNoDirectionalVariation();
            }
            index++;
        } 
        else if ((s2.charAt(0) >= '0' && s2.charAt(0) <= '9') || s2.startsWith("M")) {
            // A group starting with a digit or 'M' is in metres: '0800NDV' is stored as '0800'
            // with the NDV mark, and 'M0050' as '<0050'.
            endIndex = s2.indexOf("NDV");
            if (endIndex > -1) {
                s2 = s2.substring(0, endIndex);
                report.setNoDirectionalVariation();
            }
            String lessThan = "";
            if (s2.startsWith("M")) {
                lessThan = "<";
                s2 = s2.substring(1, s2.length());
            }
            report.setVisibility(lessThan + s2);
            report.setVisibilityUnit("m");
            index++;
        }
        
        // directional visibility
        s2 = vector.elementAt(index).toString();
        boolean directional = true;
        // Groups ending in a compass letter and starting with a digit are directional visibility:
        // '2000SW' gives 2000 and 'SW'. A group ending in such a letter but starting otherwise
        // stops the loop.
        while ((s2.endsWith("N") || s2.endsWith("E") || s2.endsWith("W") || s2.endsWith("S")) && directional) {
            if (s2.charAt(0) >= '0' && s2.charAt(0) <= '9') {
                if (s2.endsWith("NE") || s2.endsWith("SE") || s2.endsWith("NW") || s2.endsWith("SW")) {
                    s1 = s2.substring(0, s2.length() - 2);
                    s2 = s2.substring(s2.length() - 2);
                } 
                else {
                    s1 = s2.substring(0, s2.length() - 1);
                    s2 = s2.substring(s2.length() - 1);
                }
                report.setDirectionalVisibility(s1);
                report.setVisibilityDirection(s2);
                index++;
            } 
            else {
                directional = false;
            }
            s2 = vector.elementAt(index).toString();
        }
        
        // skip runway groups
        while (s2.startsWith("R") && !s2.startsWith("RA")) {
            index++;
            s2 = vector.elementAt(index).toString();
        }
        // Each weather group may hold an intensity sign, 'VC', a descriptor and a two-letter code,
        // read left to right through startIndex. '-SHRA' gives intensity '-', descriptor 'SH' and
        // code 'RA'. A group is added to the report only when a code is found, so 'NOSIG' and '//'
        // are passed over without adding anything.
        while (s2.startsWith("+") || s2.startsWith("-") || s2.startsWith("VC") ||
               s2.startsWith("MI") || s2.startsWith("PR") || s2.startsWith("BC") || s2.startsWith("DR") || 
               s2.startsWith("BL") || s2.startsWith("SH") || s2.startsWith("TS") || s2.startsWith("FZ") ||
               s2.startsWith("DZ") || s2.startsWith("RA") || s2.startsWith("SN") || s2.startsWith("SG") || 
               s2.startsWith("IC") || s2.startsWith("PL") || s2.startsWith("GR") || s2.startsWith("GS") || 
               s2.startsWith("UP") || s2.startsWith("BR") || s2.startsWith("FG") || s2.startsWith("FU") || 
               s2.startsWith("VA") || s2.startsWith("DU") || s2.startsWith("SA") || s2.startsWith("HZ") || 
               s2.startsWith("PY") || s2.startsWith("PO") || s2.startsWith("SQ") || s2.startsWith("FC") || 
               s2.startsWith("SS") || s2.startsWith("DS") || s2.startsWith("NOSIG") || s2.equals("//")) {
            
            startIndex = 0;
            phenomenon = new WeatherPhenomenon();
            if (s2.startsWith("+") || s2.startsWith("-")) {
                phenomenon.setIntensity(String.valueOf(s2.charAt(0)));
                startIndex++;
            }
            
            if (s2.startsWith("VC")) {
                phenomenon.setDescriptor(s2.substring(startIndex, startIndex + 2));
                startIndex += 2;
            }
            
            if (s2.substring(startIndex, startIndex + 2).startsWith("MI") || 
                s2.substring(startIndex, startIndex + 2).startsWith("PR") || 
                s2.substring(startIndex, startIndex + 2).startsWith("BC") || 
                s2.substring(startIndex, startIndex + 2).startsWith("DR") || 
                s2.substring(startIndex, startIndex + 2).startsWith("BL") || 
                s2.substring(startIndex, startIndex + 2).startsWith("SH") || 
                s2.substring(startIndex, startIndex + 2).startsWith("TS") || 
                s2.substring(startIndex, startIndex + 2).startsWith("FZ")) {
                phenomenon.setDescriptor(s2.substring(startIndex, startIndex + 2));
                startIndex += 2;
            } 
            if (s2.substring(startIndex, startIndex + 2).equals("DZ") || 
                s2.substring(startIndex, startIndex + 2).equals("RA") || 
                s2.substring(startIndex, startIndex + 2).equals("SN") || 
                s2.substring(startIndex, startIndex + 2).equals("SG") || 
                s2.substring(startIndex, startIndex + 2).equals("IC") || 
                s2.substring(startIndex, startIndex + 2).equals("PL") || 
                s2.substring(startIndex, startIndex + 2).equals("GR") || 
                s2.substring(startIndex, startIndex + 2).equals("GS") || 
                s2.substring(startIndex, startIndex + 2).equals("UP") || 
                s2.substring(startIndex, startIndex + 2).equals("BR") || 
                s2.substring(startIndex, startIndex + 2).equals("FG") || 
                s2.substring(startIndex, startIndex + 2).equals("FU") || 
                s2.substring(startIndex, startIndex + 2).equals("VA") || 
                s2.substring(startIndex, startIndex + 2).equals("DU") || 
                s2.substring(startIndex, startIndex + 2).equals("SA") || 
                s2.substring(startIndex, startIndex + 2).equals("HZ") || 
                s2.substring(startIndex, startIndex + 2).equals("PY") || 
                s2.substring(startIndex, startIndex + 2).equals("PO") || 
                s2.substring(startIndex, startIndex + 2).equals("SQ") || 
                s2.substring(startIndex, startIndex + 2).equals("FC") || 
                s2.substring(startIndex, startIndex + 2).equals("SS") || 
                s2.substring(startIndex, startIndex + 2).equals("DS")) {
                phenomenon.setCode(s2.substring(startIndex, startIndex + 2));
                report.addPhenomenon(phenomenon);
            }
            index++;
            s2 = vector.elementAt(index).toString();
        }
        // FEW, SCT, BKN and OVC carry three height digits and an optional cloud type, so
        // 'BKN030CB' gives coverage BKN, height 30 and type CB. 'VV002' gives coverage VV and
        // height 2, while SKC, CLR, NSC and NCD carry only the coverage. Every group, '///'
        // included, adds a layer, and for '///' that layer is left unset.
        while (s2.startsWith("VV") || s2.startsWith("SKC") || s2.startsWith("CLR") || 
            s2.startsWith("FEW") || s2.startsWith("SCT") || s2.startsWith("NCD") || 
            s2.startsWith("BKN") || s2.startsWith("OVC") || s2.startsWith("NSC") || s2.equals("///")) {
            
            cloudLayer = new CloudLayer();
            if (s2.startsWith("FEW") || s2.startsWith("SCT") || 
                s2.startsWith("BKN") || s2.startsWith("OVC")) {
                cloudLayer.setCoverage(s2.substring(0, 3));
                cloudLayer.setHeight(Integer.valueOf(s2.substring(3, 6)).intValue());
                if (s2.length() > 6) {
                    cloudLayer.setCloudType(s2.substring(6, s2.length()));
                }
            } 
            else if (s2.startsWith("SKC") || s2.startsWith("CLR")) {
                cloudLayer.setCoverage(s2.substring(0, 3));
            } 
            else if (s2.startsWith("VV")) {
                cloudLayer.setCoverage(s2.substring(0, 2));
                cloudLayer.setHeight(Integer.valueOf(s2.substring(2, 5)).intValue());
            } 
            else if (s2.startsWith("NSC")) {
                cloudLayer.setCoverage(s2.substring(0, 3));
            } 
            else if (s2.startsWith("NCD")) {
                cloudLayer.setCoverage(s2.substring(0, 3));
            }
            report.addCloudLayer(cloudLayer);
            index++;
            s2 = vector.elementAt(index).toString();
        } 
        
        // temperature and dew point
        if (s2.indexOf("/") > 0) {
            // Temperature and dew point are split at the slash, which must not be the first
            // character, and a leading 'M' becomes '-'. 'M05/M07' gives -05 and -07, and '15/10'
            // gives 15 and 10.
            s1 = s2.substring(0, s2.indexOf("/"));
            s2 = s2.substring(s2.indexOf("/") + 1);
            if (s1.startsWith("M")) {
                s1 = "-" + s1.substring(1);
            }
            report.setTemperature(s1);
            if (s2.startsWith("M")) {
                s2 = "-" + s2.substring(1);
            }
            report.setDewPoint(s2);
            index++;
        } else {
            report.setTemperature(null);
            report.setDewPoint(null);
        }
        
        // pressure
        s2 = vector.elementAt(index).toString();
        // 'Q1013' stores 1013 in hPa, and 'A2992' stores the raw digits 2992 in inHg; no decimal
        // point is inserted.
        if (s2.startsWith("A") || s2.startsWith("Q")) {
            report.setPressure(s2.substring(1, 5));
            if (s2.startsWith("A")) {
                report.setPressureUnit("inHg");
            } else {
                report.setPressureUnit("hPa");
            }
            index++;
        }
    }   


}
