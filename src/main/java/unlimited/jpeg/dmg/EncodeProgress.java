package unlimited.jpeg.dmg;

import java.util.Observable;

public abstract class EncodeProgress extends Observable {
    public abstract void setComplete(boolean complete);
    public abstract boolean isComplete();
    public abstract boolean isRunning();
    public abstract boolean isError();
    public abstract boolean isCancelled();
    public abstract void reset2();
}
