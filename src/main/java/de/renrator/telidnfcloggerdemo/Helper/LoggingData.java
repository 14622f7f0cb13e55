/*
 * Collects one logging session: a start time, the interval between samples, and an ordered,
 * growable list of measurements. Measurements are appended one at a time or in batches, and
 * callers read them back by index, by count or as an array copy.
 */
package de.renrator.telidnfcloggerdemo.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoggingData implements Serializable {
    public Date mStartTime;
    public int mIntervalInSec;
    public List<Measurement> mMeasurements;

    public LoggingData(Date _startTime, int _intervalSec) {
        mStartTime = _startTime;
        mIntervalInSec = _intervalSec;
        mMeasurements = new ArrayList<>();
    }

    public void addMeasurement(Measurement _measurement) {
        mMeasurements.add(_measurement);
    }

    /**
     * A null batch is ignored; otherwise elements are appended in array order.
     */
    public void addMeasurements(Measurement[] _measurements) {
        if(_measurements != null) {
            for (int i = 0; i < _measurements.length; i++) {
                mMeasurements.add(_measurements[i]);
            }
        }
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public int getIntervalInSec() {
        return mIntervalInSec;
    }

    public int getMeasurementCount() {
        return mMeasurements.size();
    }

    /**
     * Builds a new array on each call, so changing the array does not change the stored list,
     * though the Measurement objects themselves are shared.
     */
    public Measurement[] getMeasurements() {
        Measurement[] result = new Measurement[mMeasurements.size()];
        for(int i = 0; i < result.length; i++) {
            result[i] = mMeasurements.get(i);
        }
        return result;
    }

    /**
     * An index outside 0 to count minus one throws IndexOutOfBoundsException.
     */
    public Measurement getMeasurement(int _index) {
        return mMeasurements.get(_index);
    }
}
