/*
 * Holds one parsed METAR report as plain setters and getters: the parser writes each value once,
 * and the drawing code reads it later. Most values stay as the report's strings, so nothing here
 * converts units or checks ranges, and a string that was never set reads as null. Phenomena and
 * cloud layers collect in two Vectors in the order they are added, and the getters hand out those
 * same Vectors. Several readers are named differently from their setters: getStationName,
 * getWindSpeedUnit, hasWindRange, getWindRangeFrom, getWindRangeTo, hasUnlimitedCeiling,
 * getCeiling, getCeilingDirection and getClouds each return exactly the field their paired setter
 * writes.
 */
package com.selralio.Meteo;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * One METAR report as Meteo.parseMetar reads it and WeatherCanvas draws it. Values are kept as
 * the report sends them; where the reader names a value differently from the writer, both names
 * give the same value.
 */
public class Observation {

    // report header
    private String          timestamp;
    private String          station;
    private Date            observationTime;
    private String          modifier;

    // wind
    private String          windUnit;
    private String          windDirection;
    private String          windSpeed;
    private String          windGust;
    /**
     * Read through hasWindRange. The range ends in variableFrom and variableTo are set separately
     * and stay null unless set, so a true flag does not mean both ends are present.
     */
    private boolean         variableWind  = false;
    private String          variableFrom;
    private String          variableTo;

    // visibility above the maximum (CAVOK)
    public boolean          visibilityAboveMax = false;

    // visibility
    private String          visibility;
    private String          visibilityUnit;
    /**
     * Only ever set to true, because setNoDirectionalVariation takes no argument; once set it
     * stays set for this object.
     */
    private boolean         noDirectionalVariation = false;
    private String          directionalVisibility;
    private String          visibilityDirection;

    // weather phenomena and cloud layers
    private Vector          phenomena     = new Vector();
    /**
     * Holds CloudLayer objects in report order; getLayers returns this Vector itself rather than a
     * copy.
     */
    private Vector          layers        = new Vector();

    // temperature, dew point and pressure
    private String          temperature;
    private String          dewPoint;
    private String          pressure;
    private String          pressureUnit;

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getStationName() {
        return station;
    }

    public void setObservationTime(Date observationTime) {
        this.observationTime = observationTime;
    }

    /**
     * Called to write the observation's day and time.
     * @return The time as "YYYY-MM-DD HH:MM", or "" when the report gave none.
     */
    public String getTime() {
        // A report with no time gives an empty string, so callers can draw the result without a
        // null check.
        if (observationTime == null) {
            return "";
        }
        // Calendar.getInstance uses the default time zone, so the fields read below give the
        // Date's instant in that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(observationTime);
        // Calendar.MONTH counts from 0, so January's 0 becomes 1 and is written "01". Every field
        // but the year is padded by twoDigits.
        return calendar.get(Calendar.YEAR) + "-" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "-"
                + twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " "
                + twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
    }

    /**
     * Pads a value from 0 to 99 to two digits: 7 gives "07" and 12 gives "12". A value of 100 or
     * more is written in full.
     */
    private String twoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public void setWindUnit(String windUnit) {
        this.windUnit = windUnit;
    }

    public String getWindSpeedUnit() {
        return windUnit;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public void setWindGust(String windGust) {
        this.windGust = windGust;
    }

    public String getWindGust() {
        return windGust;
    }

    public void setVariableWind(boolean variableWind) {
        this.variableWind = variableWind;
    }

    public boolean hasWindRange() {
        return variableWind;
    }

    public void setVariableFrom(String variableFrom) {
        this.variableFrom = variableFrom;
    }

    public String getWindRangeFrom() {
        return variableFrom;
    }

    public void setVariableTo(String variableTo) {
        this.variableTo = variableTo;
    }

    public String getWindRangeTo() {
        return variableTo;
    }

    /**
     * CAVOK writes the public visibilityAboveMax field, which has no getter here.
     */
    public void setCavok(boolean cavok) {
        visibilityAboveMax = cavok;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibilityUnit(String visibilityUnit) {
        this.visibilityUnit = visibilityUnit;
    }

    public String getVisibilityUnit() {
        return visibilityUnit;
    }

    /**
     * Takes no argument and only sets the flag to true; hasUnlimitedCeiling reads it back.
     */
    public void setNoDirectionalVariation() {
        noDirectionalVariation = true;
    }

    public boolean hasUnlimitedCeiling() {
        return noDirectionalVariation;
    }

    public void setDirectionalVisibility(String directionalVisibility) {
        this.directionalVisibility = directionalVisibility;
    }

    /**
     * Returns the directional visibility group as the report gave it, whatever the method name
     * suggests; getCeilingDirection gives its direction.
     */
    public String getCeiling() {
        return directionalVisibility;
    }

    public void setVisibilityDirection(String visibilityDirection) {
        this.visibilityDirection = visibilityDirection;
    }

    public String getCeilingDirection() {
        return visibilityDirection;
    }

    public void addPhenomenon(WeatherPhenomenon phenomenon) {
        phenomena.addElement(phenomenon);
    }

    /**
     * Returns the phenomena Vector, not the cloud layers, which getLayers returns. getCloud(index)
     * reads one element of this Vector.
     */
    public Vector getClouds() {
        return phenomena;
    }

    public WeatherPhenomenon getCloud(int index) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1,
        // so keep the index below getClouds().size().
        return (WeatherPhenomenon)phenomena.elementAt(index);
    }

    public void addCloudLayer(CloudLayer layer) {
        layers.addElement(layer);
    }

    public Vector getLayers() {
        return layers;
    }

    public CloudLayer getLayer(int index) {
        // The same bounds rule as getCloud applies here, checked against getLayers().size().
        return (CloudLayer)layers.elementAt(index);
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setDewPoint(String dewPoint) {
        this.dewPoint = dewPoint;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressureUnit(String pressureUnit) {
        this.pressureUnit = pressureUnit;
    }

    public String getPressureUnit() {
        return pressureUnit;
    }
}
