/*
 * Pairs one float reading with its unit string and formats it with at most one decimal. For
 * example, 21.0 becomes "21" and 21.34 becomes "21.3", with the unit appended without a space, as
 * "21.3°C".
 */
package de.renrator.telidnfcloggerdemo.Helper;

import java.io.Serializable;
import java.text.DecimalFormat;

public class SensorValue implements Serializable {
    private float mValue;
    private String mUnit;

    public SensorValue(float _value, String _unit) {
        mValue = _value;
        mUnit = _unit;
    }

    public float getValue() {
        return mValue;
    }

    public String getUnit() {
        return mUnit;
    }

    public String getValueString(boolean _withUnit) {
        DecimalFormat df = new DecimalFormat("0.#");

        return _withUnit ? df.format(mValue) + mUnit : df.format(mValue);
    }
}
