package unlimited.ftp;

import unlimited.jpeg.dmg.ProgressDialog;

/**
 * The calls the engine makes on the applet that shows it.
 */
public interface FtpDisplay {
    public void display(String s);
    public void showMessageDialog(String title, String message);
    public void showProgressDialog(ProgressDialog task);
    public int showConfirmMultiple(String title, String message);
    public int showConfirmResume(String title, String message);
    public boolean redirectSuccess();
    public boolean redirectError();
    public boolean redirectCancel();
    public void handleUFTPEvent(UftpEvent e);
}
