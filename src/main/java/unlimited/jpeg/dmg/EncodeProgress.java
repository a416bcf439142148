/*
 * Declares, as an Observable, the cancel flag, the start, skip and failure checks and the reset
 * that an encode-progress implementation must provide.
 */
package unlimited.jpeg.dmg;

import java.util.Observable;

public abstract class EncodeProgress extends Observable {
    public abstract void setCancelled(boolean cancelled);
    public abstract boolean isCancelled();
    public abstract boolean isSkipped();
    public abstract boolean isStarted();
    public abstract boolean isFailed();
    public abstract void reset();
}
