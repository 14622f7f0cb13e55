/*
 * Wraps the raw payload of the tag's reply to the SetConfig command; it only stores the bytes and
 * provides no accessor methods.
 */
package de.renrator.telidnfcloggerdemo.Response;

/****************************************************************************************************
 * The SetConfig-Response                                                                           *
 ****************************************************************************************************/
public class SetConfigResponse {
    byte[] data;

    public SetConfigResponse(byte[] _contents) {
        data = _contents;
    }
}
