package unlimited.jpeg.dmg;

import java.io.File;
import java.nio.file.Files;

/**
 * Finds the target of a Windows shortcut (.lnk, the Shell Link binary format).
 */
public class ShortcutResolver {

    /**
     * LinkInfo's local base path joined with its common path suffix; the path
     * unchanged when the file is no readable link to a local target.
     */
    public static String resolve(String lnkPath) {
        try {
            byte[] b = Files.readAllBytes(new File(lnkPath).toPath());
            if (readInt(b, 0) != 0x4C)
                return lnkPath;
            int flags = readInt(b, 20);
            int pos = 0x4C;
            if ((flags & 1) != 0) // HasLinkTargetIDList: skip the IDList
                pos += 2 + (readShort(b, pos));
            if ((flags & 2) == 0) // no LinkInfo
                return lnkPath;
            if ((readInt(b, pos + 8) & 1) == 0) // no VolumeID and LocalBasePath
                return lnkPath;
            return readString(b, pos + readInt(b, pos + 16)) + readString(b, pos + readInt(b, pos + 24));
        } catch (Exception e) {
            return lnkPath;
        }
    }

    private static int readShort(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] b, int at) {
        return readShort(b, at) | readShort(b, at + 2) << 16;
    }

    /** A NUL-terminated string in the system code page. */
    private static String readString(byte[] b, int at) {
        int end = at;
        while (b[end] != 0)
            end++;
        return new String(b, at, end - at);
    }
}
