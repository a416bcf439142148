package unlimited.ftp;

/**
 * An event from the engine to the applet.
 */
public class UftpEvent {
    /** A transfer has ended: the local folder is listed again. */
    public static final int EVENT_REFRESH = 1;
    int type;
    public UftpEvent(int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }
}
