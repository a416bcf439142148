package unlimited.ftp;

import unlimited.jpeg.dmg.ProgressDialog;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * The tasks FtpSession hands to the applet: a connection and an upload.
 */
public class FtpTasks {

    /**
     * A connection made on its own thread. Its observers hear once, when it has ended;
     * an observer added after that hears at once.
     */
    public static class ConnectTask extends Observable {
        boolean connected = false;
        boolean error = false;
        boolean ended = false;

        public boolean isConnected() {
            return connected;
        }

        public boolean hasError() {
            return error;
        }

        public void addObserver(Observer o) {
            synchronized (this) {
                if (!ended) {
                    super.addObserver(o);
                    return;
                }
            }
            o.update(this, null);
        }

        /** marks the task ended and tells the observers added so far */
        void end(boolean connected, boolean error) {
            synchronized (this) {
                this.connected = connected;
                this.error = error;
                ended = true;
                setChanged();
            }
            notifyObservers();
        }
    }

    /**
     * An upload as its progress window sees it; getFiles() gives the remote names sent.
     */
    public static class ResultTask extends ProgressDialog {
        Vector files = new Vector();
        String currentFile = "";
        long currentBytes = 0;
        long currentSize = 0;
        long totalBytes = 0;
        long totalSize = 0;
        long startTime = System.currentTimeMillis();
        boolean done = false;
        boolean failed = false;
        volatile boolean cancelled = false;

        public Vector getFiles() {
            return files;
        }

        public boolean isDone() {
            return done;
        }

        /** true when the upload ended with an error or was cancelled */
        public boolean hasFailed() {
            return failed || cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public String getCurrentFile() {
            return currentFile;
        }

        public long getCurrentBytes() {
            return currentBytes;
        }

        public long getCurrentSize() {
            return currentSize;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public long getStartTime() {
            return startTime;
        }

        /** tells the observers how far the upload is */
        void progress() {
            setChanged();
            notifyObservers();
        }
    }
}
