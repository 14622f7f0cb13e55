/*
 * Checks the logger's byte protocol with no tag or screen involved. Replies are built as byte
 * arrays and given to ResponseHandler.decodeResponse, which picks the response class from byte 0.
 * Requests are built by the Request classes, and the payload of their first record is checked.
 * Multi-byte fields are little-endian, and temperatures travel as signed tenths of a degree.
 */
package de.renrator.telidnfcloggerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.renrator.telidnfcloggerdemo.Helper.Measurement;
import de.renrator.telidnfcloggerdemo.Helper.Utils;
import de.renrator.telidnfcloggerdemo.Request.GetMeasurementsRequest;
import de.renrator.telidnfcloggerdemo.Request.SetConfigRequest;
import de.renrator.telidnfcloggerdemo.Response.GetConfigResponse;
import de.renrator.telidnfcloggerdemo.Response.GetMeasurementsResponse;
import de.renrator.telidnfcloggerdemo.Response.GetVersionResponse;
import de.renrator.telidnfcloggerdemo.Response.ResponseHandler;
import de.renrator.telidnfcloggerdemo.Response.SetConfigResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The logger protocol: requests as the app writes them, replies as the Response classes decode them. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Keeps only the low 8 bits of each int, so 0xFF is stored as -1 and a char such as 'H' as its
     * code.
     */
    static byte[] bytes(int... _values) {
        byte[] result = new byte[_values.length];
        for (int i = 0; i < _values.length; i++) {
            result[i] = (byte) _values[i];
        }
        return result;
    }

    /** A config reply: start, interval, max count, limits and count as the logger sends them. */
    static GetConfigResponse config(long _start, int _interval, int _maxCount, int _min, int _max, int _count, boolean _valid) {
        // 25 bytes is enough for every field written below; byte 0 'H' selects a config reply.
        byte[] p = new byte[25];
        p[0] = 'H';
        long[] fields = {_start, _interval, _maxCount, _min, _max, _count};
        int[] at = {6, 10, 12, 14, 16, 18};
        for (int f = 0; f < fields.length; f++) {
            // The start takes four bytes at 6 to 9, and every other field two bytes at 10 to 19,
            // low byte first. A minimum of -105, for example, becomes 0x97 at 14 and 0xFF at 15.
            for (int i = 0; i < (f == 0 ? 4 : 2); i++) {
                p[at[f] + i] = (byte) (fields[f] >> (8 * i));
            }
        }
        p[20] = (byte) (_valid ? 1 : 0);
        return (GetConfigResponse) ResponseHandler.decodeResponse(p);
    }

    @Test
    public void bytesAreJoinedLittleEndianAndUnsigned() {
        assertEquals(300, Utils.bytesToInt(bytes(0x2C, 0x01)));
        assertEquals(65535, Utils.bytesToInt(bytes(0xFF, 0xFF)));
        // The four bytes fill the whole int and the top byte 0x80 sets its sign bit, so the result
        // equals the negative int literal.
        assertEquals(0x80402010, Utils.bytesToInt(bytes(0x10, 0x20, 0x40, 0x80)));
    }

    @Test
    public void configReplyDecodesItsFieldsAndSignedLimits() {
        GetConfigResponse c = config(1700000000L, 90, 600, -105, 300, 600, false);
        // The start is sent in seconds and read back as a Date in milliseconds.
        assertEquals(new Date(1700000000000L), c.getStart());
        assertEquals(90, c.getIntervalInSec());
        assertEquals(-10.5f, c.getMinimum(), 0.001f);
        assertEquals(30.0f, c.getMaximum(), 0.001f);
        assertEquals(600, c.getCount());
        assertFalse(c.isValid());
        // A max count of 600 with 600 values counted is limited and already reached.
        assertTrue(c.countIsLimited());
        assertTrue(c.countLimitIsReached());

        // A max count of 0 means no limit, so the limit is never reached. With a count of 0 the
        // reply is valid even though its validity byte is 0.
        GetConfigResponse unlimited = config(0, 60, 0, 0, 0, 0, false);
        assertFalse(unlimited.countLimitIsReached());
        assertTrue("no values count as valid", unlimited.isValid());
        // A two-byte config reply still decodes, with its missing fields read as 0.
        GetConfigResponse shortReply = (GetConfigResponse) ResponseHandler.decodeResponse(bytes('H', 0));
        assertEquals(0, shortReply.getCount());
        assertEquals(0, shortReply.getIntervalInSec());
    }

    @Test
    public void measurementsReplyDecodesEachFormatFromItsOffset() {
        Date start = new Date(1700000000000L);
        // A 12-byte header followed by six 16-bit values. Byte 6 holds the offset, byte 8 the
        // number of single values and byte 9 the format.
        byte[] p = new byte[12 + 12];
        p[0] = 'F';
        p[6] = 6;       // offset 6 single values
        p[8] = 6;       // 6 single values
        int[] tenths = {215, -15, 500, 0, 1, -400};
        for (int i = 0; i < tenths.length; i++) {
            p[12 + 2 * i] = (byte) tenths[i];
            p[13 + 2 * i] = (byte) (tenths[i] >> 8);
        }
        int[] format = {0, 2, 3};
        // Formats 0, 2 and 3 carry 1, 2 and 3 values per time step; in format 2 the first value is
        // humidity in %.
        int[] perStep = {1, 2, 3};
        for (int f = 0; f < 3; f++) {
            p[9] = (byte) format[f];
            GetMeasurementsResponse r = (GetMeasurementsResponse) ResponseHandler.decodeResponse(p);
            assertTrue(r.isDataReady());
            assertEquals(6, r.getOffset());
            Measurement[] m = r.getMeasurements(start, 60);
            assertEquals(6 / perStep[f], m.length);
            for (int i = 0; i < m.length; i++) {
                // The offset counts single values, so the first step is 6 / perStep. In format 3
                // that is step 2, and measurement i lies (2 + i) × 60 s after the start.
                assertEquals(start.getTime() + (6 / perStep[f] + i) * 60000L, m[i].getTimestamp().getTime());
                for (int s = 0; s < perStep[f]; s++) {
                    // Step i, sensor s reads tenths[i × perStep + s]. In format 3, step 1, sensor
                    // 0 is tenths[3] = 0, so 0.0 is expected.
                    assertEquals(tenths[i * perStep[f] + s] / 10.0f, m[i].getSensorValue(s).getValue(), 0.001f);
                    assertEquals(f == 1 && s == 0 ? "%" : "°C", m[i].getSensorValue(s).getUnit());
                }
            }
        }
        // Format 1 gives null instead of measurements.
        p[9] = 1;
        assertNull(((GetMeasurementsResponse) ResponseHandler.decodeResponse(p)).getMeasurements(start, 60));
    }

    @Test
    public void versionAndReplyTypesAreTakenFromByteZero() {
        // The version reply is selected by byte 0 being 2 rather than a letter.
        GetVersionResponse v = (GetVersionResponse) ResponseHandler.decodeResponse(bytes(2, 0, 0, 0, 1, 0, 3, 0, 1, 0, 16, 0));
        assertEquals(1, v.getSwMajor());
        assertEquals("01.10", v.getFwVersion());
        assertTrue(ResponseHandler.decodeResponse(bytes('I', 0)) instanceof SetConfigResponse);
        assertNull(ResponseHandler.decodeResponse(bytes('Z', 0)));
        for (byte[] bad : new byte[][] {null, bytes('H')}) {
            try {
                ResponseHandler.decodeResponse(bad);
                // AssertionError is not an IllegalArgumentException, so accepting null or a
                // one-byte array fails the test.
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void requestsCarryOffsetIntervalAndSignedLimitsLittleEndian() {
        byte[] get = GetMeasurementsRequest.getNdefMessage(300).getRecords()[0].getPayload();
        // A measurements request is 'F' and 0, then the offset little-endian: 300 is 0x2C, 0x01.
        assertArrayEquals(bytes('F', 0, 0x2C, 0x01), get);

        long before = System.currentTimeMillis() / 1000L;
        byte[] set = SetConfigRequest.getNdefMessage(70000, -10.5f, 25.5f).getRecords()[0].getPayload();
        assertEquals('I', set[0]);
        // The start is written as the current epoch second, so it can't be earlier than the second
        // taken before the call.
        assertTrue(Utils.bytesToInt(new byte[] {set[2], set[3], set[4], set[5]}) >= before);
        // An interval of 70000 doesn't fit in 16 bits; it must come back as 65535.
        assertEquals(65535, Utils.bytesToInt(new byte[] {set[6], set[7]}));
        // -10.5 is sent as -105 tenths in 16-bit two's complement, which reads back unsigned as
        // 65431; 25.5 becomes 255.
        assertEquals(65536 - 105, Utils.bytesToInt(new byte[] {set[8], set[9]}));
        assertEquals(255, Utils.bytesToInt(new byte[] {set[10], set[11]}));
    }
}
