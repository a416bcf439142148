/*
 * Applet for browsing local folders, collecting files and folders into an upload cart and sending
 * them by FTP, optionally after shrinking JPEGs, zipping or building a DMG, then posting the
 * uploaded names over HTTP and redirecting the browser. init reads the applet parameters and
 * builds the AWT interface, start points the local browser at the starting folder, and stop
 * disconnects and empties the session's temporary directory. Adding files runs an AddFilesTask on
 * its own thread, and an upload runs either a DmgTask or doConnect. update receives the Observable
 * notices from those tasks, the connection and the transfer task, and moves the upload to its next
 * step. The transferring flag, the thumbnail image and the selectedFiles, fileNames and totalSize
 * values are shared by the applet and its nested tasks, and reset returns them to idle after each
 * upload.
 */
package unlimited.ftp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;

import unlimited.bitmap.BmpDecoder;
import unlimited.jpeg.cache.ImageCache;
import unlimited.filelist.AlignedLabel;
import unlimited.filelist.BusyDialog;
import unlimited.filelist.CartList;
import unlimited.filelist.ColumnLayout;
import unlimited.filelist.Dialogs;
import unlimited.filelist.FileListPanel;
import unlimited.filelist.ImageButton;
import unlimited.filelist.ProgressWindow;
import unlimited.filelist.ScrollContainer;
import unlimited.jpeg.dmg.DmgBuilder;
import unlimited.jpeg.dmg.EncodeProgress;
import unlimited.jpeg.dmg.ImageLoader;
import unlimited.jpeg.dmg.JpegEncoder;
import unlimited.jpeg.dmg.ProgressDialog;
import unlimited.jpeg.dmg.ShortcutResolver;
import unlimited.jpeg.dmg.TextFormat;

public class UUploadCart
    extends FtpAppletBase
    implements ActionListener, MouseListener, MouseMotionListener,ItemListener,
    ClipboardOwner {

  String appTitle     = "U-Upload Cart";
  String version      = "v1.3.1 ";
  String buildDate    = "06/26/2006 1331";
  /**
   * Built in jbInit from appTitle, version and, unless it starts with '#', buildDate; it appears
   * in the unlicensed title label and in the startup log line printed by start.
   */
  String titleText    = "";
  String unregisteredNotice = "Un-registered for non-commercial use only.";
  String copyright    = "Copyright \u00a9 2001 - " + (new SimpleDateFormat("yyyy")).format(new Date()) + " Example Vendor Corp.";
  String statusText   = "";

  Clipboard clipboard;
  /**
   * Created by showBusyDialog and set back to null by hideBusyDialog; the task overload of
   * showBusyDialog only builds a new dialog while this is null.
   */
  BusyDialog busyDialog = null;
  /**
   * Created or reused by showProgressDialog and disposed and nulled by hideProgressDialog.
   */
  ProgressWindow progressDialog = null;
  /**
   * Built by createEngine at the start of init; every file listing, path change, connection and
   * transfer goes through it.
   */
  FtpSession engine = null;

  /**
   * Assigned in showProgressDialog; update compares observed objects against it to detect the end
   * of a transfer, and callURL reads its file list.
   */
  ProgressDialog transferTask = null;
  /**
   * Returned by engine.connect in doConnect; update reacts when it reports a connection or an
   * error.
   */
  FtpTasks.ConnectTask connection = null;
  /**
   * The add task most recently started by add or addAll; update uses it to show and hide the busy
   * dialog.
   */
  AddFilesTask addTask = null;
  /**
   * Started by startUpload when a DMG is to be built; update calls doConnect or reset when it
   * finishes.
   */
  DmgTask dmgTask = null;

  //Access and display features
  boolean licensed = false;
  /**
   * Cleared together with signedOk in init when checkUserHome fails; start then sends the browser
   * to rejectUrl or shows an error dialog.
   */
  boolean permitted = true;
  /**
   * When false, start skips all folder and engine setup, so the interface is never made usable.
   */
  boolean signedOk = true;
  /**
   * Read from the showdialogs parameter in jbInit.
   */
  boolean showDialogs;
  /**
   * When false and the copy is licensed, jbInit adds no main panel, so the applet shows no file
   * browser or cart.
   */
  boolean showInterface;

  //Components
  Button uploadButton = null;
  ImageButton addButton = null;
  ImageButton removeButton = null;
  ImageButton addAllButton = null;
  ImageButton removeAllButton = null;
  ImageButton helpButton = null;
  Label statusLabel = null;
  ImageButton cdUpButton = null;

  //Applet parameters
  boolean autoZip = false;
  String zipFileName = "";
  boolean zipPathInfo = false;
  String fileDialogTitle = "";
  /**
   * Collects every string passed to display(String); update sends it with sendLogs after a
   * successful transfer and reset empties it.
   */
  String log = "";
  String callUrlAfterTransfer = "";
  /**
   * Each *Target field is the browser window name passed to showDocument2 with its matching URL;
   * "_self" replaces the current page.
   */
  String callUrlTarget = "_self";
  String transferErrorUrl = "";
  String transferErrorTarget = "_self";
  String transferCancelUrl = "";
  String transferCancelTarget = "_self";
  String otherErrorUrl = "";
  String otherErrorTarget = "_self";
  String rejectUrl = "";

  public Color drivesForegroundColor;
  public Color drivesBackgroundColor;
  public Color buttonForeColor;
  public Color buttonBackColor;
  public Color labelForeground;
  public Color labelBackground;
  public Color messageForeground;
  public Color messageBackground;
  public Color background;

  boolean confirmOverwrite = false;
  boolean skipResume = false;
  String createDirOnStartup = "";
  String site = "";
  String encryptionKey = "";
  boolean autoUpload = false;
  /**
   * Filled in jbInit from the filesetrename parameter, split on ';' with each piece trimmed.
   */
  Vector renameFilters = new Vector();
  /**
   * Marker string kept with the other upload settings; it is not read elsewhere in this class.
   */
  String uploadedFileMarker = "#uploadedfile#";
  boolean encrypt = false;
  int pendingCount = 0;
  /**
   * Sized 165 by 25 pixels in jbInit and placed in the column built by getProgressPanel.
   */
  Canvas progressCanvas = new Canvas();
  boolean showAscBin = true;

  FileListPanel localFileList;

  //The following two components make up the navigation pane
  ScrollContainer localScroll = null;
  TextField pathField = null;
  Choice driveChoice;
  Label spareLabel;
  Label extraLabel;
  Label sizeLabel;
  Label previewLabel;
  Label percentLabel;
  Label uploadListLabel;
  Label fileInfoLabel;
  Label myComputerLabel;

  //The following components are for thumb-nailing forward/prev. groupings of local files
  Label firstPageLabel;
  Label lastPageLabel;
  Label pageCountLabel;
  Label nextPageLabel;
  Label prevPageLabel;
  Label titleLabel = null;
  TextField pageField;
  AlignedLabel instructionsLabel;
  Panel instructionsPanel;

  ImageButton previewImage = null;
  /**
   * Shared image: itemStateChanged draws it in the preview box, and AddFilesTask sets it before
   * addFile or addFileWithThumbnail, which hand this field to the cart.
   */
  Image thumbnail = null;
  /**
   * Delimiter-joined names from getFileNames, or the DMG path set by DmgTask; reset clears it.
   */
  String fileNames = "";
  boolean showPreview = true;
  /**
   * Target of the HTTP POST made by sendFilenames; when empty no POST is made. A value without an
   * http, https or file scheme is prefixed with the code base.
   */
  String postUrl = "";

  CartList cart;
  ScrollContainer cartScroll = null;
  Panel cartPanel = null;
  Panel topPanel = null;
  AlignedLabel blankLabel = new AlignedLabel("", 0.5F, 0.5F);
  Panel bottomPanel = null;
  Panel leftPanel = null;
  Panel localPanel = null;
  Panel previewHolder = null;
  Panel progressPanel = null;
  Panel buttonPanel = null;
  Panel statusPanel = null;

  //Upload options
  boolean showLocalAddressBar = true;
  boolean showFileInfoBar = false;
  /**
   * Limit on the total number of entries in the cart, counted through the engine; AddFilesTask
   * rejects a batch that would go past it.
   */
  int maxFiles = 1000;
  /**
   * Per-file byte limit enforced by AddFilesTask; jbInit replaces this starting value with the
   * maxsize parameter or its fallback.
   */
  long maxSize = 104857600L;
  /**
   * Set back to 1 by reset.
   */
  int stage = 1;
  /**
   * 1 for plain data uploads, 3 when the MODE parameter asks for MacBinary on a Mac before OS X.
   */
  int mode;
  /**
   * Loaded in jbInit and scaled to 48 by 48; itemStateChanged shows it when more than one local
   * entry is selected.
   */
  Image multiImage = null;
  Checkbox macBinCheckbox = null;

  //State variables
  boolean transferring = false;
  boolean started = false;
  Image filePrevIcon = null;
  Image fileFolderIcon = null;
  Image fileIcon = null;
  Image folderIcon = null;
  /**
   * Cart paths joined and terminated by ';' from getSelectedPaths, or the DMG path; update splits
   * it to build the transfer list and callURL to find the base folder.
   */
  String selectedFiles = "";
  boolean deleteOnCancel = true;
  boolean maintainPath = false;
  boolean sendFilenamesOnly = false;
  boolean startup = true;
  /**
   * Set by mouseDragged on the local list and cleared once actionPerformed handles the DROP
   * command.
   */
  boolean dragging = false;
  Point dragPoint = new Point();
  /**
   * Small window showing a "no" icon that follows the pointer while a drag is outside the cart;
   * built lazily in mouseDragged.
   */
  Window dragWindow = null;
  /**
   * Byte count reported as totalSize in the POST and the redirect URL; summed from the cart, then
   * replaced by the zip or DMG length when an archive is sent.
   */
  long totalSize = 0;
  /**
   * ';'-separated cart paths read by sendFilenames to build the names and sizes it posts.
   */
  String selectedPaths = "";
  /**
   * Separator placed between names and sizes in the POST body and the redirect URL; set from the
   * delimiter parameter.
   */
  String delimiter = "#,#";
  boolean cancelled = false;
  ImageCache sizeCalc = null;
  /**
   * Normalised in jbInit to exactly "NORTH" or "SOUTH", which the layout methods compare against.
   */
  String uploadButtonLocation = "NORTH";
  boolean removePaths = false;
  /**
   * When true, AddFilesTask adds a single selected file even if the cart already holds it.
   */
  boolean forceAdd = false;
  boolean showThumbnails = false;
  int thumbSize = 100;
  /**
   * Index of the first local entry shown when thumbnails are paged; next, prev, first, last and
   * the page field move it, and folder changes set it back to 0.
   */
  int pageOffset = 0;
  int thumbsPerPage = 5;
  ImageLoader imageScaler = new ImageLoader();
  boolean addAllFilesAndDirs = true;
  /**
   * Files longer than this many bytes get filePrevIcon instead of a decoded thumbnail when added
   * with thumbnails; jbInit replaces the starting value from a parameter.
   */
  int maxPreviewLength = 1024 * 1024;
  boolean appendFilesToUrl = false;
  boolean autoDmg = false;
  String dmgFileName = "files.dmg";
  /**
   * Absolute path of the DMG built by DmgTask; update deletes that file once the transfer ends.
   */
  String dmgTempPath = "";
  boolean rezip = false;
  /**
   * When true, sendFilenames posts the individual cart names even though a zip or DMG was
   * uploaded.
   */
  boolean postArchiveContents = false;
  boolean resizeImages = false;
  int resizeQuality = 75;
  int resizeLongestSide = 650;
  /**
   * Working images for saveScaledImage; the source is flushed right after scaling and the scaled
   * image after it is encoded.
   */
  Image scaledImage = null;
  Image sourceImage = null;

  /**
   * Clearing started first ends the volume-polling thread launched by start after its next sleep.
   */
  public void stop() {
    started = false;
    doDisconnect();
    // The temporary directory holds zip files, resized JPEGs and DMGs made during uploads.
    engine.cleanTempDirectory(engine.getTempDirectory());
    if (isAllowed()) {
      destroy();
    }
  }

  /**
   * Called from init before any platform detection, because init configures this engine straight
   * away.
   */
  void createEngine() {
    engine = new FtpSession();
  }

  /**
   * Platforms other than 2 and 3 are the Microsoft (1) and Netscape (0) values chosen in init;
   * only they need the browser privilege calls before touching files or sockets.
   */
  public void start() {

    //Request the browser privileges needed on platforms other than 2 and 3
    if (engine.getPlatform() != 2 &&
        engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // signedOk is false only when init failed the user-home check, in which case the else branch
    // handles the refusal.
    if (signedOk) {

      // Passive mode on the engine follows the licence state worked out in init.
      engine.setPassive(licensed);

      // The keywords HOME, DESKTOP and ROOT map to special paths 1, 0 and 2; any other value is
      // treated as a real folder path.
      if (localDir.equals("HOME")) {
        engine.changeToSpecialPath(1);
      }
      else if (localDir.equals("DESKTOP")) {
        engine.changeToSpecialPath(0);
      }
      else if (localDir.equals("ROOT")) {
        engine.changeToSpecialPath(2);
      }
      else {
        engine.changeDirectory(localDir);
      }

      System.out.println("Starting " + titleText + " on " + engine.getSystemInfo());
      System.out.println("Executing with " + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));

      // Flat names are used exactly when maintainPath is off, so uploads keep folder structure
      // only when maintainpathinfo is true.
      engine.setFlatNames(!maintainPath);
      engine.setDeleteOnCancel(deleteOnCancel);
      refreshLocal();

      // Only the Microsoft and Netscape VMs get a polling thread that calls refreshVolumes every
      // three seconds until stop clears started.
      if (isMicrosoftJvm() || isNetscape()) {
        started = true;
        //Watch for volumes being added or removed
        new Thread() {
          public void run() {
            while (started) {
              try {
                Thread.sleep(3000);
              }
              catch (Exception ex) {

              }
              refreshVolumes();
            }
          }
        }.start();
      }

      // Draws the empty preview box with its "Preview Unavailable" text before anything is
      // selected.
      if (showPreview) {
        drawImage(null);
      }

      engine.setSerfoMode(serfoMode);
      engine.setShowServerName(showServerName);
      engine.setServerLocation(serverLocation);
      // The upload button stays disabled until AddFilesTask or remove finds files in the cart.
      uploadButton.setEnabled(false);
      validate();
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    else {
      // A refused permission check with no rejectpermissionurl parameter falls back to an error
      // dialog.
      if (!permitted) {
        if (!rejectUrl.equals("")) {
          showDocument2(rejectUrl, "_self");
        }
        else {
          showMessageDialog("Error", "Signed applet rejected by user.");
        }
      }
    }
  }

  /**
   * The initialization method for this applet which parses the applet parameters
   */
  public void init() {
    // Reads the debug switch first so that later setup can log; new Boolean treats any text other
    // than "true" (in any case) as false.
    this.debug = new Boolean(getParamOrDefault("debug", "false")).booleanValue();
    setBackground(parseColor(getParamOrDefault("BGCOLOR", "255,255,255")));
    // The engine must exist before the platform tests below store their result in it.
    createEngine();

    //Determine the platform in prep for the engine
    if (isJavaAbove13()) {
      engine.setPlatform(2);
    }
    else if (isAppleVendor()) {
      engine.setPlatform(3);
    }
    else if (isMicrosoftJvm()) {
      engine.setPlatform(1);
    }
    else if (isNetscape()) {
      engine.setPlatform(0);
    }

    //Determine license rights
    this.licensed = checkLicense("UUPLOADCART");
    if (!this.licensed && (checkLicense("FormsAdvanced") || checkLicense("FormsIntermediate") || checkLicense("FormsBasic"))) {
      engine.setPassive(true);
      setReady(true);
      this.licensed = true;
    }

    //Prep security rights
    if (engine.getPlatform() != 2 &&
        engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // When the user's home folder cannot be used, init records the reject URL and returns before
    // jbInit, so no interface or engine paths are set up.
    if (!this.checkUserHome()) {
      rejectUrl = getParamOrDefault("rejectpermissionurl", "");
      permitted = false;
      signedOk = false;
      return;
    }

    // Microsoft VM users get a warning before the interface is built.
    if (engine.getPlatform() == 1) {
      showMsVmError();
    }

    //Add the GUI components to the applet.
    jbInit();
  }

  /**
   * Initialize the applet GUI components and engine
   */
  public void jbInit() {

    //Make the required permission requests
    if (engine.getPlatform() != 2 &&
        engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    //Set executable name
    if (!this.buildDate.startsWith("#")) {
      // A build date beginning with '#' is left out of the title.
      titleText = appTitle + " " + version + " " + buildDate;
    }
    else {
      titleText = appTitle + " " + version;
    }

    //Initialize engine utilities
    log = "";

    //Initialize engine parameters
    engine.setLocalStartFolder(System.getProperty("user.home"));
    engine.setSeparator(System.getProperty("file.separator"));
    engine.setSystemInfo(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    engine.initRootDirs();
    engine.initTempFiles();
    // Engine events come back through handleUFTPEvent on this applet.
    engine.setEventListener(this);
    engine.setSkipQuotaCheck(true);

    //Initialize images
    fileFolderIcon = this.loadImage("/images/filefolder.gif");
    filePrevIcon = this.loadImage("/images/fileprev.gif");
    fileIcon = this.loadImage("/images/file.gif");
    folderIcon = this.loadImage("/images/folder.gif");
    // Loads the message texts that the getMessages calls below depend on.
    this.loadLanguage();
    engine.setDebug(debug);

    //Setup engine presets
    userName = getParamOrDefault("USER", "");
    password = getParamOrDefault("PASS", "");
    serverHost = getParamOrDefault("SERVER", "");
    remoteDir = getParamOrDefault("REMOTEDIR", "");
    // Without a LOCALDIR parameter the engine's start folder, set from user.home above, is used.
    localDir = getParamOrDefault("LOCALDIR", engine.getStartFolder());

    // Each numeric parameter falls back to its default when missing or not a valid number; for
    // example PORT="abc" gives port 21.
    try {
      serverPort = Integer.parseInt(getParamOrDefault("PORT", "21"));
    }
    catch (Exception ex) {
      serverPort = 21;
    }

    try {
      maxFiles = Integer.parseInt(getParamOrDefault("maxfiles", "1000"));
    }
    catch (Exception ex) {
      maxFiles = 1000;
    }

    try {
      // The parameter's default and the fallback are both 5 × 1024 × 1024 bytes, replacing the
      // field's starting value.
      maxPreviewLength = Integer.parseInt(getParamOrDefault("maxPreviewLength", "" + (1024 * 1024 * 5)));
    }
    catch (Exception ex) {
      maxPreviewLength = 1024 * 1024 * 5;
    }

    try {
      maxSize = Long.parseLong(getParamOrDefault("maxsize", "1778384896"));
    }
    catch (Exception ex) {
      maxSize = 1778384896L;
    }

    // Passive FTP stays on unless PASSIVE is some other word than "true" in any case.
    if (getParamOrDefault("PASSIVE", "true").equalsIgnoreCase("true")) {
      passiveMode = true;
    }
    else {
      passiveMode = false;
    }

    if (getParamOrDefault("SHOWINTERFACE", "true").equalsIgnoreCase("true")) {
      showInterface = true;
    }
    else {
      showInterface = false;
    }

    //Apply user preferences
    String bgColor = getParamOrDefault("BGCOLOR", "255,255,255");
    background = parseColor(bgColor);
    drivesForegroundColor = parseColor(getParamOrDefault("drivesForegroundColor", "0,0,0"));
    drivesBackgroundColor = parseColor(getParamOrDefault("drivesBackgroundColor", "255,255,255"));
    buttonForeColor = parseColor(getParamOrDefault("buttonForeground", "0,0,0"));
    buttonBackColor = parseColor(getParamOrDefault("buttonBackground", "200,200,200"));
    labelForeground = parseColor(getParamOrDefault("labelForeground", "0,0,0"));
    labelBackground = parseColor(getParamOrDefault("labelBackground", bgColor));
    messageForeground = parseColor(getParamOrDefault("messageForeground", "0,0,0"));
    messageBackground = parseColor(getParamOrDefault("messageBackground", bgColor));
    engine.setSiteCommandStor(getParamOrDefault("siteCommandStor", ""));

    if (getParamOrDefault("showdialogs", "true").equalsIgnoreCase("true")) {
      showDialogs = true;
    }
    else {
      showDialogs = false;
    }
    // Unlike most switches here, only the exact lowercase "true" turns this on.
    if (getParamOrDefault("showascbin", "true").equals("true")) {
      showAscBin = true;
    }
    else {
      showAscBin = false;
    }
    removePaths = new Boolean(getParamOrDefault("removePathsFromPostData", "false")).booleanValue();
    addAllFilesAndDirs = new Boolean(getParamOrDefault("addAllFilesAndDirectories", "true")).booleanValue();
    engine.setRemoveAccents(new Boolean(getParamOrDefault("removeAccentsAndQuotes", "false")).booleanValue());
    engine.setRemoveSpaces(new Boolean(getParamOrDefault("removeSpaces", "false")).booleanValue());
    // mode starts at 1 and becomes 3 only for MODE="macbin" on an Apple VM before OS X.
    String modeText = getParamOrDefault("MODE", "data");
    mode = 1;

    if (modeText.equalsIgnoreCase("macbin") && isAppleNonOsx()) {
      mode = 3;
      System.out.println("Switching to MacBinary mode...");
      autoZip = false;
    }
    if (getParamOrDefault("confirmOverwrite", "false").equalsIgnoreCase("true")) {
      confirmOverwrite = true;
    }
    else {
      confirmOverwrite = false;
    }

    showLocalAddressBar = new Boolean(getParamOrDefault("showlocaladdressbar", "true")).booleanValue();
    showPreview = new Boolean(getParamOrDefault("showpreview", "true")).booleanValue();
    delimiter = getParamOrDefault("delimiter", "#,#");
    site = getParamOrDefault("site", "");
    encryptionKey = getParamOrDefault("ek", "");
    fileDialogTitle = getMessages().getProperty("FILEDIALOG.TITLE");
    callUrlAfterTransfer = getParamOrDefault("callurlaftertransfer", "");
    callUrlTarget = getParamOrDefault("callurlaftertransfertarget", "_self");
    transferErrorUrl = getParamOrDefault("transfererrorurl", "");
    transferErrorTarget = getParamOrDefault("transfererrorurltarget", "_self");
    transferCancelUrl = getParamOrDefault("transfercancelurl", "");
    transferCancelTarget = getParamOrDefault("transfercancelurltarget", "_self");
    otherErrorUrl = getParamOrDefault("othererrorurl", "");
    otherErrorTarget = getParamOrDefault("othererrorurltarget", "_self");
    postUrl = getParamOrDefault("posturl", "");
    // maintainpathinfo defaults to true, which start turns into non-flat remote names.
    maintainPath = new Boolean(getParamOrDefault("maintainpathinfo", "true")).booleanValue();
    deleteOnCancel = new Boolean(getParamOrDefault("deletefilesoncancel", "false")).booleanValue();
    sendFilenamesOnly = new Boolean(getParamOrDefault("sendFilenamesOnly", "false")).booleanValue();
    showThumbnails = new Boolean(getParamOrDefault("showThumbnails", "false")).booleanValue();
    zipFileName = getParamOrDefault("zipFilename", "files.zip");
    autoZip = new Boolean(getParamOrDefault("autoZip", "false")).booleanValue();
    zipPathInfo = new Boolean(getParamOrDefault("zipPathInfo", "false")).booleanValue();
    // An unparsable solinger or sotimeout value is replaced with -1.
    try {
      engine.setSoLinger(Integer.parseInt(getParamOrDefault("solinger", "-1")));
    }
    catch (Exception ex) {
      engine.setSoLinger( -1);
    }
    try {
      engine.setSoTimeout(Integer.parseInt(getParamOrDefault("sotimeout", "-1")));
    }
    catch (Exception ex) {
      engine.setSoTimeout( -1);
    }

    try {
      thumbsPerPage = Integer.parseInt(getParamOrDefault("thumbsPerPage", "5"));
    }
    catch (Exception ex) {
      thumbsPerPage = 5;
    }
    try {
      thumbSize = Integer.parseInt(getParamOrDefault("thumbSize", "100"));
    }
    catch (Exception ex) {
      thumbSize = 100;
    }
    autoDmg = new Boolean(getParamOrDefault("autodmg", "false")).booleanValue();
    // A DMG upload never keeps zip path info.
    if (autoDmg) {
      zipPathInfo = false;
    }
    dmgFileName = getParamOrDefault("dmgFileName", "files.dmg");
    postArchiveContents = new Boolean(getParamOrDefault("postArchiveContents", "false")).booleanValue();
    // An unparsable connecttimeout value leaves the engine's own timeout unchanged.
    try {
      engine.setConnectTimeout(Integer.parseInt(getParamOrDefault("connecttimeout", "20000")));
    }
    catch (Exception ex) {

    }
    resizeImages = new Boolean(getParamOrDefault("resizeImages", "false")).booleanValue();
    resizeQuality = new Integer(getParamOrDefault("resizeImagesQuality", "75")).intValue();
    resizeLongestSide = new Integer(getParamOrDefault("resizeImagesLongestSide", "650")).intValue();
    // Loads saved settings; the engine's appe delay is applied right after from the value this
    // sets up.
    loadSettings();
    engine.setAppeDelay(appeDelay);

    //Specify button location
    uploadButtonLocation = getParamOrDefault("uploadButtonLocation", "NORTH");
    if (uploadButtonLocation.toLowerCase().equals("north") || uploadButtonLocation.toLowerCase().equals("south")) {
      if (uploadButtonLocation.toLowerCase().equals("south")) {
        uploadButtonLocation = "SOUTH";
      }
      else {
        uploadButtonLocation = "NORTH";
      }
    }
    else {
      uploadButtonLocation = "NORTH";
    }

    //Rezipping setting
    if (getParamOrDefault("REZIP", "false").equalsIgnoreCase("true")) {
      rezip = true;
    }
    else {
      rezip = false;
    }
    engine.setRezip(rezip);

    loadServerLocation();

    //Engine defaults
    engine.setRetryLimit(maxRetries);
    engine.setRetryDelay(retryWaitMs);
    engine.setUploadMultiplier(uploadMultiplier);
    engine.setCheckSize(checkSize);
    int fontStyle = Font.BOLD;
    // Mac VMs get plain rather than bold label text.
    if (engine.isMacJvm()) {
      fontStyle = Font.PLAIN;
    }
    Font font = new Font("Dialog", fontStyle, 12);

    //Instantiate Panels
    instructionsLabel = new AlignedLabel(getMessages().getProperty("LABEL.INSTRUCTIONS"), 0.0F, 0.0F);

    instructionsLabel.setSize(140, 100);
    instructionsLabel.setForeground(messageForeground);
    instructionsLabel.setBackground(messageBackground);

    // Each arrow and help button also reports to mousePressed on this applet, which performs its
    // action.
    addButton = new ImageButton(this.loadImage("/images/navigate_right.gif"), this);
    addButton.setTooltip(getMessages().getProperty("TOOLTIP.ADD"));
    addButton.setTooltipEnabled(true);
    addButton.addMouseListener(this);

    removeButton = new ImageButton(this.loadImage("/images/navigate_left.gif"), this);
    removeButton.setTooltip(getMessages().getProperty("TOOLTIP.REMOVE"));
    removeButton.setTooltipEnabled(true);
    removeButton.addMouseListener(this);

    addAllButton = new ImageButton(this.loadImage("/images/navigate_right2.gif"), this);
    addAllButton.setTooltip(getMessages().getProperty("TOOLTIP.ADDALL"));
    addAllButton.setTooltipEnabled(true);
    addAllButton.addMouseListener(this);

    removeAllButton = new ImageButton(this.loadImage("/images/navigate_left2.gif"), this);
    removeAllButton.setTooltip(getMessages().getProperty("TOOLTIP.REMOVEALL"));
    removeAllButton.setTooltipEnabled(true);
    removeAllButton.addMouseListener(this);

    helpButton = new ImageButton(this.loadImage("/images/help2.gif"), this);
    helpButton.setTooltip(getMessages().getProperty("TOOLTIP.HELP"));
    helpButton.setTooltipEnabled(true);
    helpButton.addMouseListener(this);

    instructionsPanel = new Panel(new BorderLayout(0, 5));
    instructionsPanel.add(instructionsLabel, BorderLayout.CENTER);
    instructionsPanel.add(new Label(), BorderLayout.EAST);
    instructionsPanel.add(new Label(), BorderLayout.WEST);

    uploadButton = new Button(getMessages().getProperty("BUTTON.STARTUPLOAD"));
    // On OS X the upload button takes the page background instead of the buttonBackground colour.
    if (engine.isOsX()) {
      uploadButton.setBackground(background);
    }
    else {
      uploadButton.setBackground(buttonBackColor);
    }
    uploadButton.setForeground(buttonForeColor);

    statusLabel = new Label(getMessages().getProperty("MESSAGE.IDLE") + "                           ");

    // filesetrename holds ';'-separated entries; for example "a.txt; b.txt" yields "a.txt" and
    // "b.txt" after trimming.
    String renameList = getParamOrDefault("filesetrename", "");
    if (!renameList.equals("")) {
      StringTokenizer st = new StringTokenizer(renameList, ";");
      while (st.hasMoreTokens()) {
        renameFilters.addElement(st.nextToken().trim());
      }
    }
    if (getParamOrDefault("encrypt", "false").equals("true")) {
      encrypt = true;
    }
    else {
      encrypt = false;
    }

    if (getParamOrDefault("showFileInfoBar", "false").equalsIgnoreCase("true")) {
      showFileInfoBar = true;
    }
    else {
      showFileInfoBar = false;
    }
    // extensions is a comma list, trimmed per entry, handed to the engine as a Vector.
    String extensions = getParamOrDefault("extensions", "");
    StringTokenizer tokenizer = new StringTokenizer(extensions, ",");
    Vector extensionList = new Vector();
    while (tokenizer.hasMoreTokens()) {
      extensionList.addElement(tokenizer.nextToken().trim());
    }
    engine.setExtensions(extensionList);
    if (getParamOrDefault("autoupload", "false").equalsIgnoreCase("true")) {
      autoUpload = true;
    }
    else {
      autoUpload = false;
    }

    // exclude entries are split on commas without trimming; invertexclude below reverses how the
    // engine applies them.
    String exclude = getParamOrDefault("exclude", "");
    StringTokenizer tokenizer2 = new StringTokenizer(exclude, ",");
    while (tokenizer2.hasMoreElements()) {
      engine.addIgnoredName(tokenizer2.nextToken());
    }

    if (getParamOrDefault("appendFilesToURL", "false").equalsIgnoreCase("true")) {
      appendFilesToUrl = true;
    }
    else {
      appendFilesToUrl = false;
    }

    engine.setInvertExclude(new Boolean(getParamOrDefault("invertexclude", "false")).booleanValue());
    createDirOnStartup = getParamOrDefault("createDirectoryOnStartup", "");
    engine.setCreateDirectory(createDirOnStartup);

    // The multiple-selection image is scaled to 48 by 48 pixels.
    multiImage = loadImage(getParamOrDefault("multiimage", "/images/multiple.gif")).getScaledInstance(48, 48, Image.SCALE_FAST);

    //Add action listeners
    uploadButton.setActionCommand("UPLOAD");
    uploadButton.addActionListener(this);
    uploadButton.addMouseListener(this);
    progressCanvas.setSize(165, 25);
    // The local list is a restricted browser: uploading, selection and drop are on, while delete,
    // rename, open, make-folder and the other file actions are off.
    localFileList = new FileListPanel();
    localFileList.setMessages(messages);
    localFileList.setDirectoryIcon(loadImage("/images/folder.gif"));
    localFileList.setFileIcon(loadImage("/images/file.gif"));
    localFileList.setExecutableIcon(loadImage("/images/link.gif"));
    localFileList.setJpegIcon(loadImage("/images/jpg.gif"));
    localFileList.setGifIcon(loadImage("/images/gif.gif"));
    localFileList.setBmpIcon(loadImage("/images/bmp.gif"));
    localFileList.setShareIcon(loadImage("/images/folderopen.gif"));
    if (engine.isMacJvm()) {
      localFileList.setSpecialIcon(loadImage("/images/finder.gif"));
    }
    else {
      localFileList.setSpecialIcon(loadImage("/images/computer.gif"));
    }
    localFileList.setFolderIcon(loadImage("/images/harddisk.gif"));
    localFileList.setDesktopIcon(loadImage("/images/desktop.gif"));
    localFileList.setMyDocsIcon(loadImage("/images/folder_document.gif"));
    localFileList.setHomeIcon(loadImage("/images/home.gif"));
    localFileList.setFloppyIcon(loadImage("/images/diskdrive.gif"));
    localFileList.setNetHoodIcon(loadImage("/images/network.gif"));
    localFileList.setTooBigIcon(filePrevIcon);
    localFileList.setDropEnabled(true);
    localFileList.setPopupEnabled(true);
    localFileList.setSeparator(engine.getSeparator());
    if (engine.isMacJvm()) {
      // The list's root entry is labelled Finder on Mac VMs and My Computer elsewhere.
      localFileList.setRootLabel(messages.getProperty("LABEL.FINDER"));
    }
    else {
      localFileList.setRootLabel(messages.getProperty("LABEL.MYCOMPUTER"));
    }
    localFileList.setUploadable(true);
    localFileList.setDeleteAllowed(false);
    localFileList.setRenameAllowed(false);
    localFileList.setTransferAllowed(false);
    localFileList.setOpenAllowed(false);
    localFileList.setChangeDirAllowed(false);
    localFileList.setMakeDirAllowed(false);
    localFileList.setDirInfoAllowed(false);
    localFileList.setRefreshAllowed(false);
    localFileList.setSortable(false);
    localFileList.setMaxPreviewSize(maxPreviewLength);
    localFileList.setThumbnailSize(thumbSize);
    localFileList.setThumbnailsEnabled(showThumbnails);
    localScroll = new ScrollContainer();
    localScroll.setBackground(Color.white);
    localScroll.setView(localFileList);
    // The list needs its scroll container to scroll the view when paging or selecting.
    localFileList.setScrollPane(localScroll);
    localFileList.setActionListener(this);
    localFileList.addItemListener(this);
    localFileList.addMouseMotionListener(this);
    pathField = new TextField(12);
    pathField.setBackground(Color.white);
    pathField.addActionListener(this);
    fileInfoLabel = new Label("", Label.CENTER);
    // Drive roots are listed now but only shown in the drive choice on Windows or a Mac VM.
    String[] roots = engine.listRoots();

    driveChoice = new Choice();
    driveChoice.setBackground(drivesBackgroundColor);
    driveChoice.setForeground(drivesForegroundColor);

    if (engine.isWindows() || engine.isMacJvm()) {
      for (int i = 0; i < roots.length; i++) {
        driveChoice.add(roots[i]);
      }
      // pathField is still empty here, so this selection normally matches nothing until
      // refreshLocal sets the real root.
      driveChoice.select(pathField.getText());
      driveChoice.addItemListener(this);
      driveChoice.addMouseListener(this);
    }

    myComputerLabel = new Label(getMessages().getProperty("LABEL.MYCOMP"), Label.CENTER);
    myComputerLabel.setFont(font);
    myComputerLabel.setForeground(labelForeground);
    myComputerLabel.setBackground(labelBackground);

    cdUpButton = new ImageButton(this.loadImage("/images/folder_up.gif"), this);
    cdUpButton.setTooltip(getMessages().getProperty("TOOLTIP.CDUP"));
    cdUpButton.setTooltipEnabled(true);
    cdUpButton.addMouseListener(this);

    // The cart reports selections and drags to this applet and its actions to actionPerformed,
    // where a cart action removes the selected entries.
    cart = new CartList();
    cart.setListener(this);
    cart.addItemListener(this);
    cart.addMouseMotionListener(this);

    cartScroll = new ScrollContainer();
    cartScroll.setView(cart);
    // Vertical scrolling of the cart moves 20 pixels per unit.
    cartScroll.getVAdjustable().setUnitIncrement(20);

    uploadListLabel = new Label(getMessages().getProperty("LABEL.UPLOADLIST"), Label.CENTER);
    uploadListLabel.setFont(font);
    uploadListLabel.setForeground(labelForeground);
    uploadListLabel.setBackground(labelBackground);

    previewImage = new ImageButton();
    previewImage.setBackground(Color.white);
    // The MacBinary box starts ticked when mode is 3; getMode and the name builders read its
    // state, not mode.
    macBinCheckbox = new Checkbox(getMessages().getProperty("LABEL.USEMACBIN"), mode == 3);
    macBinCheckbox.setForeground(messageForeground);
    previewLabel = new Label(getMessages().getProperty("LABEL.SELECTIONPREVIEW"), Label.CENTER);
    previewLabel.setFont(font);
    previewLabel.setForeground(labelForeground);
    previewLabel.setBackground(labelBackground);
    previewHolder = new Panel(new FlowLayout(FlowLayout.CENTER));
    previewHolder.add(previewImage);
    sizeLabel = new Label("", Label.CENTER);
    sizeLabel.setForeground(messageForeground);
    sizeLabel.setBackground(messageBackground);
    sizeLabel.setFont(font);
    spareLabel = new Label("", Label.CENTER);
    spareLabel.setFont(font);
    spareLabel.setForeground(messageForeground);
    spareLabel.setBackground(messageBackground);
    percentLabel = new Label("", Label.CENTER);
    percentLabel.setForeground(messageForeground);
    percentLabel.setBackground(messageBackground);
    percentLabel.setFont(font);
    extraLabel = new Label("", Label.CENTER);

    this.titleLabel = new Label(titleText);
    titleLabel.addMouseListener(this);
    this.titleLabel.setFont(new Font("Times New Roman", Font.BOLD, 14));
    this.titleLabel.setBackground(Color.white);
    Label notice = new Label(this.unregisteredNotice);
    notice.addMouseListener(this);
    notice.setFont(new Font("Times New Roman", Font.ITALIC, 10));
    notice.setBackground(Color.white);
    // Unlicensed copies always show the title, the main panel and the notice; licensed ones show
    // only the main panel, and only when showInterface is on.
    this.setLayout(new BorderLayout());
    if (!this.licensed) {
      this.add(titleLabel, BorderLayout.NORTH);
    }

    if (showInterface || !this.licensed) {
      add(getMainPanel(), BorderLayout.CENTER);
    }

    if (!this.licensed) {
      this.add(notice, BorderLayout.SOUTH);
    }

    // Empty labels on the east and west give side margins.
    this.add(new Label(), BorderLayout.EAST);
    this.add(new Label(), BorderLayout.WEST);
    getAppletContext().showStatus(statusText);
    this.addMouseListener(this);
  }

  /**
   * Three columns: the local browser at x 0 and the cart side at x 2 both take weight 1, so extra
   * width is split between them, while the arrow column at x 1 keeps its preferred size.
   */
  public Panel getMainPanel() {
    Panel mainPanel = new Panel(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    mainPanel.add(getLeftPanel(), gbc);

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 2;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    mainPanel.add(getMiddlePanel(), gbc);

    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.gridwidth = 2;
    gbc.gridheight = 3;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    mainPanel.add(getRightPanel(), gbc);

    return mainPanel;
  }

  /**
   * The drive choice is added only on Windows or Mac VMs, and the whole address bar only when
   * showLocalAddressBar is on.
   */
  public Panel getLocalStuff() {
    Panel localPanel = new Panel(new BorderLayout());
    localPanel.add(this.myComputerLabel, BorderLayout.NORTH);

    if (showLocalAddressBar) {
      if (engine.isWindows() || engine.isMacJvm()) {
        localPanel.add(driveChoice, BorderLayout.WEST);
      }
      GridBagConstraints ctr = new GridBagConstraints();
      ctr.fill = GridBagConstraints.HORIZONTAL;
      ctr.weightx = 1.0;

      // Wrapping the path field in a GridBag panel lets it stretch across but keeps its natural
      // height.
      Panel noResize = new Panel(new GridBagLayout());
      noResize.add(this.pathField, ctr);
      localPanel.add(noResize, BorderLayout.CENTER);

      //Add the up directory button
      Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.add(this.cdUpButton);
      localPanel.add(buttonPanel, BorderLayout.EAST);
    }
    return localPanel;
  }

  /**
   * Navigation bar on top, scrolling file list in the middle, paging and info bar below.
   */
  public Panel getLeftPanel() {
    Panel leftPanel = new Panel(new BorderLayout());

    //Add the navigation pane
    leftPanel.add(getLocalStuff(), BorderLayout.NORTH);

    //Add the local file list
    leftPanel.add(localScroll, BorderLayout.CENTER);

    leftPanel.add(getLeftBottomPanel(), BorderLayout.SOUTH);

    return leftPanel;
  }

  /**
   * The paging controls exist only with thumbnails on, which matches refreshLocal touching them
   * only in that mode.
   */
  public Panel getLeftBottomPanel() {
    Panel bottomPanel = new Panel(new BorderLayout());
    if (this.showThumbnails) {
      bottomPanel.add(getNextPrevPanel(), BorderLayout.NORTH);
    }

    if (showFileInfoBar) {
      bottomPanel.add(fileInfoLabel, BorderLayout.SOUTH);
    }
    return bottomPanel;
  }

  /**
   * Arrow buttons stacked top to bottom with 15 pixels between them.
   */
  public Panel getMiddlePanel() {
    Panel middlePanel = new Panel(new ColumnLayout(15));
    middlePanel.add(addButton);
    middlePanel.add(addAllButton);
    middlePanel.add(removeButton);
    middlePanel.add(removeAllButton);
    return middlePanel;
  }

  public Panel getRightTopPanel() {
    Panel topPanel = new Panel(new BorderLayout());
    topPanel.add(getPreviewAndButtonsPanel(), BorderLayout.CENTER);
    return topPanel;
  }

  /**
   * With the upload button at the top, the buttons fill the centre and the preview sits to the
   * west; at the bottom, only the preview goes here and getRightPanel adds the buttons below the
   * cart.
   */
  public Panel getPreviewAndButtonsPanel() {
    Panel pnlPreviewAndButtons = new Panel(new BorderLayout());
    if (uploadButtonLocation.equals("NORTH")) {
      pnlPreviewAndButtons.add(getUploadHelpButtonPanel(), BorderLayout.CENTER);

      if (showPreview) {
        pnlPreviewAndButtons.add(getPreviewPanel(), BorderLayout.WEST);
      }
    }
    else {
      if (showPreview) {
        pnlPreviewAndButtons.add(getPreviewPanel(), BorderLayout.CENTER);
      }
    }

    return pnlPreviewAndButtons;
  }

  /**
   * Returns an empty panel.
   */
  public Panel getStatusMessagePanel() {
    Panel statusMessagePanel = new Panel(new BorderLayout());
    return statusMessagePanel;
  }

  public Panel getPreviewPanel() {
    Panel previewPanel = new Panel(new BorderLayout());
    previewPanel.add(previewLabel, BorderLayout.NORTH);
    previewPanel.add(previewHolder, BorderLayout.CENTER);

    return previewPanel;
  }

  public Panel getProgressPanel() {
    // Percent, size and status labels above the progress canvas in one column.
    Panel progressPanel = new Panel(new ColumnLayout());
    progressPanel.add(percentLabel);
    progressPanel.add(sizeLabel);
    progressPanel.add(spareLabel);
    progressPanel.add(progressCanvas);
    return progressPanel;
  }

  public Panel getUploadHelpButtonPanel() {
    // Only one of getPreviewAndButtonsPanel and getRightPanel calls this for a given location,
    // which matters because AWT lets helpButton and uploadButton have only one parent.
    Panel buttonPanel = null;
    // The column form, with blank labels as spacers, is used only for the top location with the
    // preview shown; otherwise help and upload sit side by side.
    if (showPreview && uploadButtonLocation.equals("NORTH")) {
      buttonPanel = new Panel();
      buttonPanel.setLayout(new ColumnLayout());

      if (showPreview) {
        buttonPanel.add(new Label());
      }

      Panel helpPanel = new Panel(new FlowLayout());
      helpPanel.add(helpButton);
      buttonPanel.add(helpPanel);

      // The MacBinary checkbox appears only on a Mac VM older than OS X 10.2 with showAscBin on.
      if (engine.isMacJvm() && !engine.isOsX102Plus() && showAscBin) {
        buttonPanel.add(macBinCheckbox);
      }
      Panel uploadPanel = new Panel(new FlowLayout());
      uploadPanel.add(uploadButton);
      buttonPanel.add(uploadPanel);

      if (showPreview) {
        buttonPanel.add(new Label());
      }
    }
    else {
      buttonPanel = new Panel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 0));
      Panel tmpPanel = new Panel(new ColumnLayout());
      buttonPanel.add(helpButton);
      if (engine.isMacJvm() && !engine.isOsX102Plus() && showAscBin) {
        tmpPanel.add(macBinCheckbox);
      }
      tmpPanel.add(uploadButton);
      buttonPanel.add(tmpPanel);
    }
    return buttonPanel;
  }

  /**
   * Preview area on top and cart in the centre, with the buttons added below only for the SOUTH
   * location.
   */
  public Panel getRightPanel() {
    Panel rightPanel = new Panel(new BorderLayout());
    rightPanel.add(getRightTopPanel(), BorderLayout.NORTH);
    rightPanel.add(getCartPanel(), BorderLayout.CENTER);

    if (uploadButtonLocation.equals("SOUTH")) {
      rightPanel.add(getUploadHelpButtonPanel(), BorderLayout.SOUTH);
    }

    return rightPanel;
  }

  public Panel getCartPanel() {
    Panel cartPanel = new Panel(new BorderLayout());
    cartPanel.add(this.cartScroll, BorderLayout.CENTER);
    cartPanel.add(this.uploadListLabel, BorderLayout.NORTH);

    return cartPanel;
  }

  public Panel getNextPrevPanel() {
    // Builds fresh paging labels each time and registers them with mouseEntered, mouseExited and
    // mousePressed for hover colour and navigation.
    Panel panel = new Panel(new FlowLayout());

    firstPageLabel = new Label("<<");
    firstPageLabel.addMouseListener(this);

    lastPageLabel = new Label(">>");
    lastPageLabel.addMouseListener(this);

    nextPageLabel = new Label(">");
    nextPageLabel.addMouseListener(this);

    prevPageLabel = new Label("<");
    prevPageLabel.addMouseListener(this);

    // Placeholder text until refreshLocal writes the real page count.
    pageCountLabel = new Label("of ????");

    pageField = new TextField(1);
    pageField.addActionListener(this);

    panel.add(firstPageLabel);
    panel.add(prevPageLabel);

    panel.add(new Label("Page"));
    panel.add(pageField);

    panel.add(pageCountLabel);
    panel.add(nextPageLabel);
    panel.add(lastPageLabel);

    return panel;
  }

  /**
   * Overloaded super method connect the ftp session
   */

  public void doConnect() {

    // Prompts for the password only when a user name is set and no password is.
    if (userName.compareTo("") != 0 && password.compareTo("") == 0) {
      password = Dialogs.promptText(this, getMessages().getProperty("DIALOG.PASSWORD.TITLE"), getMessages().getProperty("DIALOG.PASSWORD.MESSAGE") + " ", true);
    }
    // Checks run in order and show the first problem only: missing user, missing password, missing
    // host, then port 0.
    if (userName.compareTo("") == 0) {
      Dialogs.showMessage(this, getMessages().getProperty("DIALOG.ERROR.TITLE"), getMessages().getProperty("DIALOG.ERROR.CONFIG"));
    }
    else if (password.compareTo("") == 0) {
      Dialogs.showMessage(this, getMessages().getProperty("DIALOG.ERROR.TITLE"), getMessages().getProperty("DIALOG.ERROR.ENTERPASSWORD"));
    }
    else if (serverHost.compareTo("") == 0) {
      Dialogs.showMessage(this, getMessages().getProperty("DIALOG.ERROR.TITLE"), getMessages().getProperty("DIALOG.ERROR.CONFIG"));
    }
    else if (serverPort == 0) {
      Dialogs.showMessage(this, getMessages().getProperty("DIALOG.ERROR.TITLE"), getMessages().getProperty("DIALOG.ERROR.CONFIG"));
    }
    else {

      // Temporary files are reset before each connection attempt.
      engine.initTempFiles();
      // With encrypt on, host, user and password are each decoded with encryptionKey through
      // unshiftWithKey before use.
      if (encrypt) {
        engine.setHost(unshiftWithKey(serverHost, encryptionKey));
      }
      else {
        engine.setHost(serverHost);
      }

      engine.setPort(serverPort);
      engine.setPassiveMode(passiveMode);
      engine.setRemoteStartDir(remoteDir);
      spareLabel.setText(getMessages().getProperty("MESSAGE.CONNECTING") + "...");
      // The add and remove buttons stay disabled until reset or a finished add task turns them
      // back on.
      addButton.setEnabled(false);
      removeAllButton.setEnabled(false);
      removeButton.setEnabled(false);
      addAllButton.setEnabled(false);

      if (encrypt) {
        connection = engine.connect(unshiftWithKey(userName, encryptionKey), unshiftWithKey(password, encryptionKey));
      }
      else {
        connection = engine.connect(userName, password);
      }
      // The connection outcome arrives later in update, which starts the file transfer.
      connection.addObserver(this);
    }
  }

  /**
   * Disconnect the ftp session
   */
  public void doDisconnect() {
    // Resets the engine's session; stop and reset both rely on this.
    engine.resetSession();
  }

  /**
   * Refreshes the local file list when the engine reports a refresh event.
   * @param e UftpEvent
   */
  public void handleUFTPEvent(UftpEvent e) {
    // Only refresh events are handled; other event types are ignored.
    if (e.getType() == UftpEvent.EVENT_REFRESH) {
      refreshLocal();
    }
  }

  /**
   * Overloaded event handler method. Handles the buttons, the file lists, the page
   * field, drops and clipboard pastes.
   * @param e ActionEvent
   */
  public void actionPerformed(ActionEvent e) {

    // The wait cursor is shown while the action runs and resetCursor restores it at the end.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));

    // A drop counts only while a drag from the local list is active; the drag window is disposed,
    // and files are added only if the list's drop point lies inside the cart's on-screen
    // rectangle.
    if (e.getActionCommand().equals("DROP"))
      if (this.dragging) {
        if (dragWindow != null) {
          dragWindow.hide();
          dragWindow.setVisible(false);
          this.dragWindow.dispose();
        }
        dragWindow = null;

        if (new Rectangle(cartScroll.getLocationOnScreen(), new Dimension(cartScroll.getSize().width, cartScroll.getSize().height)).contains(localFileList.getDropPoint())) {
          add();
        }
        dragging = false;
      }

    // A paste only prints the clipboard's file paths to the console.
    if (e.getActionCommand().equals("PASTE")) {
      System.out.println("PASTE: ");
      Vector pasteFiles = getClipboardFiles();
      for (int i = 0; pasteFiles != null && i < pasteFiles.size(); i++) {
        System.out.println(pasteFiles.elementAt(i));
      }
    }

    if (e.getSource() == addButton) {
      add();
    }

    // Sums the cart entries first so both the upload path and the names-only path have totalSize
    // ready.
    if (e.getActionCommand() == "UPLOAD") {
      selectedPaths = getSelectedPaths();
      totalSize = engine.sumDirSizes(cart.getFiles());

      // In names-only mode nothing is sent by FTP: the paths are posted, the browser redirected,
      // and the cart reset at once when no redirect URL is set.
      if (!sendFilenamesOnly) {
        startUpload(true);
      }
      else {
        selectedFiles = selectedPaths;
        sendFilenames();
        callURL();
        if (callUrlAfterTransfer.equals("")) {
          reset();
        }
      }
    }

    if (e.getActionCommand() == "REMOVE") {
      remove();
    }

    // Cancelling marks the running transfer task; the task itself reacts to the flag.
    if (e.getActionCommand() == "CANCEL") {
      transferTask.setCancelled(true);
    }

    if (e.getSource() == cart) {
      remove();
    }

    // Pressing Enter in the path field moves to that folder; an unknown path puts the current path
    // back in the field.
    if (e.getSource() == pathField) {
      if (engine.changeDirectory(pathField.getText())) {
        pageOffset = 0;
        refreshLocal();
      }
      else {
        pathField.setText(engine.getCurrentPath());
      }
    }

    // Page n maps to offset (n - 1) × thumbsPerPage; for example page 3 with 5 per page gives 10,
    // and with only 8 files the offset becomes 8 - 5 = 3. Non-numeric input is ignored.
    if (e.getSource() == this.pageField) {
      int count = engine.countFiles();
      try {
        int page = Integer.parseInt(pageField.getText());
        this.pageOffset = (page - 1) * this.thumbsPerPage;
        if (pageOffset >= count) {
          pageOffset = count - this.thumbsPerPage;
        }
        refreshLocal();
        localFileList.selectFirstFile();
      }
      catch (Exception ex) {

      }
    }

    if (e.getSource() == this.localFileList) {
      if (!e.getActionCommand().equals("DROP")) {
        // The name of the activated entry decides the action: keywords for special folders, a
        // leading separator for an absolute path, a trailing separator for a subfolder, anything
        // else adds the file.
        String selName = localFileList.getFileName(localFileList.getSelectedIndex());
        if (e.getActionCommand().equals("SELECTALL")) {
          localFileList.selectAll();
        }
        else if (e.getActionCommand().equals("PROPERTIES")) {
          viewLocalFileProperties();
        }
        else if (selName.equals("DESKTOP")) {
          engine.changeToSpecialPath(0);
          if (engine.isWindows() || engine.isMacJvm()) {
            driveChoice.select(engine.getCurrentRoot());
          }
          pageOffset = 0;
          refreshLocal();
        }
        else if (selName.equals("MYDOCS")) {
          engine.changeToSpecialPath(3);
          if (engine.isWindows() || engine.isMacJvm()) {
            driveChoice.select(engine.getCurrentRoot());
          }
          pageOffset = 0;
          refreshLocal();
        }
        else if (selName.equals("HOME")) {
          engine.changeToSpecialPath(1);
          if (engine.isWindows() || engine.isMacJvm()) {
            driveChoice.select(engine.getCurrentRoot());
          }
          pageOffset = 0;
          refreshLocal();
        }
        else if (selName.equals("NETHOOD")) {
          engine.changeToSpecialPath(4);
          if (engine.isWindows() || engine.isMacJvm()) {
            driveChoice.select(engine.getCurrentRoot());
          }
          pageOffset = 0;
          refreshLocal();
        }
        else if (selName.startsWith(engine.getSeparator())) {
          engine.changeDirectory(selName);
          if (engine.isWindows() || engine.isMacJvm()) {
            driveChoice.select(engine.getCurrentRoot());
          }
          pageOffset = 0;
          refreshLocal();
        }
        else if (selName.endsWith(engine.getSeparator())) {
          // The subfolder name loses its trailing separator and the current path its own, so
          // "C:\Users\" plus "docs\" becomes "C:\Users\docs".
          String dirName = selName.substring(0, selName.length() - 1);
          String currentPath = engine.getCurrentPath();
          if (currentPath.endsWith(engine.getSeparator())) {
            currentPath = currentPath.substring(0, currentPath.length() - 1);
          }
          engine.changeDirectory(currentPath + engine.getSeparator() + dirName);
          pageOffset = 0;
          refreshLocal();
        }
        else {
          if (!e.getActionCommand().equals("DROP")) {
            add();
          }
        }
      }
    }
    resetCursor();
  }

  /**
   * Restore the mouse cursor to its normal state
   */
  public void resetCursor() {
    // The drag window is hidden but kept for reuse by the next drag.
    if (dragWindow != null) {
      dragWindow.hide();
      dragWindow.setVisible(false);
    }
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * This method deals with local selection events: drive changes, the selection
   * preview and the file info bar.
   * @param e ItemEvent
   */
  public void itemStateChanged(ItemEvent e) {
    // isFolder and emblem feed the preview drawn by drawImage; emblem is text drawn under the
    // icon.
    boolean isFolder = false;
    String emblem = null;

    // Reading files for previews needs the browser privileges on platforms 0 and 1.
    if (engine.getPlatform() != 2 && engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    if (e.getItemSelectable() == this.driveChoice) {
      // On failure Windows puts back the current drive and shows an error, while Mac only puts
      // back the selection.
      if (engine.changeToVolume(driveChoice.getSelectedItem())) {
        this.refreshLocal();
        pathField.setText(engine.getCurrentPath());
      }
      else {
        if (engine.isWindows()) {
          driveChoice.select(engine.getCurrentRoot());
          showMessageDialog(this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.DRIVE"));
        }
        else if (engine.isMacJvm()) {
          driveChoice.select(engine.getCurrentRoot());
        }
      }
    }

    // The preview is rebuilt from scratch on every selection change.
    if (e.getSource() == localFileList && showPreview) {
      if (thumbnail != null) {
        thumbnail = null;
      }
      Vector selectedNames = localFileList.getSelectedNames();

      // One selection gets a real preview: names not starting with the separator are joined to the
      // current path before being read.
      if (selectedNames.size() == 1) {
        String selectedName = selectedNames.elementAt(0).toString();
        if (selectedName.endsWith(engine.getSeparator())) {
          isFolder = true;
        }
        if (!selectedName.startsWith(engine.getSeparator())) {
          selectedName = engine.getCurrentPath() + engine.getSeparator() + selectedName;
        }
        try {
          // BMP files go through BmpDecoder and are scaled to 78 pixels wide, keeping aspect; GIF
          // and JPEG are loaded fitted to 78 by 78.
          if (selectedName.toLowerCase().endsWith(".bmp")) {
            BmpDecoder decoder = new BmpDecoder();
            try {
              decoder.read(new FileInputStream(selectedName));
            }
            catch (Exception ex1) {
              ex1.printStackTrace();
              // Even on this early return, the finally block below still draws the preview with
              // whatever thumbnail is set.
              return;
            }
            MemoryImageSource mis = decoder.createImageSource();
            thumbnail = Toolkit.getDefaultToolkit().createImage(mis).getScaledInstance(78, -1, Image.SCALE_FAST);
          }
          else if (selectedName.toLowerCase().endsWith(".gif") || selectedName.toLowerCase().endsWith(".jpg") || selectedName.toLowerCase().endsWith(".jpeg")) {
            thumbnail = imageScaler.loadScaled(selectedName, 78, 78);
          }
          else if (isFolder) {
            thumbnail = this.fileFolderIcon;
            imageScaler.prepare(thumbnail);
          }
          else {
            thumbnail = this.filePrevIcon;
            imageScaler.prepare(thumbnail);
            // Other files show the generic icon with "Preview Unavailable" drawn beneath it.
            emblem = "Preview Unavailable";
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        finally {
          this.drawImage(emblem);
        }
      }
      else if (selectedNames.size() > 1) {
        // Several selections show the multiple-files image; the MediaTracker wait makes sure it is
        // loaded before drawImage uses its size.
        try {
          thumbnail = this.multiImage;
          if (thumbnail != null) {
            prepareImage(thumbnail, this);

            // Use a MediaTracker to ensure the image is loaded
            // before using it.
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(thumbnail, 0);
            try {
              setCursor(new Cursor(Cursor.WAIT_CURSOR));
              tracker.waitForID(0);
            }
            catch (Exception ex) {

            }
            finally {
              setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
          }
        }
        catch (Exception ex1) {
          ex1.printStackTrace();
        }
        finally {
          drawImage(null);
        }
      }
    }

    // The info bar shows the first selected entry's last name component, formatted size and
    // modification date; splitting on both slash kinds keeps only the final part, so "C:\a\b.txt"
    // shows "b.txt".
    if (e.getItemSelectable() == this.localFileList && showFileInfoBar) { //If an item selection occured
      Vector selectedNames = localFileList.getSelectedNames();
      if (selectedNames.size() > 0) { //Assert at least one is selected
        String selectedName = selectedNames.elementAt(0).toString();
        if (!selectedName.startsWith(engine.getSeparator())) {
          selectedName = engine.getCurrentPath() + engine.getSeparator() + selectedName; //Format the filenames to include the path
        }
        String size = TextFormat.formatSize(engine.localFileSize(selectedName));
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy, HH:mm");
        String date = formatter.format(engine.localFileDate(selectedName));
        StringTokenizer tokenizer = new StringTokenizer(selectedName, "\\/");
        while (tokenizer.hasMoreTokens()) {
          selectedName = tokenizer.nextToken();
        }
        fileInfoLabel.setText(selectedName + "   " + size + "   " + date);
      }
    }

    resetCursor();
  }

  /**
   * Builds a 100 by 100 image with a border and the thumbnail centred; for example a 78 by 52
   * thumbnail is drawn at (11, 24). Nothing happens while createImage returns null.
   */
  public void drawImage(String status) {
    Image offScreen = createImage(100, 100);
    if (offScreen != null) {
      Graphics screen = offScreen.getGraphics();
      screen.setColor(Color.white);
      screen.clearRect(0, 0, 100, 100);
      screen.setColor(messageForeground);
      screen.drawRect(0, 0, 99, 99);

      if (thumbnail != null) {
        screen.drawImage(thumbnail, (100 - thumbnail.getWidth(this)) / 2, (100 - thumbnail.getHeight(this)) / 2, this);

        // The status text is drawn only when there is a thumbnail; a null thumbnail gets the
        // centred "Preview Unavailable" text instead.
        if (status != null) {
          screen.drawString(status, 28, 90);
        }
      }
      else {
        screen.drawString("Preview Unavailable", 28, 55);
      }
      previewImage.setImage(offScreen);
    }
  }

  /**
   * Splits on ';' and returns false at the first missing path; a string with no paths returns
   * true, so callers check for emptiness first.
   */
  public boolean verifyFiles(String fileNames) {
    StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
    while (tokenizer.hasMoreTokens()) {
      File file = new File(tokenizer.nextToken());
      if (!file.exists()) {
        return false;
      }
    }
    return true;
  }

  public void transferFiles(Vector files) {
    // With resizeImages on, each JPEG is shrunk into the temp folder under its remote name and its
    // list entry is swapped for the copy; if saveScaledImage fails the original path stays in the
    // list.
    for (int i = 0; resizeImages && i < files.size(); i++) {
      String name = files.elementAt(i).toString();
      String scaledName = engine.getTempDirectory() + engine.getSeparator() + engine.remoteName(new File(name), false).replace('/', File.separatorChar);
      // The remote name may contain folders, so the parent folders are created first.
      new File(scaledName).getParentFile().mkdirs();
      if ((name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg")) && saveScaledImage(name, scaledName, resizeLongestSide)) {
        files.setElementAt(scaledName, i);
      }
    }
    // With autoZip the files are packed into zipFileName in the temp folder and that archive is
    // sent; a failure redirects to the error URL or shows the message.
    if (autoZip) {
      try {
        engine.transferZip(engine.getTempDirectory() + engine.getSeparator() + zipFileName, zipPathInfo, files);
      }
      catch (Exception ex) {
        ex.printStackTrace();
        if (!redirectError()) {
          showMessageDialog(getMessages().getProperty("DIALOG.ERROR.TITLE"), ex.getMessage());
        }
      }
    }
    else {
      engine.startTransfer(files, false);
    }
  }

  /**
   * Handles notices from four sources: the transfer task, the connection, the add task and the DMG
   * task; the same notice can match only its own source.
   */
  public void update(Observable o, Object arg) {
    if (engine.getPlatform() != 2 && engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // At the end of a transfer the reported size becomes the zip length and the zip is deleted,
    // names and logs are posted only on success, any temp DMG is removed, and reset runs either
    // way.
    if (o == transferTask && transferTask.isDone()) {
      hideBusyDialog();
      hideProgressDialog();

      if (autoZip) {
        File zipFile = new File(engine.getTempDirectory() + engine.getSeparator() + zipFileName);
        totalSize = zipFile.length();
        zipFile.delete();
      }

      if (!transferTask.hasFailed()) {
        sendFilenames();
        sendLogs(log);
      }

      if (this.autoDmg && this.isMacOsX101OrLater()) {
        if (!(new File(this.dmgTempPath)).delete()) {
          System.out.println("Failed to delete temp DMG file");
        }
        else {
          System.out.println("Deleted temp DMG file");
        }
      }
      reset();
    }

    if (o == connection) {
      // Once connected without error, the cart is locked, the optional SITE command runs, and
      // selectedFiles is split back into paths for transferFiles.
      if (connection.isConnected() && !connection.hasError()) {
        uploadButton.setEnabled(false);
        System.out.println("Connection established, beginning transfer.");

        //Prep UI for transfer process
        cart.reset();
        cart.setDefaultIndex(0);
        cart.setEnabled(false);

        if (!site.equals("")) {
          engine.executeCommand(site);
        }

        Vector selection = new Vector();
        StringTokenizer tokenizer = new StringTokenizer(selectedFiles, ";");
        while (tokenizer.hasMoreTokens()) {
          selection.addElement(tokenizer.nextToken());
        }

        // When the files' common parent is not under the current local folder, the engine moves
        // there first so remote names are worked out from that base.
        String commonDir = commonParentDir(selection);

        if (!new File(commonDir).toPath().startsWith(engine.getCurrentPath())) {
          engine.changeDirectory(commonDir);
        }

        transferFiles(selection);

        if (connection.hasError()) {
          this.statusLabel.setText(getMessages().getProperty("MESSAGE.ERROR") + ".");
        }
        else {
          this.statusLabel.setText(getMessages().getProperty("MESSAGE.TRANSFERRING") + "...");
        }
      }
      else if (connection.isConnected() && connection.hasError()) {
        this.statusLabel.setText(getMessages().getProperty("MESSAGE.ERROR") + ".");
      }
    }

    // A finished or cancelled add closes the busy dialog; a started one opens it with a cancel
    // button tied to the task.
    if (o == this.addTask) {
      if (this.addTask.isCancelled() || this.addTask.isDone()) {
        this.hideBusyDialog();

        if (addTask.isCancelled()) {

        }
      }
      else {
        if (this.addTask.isStarted()) {
          this.showBusyDialog(this.addTask, getMessages().getProperty("DIALOG.BUSY.ADDING"));
        }
      }
    }

    // After a DMG is built, transferring is set and doConnect uploads it; a failed build resets
    // the applet instead.
    if (o == this.dmgTask) {
      if (this.dmgTask.isFinished()) {
        this.hideBusyDialog();
        transferring = true;
        if (!dmgTask.hasFailed()) {
          this.doConnect();
        }
        else {
          this.reset();
        }
      }
    }
  }

  /**
   * Reads the checkbox, not the mode field, so the user's current choice decides: 3 for MacBinary,
   * otherwise 1.
   */
  public int getMode() {
    if (this.macBinCheckbox.getState()) {
      return 3;
    }
    else {
      return 1;
    }
  }

  /**
   * Displays a small busy icon dialog
   */
  public void showBusyDialog(String message) {
    // This overload creates a new dialog each time, with no cancel button.
    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    this.busyDialog = new BusyDialog(this.findParentFrame(), this.loadImage("/images/busy.gif"), this.getMessages().getProperty("DIALOG.BUSY.TITLE"),
                                     message);
  }

  public void showBusyDialog(EncodeProgress task, String message) {
    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    // An existing dialog is kept, so repeated "started" notices from one add task do not stack
    // dialogs.
    if (busyDialog == null) {
      this.busyDialog = new BusyDialog(task, this.findParentFrame(), this.loadImage("/images/busy.gif"), this.getMessages().getProperty("DIALOG.BUSY.TITLE"),
                                       message, true, getMessages().getProperty("DIALOG.CANCEL"));
    }
  }

  public void hideBusyDialog() {
    // Safe to call without an open dialog; only the cursor is reset then.
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    if (busyDialog != null) {
      busyDialog.setVisible(false);
      busyDialog = null;
    }
  }

  /**
   * Returns the filename extension of a given filename or URL
   * @param name String the filename or URL
   * @return String
   */
  public String getExtension(String name) {
    // A name without a dot comes back unchanged; otherwise the text from the last dot is
    // lowercased, so "photo.JPG" gives ".jpg" and "a.tar.gz" gives ".gz".
    if (name.indexOf(".") == -1) return name;
    return name.substring(name.lastIndexOf("."), name.length()).toLowerCase();
  }

  /**
   * Obtains the total of file sizes in the cart queue.
   * @return long the size of all queued files, in bytes
   */
  public long getTotalSize() {
    // Folder entries are summed through the engine, so the total includes their contents.
    return engine.sumDirSizes(cart.getFiles());
  }

  /**
   * Obtains the total of file sizes in the cart queue and posts the value
   * as a label in the upload list pane.
   */
  public void updateTotalSize() {
    // Splits the total into whole MB, then KB and bytes, and shows one decimal from the next unit
    // down; for example 2,621,440 bytes gives 2 MB and 512 KB, shown as "2.5 MB", and 1,536 bytes
    // shows "1.5 KB".
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    String label = "";
    long total = this.getTotalSize();
    int count = engine.countEntries(cart.getFiles());
    int mb = (int) (total / 1048576L);
    int kb = (int) (total % 1048576L / 1024L);
    int bytes = (int) (total % 1048576L % 1024L);

    if (mb > 0) {
      label = "(" + count + " file(s) / " + mb + "." + (int)((kb / 1024.0) * 10) + " MB)";
    }
    else if (kb > 0) {
      label = "(" + count + " file(s) / " + kb + "." + (int)((bytes / 1024.0) * 10) + " KB)";
    }
    else if (bytes > 0) {
      label = "(" + count + " file(s) / " + bytes + " bytes)";
    }
    else if (count == 0) {
      label = "(empty)";
    }
    uploadListLabel.setText(this.getMessages().getProperty("LABEL.UPLOADLIST") + " " + label);
    // While adding, the busy dialog repeats the new totals under its message.
    if (busyDialog != null && busyDialog.isVisible()) {
      busyDialog.setMessage(getMessages().getProperty("DIALOG.BUSY.ADDING") + "\n" + label);
    }

    validate();
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Selected entries only, with folders included.
   */
  Vector getSelectedFiles() {
    return getFiles(false);
  }

  Vector getFiles(boolean wholeFolder) {
    return collectFiles(wholeFolder, true);
  }

  /**
   * wholeFolder takes every entry in the current folder instead of the list selection; includeDirs
   * false drops entries ending in a slash or backslash.
   */
  Vector collectFiles(boolean wholeFolder, boolean includeDirs) {
    Vector files = new Vector();
    Vector names = null;
    String item = "";

    if (wholeFolder) {
      names = engine.listFiles();
    }
    else {
      names = localFileList.getSelectedNames();
    }
    boolean rejected = false;
    String currentPath = engine.getCurrentPath() + engine.getSeparator();
    for (int i = 0; i < names.size(); i++) {
      item = names.elementAt(i).toString();
      rejected = false;
      // Special folder keywords and the bare root entry are never returned.
      if (item.equals("MYDOCS") || item.equals("HOME") || item.equals("DESKTOP") || item.equals("NETHOOD") || item.equals("\\")) {
        rejected = true;
      }
      else if (!includeDirs && item.endsWith("\\") || !includeDirs && item.endsWith("/")) {
        rejected = true;
      }
      else if (!item.startsWith(engine.getSeparator())) {
        // Relative names get the current path and separator in front.
        item = currentPath + item;
      }
      else if (engine.isWindows() && !item.startsWith("\\\\")) {
        item = item.substring(1, item.length());
      }

      if (!rejected) {
        files.addElement(item);
      }
    }
    return files;
  }

  public String getLog() {
    return log;
  }

  public void remove() {
    // Shows an error and stops when the cart is empty or nothing in it is selected.
    if (cart.getFileCount() == 0) {
      showMessageDialog(this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.CARTEMPTY"));
      return;
    }

    Vector selection = cart.removeSelectedItems();

    if (selection.size() == 0) {
      showMessageDialog(this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.SELECT"));
      return;
    }

    // The upload button follows whether anything remains in the cart.
    if (cart.getFileCount() > 0) {
      uploadButton.setEnabled(true);
    }
    else {
      uploadButton.setEnabled(false);
    }

    // The engine caches counts and sizes per cart path; removing those keys keeps the totals in
    // step with the cart.
    for (int i = 0; i < selection.size(); i++) {
      engine.fileCounts.remove(selection.elementAt(i));
      engine.fileSizes.remove(selection.elementAt(i));
    }

    updateTotalSize();
    cartScroll.validate();
  }

  public void removeAll() {
    // Clears the cart and both engine caches, then refreshes the total label.
    if (cart.getFileCount() == 0) {
      showMessageDialog(this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.CARTEMPTY"));
      return;
    }
    cart.clear();
    engine.fileCounts.clear();
    engine.fileSizes.clear();
    updateTotalSize();
    cartScroll.validate();
  }

  /**
   * Performs several internal resets to finalize the effects of the previous upload
   * process.
   */
  public void reset() {
    // Runs after every upload, failure and redirect: disconnects, clears the preview, selection,
    // log and cart, unlocks the cart and add/remove buttons, and disables upload until files are
    // added again.
    doDisconnect();
    thumbnail = null;
    localFileList.clearSelection();
    transferring = false;
    log = "";
    fileNames = "";
    cart.clearAll();
    cart.setEnabled(true);
    stage = 1;
    updateTotalSize();
    uploadButton.setEnabled(false);
    addButton.setEnabled(true);
    addAllButton.setEnabled(true);
    removeButton.setEnabled(true);
    removeAllButton.setEnabled(true);
    repaint();
    refreshLocal();
  }

  public void help() {
    // Shows the instructions text in a modal dialog.
    Dialogs.showDialog(findParentFrame(), this.getMessages().getProperty("DIALOG.INSTRUCTIONS.TITLE"), this.getMessages().getProperty("LABEL.INSTRUCTIONS"), true);
  }

  /**
   * Add the selected files in the local file list to the cart of files to upload.
   */
  public void add() {
    // Adds the current selection on a background thread; update hears its progress.
    addTask = new AddFilesTask(this, false);
    addTask.addObserver(this);
    (new Thread(addTask)).start();
  }

  public void addAll() {
    // Adds every entry of the current folder; addAllFilesAndDirs decides whether folders are
    // included.
    addTask = new AddFilesTask(this, true, addAllFilesAndDirs);
    addTask.addObserver(this);
    (new Thread(addTask)).start();
  }

  /**
   * Adds a file to the cart; the cart shows the current thumbnail.
   */
  protected void addFile(String name, Image image) {
    // The cart receives the shared thumbnail field, so callers set thumbnail before calling.
    cart.addFile(name, thumbnail);
  }

  protected void addFileWithThumbnail(String name, Image image, int width, int height, String dimensions) {
    // Uses the shared thumbnail field in the same way as addFile.
    cart.addFileWithThumbnail(name, thumbnail, width, height, dimensions);
  }

  /**
   * Filters the list of files to add to the transfer queue.  By default, this method
   * is a placeholder for augmentation by other classes.
   * @param files Vector
   * @return boolean
   */
  public boolean filter(Vector files) {
    // Returning false makes AddFilesTask stop without adding anything.
    return true;
  }

  public boolean redirectSuccess() {
    // Any exception from callURL resets the applet and returns false.
    try {
      callURL();
      return true;
    }
    catch (Exception ex) {
      reset();
      return false;
    }
  }

  public void callURL() {
    // Needs the browser privileges on platforms 0 and 1 before calling out.
    if (engine.getPlatform() != 2 &&
        engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    // Without callurlaftertransfer nothing happens.
    if (callUrlAfterTransfer.equals("")) {
      return;
    }
    String targetURL = callUrlAfterTransfer;
    String url = "";

    // Query text is joined with '?' or '&' depending on whether the URL has a query already.
    if (targetURL.indexOf("?") == -1) {
      url = targetURL + "?";
    }
    else {
      url = targetURL + "&";
    }

    String postData = "";
    StringTokenizer tokenizer = new StringTokenizer(selectedFiles, ";");
    Vector paths = new Vector();
    while (tokenizer.hasMoreTokens()) {
      paths.addElement(tokenizer.nextToken());
    }

    // The common parent of the uploaded paths becomes baseDir, or the current folder when the
    // parent lies under it; for example "done.php" becomes
    // "done.php?baseDir=C%3A%5Cphotos&totalSize=2048".
    String baseDir = commonParentDir(paths);
    String currentPath = engine.getCurrentPath();
    if (new File(baseDir).toPath().startsWith(currentPath)) {
      baseDir = currentPath;
    }
    postData += "baseDir=" + URLEncoder.encode(baseDir);
    postData += "&totalSize=" + totalSize;
    url = url + postData;

    // With appendFilesToURL on, the transfer task's file list is added as one parameter named by
    // filesTransferredParameter, each name URL-encoded and joined by the delimiter with the
    // trailing one removed.
    if (appendFilesToUrl && transferTask != null) {
      Vector names = ( (FtpTasks.ResultTask) transferTask).getFiles();
      String filesTransferredParameter =
          getParamOrDefault("filesTransferredParameter", "filesTransferred");
      String paramStr = filesTransferredParameter + "=";
      String parameters = "";
      if (url.indexOf("?") != -1) {
        parameters += "&" + paramStr;
      }
      else {
        parameters += "?" + paramStr;
      }
      for (int i = 0; i < names.size(); i++) {
        String name = names.elementAt(i).toString();
        String nameOnly = name;
        try {
          nameOnly = name.substring(name.lastIndexOf(engine.getRemoteSeparator())
                                    + 1, name.length());
        }
        catch (Exception ex) {

        }
        parameters += URLEncoder.encode(names.elementAt(i).toString()) + delimiter;
      }
      if (parameters.endsWith(delimiter)) {
        parameters = parameters.substring(0, parameters.length() - delimiter.length());
      }
      url += parameters;
    }
    System.out.println("redirecting to " + url);
    showDocument2(url, callUrlTarget);
  }

  public boolean redirectError() {
    // Each redirect resets first, then returns false when its URL is empty so the caller can show
    // a dialog instead.
    reset();
    if (transferErrorUrl.equals("")) {
      return false;
    }
    return showDocument2(transferErrorUrl, transferErrorTarget);
  }

  public boolean redirectCancel() {
    reset();
    if (transferCancelUrl.equals("")) {
      return false;
    }
    return showDocument2(transferCancelUrl, transferCancelTarget);
  }

  public boolean redirectOtherError() {
    reset();
    if (otherErrorUrl.equals("")) {
      return false;
    }
    return showDocument2(otherErrorUrl, otherErrorTarget);
  }

  public void upload() {
    // Script entry point; passing false makes startUpload refuse on unlicensed copies.
    startUpload(false);
  }

  public void viewLocalFileProperties() {
    if (engine.getPlatform() != 2 && engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // Only the first selected entry is described.
    Vector localFiles = getSelectedFiles();
    if (localFiles.size() == 0) {
      return;
    }
    boolean isDirectory = false;
    String filename = localFiles.elementAt(0).toString();
    String size = "" + engine.localFileSize(filename);
    String sizeStr = TextFormat.formatSize(size);
    // Entries ending in a backslash or that are folders on disk are shown without a size.
    if (filename.endsWith("\\") || new File(filename).isDirectory()) {
      isDirectory = true;
    }
    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy, HH:mm");
    String date = formatter.format(engine.localFileDate(filename));
    StringTokenizer tokenizer = new StringTokenizer(filename, "\\/");
    while (tokenizer.hasMoreTokens()) {
      filename = tokenizer.nextToken();
    }
    if (!isDirectory) {
      Dialogs.showDialog(findParentFrame(), this.messages.getProperty("POPUP.PROPERTIES"),
                      this.messages.getProperty("HEADER.FILENAME") + ":  "
                      + filename + "\n"
                      + this.messages.getProperty("HEADER.SIZE") + ":  "
                      + sizeStr + " (" + size + " bytes)\n"
                      + this.messages.getProperty("HEADER.DATE") + ":  "
                      + date, true);
    }
    else {
      Dialogs.showDialog(findParentFrame(), this.messages.getProperty("POPUP.PROPERTIES"),
                      this.messages.getProperty("HEADER.FILENAME") + ":  "
                      + filename + "\n"
                      + this.messages.getProperty("HEADER.DATE") + ":  "
                      + date, true);
    }
  }

  /**
   * Sends an HTTP request containing the names of the uploaded files.
   */
  public void sendFilenames() {

    // Needs the browser privileges on platforms 0 and 1 to read files and open the connection.
    if (engine.getPlatform() != 2 &&
        engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    if (postUrl.equals("")) {
      //Prevent the posting of files if the posturl isn't set
      return;
    }

    // Every cart path must still exist on disk, else an error is shown and nothing is posted.
    if (selectedPaths.length() == 0 || !verifyFiles(selectedPaths)) {
      showMessageDialog(getMessages().getProperty("DIALOG.ERROR.TITLE"), getMessages().getProperty("DIALOG.ERROR.FILENOTEXIST") + ".");
      return;
    }
    String fileNames = "f=";
    String names = "";
    String baseDir = "";

    //Initialize the file list based on whether the file list should include
    //the contents of an archive or not
    if ( (autoZip || autoDmg) && !postArchiveContents) {
      if (autoZip) {
        fileNames += URLEncoder.encode(this.zipFileName);
      }
      else if (this.autoDmg) {
        fileNames += URLEncoder.encode(this.dmgFileName);
      }
    }
    else {
      //Perform the following to collect the file names for the HTTP POST request
      Vector filenamesPaths = new Vector();
      // Each path adds its byte length to the s list and its processed name to the f list, each
      // followed by the delimiter, so both lists end with it.
      StringTokenizer tokenizer = new StringTokenizer(selectedPaths, ";");
      while (tokenizer.hasMoreTokens()) {
        String filename = tokenizer.nextToken();
        File file = new File(filename);
        names += file.length() + delimiter;
        // The name is cut to its last component, stripped of accents and quotes, given underscores
        // for spaces and a ".bin" suffix, in that order and only when each option is on.
        if (removePaths) {
          filename = filename.substring(filename.lastIndexOf(engine.getSeparator()) + 1, filename.length());
        }
        if (engine.isRemoveAccents()) {
          filename = engine.sanitizeName(filename);
        }
        if (engine.isRemoveSpaces()) {
          filename = this.engine.spacesToUnderscores(filename);
        }
        if (macBinCheckbox.getState()) {
          filename += ".bin";
        }
        fileNames += URLEncoder.encode(filename) + delimiter;
        filenamesPaths.addElement(filename);
      }
      baseDir = commonParentDir(filenamesPaths);
      String currentPath = engine.getCurrentPath();
      if (new File(baseDir).toPath().startsWith(currentPath)) {
        baseDir = currentPath;
      }
    }

    // The body reads f=names&baseDir=...&s=sizes&totalSize=...; only names and baseDir are
    // URL-encoded.
    fileNames += "&baseDir=" + URLEncoder.encode(baseDir);
    fileNames += "&s=" + names;
    fileNames += "&totalSize=" + totalSize;

    //Execute the request
    try {
      // A relative posturl is resolved against the applet's code base by plain string joining.
      if (!postUrl.startsWith("http://") && !postUrl.startsWith("https://") && !postUrl.startsWith("file://")) {
        postUrl = getCodeBase().toString() + postUrl;
      }

      URL url = new URL(postUrl);
      System.out.println("Sending filenames to: " + postUrl);
      URLConnection connection = null;

      // On classic Mac VMs the connection is built by reflection through the
      // HttpURLConnection(URL, String, int) constructor.
      if (engine.isMacClassic()) {
        try {
          Class clazz = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
          Object[] args = new Object[3];
          args[0] = url;
          args[1] = url.getHost();
          args[2] = new Integer(url.getPort());
          connection = (URLConnection) clazz.getConstructor(new Class[] {
                                                            url.getClass(),
                                                            url.getHost().getClass(),
                                                            Integer.TYPE}).
              newInstance(args);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      else {
        connection = url.openConnection();
      }

      // Form-encoded POST with caching off; the body ends with CRLF.
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

      DataOutputStream output = new DataOutputStream(connection.getOutputStream());
      output.writeBytes(fileNames);
      output.writeBytes("\r\n");
      output.flush();
      output.close();

      // The whole reply is read, one byte per char, until the server closes the stream.
      InputStream is = connection.getInputStream();
      BufferedInputStream data = new BufferedInputStream(is);
      int ch;
      StringBuffer sb = new StringBuffer();
      while ( (ch = data.read()) != -1) {
        sb.append( (char) (ch & 0xff));
      }
      String status = (new String(sb)).trim();
      data.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Expands the cart through the engine and joins the paths, each followed by ';', so two files
   * give "C:\a\x.jpg;C:\a\y.txt;".
   */
  String getSelectedPaths() {
    String fileNames = "";
    Vector items = cart.getFiles();
    Vector files = engine.collectEntries(items);
    for (int i = 0; i < files.size(); i++) {
      String file = files.elementAt(i).toString();
      fileNames += file + ";";
    }
    return fileNames;
  }

  /**
   * With flat names, each cart folder's listing contributes its files' last name parts; with paths
   * kept, each cart entry contributes its own last name part, trailing separator removed.
   */
  String getFileNames() {
    String fileNames = "";
    Vector items = cart.getFiles();
    for (int i = 0; i < items.size(); i++) {
      String filename = (String) items.elementAt(i);
      try {
        Vector dir = null;
        if (!maintainPath) {
          dir = engine.listDirectory(filename);
          for (int j = 0; j < dir.size(); j++) {
            String item = (String) dir.elementAt(j);
            String dirName = item.substring(item.lastIndexOf(engine.getSeparator()) + 1, item.length());
            // MacBinary uploads add ".bin" to each reported name.
            if (macBinCheckbox.getState()) {
              dirName += ".bin";
            }
            fileNames += dirName + delimiter;
          }
        }
        else {
          if (filename.endsWith(engine.getSeparator())) {
            filename = filename.substring(0, filename.length() - 1);
          }
          filename = filename.substring(filename.lastIndexOf(engine.getSeparator()) + 1, filename.length());
          if (macBinCheckbox.getState()) {
            filename += ".bin";
          }
          fileNames += filename + delimiter;
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Only the final delimiter is stripped.
    if (fileNames.endsWith(delimiter)) {
      fileNames = fileNames.substring(0, fileNames.length() - delimiter.length());
    }
    return fileNames;
  }

  void startUpload(boolean retainMode) {
    // Calls from the page script pass retainMode false and are refused on unlicensed copies; the
    // button passes true.
    if (!this.licensed && !retainMode) {
      System.out.println(
          "Uploading with the script interface is only available in the licensed version.");
      return;
    }

    if (engine.getPlatform() != 2 && engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // On OS X 10.1 or later with autodmg, the cart is packed into a DMG first and update connects
    // once that finishes.
    if (this.isMacOsX101OrLater() && autoDmg) {
      showBusyDialog("Please wait, preparing DMG file...");
      dmgTask = new DmgTask(this);
      dmgTask.addObserver(this);
      (new Thread(dmgTask)).start();
    }
    else {

      // Both lists are rebuilt from the cart right before connecting.
      fileNames = getFileNames();
      selectedFiles = getSelectedPaths();

      if (selectedFiles.length() == 0 || !verifyFiles(selectedFiles)) {
        showMessageDialog(getMessages().getProperty("DIALOG.ERROR.TITLE"), getMessages().getProperty("DIALOG.ERROR.FILENOTEXIST") + ".");
        return;
      }

      // A busy engine means a transfer is under way, so no second connection is started.
      if (!engine.isBusy()) {
        transferring = true;
        doConnect();
      }
    }
  }

  public void setZip(String doZip) {
    // Only the exact text "true" turns zipping on.
    if (doZip.equals("true")) {
      autoZip = true;
    }
    else {
      autoZip = false;
    }
  }

  public void setZipFileName(String zipName) {
    this.zipFileName = zipName;
  }

  public void setPassive(String passive) {
    // Any text other than exactly "false" turns passive mode on.
    if (passive.equals("false")) {
      passiveMode = false;
    }
    else {
      passiveMode = true;
    }
  }

  public void setCallURLAfterTransfer(String callUrlAfterTransfer,
                                      String callUrlTarget) {
    this.callUrlAfterTransfer = callUrlAfterTransfer;
    this.callUrlTarget = callUrlTarget;
  }

  public void setCallURLAfterTransfer(String callUrlAfterTransfer) {
    this.callUrlAfterTransfer = callUrlAfterTransfer;
    // The one-argument form also puts the target back to "_self".
    this.callUrlTarget = "_self";
  }

  public void setLocalDir(String localDir) {
    this.localDir = localDir;
  }

  public void setRemoteDir(String remoteDir) {
    this.remoteDir = remoteDir;
  }

  public void setCreateDirectoryOnStartup(String directory) {
    // Passed straight to the engine rather than stored.
    engine.setCreateDirectory(directory);
  }

  public void setRemoteServer(String remoteServer) {
    this.serverHost = remoteServer;
  }

  /**
   * Generic dialog prompter
   * @param title String
   * @param message String
   * @return boolean
   */
  public boolean showConfirm(String title, String message) {
    return Dialogs.showYesNo(this, title, message);
  }

  /**
   * Show the append versus overwrite versus cancel prompt
   * @param title String
   * @param message String
   * @return int
   */
  public int showConfirmResume(String title, String message) {
    // With skipResume set the prompt is skipped and 0 is returned.
    if (skipResume) {
      return 0;
    }
    return Dialogs.chooseResume(this, title, message);
  }

  public int showConfirmMultiple(String title, String message) {
    // The prompt runs only when confirmOverwrite is on; otherwise 0 is returned.
    if (confirmOverwrite) {
      return Dialogs.chooseMultiple(this, title, message);
    }
    return 0;
  }

  public void showMessageDialog(String title, String message, boolean modal) {
    Dialogs.showDialog(findParentFrame(), title, message, modal);
  }

  public void showMessageDialog(String title, String message) {
    Dialogs.showMessage(this, title, message);
  }

  public void showProgressDialog(ProgressDialog task) {
    // One progress window is reused across transfers by swapping in the new task.
    if (progressDialog == null) {
      progressDialog = new ProgressWindow(task, this, this.findParentFrame(), showTotalProgress, showRateAndTime);
      progressDialog.setVisible(true);
    }
    else {
      progressDialog.setTask(task);
      progressDialog.updateDisplay();
    }
    progressDialog.setCancelEnabled(true);

    if (!progressDialog.isVisible()) {
      progressDialog.setVisible(true);
    }
    // Recording the task here is what lets update spot its completion; the window and the applet
    // both observe it.
    this.transferTask = task;
    task.addObserver(this.progressDialog);
    task.addObserver(this);
  }

  public void hideProgressDialog() {
    // Expects showProgressDialog to have run first, since the window is used and then nulled.
    progressDialog.updateDisplay();
    progressDialog.setVisible(false);
    progressDialog.hide();
    progressDialog.dispose();
    progressDialog = null;
  }

  public void mouseEntered(MouseEvent e) {
    // Paging labels turn blue with a hand cursor on hover; anything else shows the status text and
    // resets the cursor.
    if (e.getSource() == nextPageLabel) {
      this.setCursor(new Cursor(Cursor.HAND_CURSOR));
      nextPageLabel.setForeground(Color.blue);
    }
    else if (e.getSource() == prevPageLabel) {
      this.setCursor(new Cursor(Cursor.HAND_CURSOR));
      prevPageLabel.setForeground(Color.blue);
    }
    else if (e.getSource() == firstPageLabel) {
      this.setCursor(new Cursor(Cursor.HAND_CURSOR));
      firstPageLabel.setForeground(Color.blue);
    }
    else if (e.getSource() == lastPageLabel) {
      this.setCursor(new Cursor(Cursor.HAND_CURSOR));
      lastPageLabel.setForeground(Color.blue);
    }
    else {
      getAppletContext().showStatus(statusText);
      resetCursor();
    }
  }

  public void mouseExited(MouseEvent e) {
    // Leaving a paging label puts back black text and the default cursor.
    if (e.getSource() == nextPageLabel) {
      nextPageLabel.setForeground(Color.black);
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    else if (e.getSource() == prevPageLabel) {
      prevPageLabel.setForeground(Color.black);
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    else if (e.getSource() == firstPageLabel) {
      firstPageLabel.setForeground(Color.black);
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    else if (e.getSource() == lastPageLabel) {
      lastPageLabel.setForeground(Color.black);
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    else {
      getAppletContext().showStatus(statusText);
      resetCursor();
    }
  }

  public void mousePressed(MouseEvent e) {
    // The up button moves to the parent folder and restarts paging at 0; the other sources run
    // their matching action.
    if (e.getSource() == cdUpButton) {
      engine.goUp();
      pageOffset = 0;
      refreshLocal();
    }
    else if (e.getSource() == addButton) {
      add();
    }
    else if (e.getSource() == addAllButton) {
      addAll();
    }
    else if (e.getSource() == removeButton) {
      remove();
    }
    else if (e.getSource() == removeAllButton) {
      removeAll();
    }
    else if (e.getSource() == helpButton) {
      help();
    }

    else if (e.getSource() == nextPageLabel) {
      next();
    }
    else if (e.getSource() == prevPageLabel) {
      prev();
    }
    else if (e.getSource() == firstPageLabel) {
      first();
    }
    else if (e.getSource() == lastPageLabel) {
      last();
    }
  }

  public void mouseReleased(MouseEvent e) {
    resetCursor();
  }

  public void mouseClicked(MouseEvent e) {
    resetCursor();
  }

  public void mouseMoved(MouseEvent e) {
    resetCursor();
  }

  public void mouseDragged(MouseEvent e) {
    // Only drags from the local list matter; inside the cart's on-screen area the move cursor is
    // shown, elsewhere a 24 by 24 window with a "no" icon follows the pointer.
    if (e.getSource() == localFileList) {
      this.dragging = true;
      dragPoint = e.getPoint();

      Rectangle cartRect = null;

      if (e.getSource() == localFileList) {
        cartRect = new Rectangle(cartScroll.getLocationOnScreen(), new Dimension(cartScroll.getSize().width, cartScroll.getSize().height));
      }

      if (cartRect.contains(dragPoint)) {
        if (dragWindow != null) dragWindow.hide();
        setCursor(new Cursor(Cursor.MOVE_CURSOR));
      }
      else {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // The drag window is created once and reused until a drop disposes it.
        if (dragWindow == null) {
          dragWindow = new Window(findParentFrame());
          dragWindow.setBackground(Color.white);
          dragWindow.add(new ImageButton(this.loadImage("/images/no.gif")));
          dragWindow.setSize(24, 24);
        }
        dragWindow.setLocation(dragPoint);
        if (!dragWindow.isShowing())
          dragWindow.show();
      }
    }
  }

  public String getIRemoteDir() {
    return "";
  }

  public void refreshVolumes() {
    if (engine.isWindows() || engine.isMacJvm()) {
      String[] volumes = engine.listRoots();
      // A longer root list means a volume was added: the root not yet in the choice is appended
      // and the user asked whether to switch to it.
      if (volumes.length > driveChoice.countItems()) {

        //Initialize new drive and select sequence
        String newDrive = "";
        Vector drives = new Vector();

        //Retrieve current drive list
        for (int i = 0; i < driveChoice.countItems(); i++) {
          drives.addElement(driveChoice.getItem(i));
        }

        //Determine the latest volume
        for (int i = 0; i < volumes.length; i++) {
          if (!drives.contains(volumes[i])) {
            newDrive = volumes[i];
          }
        }

        //Reset drive selection
        driveChoice.add(newDrive);
        this.validate();
        if (this.showConfirm(getMessages().getProperty("DIALOG.NEWVOLUME.TITLE"),
                             getMessages().getProperty("DIALOG.NEWVOLUME.MESSAGE"))) {
          driveChoice.select(newDrive);
          engine.changeToVolume(newDrive);
          refreshLocal();
        }
        else {
          driveChoice.select(engine.getCurrentRoot().toUpperCase());
        }
      }
      else if (volumes.length < driveChoice.countItems()) {

        //The following reset occurs for the case when one or more volumes are
        //removed from the system
        driveChoice.removeAll();
        for (int i = 0; i < volumes.length; i++) {
          driveChoice.add(volumes[i]);
        }
        validate();

        //Select the second volume on Windows, otherwise the first
        if (engine.isWindows()) {
          driveChoice.select(volumes[1]);
          engine.changeToVolume(volumes[1]);
        }
        else {
          driveChoice.select(volumes[0]);
          engine.changeToVolume(volumes[0]);
        }
        refreshLocal();
      }
    }
  }

  public void first() {
    // Each paging move refreshes the list and selects its first file, which updates the preview.
    this.pageOffset = 0;
    this.refreshLocal();
    this.localFileList.selectFirstFile();
  }

  public void last() {
    // The last page starts thumbsPerPage entries before the end, never below 0; for example 12
    // files and 5 per page give offset 7.
    this.pageOffset = engine.countFiles() - thumbsPerPage;
    if (pageOffset < 0) {
      pageOffset = 0;
    }
    this.refreshLocal();
    this.localFileList.selectFirstFile();
  }

  public void next() {
    // Moves ahead one page; refreshLocal sets the offset back to 0 when the listing holds no more
    // than one page.
    this.pageOffset = pageOffset + thumbsPerPage;
    this.refreshLocal();
    this.localFileList.selectFirstFile();
  }

  public void prev() {
    this.pageOffset = pageOffset - thumbsPerPage;
    if (pageOffset < 0) {
      pageOffset = 0;
    }
    this.refreshLocal();
    this.localFileList.selectFirstFile();
  }

  public void refreshLocal() {
    Vector files = null;
    if (this.showThumbnails) {
      // Page count is files / perPage + 1, and an offset that falls between pages rounds up; for
      // example 12 files, 5 per page and offset 7 give "3 of 3".
      int pageCount = engine.countFiles() / thumbsPerPage + 1;

      int pageNum = pageOffset / thumbsPerPage + 1;
      if (pageOffset % thumbsPerPage != 0) {
        pageNum++;
      }
      pageField.setText("" + pageNum);
      pageCountLabel.setText("of " + pageCount);

      //Determine whether more pages follow this group of thumb selections
      files = engine.listEntries(pageOffset, thumbsPerPage);
      boolean atEnd = true;
      if (thumbsPerPage < files.size()) {
        String last = (String) files.elementAt(files.size() - thumbsPerPage);
        if (files.size() > thumbsPerPage && last.indexOf("/") == -1 && last.indexOf("\\") == -1) {
          atEnd = false;
        }
      }
      else {
        pageOffset = 0;
      }

      nextPageLabel.setEnabled(!atEnd);
      lastPageLabel.setEnabled(!atEnd);
      // Back and first are enabled whenever the offset is not 0.
      prevPageLabel.setEnabled(pageOffset != 0);
      firstPageLabel.setEnabled(pageOffset != 0);
      this.validate();
    }
    else {
      // Without thumbnails the whole folder is listed at once.
      files = engine.listAll();
    }

    //Update the path labels and components
    pathField.setText(engine.getCurrentPath());
    driveChoice.select(engine.getCurrentRoot());

    //Update the file list panel
    localFileList.setLocalDirectory(engine.getCurrentPath());
    localFileList.setEntries(files);
    localScroll.validate();
    resetCursor();
  }

  public void display(String text) {
    // Text always goes to the upload log and is printed only in debug mode.
    if (debug) {
      System.out.println(text);
    }
    log += text;
  }

  boolean saveScaledImage(String filename, String scaledFilename, int longestSide) {
    if (engine.getPlatform() != 2 && engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }
    boolean success = true;
    try {
      // The longer side is scaled to longestSide and the other follows the aspect ratio; for
      // example 2000 by 1000 at 650 gives 650 by 325, and a square image is scaled by height.
      Dimension dim = imageScaler.getImageSize(filename);
      if (dim.width > dim.height) {
        sourceImage = getToolkit().getImage(filename);
        scaledImage = sourceImage.getScaledInstance(longestSide, -1, Image.SCALE_FAST);
        sourceImage.flush();
      }
      else {
        sourceImage = getToolkit().getImage(filename);
        scaledImage = sourceImage.getScaledInstance(-1, longestSide, Image.SCALE_FAST);
        sourceImage.flush();
      }

      //Retry the JPEG write once after collecting garbage if it runs out of memory
      boolean jpegWriteSuccess = true;
      int retries = 1;
      // The flag means "try again": the first Error allows one more attempt after garbage
      // collection, a second Error ends the loop and the method returns false, so the caller keeps
      // the original file.
      while (jpegWriteSuccess) {
        try {
          System.gc();
          JpegEncoder encoder = new JpegEncoder(scaledImage, resizeQuality, new FileOutputStream(scaledFilename));
          encoder.writeImage();
          scaledImage.flush();
          jpegWriteSuccess = false;
        }
        catch (java.lang.Error er) {
          er.printStackTrace();
          jpegWriteSuccess = retries-- > 0; //loop once more, else send the original
          success = jpegWriteSuccess;
          System.gc();
        }
      }

    }
    catch (Exception ex) {
      success = false;
      ex.printStackTrace();
    }
    return success;
  }

  public void display(Throwable throwable) {
  }

  /**
   * Substitutes oldStr with newStr in the given string
   * @param str String the string to parse
   * @param oldStr String the string to replace
   * @param newStr String the replacement string
   * @return String
   */
  public static String replace(String str, String oldStr, String newStr) {

    //Create new string buffer object to track string
    StringBuffer oldStrBuffer = new StringBuffer();

    //Instantiate index integers
    int index = 0;
    int indexEnd = 0;

    //Iterate through string, using indexOf() to scan for substring
    while ( (indexEnd = str.indexOf(oldStr, index)) != -1) {
      //Append text up to oldStr to output buffer
      oldStrBuffer.append(str.substring(index, indexEnd));

      //Append newStr
      oldStrBuffer.append(newStr);

      //Increment index to point to trailing text
      index = indexEnd + oldStr.length();
    }

    //Append trailing text
    oldStrBuffer.append(str.substring(index));
    return oldStrBuffer.toString();
  }

  Vector getClipboardFiles() {

    if (engine.getPlatform() != 2 && engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    try {
      // Expects initClipboard to have set the clipboard; flavour types are printed for debugging.
      Transferable clipData = clipboard.getContents(this);
      Vector files = new Vector();
      DataFlavor[] flavors = clipData.getTransferDataFlavors();
      for (int i = 0; i < flavors.length; i++) {
        System.out.println(flavors[i].getPrimaryType());
      }

      // Only a file-list flavour is accepted; otherwise, and on read errors, null is returned.
      if (!clipData.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        return null;
      }

      for (File dropFile : (List<File>) clipData.getTransferData(DataFlavor.javaFileListFlavor)) {
        files.addElement(dropFile.toString());
      }
      return files;
    }
    catch (UnsupportedFlavorException ufe) {
      return null;
    }
    catch (IOException ioe) {
      return null;
    }
  }

  void copyToClipboard(String text) {

    if (engine.getPlatform() != 2 && engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // Null text is ignored; this applet is registered as the owner of the new contents.
    if (text != null) {
      StringSelection selection = new StringSelection(text);
      clipboard.setContents(selection, this);
    }
  }

  public void lostOwnership(Clipboard clip, Transferable transferable) {

  }

  void initClipboard(Component comp) {

    if (engine.getPlatform() != 2 && engine.getPlatform() != 3) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalAccept");
      PrivilegeManager.enablePrivilege("UniversalExecAccess");
    }

    // The system clipboard is fetched only once, through the given component's toolkit.
    if (clipboard == null) {
      Toolkit toolkit = comp.getToolkit();
      if (toolkit != null) {
        clipboard = toolkit.getSystemClipboard();
      }
    }
  }

  /**
   * Background job that checks limits, builds thumbnails and size text, and fills the cart; it
   * notifies its observers when it starts, when it finishes and on every early exit, so the busy
   * dialog can open and close.
   */
  static class AddFilesTask
      extends EncodeProgress
      implements Runnable {

    /**
     * cancelled is set through setCancelled and stops the multi-file loop; started and done drive
     * the owner's busy dialog.
     */
    boolean cancelled;
    boolean done;
    boolean started;
    /**
     * When true, the whole current folder is collected instead of the selection.
     */
    boolean recursive;
    boolean skipped;
    boolean failed;
    /**
     * Passed to collectFiles as includeDirs; false leaves folders out.
     */
    boolean includeAll;

    private final UUploadCart owner;

    public boolean isFailed() {
      return failed;
    }

    public boolean isSkipped() {
      return skipped;
    }

    /**
     * includeAll defaults to true in this form.
     */
    public AddFilesTask(UUploadCart uploadCart, boolean recursive) {
      owner = uploadCart;
      cancelled = false;
      done = false;
      started = false;
      this.recursive = false;
      skipped = false;
      failed = false;
      includeAll = true;
      this.recursive = recursive;
    }

    public AddFilesTask(UUploadCart uploadCart, boolean recursive, boolean includeAll) {
      owner = uploadCart;
      cancelled = false;
      done = false;
      started = false;
      this.recursive = false;
      skipped = false;
      failed = false;
      this.includeAll = true;
      this.recursive = recursive;
      this.includeAll = includeAll;
    }

    public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isDone() {
      return done;
    }

    public boolean isStarted() {
      return started;
    }

    public void run() {

      // Another add or an upload is in progress, so this task quits without notifying.
      if (owner.transferring) return;

      owner.transferring = true;
      owner.addButton.setEnabled(false);
      owner.addAllButton.setEnabled(false);

      Vector files;
      boolean isDirectory = false;
      boolean skipIcon = false;
      String filename = "";
      String selectedFilename = "";
      long selectedFileSize;
      boolean tooBig = false;

      int platform = owner.engine.getPlatform();
      if (platform != 2 && platform != 3) {
        PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
        PrivilegeManager.enablePrivilege("UniversalConnect");
        PrivilegeManager.enablePrivilege("UniversalAccept");
        PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }

      // Selection or whole folder, made into full paths by the owner.
      files = owner.collectFiles(this.recursive, includeAll);

      // A false filter result re-enables the add buttons and ends the task as done.
      if (!owner.filter(owner.engine.collectEntries(files))) {
        owner.addButton.setEnabled(true);
        owner.addAllButton.setEnabled(true);
        owner.transferring = false;
        done = true;
        setChanged();
        notifyObservers();
        return;
      }

      int existCount = 0;

      // Entries already in the cart, folders counted by their contents.
      existCount = owner.engine.countEntries(owner.cart.getFiles());

      int locCount = 0;

      // Counting the new entries stops once maxFiles is reached, with this task given for
      // progress; when the cart is already full nothing is counted and the limit error below is
      // shown.
      if (existCount < owner.maxFiles) {
        started = true;
        setChanged();
        notifyObservers();
        locCount = owner.engine.countEntriesUpTo(files, this, owner.maxFiles);
      }

      // The batch is accepted only if cart plus new entries stay within maxFiles; for example 990
      // existing plus 15 new against 1000 shows the limit message instead.
      if (existCount < owner.maxFiles && ( (locCount + existCount) <= owner.maxFiles)) {
        if (files.size() == 0) {
          owner.addButton.setEnabled(true);
          owner.addAllButton.setEnabled(true);
          owner.transferring = false;
          done = true;
          setChanged();
          notifyObservers();
          return;
        }
        else if (files.size() == 1) { //If item is solo selection
          started = true;
          setChanged();
          notifyObservers();
          // A single entry is handled alone: Windows shortcuts are resolved to their targets
          // first.
          filename = files.elementAt(0).toString();
          if (filename.toLowerCase().endsWith(".lnk")) {
            filename = ShortcutResolver.resolve(filename);
          }

          if (filename.endsWith(owner.engine.getSeparator())) {
            isDirectory = true;
          }

          // Only GIF, JPEG, BMP, PLT and folders get a picture here, and only folders when
          // thumbnails are off.
          if (!filename.toLowerCase().endsWith(".gif") && !filename.toLowerCase().endsWith(".jpeg") && !filename.toLowerCase().endsWith(".bmp") && !filename.toLowerCase().endsWith(".jpg") && !filename.toLowerCase().endsWith(".plt") && !isDirectory) {
            skipIcon = true;
          }

          if (!owner.showThumbnails && !isDirectory) {
            skipIcon = true;
          }

          // With the preview on, folders and non-image files get the preview icons; with it off,
          // folders and files get the small list icons.
          if (owner.showPreview) {
            if (isDirectory) {
              owner.thumbnail = owner.fileFolderIcon;
            }
            else if (skipIcon) {
              owner.thumbnail = owner.filePrevIcon;
            }
          }
          else {
            if (isDirectory) {
              owner.thumbnail = owner.folderIcon;
            }
            else {
              owner.thumbnail = owner.fileIcon;
            }
          }

          selectedFileSize = new File(filename).length();

          //Reject files larger than the maximum size
          if (selectedFileSize > owner.maxSize) {
            owner.addButton.setEnabled(true);
            owner.addAllButton.setEnabled(true);
            owner.transferring = false;
            done = true;
            setChanged();
            notifyObservers();

            owner.showMessageDialog(owner.messages.getProperty("DIALOG.ERROR.TITLE"), owner.messages.getProperty("DIALOG.ERROR.MAXSIZE"));
            return;
          }
          else {
            // Duplicates are skipped unless forceAdd is set.
            if (!owner.cart.contains(filename) || owner.forceAdd) {
              String details = "";
              String size = "";

              if (isDirectory) {
                details = size;
              }
              else if (skipIcon) { //No thumbnail: describe the file by its size
                // Non-image files are described by size with one decimal, as in updateTotalSize.
                long fileLength = new File(filename).length();
                int mb = (int) (fileLength / 1048576L);
                int kb = (int) (fileLength % 1048576L / 1024L);
                int bytes = (int) (fileLength % 1048576L % 1024L);

                if (mb > 0) {
                  details = "(" + mb + "." + (int)((kb / 1024.0) * 10) + " MB)";
                }
                else if (kb > 0) {
                  details = "(" + kb + "." + (int)((bytes / 1024.0) * 10) + " KB)";
                }
                else if (bytes > 0) {
                  details = "(" + bytes + " bytes)";
                }
              }
              else { //Image file: load a thumbnail and read its dimensions
                // Images over maxPreviewLength keep the generic icon; smaller BMPs are decoded and
                // GIF/JPEG files loaded at thumbSize.
                if (new File(filename).length() > owner.maxPreviewLength) {
                  owner.thumbnail = owner.filePrevIcon;
                }
                else if (filename.toLowerCase().endsWith(".bmp")) {
                  BmpDecoder decoder = new BmpDecoder();
                  try {
                    decoder.read(new FileInputStream(filename));
                  }
                  catch (Exception ex1) {
                    ex1.printStackTrace();
                    owner.addButton.setEnabled(true);
                    owner.addAllButton.setEnabled(true);
                    owner.transferring = false;
                    done = true;
                    setChanged();
                    notifyObservers();
                    return;
                  }
                  MemoryImageSource mis = decoder.createImageSource();
                  owner.thumbnail = Toolkit.getDefaultToolkit().createImage(mis).
                      getScaledInstance(owner.thumbSize, -1, Image.SCALE_FAST);
                }
                else if (filename.toLowerCase().endsWith(".gif") || filename.toLowerCase().endsWith(".jpg")
                         || filename.toLowerCase().endsWith(".jpeg")) {
                  owner.thumbnail = owner.imageScaler.loadScaled(filename, owner.thumbSize, owner.thumbSize);
                }

                // Images also get their pixel dimensions, with the size text kept separately.
                Dimension imgDim = owner.imageScaler.getImageSize(filename);
                details = imgDim.width + "x" + imgDim.height + " pixels";

                size = "sdfg";
                int mb = (int) (selectedFileSize / 1048576L);
                int kb = (int) (selectedFileSize % 1048576L / 1024L);
                int bytes = (int) (selectedFileSize % 1048576L % 1024L);

                if (mb > 0) {
                  size = "(" + mb + "." + (int)((kb / 1024.0) * 10) + " MB)";
                }
                else if (kb > 0) {
                  size = "(" + kb + "." + (int)((bytes / 1024.0) * 10) + " KB)";
                }
                else if (bytes > 0) {
                  size = "(" + bytes + " bytes)";
                }
              }

              // With thumbnails on, the cart entry shows the image plus details and size;
              // otherwise only the icon and name.
              if (owner.showThumbnails) {
                owner.addFileWithThumbnail(filename, owner.thumbnail, owner.thumbSize, owner.thumbSize, details + " " + size);
              }
              else {
                owner.addFile(filename, owner.thumbnail);
              }
            }
          }
        }
        else {
          if (files.size() != 0) {
            started = true;
            setChanged();
            notifyObservers();

            String size = "";
            String details = "";

            tooBig = false;

            // Several entries are added one by one until done or cancelled, skipping paths already
            // in the cart.
            for (int i = 0; i < files.size() && !cancelled; i++) {
              isDirectory = false;
              skipIcon = false;
              selectedFilename = files.elementAt(i).toString();

              //Add the filename to the list
              if (!owner.cart.contains(selectedFilename)) {
                if (selectedFilename.toLowerCase().endsWith(".lnk")) {
                  selectedFilename = ShortcutResolver.resolve(selectedFilename);
                }

                if (selectedFilename.endsWith(owner.engine.getSeparator())) {
                  isDirectory = true;
                }

                if (selectedFilename.toLowerCase().endsWith(".gif") || selectedFilename.toLowerCase().endsWith(".jpeg") || selectedFilename.toLowerCase().endsWith(".bmp") || selectedFilename.toLowerCase().endsWith(".jpg") || isDirectory) {
                  skipIcon = false;
                }
                else {
                  skipIcon = true;
                }

                if (!owner.showThumbnails && !isDirectory) {
                  skipIcon = true;
                }

                // Folders count as 0 bytes, so they never trip the size limit.
                selectedFileSize = 0;
                if (!isDirectory) {
                  selectedFileSize = new File(selectedFilename).length();
                }

                // tooBig is not cleared inside this loop, so after the first oversized file no
                // later file of this batch is added, and one message is shown at the end.
                if (selectedFileSize > owner.maxSize) {
                  tooBig = true;
                }

                if (owner.showPreview) {
                  if (isDirectory) {
                    owner.thumbnail = owner.fileFolderIcon;
                  }
                  else if (skipIcon) {
                    owner.thumbnail = owner.filePrevIcon;
                  }
                }
                else {
                  //Without a preview, use the plain folder or file icon
                  if (isDirectory) {
                    owner.thumbnail = owner.folderIcon;
                  }
                  else {
                    owner.thumbnail = owner.fileIcon;
                  }
                }

                // Thumbnails are decoded only with thumbnails on; decode exceptions are printed
                // and the icon chosen above is kept, except a BMP read failure, which ends the
                // task.
                try {
                  if (owner.showThumbnails) {
                    if (new File(selectedFilename).length() > owner.maxPreviewLength) {
                      owner.thumbnail = owner.filePrevIcon;
                    }
                    else if (selectedFilename.toLowerCase().endsWith(".bmp")) {
                      BmpDecoder decoder = new BmpDecoder();
                      try {
                        decoder.read(new FileInputStream(selectedFilename));
                      }
                      catch (Exception ex1) {
                        ex1.printStackTrace();
                        owner.addButton.setEnabled(true);
                        owner.addAllButton.setEnabled(true);
                        owner.transferring = false;
                        done = true;
                        setChanged();
                        notifyObservers();
                        return;
                      }
                      MemoryImageSource mis = decoder.createImageSource();
                      owner.thumbnail = Toolkit.getDefaultToolkit().createImage(mis).
                          getScaledInstance(owner.thumbSize, -1, Image.SCALE_FAST);
                    }
                    else if (selectedFilename.toLowerCase().endsWith(".gif") || selectedFilename.toLowerCase().endsWith(".jpg")
                             || selectedFilename.toLowerCase().endsWith(".jpeg")) {
                      owner.thumbnail = owner.imageScaler.loadScaled(selectedFilename, owner.thumbSize, owner.thumbSize);
                    }
                  }
                }
                catch (Exception ex) {
                  ex.printStackTrace();
                }

                size = "";
                details = "";

                // Non-image files get size text; images in range get dimensions plus size;
                // oversized or already listed images get no text.
                if (!isDirectory) {
                  if (skipIcon) { //No thumbnail: describe the file by its size
                    long fileLength = new File(selectedFilename).length();
                    int mb = (int) (fileLength / 1048576L);
                    int kb = (int) (fileLength % 1048576L / 1024L);
                    int bytes = (int) (fileLength % 1048576L % 1024L);

                    if (mb > 0) {
                      details = "(" + mb + "." + (int)((kb / 1024.0) * 10) + " MB)";
                    }
                    else if (kb > 0) {
                      details = "(" + kb + "." + (int)((bytes / 1024.0) * 10) + " KB)";
                    }
                    else if (bytes > 0) {
                      details = "(" + bytes + " bytes)";
                    }
                  }
                  else if (owner.cart.contains(selectedFilename) || selectedFileSize > owner.maxSize) {
                  }
                  else { //Image file: read its dimensions
                    Dimension imgDim = owner.imageScaler.getImageSize(selectedFilename);
                    details = imgDim.width + "x" + imgDim.height + " pixels";

                    int mb = (int) (selectedFileSize / 1048576L);
                    int kb = (int) (selectedFileSize % 1048576L / 1024L);
                    int bytes = (int) (selectedFileSize % 1048576L % 1024L);

                    if (mb > 0) {
                      size = "(" + mb + "." + (int)((kb / 1024.0) * 10) + " MB)";
                    }
                    else if (kb > 0) {
                      size = "(" + kb + "." + (int)((bytes / 1024.0) * 10) + " KB)";
                    }
                    else if (bytes > 0) {
                      size = "(" + bytes + " bytes)";
                    }
                  }
                }

                if (!tooBig) {
                  if (owner.showThumbnails) {
                    owner.addFileWithThumbnail(selectedFilename, owner.thumbnail, owner.thumbSize, owner.thumbSize, details + " " + size);
                  }
                  else {
                    owner.addFile(selectedFilename, owner.thumbnail);
                  }
                }
                // The cart and totals are refreshed after each added entry so the busy dialog
                // shows progress.
                owner.cartScroll.validate();
                owner.updateTotalSize();
              }
            }

            if (tooBig) {
              owner.showMessageDialog(owner.messages.getProperty("DIALOG.ERROR.TITLE"), owner.messages.getProperty("DIALOG.ERROR.MAXSIZE"));
            }
          }
        }
        // Shared ending for accepted batches: buttons come back, a cancelled add empties the cart
        // and engine caches, and upload is enabled only if the cart has files.
        owner.cartScroll.validate();

        owner.transferring = false;
        owner.addButton.setEnabled(true);
        owner.addAllButton.setEnabled(true);
        owner.uploadButton.setEnabled(true);
        owner.removeButton.setEnabled(true);

        if (isCancelled()) {
          owner.engine.fileCounts.clear();
          owner.engine.fileSizes.clear();
          owner.cart.clear();
        }

        owner.updateTotalSize();
        done = true;
        setChanged();
        notifyObservers();

        if (owner.cart.getFileCount() > 0) {
          owner.uploadButton.setEnabled(true);
        }
        else {
          owner.uploadButton.setEnabled(false);
        }
      }
      else {
        // Batch over the file limit: buttons come back and the limit is named in the error.
        owner.addButton.setEnabled(true);
        owner.addAllButton.setEnabled(true);
        owner.transferring = false;
        done = true;
        setChanged();
        notifyObservers();

        owner.showMessageDialog(owner.messages.getProperty("DIALOG.ERROR.TITLE"),
                          owner.messages.getProperty("DIALOG.ERROR.MAXFILES") + " " + owner.maxFiles +
                          ".");
      }
    }

    public void reset() {}
  }

  /**
   * Background job that packs the expanded cart into one DMG in the temp folder and points the
   * upload lists at it; observers are told once when it finishes, whether it worked or not.
   */
  static class DmgTask
      extends Observable
      implements Runnable {

    boolean finished;
    boolean failed;

    private final UUploadCart owner;

    DmgTask(UUploadCart owner) {
      this.owner = owner;
      finished = false;
      failed = false;
    }

    public boolean isFinished() {
      return finished;
    }

    public boolean hasFailed() {
      return failed;
    }

    public void run() {
      try {
        // The DMG is built from all cart entries, folders expanded, relative to their common
        // parent.
        Vector selection = owner.engine.collectEntries(owner.cart.getFiles());
        String commonDir = owner.commonParentDir(selection);
        File file = DmgBuilder.buildDmg(selection, owner.dmgFileName, owner.engine.getTempDirectory(), commonDir);
        // The DMG path replaces both name lists and its length becomes the reported size; flat
        // names make it upload as a single file.
        owner.fileNames = file.getAbsolutePath();
        owner.selectedFiles = file.getAbsolutePath();
        owner.dmgTempPath = file.getAbsolutePath();
        owner.totalSize = file.length();
        owner.engine.setFlatNames(true);
      }
      catch (Exception ex) {
        // redirectError resets the applet; a dialog appears only when no error URL is set.
        failed = true;
        if (!owner.redirectError()) {
          owner.showMessageDialog("Error creating DMG", ex.getMessage());
        }
      }
      // finished is set after both outcomes so update can continue or reset.
      finished = true;
      setChanged();
      notifyObservers();
    }
  }
}
