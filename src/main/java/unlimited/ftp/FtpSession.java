package unlimited.ftp;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import unlimited.jpeg.dmg.EncodeProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The upload engine: the local folders the applet lists and the FTP session that sends
 * its files.
 */
public class FtpSession {

    /** file counts per cart path */
    public Hashtable fileCounts = new Hashtable();
    /** byte sizes per cart path */
    public Hashtable fileSizes = new Hashtable();

    FtpDisplay display;
    FTPClient ftp;
    boolean debug = false;
    volatile boolean connecting = false;
    volatile boolean sending = false;

    //Connection settings
    String host = "";
    int port = FTP.DEFAULT_PORT;
    String user = "";
    String password = "";
    boolean passive = true;
    int connectTimeout = 0;
    int soTimeout = -1;
    int soLinger = -1;
    String remoteStartDir = "";
    String createDir = "";

    //Upload settings
    String siteCommandStor = "";
    boolean checkSize = false;
    int retryLimit = 0;
    long retryDelay = 0;
    long appeDelay = 0;
    boolean deleteOnCancel = false;
    boolean flatNames = false;
    boolean removeAccents = false;
    boolean removeSpaces = false;
    Vector extensions = new Vector();
    Vector ignored = new Vector();
    boolean invertExclude = false;

    //Local side
    int platform = 0;
    String sep = File.separator;
    String startFolder = System.getProperty("user.home");
    String currentPath = new File(startFolder).getAbsolutePath();
    String systemInfo = "";
    String[] roots = new String[0];
    File tempDir = new File(System.getProperty("java.io.tmpdir"), "uupload" + Long.toString(System.nanoTime(), 36));
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /** writes every command (the password masked) and reply to the display's log */
    ProtocolCommandListener logger = new ProtocolCommandListener() {
        public void protocolCommandSent(ProtocolCommandEvent e) {
            log(e.getCommand().equalsIgnoreCase("PASS") ? "PASS ****" : e.getMessage());
        }
        public void protocolReplyReceived(ProtocolCommandEvent e) {
            log(e.getMessage());
        }
    };

    public void setEventListener(FtpDisplay display) {
        this.display = display;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    void log(String text) {
        String line = text.replace("\r", "").trim() + "\n";
        if (debug) {
            System.out.print(line);
        }
        display.display(line);
    }

    // ---- connection settings ----

    /** the SERVER host */
    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** PASSIVE: passive mode, else active */
    public void setPassiveMode(boolean passive) {
        this.passive = passive;
    }

    /** appeDelay: seconds to wait before an APPE that resumes a file */
    public void setAppeDelay(long appeDelay) {
        this.appeDelay = appeDelay;
    }

    /** useSerfo: kept, no effect */
    public void setSerfoMode(int mode) {
    }

    /** deletefilesoncancel: delete the partial remote file on cancel */
    public void setDeleteOnCancel(boolean deleteOnCancel) {
        this.deleteOnCancel = deleteOnCancel;
    }

    /** connecttimeout, ms */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** sotimeout: SO_TIMEOUT of the control connection, -1 leaves it */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /** solinger: SO_LINGER seconds, -1 off */
    public void setSoLinger(int soLinger) {
        this.soLinger = soLinger;
    }

    /** REMOTEDIR, entered after login */
    public void setRemoteStartDir(String remoteStartDir) {
        this.remoteStartDir = remoteStartDir;
    }

    /** createDirectoryOnStartup: made when missing and entered after REMOTEDIR */
    public void setCreateDirectory(String createDir) {
        this.createDir = createDir;
    }

    /** siteCommandStor: sent as SITE before each upload when not empty */
    public void setSiteCommandStor(String siteCommandStor) {
        this.siteCommandStor = siteCommandStor;
    }

    /** checksize: the remote SIZE must equal the local length */
    public void setCheckSize(boolean checkSize) {
        this.checkSize = checkSize;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }

    /** true: every file goes by its name; false: by its path under the current folder */
    public void setFlatNames(boolean flatNames) {
        this.flatNames = flatNames;
    }

    public void setRemoveAccents(boolean removeAccents) {
        this.removeAccents = removeAccents;
    }

    public boolean isRemoveAccents() {
        return removeAccents;
    }

    public void setRemoveSpaces(boolean removeSpaces) {
        this.removeSpaces = removeSpaces;
    }

    public boolean isRemoveSpaces() {
        return removeSpaces;
    }

    /** the licence state: kept, no effect */
    public void setPassive(boolean licensed) {
    }

    /** SerfoLocation: kept, no effect */
    public void setServerLocation(String location) {
    }

    /** servletUploadMultiplier: kept, no effect */
    public void setUploadMultiplier(int multiplier) {
    }

    public void setRezip(boolean rezip) {
    }

    public void setSkipQuotaCheck(boolean skip) {
    }

    /** showservername: kept, no effect */
    public void setShowServerName(boolean show) {
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getPlatform() {
        return platform;
    }

    public String getRemoteSeparator() {
        return "/";
    }

    public boolean isBusy() {
        return connecting || sending;
    }

    // ---- the session ----

    /**
     * Connects, logs in and enters the remote folders on a thread of its own. On failure
     * the display shows the server's reply and gets redirectError().
     */
    public FtpTasks.ConnectTask connect(String user, String password) {
        this.user = user;
        this.password = password;
        final FtpTasks.ConnectTask task = new FtpTasks.ConnectTask();
        connecting = true;
        new Thread() {
            public void run() {
                String failure;
                try {
                    failure = login();
                }
                catch (IOException e) {
                    log(e.toString());
                    failure = e.toString();
                }
                connecting = false;
                if (failure != null) {
                    display.showMessageDialog("Error", failure);
                    display.redirectError();
                }
                task.end(failure == null, failure != null);
            }
        }.start();
        return task;
    }

    /** opens a new session: null when it is ready, else the server's reply */
    String login() throws IOException {
        drop();
        ftp = new FTPClient();
        ftp.addProtocolCommandListener(logger);
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(connectTimeout);
        if (soTimeout != -1) {
            ftp.setDefaultTimeout(soTimeout);
        }
        ftp.connect(host, port);
        if (soLinger != -1) {
            ftp.setSoLinger(true, soLinger);
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)
            || !ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            return ftp.getReplyString().trim();
        }
        if (passive) {
            ftp.enterLocalPassiveMode();
        }
        else {
            ftp.enterLocalActiveMode();
        }
        if (!remoteStartDir.equals("") && !ftp.changeWorkingDirectory(remoteStartDir)) {
            return ftp.getReplyString().trim();
        }
        if (!createDir.equals("")) {
            makeDirs(createDir);
            if (!ftp.changeWorkingDirectory(createDir)) {
                return ftp.getReplyString().trim();
            }
        }
        return null;
    }

    /** sends a command line as it is (the `site` parameter) */
    public void executeCommand(String command) {
        try {
            ftp.sendCommand(command);
        }
        catch (IOException e) {
            log(e.toString());
        }
    }

    /** logs out and disconnects, and forgets the cart paths' counts and sizes */
    public void resetSession() {
        fileCounts.clear();
        fileSizes.clear();
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.logout();
            }
            catch (IOException e) {
            }
        }
        drop();
    }

    void drop() {
        try {
            if (ftp != null && ftp.isConnected()) {
                ftp.disconnect();
            }
        }
        catch (IOException e) {
        }
    }

    /** makes every folder of a remote path; existing ones are fine */
    void makeDirs(String path) {
        try {
            int i = 0;
            while ((i = path.indexOf('/', i + 1)) != -1) {
                ftp.makeDirectory(path.substring(0, i));
            }
            ftp.makeDirectory(path);
        }
        catch (IOException e) {
        }
    }

    /** the remote file's SIZE, -1 when it is not there */
    long remoteSize(String name) {
        try {
            if (ftp.sendCommand("SIZE", name) == FTPReply.FILE_STATUS) {
                return Long.parseLong(ftp.getReplyString().substring(4).trim());
            }
        }
        catch (Exception e) {
        }
        return -1;
    }

    // ---- uploads ----

    /** uploads the files (full local paths) on a thread of its own */
    public FtpTasks.ResultTask startTransfer(Vector files, boolean download) {
        return send(files, flatNames);
    }

    /**
     * Zips the files into zipPath, entries named as remoteName names them (by file name
     * unless pathInfo), a name already in the zip left out, and uploads the zip by its name.
     */
    public FtpTasks.ResultTask transferZip(String zipPath, boolean pathInfo, Vector files) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
        Hashtable entries = new Hashtable();
        byte[] buffer = new byte[32768];
        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.elementAt(i).toString());
            String entry = remoteName(file, !pathInfo);
            if (entries.put(entry, entry) != null) {
                continue;
            }
            zip.putNextEntry(new ZipEntry(entry));
            InputStream in = new FileInputStream(file);
            int n;
            while ((n = in.read(buffer)) > 0) {
                zip.write(buffer, 0, n);
            }
            in.close();
            zip.closeEntry();
        }
        zip.close();
        Vector zipFiles = new Vector();
        zipFiles.addElement(zipPath);
        return send(zipFiles, true);
    }

    /** a file's name on the server: unless flat, its path under the temp folder or else the current folder; else its name */
    String remoteName(File file, boolean flat) {
        String[] bases = {tempDir.getPath(), currentPath};
        for (int i = 0; !flat && i < bases.length; i++) {
            String base = bases[i].endsWith(sep) ? bases[i] : bases[i] + sep;
            if (file.getPath().startsWith(base)) {
                return file.getPath().substring(base.length()).replace(File.separatorChar, '/');
            }
        }
        return file.getName();
    }

    FtpTasks.ResultTask send(final Vector files, final boolean flat) {
        final FtpTasks.ResultTask task = new FtpTasks.ResultTask();
        for (int i = 0; i < files.size(); i++) {
            task.totalSize += new File(files.elementAt(i).toString()).length();
        }
        sending = true;
        display.showProgressDialog(task);
        new Thread() {
            public void run() {
                upload(task, files, flat);
            }
        }.start();
        return task;
    }

    void upload(FtpTasks.ResultTask task, Vector files, boolean flat) {
        boolean overwriteAll = false;
        Hashtable made = new Hashtable();
        for (int i = 0; i < files.size() && !task.cancelled && !task.failed; i++) {
            File file = new File(files.elementAt(i).toString());
            String name = remoteName(file, flat);
            if (removeAccents) {
                name = sanitizeName(name);
            }
            if (removeSpaces) {
                name = spacesToUnderscores(name);
            }
            long length = file.length();
            long before = task.totalBytes;
            task.currentFile = file.getPath();
            task.currentSize = length;
            task.currentBytes = 0;
            task.progress();

            if (name.indexOf('/') != -1) {
                String folder = name.substring(0, name.lastIndexOf('/'));
                if (made.put(folder, folder) == null) {
                    makeDirs(folder);
                }
            }
            long offset = 0;
            long remote = remoteSize(name);
            if (remote >= 0 && remote < length) {
                int choice = display.showConfirmResume("Resume", name + " is on the server and smaller than the local file. Resume it?");
                if (choice == 1) {
                    offset = remote;
                }
                else if (choice == 2) {
                    task.cancelled = true;
                    break;
                }
            }
            else if (remote >= 0 && !overwriteAll) {
                int choice = display.showConfirmMultiple("Overwrite", name + " is already on the server. Overwrite it?");
                if (choice == 1) {
                    overwriteAll = true;
                }
                else if (choice == 2) {
                    task.totalBytes = before + length;
                    continue;
                }
                else if (choice == 3) {
                    task.cancelled = true;
                    break;
                }
            }

            for (int attempt = 0; ; attempt++) {
                boolean sent;
                try {
                    sent = sendFile(task, file, name, offset, before) && (!checkSize || remoteSize(name) == length);
                }
                catch (IOException e) {
                    log(e.toString());
                    sent = false;
                }
                if (task.cancelled) {
                    if (deleteOnCancel) {
                        try {
                            ftp.deleteFile(name);
                        }
                        catch (IOException e) {
                        }
                    }
                    break;
                }
                if (sent) {
                    task.files.addElement(name);
                    break;
                }
                if (attempt >= retryLimit) {
                    task.failed = true;
                    break;
                }
                pause(retryDelay);
                try {
                    login();
                }
                catch (IOException e) {
                    log(e.toString());
                }
                remote = remoteSize(name);
                offset = remote > 0 && remote <= length ? remote : 0;
            }
        }
        String reply = ftp.getReplyString().trim();
        sending = false;
        task.done = true;
        task.progress();
        if (task.cancelled) {
            display.redirectCancel();
        }
        else if (task.failed) {
            if (!display.redirectError()) {
                display.showMessageDialog("Error", reply);
            }
        }
        else {
            display.redirectSuccess();
        }
        display.handleUFTPEvent(new UftpEvent(UftpEvent.EVENT_REFRESH));
    }

    /** sends one file from offset (APPE when above 0: the remote file holds the bytes before it); false when the server refuses it */
    boolean sendFile(FtpTasks.ResultTask task, File file, String name, long offset, long before) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            in.skip(offset);
            task.currentBytes = offset;
            task.totalBytes = before + offset;
            if (!siteCommandStor.equals("")) {
                ftp.sendSiteCommand(siteCommandStor);
            }
            OutputStream out;
            if (offset > 0) {
                pause(appeDelay * 1000);
                out = ftp.appendFileStream(name);
            }
            else {
                out = ftp.storeFileStream(name);
            }
            if (out == null) {
                return false;
            }
            byte[] buffer = new byte[32768];
            long shown = 0;
            int n;
            while (!task.cancelled && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                task.currentBytes += n;
                task.totalBytes = before + task.currentBytes;
                if (System.currentTimeMillis() - shown >= 100) {
                    shown = System.currentTimeMillis();
                    task.progress();
                }
            }
            out.close();
            boolean ok = ftp.completePendingCommand();
            task.progress();
            return ok;
        }
        finally {
            in.close();
        }
    }

    void pause(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
        }
    }

    /** accented letters to plain ones, quotes dropped */
    public String sanitizeName(String name) {
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}", "");
        return plain.replaceAll("['\"`\u2018\u2019\u201c\u201d]", "");
    }

    public String spacesToUnderscores(String name) {
        return name.replace(' ', '_');
    }

    // ---- which files show ----

    /** extensions: the files shown and given; empty allows all */
    public void setExtensions(Vector extensions) {
        this.extensions = extensions;
    }

    /** exclude: a name pattern, '*' as wildcard */
    public void addIgnoredName(String pattern) {
        ignored.addElement(Pattern.compile("\\Q" + pattern.trim().replace("*", "\\E.*\\Q") + "\\E", Pattern.CASE_INSENSITIVE));
    }

    /** invertexclude: only the names the exclude patterns match are shown */
    public void setInvertExclude(boolean invertExclude) {
        this.invertExclude = invertExclude;
    }

    boolean allowed(String name) {
        if (extensions.size() > 0) {
            boolean listed = false;
            for (int i = 0; i < extensions.size(); i++) {
                String ext = extensions.elementAt(i).toString().toLowerCase();
                while (ext.startsWith("*") || ext.startsWith(".")) {
                    ext = ext.substring(1);
                }
                listed = listed || name.toLowerCase().endsWith("." + ext);
            }
            if (!listed) {
                return false;
            }
        }
        if (ignored.size() == 0) {
            return true;
        }
        boolean matched = false;
        for (int i = 0; i < ignored.size(); i++) {
            matched = matched || ((Pattern) ignored.elementAt(i)).matcher(name).matches();
        }
        return matched == invertExclude;
    }

    // ---- local folders ----

    String os() {
        return System.getProperty("os.name", "");
    }

    public boolean isWindows() {
        return os().toLowerCase().startsWith("windows");
    }

    public boolean isMacJvm() {
        return os().startsWith("Mac") || System.getProperty("java.vendor", "").indexOf("Apple") != -1;
    }

    public boolean isOsX() {
        return os().indexOf("OS X") != -1;
    }

    public boolean isOsX102Plus() {
        if (!isOsX()) {
            return false;
        }
        String[] version = (System.getProperty("os.version", "") + ".0").split("\\.");
        try {
            int major = Integer.parseInt(version[0]);
            return major > 10 || (major == 10 && Integer.parseInt(version[1]) >= 2);
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isMacClassic() {
        return isMacJvm() && !isOsX();
    }

    public void setLocalStartFolder(String folder) {
        startFolder = folder;
    }

    public String getStartFolder() {
        return startFolder;
    }

    /** the file separator */
    public void setSeparator(String separator) {
        sep = separator;
    }

    public String getSeparator() {
        return sep;
    }

    /** the system line the applet prints on start */
    public void setSystemInfo(String info) {
        systemInfo = info;
    }

    public String getSystemInfo() {
        return systemInfo;
    }

    public void initRootDirs() {
        listRoots();
    }

    /** drives on Windows, "/" and /Volumes/* on Mac, "/" elsewhere */
    public String[] listRoots() {
        Vector list = new Vector();
        if (isWindows()) {
            File[] drives = File.listRoots();
            for (int i = 0; i < drives.length; i++) {
                list.addElement(drives[i].getPath());
            }
        }
        else {
            list.addElement("/");
            File[] volumes = isMacJvm() ? new File("/Volumes").listFiles() : null;
            for (int i = 0; volumes != null && i < volumes.length; i++) {
                list.addElement(volumes[i].getPath());
            }
        }
        roots = new String[list.size()];
        list.copyInto(roots);
        return roots;
    }

    /** the root of the current path, as the drive list names it */
    public String getCurrentRoot() {
        String name = new File(currentPath).toPath().getRoot().toString();
        for (int i = 0; i < roots.length; i++) {
            String root = roots[i].endsWith(sep) ? roots[i] : roots[i] + sep;
            if ((currentPath + sep).startsWith(root) && roots[i].length() > name.length()) {
                name = roots[i];
            }
        }
        return name;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /** enters an absolute path; nothing changes when it is no folder */
    public boolean changeDirectory(String path) {
        if (isWindows() && path.startsWith(sep) && path.length() > 2 && path.charAt(2) == ':') {
            path = path.substring(1);
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return false;
        }
        currentPath = dir.getAbsolutePath();
        return true;
    }

    /** 0 desktop, 1 home, 2 the file-system root, 3 documents, 4 the network neighbourhood */
    public void changeToSpecialPath(int which) {
        changeDirectory(specialFolder(which).getPath());
    }

    File specialFolder(int which) {
        File home = new File(startFolder);
        switch (which) {
            case 0:
                return new File(home, "Desktop");
            case 1:
                return home;
            case 2:
                return new File(currentPath).toPath().getRoot().toFile();
            case 3:
                File docs = new File(home, "My Documents");
                return docs.isDirectory() ? docs : new File(home, "Documents");
            default:
                return new File(home, "NetHood");
        }
    }

    /** true when the volume was entered */
    public boolean changeToVolume(String root) {
        return changeDirectory(root);
    }

    public void goUp() {
        File parent = new File(currentPath).getParentFile();
        if (parent != null) {
            currentPath = parent.getPath();
        }
    }

    /** a folder's subfolders and shown files, folders first, each by name */
    File[] children(File dir, boolean all) {
        File[] list = dir.listFiles();
        Vector shown = new Vector();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].isDirectory() || all || allowed(list[i].getName())) {
                shown.addElement(list[i]);
            }
        }
        File[] result = new File[shown.size()];
        shown.copyInto(result);
        Arrays.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                File f1 = (File) a;
                File f2 = (File) b;
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        return result;
    }

    String row(String name, File file) {
        return name + "<" + (file.isDirectory() ? 0 : file.length()) + "<" + dateFormat.format(new Date(file.lastModified()));
    }

    /** the rows of the file list panel, "name<size<date" */
    public Vector listAll() {
        return listEntries(0, Integer.MAX_VALUE);
    }

    /** the rows of listAll with only the files offset to offset+count-1 */
    public Vector listEntries(int offset, int count) {
        Vector rows = new Vector();
        File current = new File(currentPath);
        Vector chain = new Vector();
        for (File f = current; f != null; f = f.getParentFile()) {
            chain.insertElementAt(f, 0);
        }
        rows.addElement(row("?" + sep, (File) chain.elementAt(0)));
        String[] special = isWindows() ? new String[] {"?HOME", "?DESKTOP", "?MYDOCS", "?NETHOOD"} : new String[] {"?HOME", "?DESKTOP"};
        int[] which = {1, 0, 3, 4};
        for (int i = 0; i < special.length; i++) {
            File folder = specialFolder(which[i]);
            if (folder.isDirectory()) {
                rows.addElement(row(special[i], folder));
            }
        }
        String indent = "";
        for (int i = 0; i < chain.size(); i++) {
            File folder = (File) chain.elementAt(i);
            String path = folder.getPath().endsWith(sep) ? folder.getPath() : folder.getPath() + sep;
            indent += "|";
            rows.addElement(row(indent + (path.startsWith(sep) ? path : sep + path), folder));
        }
        indent += "|";
        File[] list = children(current, false);
        int file = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                rows.addElement(row(indent + list[i].getName() + sep, list[i]));
            }
            else {
                if (file >= offset && file < offset + (long) count) {
                    rows.addElement(row(indent + list[i].getName(), list[i]));
                }
                file++;
            }
        }
        return rows;
    }

    /** the shown files of the current folder */
    public int countFiles() {
        File[] list = children(new File(currentPath), false);
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (!list[i].isDirectory()) {
                count++;
            }
        }
        return count;
    }

    /** the names of the current folder's shown files and its subfolders (trailing separator) */
    public Vector listFiles() {
        Vector names = new Vector();
        File[] list = children(new File(currentPath), false);
        for (int i = 0; i < list.length; i++) {
            names.addElement(list[i].isDirectory() ? list[i].getName() + sep : list[i].getName());
        }
        return names;
    }

    /** every file at or under path, full paths; a folder gives only its shown files */
    public Vector listDirectory(String path) {
        Vector files = new Vector();
        addFiles(new File(path), true, files);
        return files;
    }

    void addFiles(File file, boolean given, Vector files) {
        if (file.isDirectory()) {
            File[] list = children(file, false);
            for (int i = 0; i < list.length; i++) {
                addFiles(list[i], false, files);
            }
        }
        else if (given || allowed(file.getName())) {
            files.addElement(file.getPath());
        }
    }

    public Vector collectEntries(Vector paths) {
        Vector files = new Vector();
        for (int i = 0; i < paths.size(); i++) {
            files.addAll(listDirectory(paths.elementAt(i).toString()));
        }
        return files;
    }

    /** the files at or under the paths, each path's count kept in fileCounts */
    public int countEntries(Vector paths) {
        int count = 0;
        for (int i = 0; i < paths.size(); i++) {
            Integer n = (Integer) fileCounts.get(paths.elementAt(i));
            if (n == null) {
                n = Integer.valueOf(listDirectory(paths.elementAt(i).toString()).size());
                fileCounts.put(paths.elementAt(i), n);
            }
            count += n.intValue();
        }
        return count;
    }

    /** counts the files at or under the paths, stopping past max or when the task is cancelled */
    public int countEntriesUpTo(Vector paths, EncodeProgress task, int max) {
        int count = 0;
        for (int i = 0; i < paths.size(); i++) {
            count = countUpTo(new File(paths.elementAt(i).toString()), true, task, max, count);
        }
        return count;
    }

    int countUpTo(File file, boolean given, EncodeProgress task, int max, int count) {
        if (count > max || task.isCancelled()) {
            return count;
        }
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            for (int i = 0; list != null && i < list.length; i++) {
                count = countUpTo(list[i], false, task, max, count);
            }
            return count;
        }
        return given || allowed(file.getName()) ? count + 1 : count;
    }

    /** the bytes at or under the paths, each path's size kept in fileSizes */
    public long sumDirSizes(Vector paths) {
        long total = 0;
        for (int i = 0; i < paths.size(); i++) {
            Long size = (Long) fileSizes.get(paths.elementAt(i));
            if (size == null) {
                Vector files = listDirectory(paths.elementAt(i).toString());
                long sum = 0;
                for (int j = 0; j < files.size(); j++) {
                    sum += new File(files.elementAt(j).toString()).length();
                }
                size = Long.valueOf(sum);
                fileSizes.put(paths.elementAt(i), size);
            }
            total += size.longValue();
        }
        return total;
    }

    public String localFileSize(String path) {
        return "" + new File(path).length();
    }

    public Date localFileDate(String path) {
        return new Date(new File(path).lastModified());
    }

    // ---- temp files ----

    /** makes the engine's own folder under the system temp folder */
    public void initTempFiles() {
        tempDir.mkdirs();
    }

    public String getTempDirectory() {
        return tempDir.getPath();
    }

    /** deletes the folder and all in it */
    public void cleanTempDirectory(String path) {
        delete(new File(path));
    }

    void delete(File file) {
        File[] list = file.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        file.delete();
    }
}
