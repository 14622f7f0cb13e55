/*
 * Holds what the app knows about one logger tag. At construction, an id and a type name are parsed
 * from the tag's UID string. A firmware version, a decoded configuration response and the
 * collected logging data are filled in later through the setters. Until those setters run, the
 * version, configuration and logging data read back as null.
 */
package de.renrator.telidnfcloggerdemo.Helper;

import de.renrator.telidnfcloggerdemo.Constants;
import de.renrator.telidnfcloggerdemo.Response.GetConfigResponse;

import java.io.Serializable;

public class LoggerInformation implements Serializable {

    private String mTelidId;
    /**
     * Stays empty when the UID's type character matches none of the known constants.
     */
    private String mTelidType = "";
    private String mTelidFwVersion;
    private GetConfigResponse mConfiguration = null;
    private LoggingData mLogData = null;

    /**
     * The UID must have at least 12 characters, or substring throws
     * StringIndexOutOfBoundsException. With exactly 12 characters the id is empty and the type
     * character at index 10 is still read.
     */
    public LoggerInformation(String _uid) {
        // logger id starts at index 12 of the UID string, the logger type is coded at index 10
        mTelidId = _uid.substring(12);

        switch(_uid.charAt(10)) {
            case  Constants.T312:
                mTelidType = Constants.Type312;
                break;
            case  Constants.T312_3:
                mTelidType = Constants.Type312_3;
                break;
            case  Constants.T332:
                mTelidType = Constants.Type332;
                break;
        }

        mConfiguration = null;
        mLogData = null;
    }

    public String getTelidType() {
        return mTelidType;
    }

    public String getTelidFwVersion() {
        return mTelidFwVersion;
    }

    public String getTelidId() {
        return mTelidId;
    }

    public GetConfigResponse getConfiguration() {
        return mConfiguration;
    }

    public LoggingData getMeasurements() {
        return mLogData;
    }

    public void setTelidFwVersion(String _fwVersion) {
        mTelidFwVersion = _fwVersion;
    }

    public void setConfiguration(GetConfigResponse _config) {
        mConfiguration = _config;
    }

    public void setLoggingData(LoggingData _logData) {
        mLogData = _logData;
    }
}
