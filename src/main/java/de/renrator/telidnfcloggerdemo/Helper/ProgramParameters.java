/*
 * Carries four integer settings: a start delay in minutes, a sample interval in seconds, and lower
 * and upper limits. They are fixed at construction and exposed read-only; no range checks are
 * made.
 */
package de.renrator.telidnfcloggerdemo.Helper;

import java.io.Serializable;

public class ProgramParameters implements Serializable {

    private int mDelayMinutes;
    private int mIntervalSeconds;
    private int mLimitMin;
    private int mLimitMax;

    public ProgramParameters(int _delayMinutes, int _intervalSeconds, int _limitMin, int _limitMax) {
        mDelayMinutes = _delayMinutes;
        mIntervalSeconds = _intervalSeconds;
        mLimitMin = _limitMin;
        mLimitMax = _limitMax;
    }

    public int getDelayMinutes() {
        return mDelayMinutes;
    }

    public int getIntervalSeconds() {
        return mIntervalSeconds;
    }

    public int getLimitMin() {
        return mLimitMin;
    }

    public int getLimitMax() {
        return mLimitMax;
    }
}
