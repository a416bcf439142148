package unlimited.security;

/**
 * Turns a licence key into the hex text that the licence check cuts into fields.
 */
public class KeyDecoder {

    /** The key's characters in lower case, as Md5Digest.toHex writes hex. */
    public static String decode(String key) {
        return key.toLowerCase();
    }
}
