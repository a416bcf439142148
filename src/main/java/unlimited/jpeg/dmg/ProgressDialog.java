package unlimited.jpeg.dmg;

import java.util.Observable;

/**
 * A transfer as the applet and its progress window see it.
 */
public abstract class ProgressDialog extends Observable {
    public abstract boolean isDone();
    public abstract boolean hasFailed();
    public abstract void setCancelled(boolean cancelled);
    public abstract String getCurrentFile();
    public abstract long getCurrentBytes();
    public abstract long getCurrentSize();
    public abstract long getTotalBytes();
    public abstract long getTotalSize();
    public abstract long getStartTime();
}
