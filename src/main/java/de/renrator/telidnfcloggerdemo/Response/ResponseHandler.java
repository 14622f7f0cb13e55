/*
 * Routes a raw NDEF payload from the tag to a response class chosen by its first byte.
 */
package de.renrator.telidnfcloggerdemo.Response;

public class ResponseHandler {

	/****************************************************************************************************
	 * Decode NDEF data from tag to appropriate object                                                  *
	 ****************************************************************************************************/
    public static Object decodeResponse(byte[] _ndefPayload) {
    	// Null or one-byte payloads throw IllegalArgumentException; longer ones reach the switch.
    	if (_ndefPayload == null)
    		throw new IllegalArgumentException("Data couldn't be decoded!");
        if (_ndefPayload.length < 2)
            throw new IllegalArgumentException("Not enough data!");

        Object result = null;
    	// The byte codes match the request command letters ('H' 72, 'I' 73, 'F' 70), with 2 for
    	// the version reply. Any other first byte gives null, so callers must check for null as
    	// well as the result type.
    	switch(_ndefPayload[0]) {
    		case (byte)2:		// GetVersion - response
    			result = new GetVersionResponse(_ndefPayload);
    			break;
    		case (byte)72:		// GetConfig - response - H
    			result = new GetConfigResponse(_ndefPayload);
    			break;
    		case (byte)73:		// SetConfig - response byte 0 - I
    			result = new SetConfigResponse(_ndefPayload);
    			break;
            case (byte)70:      // GetMeasurements - response - F
                result = new GetMeasurementsResponse(_ndefPayload);
                break;
    	}
        return result;
    }
}
