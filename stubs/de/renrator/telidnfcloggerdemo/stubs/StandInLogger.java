// Stand-in for the NFC data logger device (a device, not rebuilt): it keeps an id, a firmware
// version, a config and its stored values, and answers each NDEF request that the app writes from
// that state, as the logger does. ShadowLoggerTagTechnology and ShadowLoggerNdef route the app's
// tag calls to it.
package de.renrator.telidnfcloggerdemo.stubs;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import de.renrator.telidnfcloggerdemo.Constants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInLogger {
    /** Single 16-bit values in one measurements reply: whole measurements of every type. */
    static final int PAGE = 60;
    private static final Map<String, StandInLogger> HELD = new ConcurrentHashMap<>();

    public final String type;
    public final String id;
    private final int sensors;
    private final byte format;
    private final List<int[]> values = new ArrayList<>();   // tenths, one array per time step
    private long startEpoch = System.currentTimeMillis() / 1000L;
    private int interval = 60;
    private int limitMin = 100;
    private int limitMax = 300;
    private boolean valid = true;
    private NdefMessage memory;
    private volatile boolean present;

    public StandInLogger(String _type, String _id) {
        type = _type;
        id = _id;
        sensors = Constants.Type312_3.equals(_type) ? 3 : Constants.Type332.equals(_type) ? 2 : 1;
        format = (byte) (sensors == 1 ? 0 : sensors == 2 ? 2 : 3);
    }

    /** Logs _count time steps that end now: humidity around 50 %, temperatures around 21 °C. */
    public synchronized void log(int _count) {
        for (int i = 0; i < _count; i++) {
            int step = values.size();
            int[] tenths = new int[sensors];
            for (int s = 0; s < sensors; s++) {
                boolean humidity = format == 2 && s == 0;
                tenths[s] = (humidity ? 500 : 210 - 20 * s) + (step * 7 + s * 11) % 41 - 20;
            }
            values.add(tenths);
        }
        startEpoch = System.currentTimeMillis() / 1000L - (long) values.size() * interval;
    }

    public synchronized int getCount() { return values.size(); }
    public synchronized int getTenths(int _step, int _sensor) { return values.get(_step)[_sensor]; }
    public synchronized long getStartEpoch() { return startEpoch; }
    public synchronized int getInterval() { return interval; }
    public synchronized int getLimitMin() { return limitMin; }
    public synchronized int getLimitMax() { return limitMax; }

    /** The logger is held to the phone: its memory holds the version and config replies. */
    public synchronized Tag hold() {
        memory = new NdefMessage(reply(versionReply()), reply(configReply()));
        present = true;
        byte[] uid = uid();
        HELD.put(key(uid), this);
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, identity());
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 8192);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
        return Tag.createMockTag(uid, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 0);
    }

    /** The logger leaves the field: from now on every tag call fails. */
    public void takeAway() {
        present = false;
    }

    /** Its NDEF memory is emptied: a read then gives no message, as Android does for an empty tag. */
    public synchronized void wipe() {
        memory = null;
    }

    public byte[] uid() {
        return ("U" + id).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The record Android reads on the tap: 4 bytes, the service id, type letter, '0', logger id. */
    public NdefMessage identity() {
        String ndefType = Constants.GetNdefExternType(type);
        String service = ndefType.substring(ndefType.indexOf(':') + 1);
        byte[] text = (service + id).getBytes(StandardCharsets.ISO_8859_1);
        byte[] payload = new byte[4 + text.length];
        System.arraycopy(text, 0, payload, 4, text.length);
        return new NdefMessage(reply(payload));
    }

    static StandInLogger at(Tag _tag) {
        return HELD.get(key(_tag.getId()));
    }

    private static String key(byte[] _uid) {
        return new String(_uid, StandardCharsets.ISO_8859_1);
    }

    boolean isPresent() {
        return present;
    }

    void checkPresent() throws IOException {
        if (!present) {
            throw new IOException("Tag was lost.");
        }
    }

    synchronized NdefMessage read() throws IOException {
        checkPresent();
        return memory;
    }

    /** Takes a request and puts the reply in the memory; anything else stays as written. */
    synchronized void write(NdefMessage _request) throws IOException {
        checkPresent();
        byte[] p = _request.getRecords()[0].getPayload();
        memory = _request;
        switch (p.length > 1 ? p[0] : 0) {
            case 'H':
                memory = new NdefMessage(reply(configReply()));
                break;
            case 'F':
                if (p.length > 3) {
                    memory = new NdefMessage(reply(measurementsReply(get16(p, 2))));
                }
                break;
            case 'I':
                if (p.length > 11) {
                    startEpoch = get16(p, 2) | ((long) get16(p, 4) << 16);
                    interval = get16(p, 6);
                    limitMin = (short) get16(p, 8);
                    limitMax = (short) get16(p, 10);
                    values.clear();
                    valid = true;
                    memory = new NdefMessage(reply(new byte[] {'I', 0}));
                }
                break;
        }
    }

    private NdefRecord reply(byte[] _payload) {
        byte[] ndefType = Constants.GetNdefExternType(type).getBytes(StandardCharsets.US_ASCII);
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, ndefType, new byte[0], _payload);
    }

    private byte[] versionReply() {
        byte[] p = new byte[12];
        p[0] = 2;
        put(p, 4, 1, 2);        // SW 1.3
        put(p, 6, 3, 2);
        put(p, 8, 1, 2);        // API 1.16
        put(p, 10, 16, 2);
        return p;
    }

    private byte[] configReply() {
        byte[] p = new byte[25];
        p[0] = 'H';
        put(p, 6, startEpoch, 4);
        put(p, 10, interval, 2);
        put(p, 14, limitMin, 2);    // bytes 12-13, the maximum count, stay 0: unlimited
        put(p, 16, limitMax, 2);
        put(p, 18, values.size() * sensors, 2);
        p[20] = (byte) (valid ? 1 : 0);
        put(p, 21, System.currentTimeMillis() / 1000L, 4);
        return p;
    }

    private byte[] measurementsReply(int _offset) {
        int count = Math.max(0, Math.min(PAGE, values.size() * sensors - _offset));
        byte[] p = new byte[12 + 2 * count];
        p[0] = 'F';
        put(p, 6, _offset, 2);
        p[8] = (byte) count;
        p[9] = format;
        for (int i = 0; i < count; i++) {
            int single = _offset + i;
            put(p, 12 + 2 * i, values.get(single / sensors)[single % sensors], 2);
        }
        return p;
    }

    private static void put(byte[] _p, int _at, long _value, int _length) {
        for (int i = 0; i < _length; i++) {
            _p[_at + i] = (byte) (_value >> (8 * i));
        }
    }

    private static int get16(byte[] _p, int _at) {
        return (_p[_at] & 0xFF) | ((_p[_at + 1] & 0xFF) << 8);
    }
}
