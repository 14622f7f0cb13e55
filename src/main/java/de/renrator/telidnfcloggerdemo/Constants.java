/*
 * Holds the app's shared constants: logger type keys and display names, an NDEF external type
 * string per logger type, request codes, graph line colours, Intent extra keys, status codes and a
 * broadcast action name. GetNdefExternType maps a type key to its NDEF external type string.
 */
package de.renrator.telidnfcloggerdemo;

public class Constants {

    public static final String Type312 = "312";
    public static final String TypeDescr312 = "TELID® 312.nfc RFID Temperature Logger";
    public static final String Type312_3 = "312.3sens";
    public static final String TypeDescr312_3 = "TELID® 312.3sens.nfc RFID Temperature Logger";
    public static final String Type332 = "332";
    public static final String TypeDescr332 = "TELID® 332.nfc RFID Humidity Logger";

    /**
     * Each char equals the second-to-last character of the NDEF external type string declared just
     * below it.
     */
    public static final char T312 = 'K';
    public static final String NdefExternT312 = "renrator.de:25SQCMICSNK0";
    public static final char T312_3 = 'L';
    public static final String NdefExternT312_3 = "renrator.de:25SQCMICSNL0";
    public static final char T332 = 'M';
    public static final String NdefExternT332 = "renrator.de:25SQCMICSNM0";

    /**
     * This is the prefix shared by the three per-type strings above, and GetNdefExternType returns
     * it for any unknown type key.
     */
    public static final String NdefExternT3x2nfc = "renrator.de:25SQCMICSN";

    public static final int Request_Status  = 500;
    public static final int Request_Table   = 501;
    public static final int Request_Graph   = 502;
    public static final int Request_Program = 503;

    /**
     * These are 24-bit RGB values with no alpha byte. GraphActivity ORs in 0xff000000 before
     * passing one to a series.
     */
    public static final int ColorLine0 = 0x006400;
    public static final int ColorLine1 = 0x4682B4;
    public static final int ColorLine2 = 0xDDA0DD;
    public static final int ColorLine3 = 0xB22222;
    public static final int ColorLine4 = 0xF4A460;

    /**
     * _telidType must not be null, because a switch on a null String throws NullPointerException.
     */
    public static String GetNdefExternType(String _telidType)
    {
        String ndefType;
        switch (_telidType)
        {
            case Type312:
                ndefType = NdefExternT312;
                break;

            case Type312_3:
                ndefType = NdefExternT312_3;
                break;

            case Type332:
                ndefType = NdefExternT332;
                break;

            // For example, "332" gives NdefExternT332, while any other key such as "999" falls
            // through to the shared prefix.
            default:
                ndefType = NdefExternT3x2nfc;
                break;
        }
        return ndefType;
    }

    /**
     * These are keys for Intent extras. GraphActivity reads the type key and the logging data key
     * from its launch Intent.
     */
    public static final String TelidTypeExtraName = "de.renrator.telidnfcloggerdemo.telidtype";
    public static final String TelidPresentExtraName = "de.renrator.telidnfcloggerdemo.telidpresent";
    public static final String LoggerInformationExtraName = "de.renrator.telidnfcloggerdemo.loggerinfo";
    public static final String LoggingDataExtraName = "de.renrator.telidnfcloggerdemo.loggingdata";
    public static final String ProgramParametersExtraName = "de.renrator.telidnfcloggerdemo.programparameters";
    /**
     * These status codes are all distinct, so a code identifies exactly one state.
     */
    public static final int CONFIG_READ = 2;
    public static final int MEASUREMENTS_READING = 16;
    public static final int MEASUREMENTS_READ = 17;
    public static final int PROGRAMMED = 32;
    public static final int TAG_LOST = Integer.MAX_VALUE;
    public static final int SERNO_READ = 0x0001;
    public static final int VERSION_READ = 0xFFFF;

    /**
     * Broadcast action that GraphActivity sends from onStop when it is left by any route other
     * than back.
     */
    public static final String ActivityExitedNoBack = "de.renrator.telidnfcloggerdemo.activityexited";
}
