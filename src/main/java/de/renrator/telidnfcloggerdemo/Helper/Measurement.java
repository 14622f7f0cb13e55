/*
 * Represents one sample time with its sensor readings, kept in the order they were added. Both can
 * be turned into display strings: the timestamp in two date formats, and the values through
 * SensorValue, with or without units. Index lookups past the end return null instead of throwing.
 */
package de.renrator.telidnfcloggerdemo.Helper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/****************************************************************************************************************************
 * A measurement is made up of a timestamp and a list of sensor values (one or more sensor values)                          *
 ****************************************************************************************************************************/
public class Measurement implements Serializable {
    private Date mTimestamp;
    private List<SensorValue> mSensorValues;

    public Measurement(Date _timestamp) {
        mTimestamp = _timestamp;
        mSensorValues = new ArrayList<>();
    }

    public void addSensorValue(SensorValue _value) {
        mSensorValues.add(_value);
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    /**
     * A new SimpleDateFormat is built on each call, using the default time zone and locale. The
     * millisecond variant below differs only by the ".SSS" suffix.
     */
    public String getTimestampString() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(mTimestamp);
    }

    public String getTimestampStringMillis() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return df.format(mTimestamp);
    }

    public int getSensorValueCount() {
        return mSensorValues.size();
    }

    /**
     * Only an index at or past the end gives null; a negative index still throws from the list.
     */
    public SensorValue getSensorValue(int _index) {
        return _index < mSensorValues.size() ? mSensorValues.get(_index) : null;
    }

    /**
     * Array order matches insertion order, so for a reading built as humidity then temperature,
     * element 0 is the humidity string.
     */
    public String[] getSensorValueStrings(boolean _withUnit) {
        String[] result = new String[getSensorValueCount()];
        for(int i = 0; i < result.length; i++) {
            result[i] = getSensorValue(i).getValueString(_withUnit);
        }

        return result;
    }

    /**
     * Uses the same order as getSensorValueStrings, so unit i belongs to value string i.
     */
    public String[] getSensorUnits() {
        String[] result = new String[getSensorValueCount()];
        for(int i = 0; i < result.length; i++) {
            result[i] = getSensorValue(i).getUnit();
        }

        return result;
    }
}
