/*
 * Turns a phone number into the lowercase hex MD5 digest of a fixed salt followed by the number's
 * E.164 form. It returns null when the number can't be normalized or MD5 is unavailable.
 */
package com.galtevio.net;

import com.galtevio.utils.E164NormalizedNumber;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PhoneNumberHash {
	
	private static final String SALT = "hello_phone_number";
	
	private static final char[] NIBBLE_LOOKUP = "0123456789abcdef".toCharArray();
	
	public static String getPhoneNumberHash(String number) {
		number = E164NormalizedNumber.get(number);
		if (number != null) {
			return md5(SALT + number); 
		} else {
			return null;
		}
	}
	
    private static String md5(String message) {
        String hex = null;
        try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(message.getBytes(), 0, message.length());
                hex = toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException nsae) {
        	nsae.printStackTrace();
        }
        return hex;
    }
    
    /**
     * Writes two characters per byte, high nibble first, so a 16-byte digest gives 32 characters.
     * The masks undo sign extension: byte -1 becomes int -1, yet (v & 0xf0) >>> 4 is 15 and v &
     * 0x0f is 15, giving "ff".
     */
    private static String toHex(byte[] bytes) {
    	final char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j];
            hexChars[j * 2] = NIBBLE_LOOKUP[(v & 0xf0) >>> 4];
            hexChars[j * 2 + 1] = NIBBLE_LOOKUP[v & 0x0f];
        }

        return new String(hexChars);
    }
}
