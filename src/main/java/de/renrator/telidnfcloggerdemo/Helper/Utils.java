package de.renrator.telidnfcloggerdemo.Helper;

public class Utils {

    /**
     * Joins the bytes little-endian, byte 0 lowest, each byte unsigned: {0x2C, 0x01} gives 300 and
     * {0xFF, 0xFF} gives 65535. Four bytes fill a whole int.
     */
    public static int bytesToInt(byte[] _bytes) {
        int result = 0;
        for (int i = _bytes.length - 1; i >= 0; i--) {
            result = (result << 8) | (_bytes[i] & 0xFF);
        }
        return result;
    }
}
