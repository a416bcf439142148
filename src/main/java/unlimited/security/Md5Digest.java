package unlimited.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksum fed in pieces, computed by java.security.MessageDigest.
 */
public class Md5Digest {
    private MessageDigest md;

    public Md5Digest() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available");
        }
    }

    public void update(byte[] data, int offset, int length) {
        md.update(data, offset, length);
    }

    /** The 16-byte checksum of everything fed so far; starts a new one. */
    public byte[] digest() {
        return md.digest();
    }

    /** The bytes as lower-case hex, two digits each. */
    public static String toHex(byte[] data) {
        StringBuffer hex = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            hex.append(Character.forDigit((data[i] >> 4) & 0xf, 16));
            hex.append(Character.forDigit(data[i] & 0xf, 16));
        }
        return hex.toString();
    }
}
