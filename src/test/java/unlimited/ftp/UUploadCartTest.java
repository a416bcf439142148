/*
 * Drives the upload applet end to end. Each test writes files into a temporary local folder, then
 * opens the applet in an AppletViewer through a generated HTML page whose PARAM tags carry the
 * settings. It works buttons, rows and keys by dispatching AWT events straight to components.
 * Uploads go to an in-process FTP server rooted at a shared remote folder, and the applet's HTTP
 * posts land in a queue fed by a loopback HttpServer. Page changes the applet asks for are caught
 * by overriding showDocument, and modal dialogs are answered from a second thread, since showing
 * one blocks the thread that opened it.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import appletviewer.AppletViewer;
import unlimited.filelist.FileItem;
import unlimited.filelist.TestDialogs;

/**
 * Hosts the applet as the start does, on a page the test writes, against Apache FtpServer on
 * loopback; the page's posts go to an HTTP server on loopback and its page changes to the viewer.
 */
class UUploadCartTest {

    /**
     * Static because the FTP server is started once with this folder as the user's home. Files
     * from one test stay for the later ones, so most tests upload into a remote folder of their
     * own name.
     */
    @TempDir
    static Path remote;
    /**
     * Fresh per test: the files the applet lists and adds to its cart.
     */
    @TempDir
    Path local;
    /**
     * Fresh per test: holds the generated page.html that the viewer loads.
     */
    @TempDir
    Path web;
    /**
     * One FTP server for the whole class, started in startServers and stopped in stopServers.
     */
    static FtpServer server;
    static HttpServer http;
    /**
     * Base URL of the loopback HTTP server, used to build posturl, sendLogsToURL and
     * callurlaftertransfer values.
     */
    static String httpUrl;
    /**
     * Each entry is the request path, a space and the URL-decoded body. The queue is static
     * because the handler is set up once, so close clears it after each test.
     */
    static BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /** while set, the server holds each STOR until it opens */
    static volatile CountDownLatch hold;
    /**
     * One entry per showDocument call: the URL, a space, then the target frame name.
     */
    BlockingQueue<String> pages = new LinkedBlockingQueue<>();
    /** the thread that showed the last page */
    volatile Thread shower;
    AppletViewer viewer;
    UUploadCart app;

    @BeforeAll
    static void startServers() throws Exception {
        // The Ftplet copies hold into a local once per command, so a concurrent reset to null
        // cannot slip between the check and the await. Only STOR waits, and for at most 20
        // seconds, which keeps the cancel test's upload in progress until Cancel is pressed.
        server = TestFtpServer.start(remote, new DefaultFtplet() {
            public FtpletResult beforeCommand(org.apache.ftpserver.ftplet.FtpSession session, FtpRequest request) {
                CountDownLatch latch = hold;
                try {
                    if (latch != null && request.getCommand().equals("STOR")) latch.await(20, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                }
                // DEFAULT lets the server carry on with the command as usual, including after an
                // interrupted wait.
                return FtpletResult.DEFAULT;
            }
        });
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            // The body is turned into a String with the platform charset, then URL-decoded as
            // UTF-8. Any line ending the applet sends stays at the end, as the check on the posted
            // names shows.
            posts.add(x.getRequestURI().getPath() + " " + URLDecoder.decode(new String(x.getRequestBody().readAllBytes()), "UTF-8"));
            // A length of -1 sends the 200 with no response body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        http.start();
        httpUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterAll
    static void stopServers() {
        server.stop();
        http.stop(0);
    }

    @AfterEach
    void close() {
        // windowClosing(null) shuts the viewer the way closing its window would. The autoZip test
        // relies on this to check that the temp folder is removed.
        if (viewer != null) viewer.windowClosing(null);
        viewer = null;
        // Posts are static, so without clearing them a later test could read an earlier test's
        // requests.
        posts.clear();
    }

    /** hosts the applet on a page with these parameters, after the server's, the user's and LOCALDIR */
    void open(String... params) throws Exception {
        // Closing first lets a test open several pages in turn within one method.
        close();
        // LinkedHashMap keeps an entry's place when a later parameter of the same name replaces
        // it. For example, open("PASS", "wrong") keeps PASS where it was, with the new value.
        Map<String, String> all = new LinkedHashMap<>(Map.of("SERVER", "127.0.0.1", "PORT", "" + TestFtpServer.port(server),
                "USER", "demo", "PASS", "secret", "LOCALDIR", local.toString()));
        // params alternate name and value, so they must come in pairs; an odd count indexes past
        // the end.
        for (int i = 0; i < params.length; i += 2) all.put(params[i], params[i + 1]);
        String html = "<html><body><applet code=\"unlimited.ftp.UUploadCart.class\" width=\"640\" height=\"420\">\n";
        // Values go into the attribute unescaped, so a value containing a double quote would break
        // the tag.
        for (Map.Entry<String, String> p : all.entrySet()) html += "<PARAM NAME=\"" + p.getKey() + "\" VALUE=\"" + p.getValue() + "\">\n";
        Path page = Files.writeString(web.resolve("page.html"), html + "</applet></body></html>");
        // Overriding showDocument records the page change instead of acting on it, and notes which
        // thread asked.
        viewer = new AppletViewer(page.toFile()) {
            public void showDocument(URL url, String target) {
                shower = Thread.currentThread();
                pages.add(url + " " + target);
            }
        };
        // open gives back the applet instance, which the tests cast to reach its fields directly.
        app = (UUploadCart) viewer.open();
    }

    /**
     * Polls every 20 ms and fails the test with timed out once 20 seconds have passed.
     */
    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    Path write(String name, String text) throws Exception {
        Path file = local.resolve(name);
        // Creates any parent folders first, so names like docs/sub/y.txt work.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    Path picture(String name, int width, int height) throws Exception {
        Path file = local.resolve(name);
        // The last three letters of the name pick the ImageIO format; for example, p1.jpg gives
        // jpg. A fresh TYPE_INT_RGB image is all black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file.toFile());
        return file;
    }

    FileItem row(String name) {
        // There is no end bound: the name must be among the listed rows for the loop to stop.
        for (int i = 0; ; i++) {
            if (app.localFileList.getFileName(i).equals(name)) return app.localFileList.getItem(i);
        }
    }

    void mouse(Component c, int id, int x, int y, int clicks) {
        // A left-button event at a point inside the component; clicks 2 makes it a double click.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
    }

    void key(Component c, int id, int code) {
        // Key events carry only the key code, since the tests depend on which key is held or
        // pressed, not on a typed character.
        c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** presses the local row with that name, the key held while it is pressed (0 for none) */
    FileItem press(String name, int heldKey, int clicks) {
        FileItem row = row(name);
        // The key press and release wrap the mouse press, so the row sees a modifier held while it
        // is clicked, as ctrl is when extending a selection.
        if (heldKey != 0) key(row, KeyEvent.KEY_PRESSED, heldKey);
        mouse(row, MouseEvent.MOUSE_PRESSED, 2, 2, clicks);
        if (heldKey != 0) key(row, KeyEvent.KEY_RELEASED, heldKey);
        return row;
    }

    void click(Component c) {
        mouse(c, MouseEvent.MOUSE_PRESSED, 2, 2, 1);
    }

    /** selects the named local rows (ctrl for all but the first), presses the add button and waits for the adding to end */
    void add(String... names) throws Exception {
        // The first row is pressed plain so it replaces any selection; each later one adds to it
        // with ctrl held.
        for (int i = 0; i < names.length; i++) press(names[i], i == 0 ? 0 : KeyEvent.VK_CONTROL, 1);
        click(app.addButton);
        // Adding runs as a task; waiting for it keeps later steps from seeing a half-filled cart.
        until(() -> app.addTask.isDone());
    }

    void upload() {
        // dispatchEvent handles the event on the calling thread, so the upload begins before this
        // returns.
        app.uploadButton.dispatchEvent(new ActionEvent(app.uploadButton, ActionEvent.ACTION_PERFORMED, "UPLOAD"));
    }

    /** runs the action on its own thread, waits for the modal dialog it shows and presses a button; gives the dialog's text */
    String answer(Runnable action, String button, String typed) throws Exception {
        // The action gets its own thread because a modal dialog blocks the thread that shows it,
        // which would otherwise be the test's.
        Thread thread = new Thread(action);
        thread.start();
        until(() -> modal() != null);
        Dialog dialog = modal();
        // The text is read before the button is pressed, because pressing closes the dialog.
        String text = TestDialogs.text(dialog);
        TestDialogs.press(dialog, button, typed);
        // Joining lets the action finish after the dialog closes, before the test checks what
        // followed; it gives up after 20 seconds.
        thread.join(20000);
        return text;
    }

    static Dialog modal() {
        for (Window w : Window.getWindows()) {
            // Gives the first showing modal dialog it finds, so the tests expect only one at a
            // time.
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) return (Dialog) w;
        }
        return null;
    }

    String page() throws Exception {
        // Waits up to 20 seconds for the applet to ask for a page; null fails the test.
        String page = pages.poll(20, TimeUnit.SECONDS);
        assertNotNull(page);
        // the upload's thread refreshes the list after it shows the page
        if (shower != Thread.currentThread()) shower.join(20000);
        return page;
    }

    /** the names of the current folder's rows */
    List<String> names() {
        // A copy, so removing rows here leaves the list's own names untouched.
        List<String> names = new ArrayList<String>(app.localFileList.getFileNames());
        // Rows that name an absolute path begin with the separator; dropping them leaves the
        // folder's own entries.
        names.removeIf(name -> name.startsWith(File.separator));
        return names;
    }

    @Test
    void startReadsThePageAndListsLocalDir() throws Exception {
        write("a.txt", "hello");
        write("docs/x.txt", "x");
        open();
        // With no KEY parameter the applet is expected to run unlicensed and say so in its own
        // text.
        assertFalse(app.licensed);
        assertEquals("Start Upload", app.uploadButton.getLabel());
        assertTrue(TestDialogs.text(app).contains("Un-registered"));
        assertEquals(local.toString(), app.pathField.getText());
        // Folders are listed with a trailing slash, files by their plain names.
        assertTrue(names().containsAll(List.of("docs/", "a.txt")));
    }

    @Test
    void foldersAreEnteredByKeyDoubleClickPathRowsAndTheUpButton() throws Exception {
        write("docs/sub/y.txt", "y");
        open();
        FileItem docs = press("docs/", 0, 1);
        // Enter on a selected folder row opens it.
        key(docs, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
        assertEquals(local.resolve("docs").toString(), app.pathField.getText());
        press("sub/", 0, 2);
        assertEquals(List.of("y.txt"), names());
        click(app.cdUpButton);
        assertEquals(local.resolve("docs").toString(), app.pathField.getText());
        // The row named by the full path plus a slash leads back to that folder.
        press(local + "/", 0, 2);
        assertEquals(local.toString(), app.pathField.getText());
        press("docs/", 0, 1);
        // EXPLORE opens the selected folder, just as Enter does.
        app.localFileList.actionPerformed(new ActionEvent(this, 0, "EXPLORE"));
        assertEquals(local.resolve("docs").toString(), app.pathField.getText());
        // The HOME row opens the user's home folder from the system properties.
        press("HOME", 0, 2);
        assertEquals(System.getProperty("user.home"), app.pathField.getText());
        app.pathField.setText(local.resolve("docs/sub").toString());
        // An action on the path field opens the typed folder.
        app.pathField.dispatchEvent(new ActionEvent(app.pathField, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals(List.of("y.txt"), names());
        app.pathField.setText(local.resolve("nowhere").toString());
        app.pathField.dispatchEvent(new ActionEvent(app.pathField, ActionEvent.ACTION_PERFORMED, ""));
        // A folder that does not exist is refused, and the field shows the last good folder again.
        assertEquals(local.resolve("docs/sub").toString(), app.pathField.getText());
    }

    @Test
    void thumbnailPagesMoveWithTheLabelsAndThePageField() throws Exception {
        for (int i = 1; i <= 5; i++) picture("p" + i + ".jpg", 8, 8);
        open("showThumbnails", "true", "thumbsPerPage", "2");
        // Five pictures at two per page make pages {p1, p2}, {p3, p4} and {p5}.
        assertEquals(List.of("p1.jpg", "p2.jpg"), names());
        click(app.nextPageLabel);
        assertEquals(List.of("p3.jpg", "p4.jpg"), names());
        click(app.lastPageLabel);
        // The last label shows the final two pictures, p4 and p5, not the one-picture third page.
        assertEquals(List.of("p4.jpg", "p5.jpg"), names());
        click(app.firstPageLabel);
        assertEquals(List.of("p1.jpg", "p2.jpg"), names());
        app.pageField.setText("3");
        // The page number is acted on through the applet's own actionPerformed, with the field as
        // the source.
        app.actionPerformed(new ActionEvent(app.pageField, 0, ""));
        // Page 3 typed in the field gives just p5.
        assertEquals(List.of("p5.jpg"), names());
        click(app.prevPageLabel);
        // Back from the one-picture page 3 lands on page 2, p3 and p4.
        assertEquals(List.of("p3.jpg", "p4.jpg"), names());
    }

    @Test
    void selectionIsPreviewedAndDescribed() throws Exception {
        write("a.txt", "hello");
        write("docs/x.txt", "x");
        picture("pic.gif", 30, 20);
        open("showFileInfoBar", "true");
        press("pic.gif", 0, 1);
        // A picture row gets a thumbnail of its own, not the generic file preview icon.
        assertNotNull(app.thumbnail);
        assertNotSame(app.filePrevIcon, app.thumbnail);
        assertTrue(app.fileInfoLabel.getText().startsWith("pic.gif   1   "));
        press("docs/", 0, 1);
        // A folder shows the folder icon.
        assertSame(app.fileFolderIcon, app.thumbnail);
        press("a.txt", 0, 1);
        // A plain file shows the generic preview icon.
        assertSame(app.filePrevIcon, app.thumbnail);
        press("pic.gif", KeyEvent.VK_CONTROL, 1);
        // Two rows selected at once show the multiple-selection image.
        assertSame(app.multiImage, app.thumbnail);

        press("a.txt", 0, 1);
        // The properties dialog is modal, so it is opened through answer; a.txt holds hello, hence
        // 5 bytes.
        String properties = answer(() -> app.localFileList.actionPerformed(new ActionEvent(this, 0, "PROPERTIES")), "OK", null);
        assertTrue(properties.contains("Name:  a.txt") && properties.contains("(5 bytes)"), properties);
        app.localFileList.actionPerformed(new ActionEvent(this, 0, "SELECTALL"));
        // SELECTALL selects every row of the current folder.
        assertTrue(app.localFileList.getSelectedNames().containsAll(List.of("docs/", "a.txt", "pic.gif")));
    }

    @Test
    void filesAreAddedByButtonKeysDoubleClickDragAndAddAll() throws Exception {
        write("a.txt", "hello");
        write("b.txt", "b");
        write("c.txt", "c");
        write("d.txt", "d");
        write("docs/x.txt", "x");
        write("docs/y.txt", "y");
        write("e.txt", "e");
        open();
        add("a.txt", "docs/");
        // Enter on a selected row adds it, like the add button.
        key(press("b.txt", 0, 1), KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
        until(() -> app.addTask.isDone());
        // A double click on a file row adds it.
        press("c.txt", 0, 2);
        until(() -> app.addTask.isDone());

        FileItem d = press("d.txt", 0, 1);
        Point from = d.getLocationOnScreen();
        Point to = app.cartScroll.getLocationOnScreen();
        // Two short drags 60 ms apart start the drag before the pointer is moved over the cart.
        mouse(d, MouseEvent.MOUSE_DRAGGED, 3, 3, 0);
        Thread.sleep(60);
        mouse(d, MouseEvent.MOUSE_DRAGGED, 4, 4, 0);
        // Offsets are relative to the row, so the screen distance from the row to the cart, plus
        // 10, lands the drop just inside the cart.
        mouse(d, MouseEvent.MOUSE_DRAGGED, to.x - from.x + 10, to.y - from.y + 10, 0);
        mouse(d, MouseEvent.MOUSE_RELEASED, to.x - from.x + 10, to.y - from.y + 10, 0);
        until(() -> app.addTask.isDone());
        String dir = local + File.separator;
        // The cart keeps full paths, and a folder keeps its trailing slash.
        assertEquals(List.of(dir + "a.txt", dir + "docs/", dir + "b.txt", dir + "c.txt", dir + "d.txt"), app.cart.getFiles());
        // The label counts files inside folders: a, b, c and d plus docs' two files make 6. The
        // bytes are 5 + 1 + 1 + 1 + 1 + 1 = 10.
        assertEquals("Upload List (6 file(s) / 10 bytes)", app.uploadListLabel.getText());

        app.addAll();
        until(() -> app.addTask.isDone());
        assertEquals(dir + "e.txt", app.cart.getFiles().lastElement());
        // The cart had five entries and addAll leaves six: the five already there are not added
        // again, and docs counts as one entry.
        assertEquals(6, app.cart.getFileCount());

        write("bad.bmp", "not a bitmap");
        picture("pic.gif", 8, 8);
        // Reopening gives a fresh applet with an empty cart, now in thumbnail mode.
        open("showThumbnails", "true", "thumbsPerPage", "20");
        add("bad.bmp");
        add("pic.gif");
        // The file that is not a real bitmap is left out, while the readable picture is added.
        assertEquals(List.of(dir + "pic.gif"), app.cart.getFiles());
    }

    @Test
    void maxSizeAndMaxFilesAreRefused() throws Exception {
        write("big.txt", "x".repeat(6000));
        write("docs/x.txt", "x");
        write("docs/y.txt", "y");
        write("z.txt", "z");
        // The limits: one file may hold at most 5000 bytes, and the cart at most two files.
        open("maxsize", "5000", "maxfiles", "2");
        String refused = answer(() -> press("big.txt", 0, 2), "OK", null);
        // big.txt holds 6000 bytes, over the 5000 limit.
        assertTrue(refused.contains("larger than the maximum size"), refused);
        add("docs/");
        refused = answer(() -> press("z.txt", 0, 2), "OK", null);
        // docs already brings two files, so z.txt would make a third.
        assertTrue(refused.contains("at most 2."), refused);
        assertEquals(List.of(local + "/docs/"), app.cart.getFiles());
    }

    @Test
    void filesAreRemovedBySelectionDoubleClickOrAll() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        write("c.txt", "c");
        open();
        // Remove on an empty cart only shows a message.
        assertTrue(answer(() -> click(app.removeButton), "OK", null).contains("The upload list is empty."));
        add("a.txt", "b.txt", "c.txt");
        // Remove with nothing selected asks for a selection instead.
        assertTrue(answer(() -> click(app.removeButton), "OK", null).contains("select the files to remove"));
        // Cart component 1 is b.txt, the second file added; selecting it and pressing remove drops
        // only it.
        mouse(app.cart.getComponent(1), MouseEvent.MOUSE_PRESSED, 2, 2, 1);
        click(app.removeButton);
        assertEquals(List.of(local + "/a.txt", local + "/c.txt"), app.cart.getFiles());
        // A double click on a cart entry removes it at once.
        mouse(app.cart.getComponent(0), MouseEvent.MOUSE_PRESSED, 2, 2, 2);
        assertEquals(List.of(local + "/c.txt"), app.cart.getFiles());
        assertEquals("Upload List (1 file(s) / 1 bytes)", app.uploadListLabel.getText());
        click(app.removeAllButton);
        assertEquals(0, app.cart.getFileCount());
        assertTrue(answer(() -> click(app.removeAllButton), "OK", null).contains("The upload list is empty."));
    }

    @Test
    void uploadKeepsFoldersThenTellsThePage() throws Exception {
        write("a.txt", "hello");
        write("docs/x.txt", "x");
        write("docs/sub/y.txt", "yy");
        // The upload goes into keep, posts the names and the logs to the HTTP server, then moves
        // to done with the file list added to the URL.
        open("createDirectoryOnStartup", "keep", "posturl", httpUrl + "/names", "sendLogsToURL", httpUrl + "/logs",
                "callurlaftertransfer", httpUrl + "/done", "appendFilesToURL", "true");
        add("a.txt", "docs/");
        upload();
        String page = page();
        assertEquals("hello", Files.readString(remote.resolve("keep/a.txt")));
        // With paths kept, the folder tree below docs is recreated remotely.
        assertEquals("yy", Files.readString(remote.resolve("keep/docs/sub/y.txt")));
        // totalSize is 5 + 1 + 2 = 8, for hello, x and yy.
        String base = "baseDir=" + URLEncoder.encode(local.toString(), "UTF-8") + "&totalSize=8";
        // Files are joined by #,# with paths relative to baseDir and URL-encoded, followed by the
        // target frame.
        assertEquals(httpUrl + "/done?" + base + "&filesTransferred=a.txt#,#docs%2Fsub%2Fy.txt#,#docs%2Fx.txt _self", page);
        String names = posts.poll(5, TimeUnit.SECONDS);
        // The posted body gives full paths in f and sizes in s, in the same order: 5, 2, 1.
        assertEquals("/names f=" + local + "/a.txt#,#" + local + "/docs/sub/y.txt#,#" + local + "/docs/x.txt#,#&baseDir=" + local
                + "&s=5#,#2#,#1#,#&totalSize=8\r\n", names);
        String logs = posts.poll(5, TimeUnit.SECONDS);
        // The log includes the commands sent, with the password masked.
        assertTrue(logs.startsWith("/logs logs=") && logs.contains("STOR docs/sub/y.txt") && logs.contains("PASS ****"), logs);
        assertEquals(0, app.cart.getFileCount());
        // After a successful upload the cart is emptied and the progress dialog is gone.
        assertNull(app.progressDialog);

        write("doc/w.txt", "w");
        open("createDirectoryOnStartup", "sibling", "callurlaftertransfer", "done.html");
        press("docs/", 0, 2);
        add("x.txt");
        click(app.cdUpButton);
        // Files are added from docs, but the upload starts while in doc.
        press("doc/", 0, 2);
        upload();
        // baseDir stays docs, the folder the file was added from, not the folder shown when the
        // upload starts.
        assertTrue(page().endsWith("done.html?baseDir=" + URLEncoder.encode(local.resolve("docs").toString(), "UTF-8") + "&totalSize=1 _self"));
    }

    @Test
    void uploadFlatRenamesAndChoosesFiles() throws Exception {
        write("docs/my r\u00e9sum\u00e9's.txt", "cv");
        write("docs/skip.txt", "no");
        write("docs/pic.gif", "no");
        open("createDirectoryOnStartup", "flat", "maintainpathinfo", "false", "removeSpaces", "true",
                "removeAccentsAndQuotes", "true", "extensions", "txt", "exclude", "skip*", "callurlaftertransfer", "done.html");
        add("docs/");
        upload();
        // Only the résumé file goes, so totalSize is 2, for cv.
        assertTrue(page().endsWith("done.html?baseDir=" + URLEncoder.encode(local.toString(), "UTF-8") + "&totalSize=2 _self"));
        try (var sent = Files.list(remote.resolve("flat"))) {
            // The name becomes my_resumes.txt: the space turns into an underscore, the accents are
            // dropped and the quote is removed.
            assertEquals(List.of("my_resumes.txt"), sent.map(p -> p.getFileName().toString()).toList());
        }
    }

    @Test
    void aRefusedLoginOrFileShowsTheReplyAndGoesToTheErrorPage() throws Exception {
        write("a.txt", "a");
        open("PASS", "wrong", "transfererrorurl", "error.html");
        add("a.txt");
        String shown = answer(this::upload, "OK", null);
        // The wrong password gets the server's 530 reply, which is shown in the dialog.
        assertTrue(shown.contains("530"), shown);
        // After the failed login the applet moves to the page given as transfererrorurl.
        assertTrue(page().endsWith("/error.html _self"));
        // The cart is emptied even though nothing was sent.
        assertEquals(0, app.cart.getFileCount());

        // A folder with the same name as the file makes the server refuse the STOR.
        Files.createDirectories(remote.resolve("refused/a.txt"));
        // maxRetries 0 means the refusal is shown after the first attempt.
        open("createDirectoryOnStartup", "refused", "maxRetries", "0");
        add("a.txt");
        shown = answer(this::upload, "OK", null);
        // The dialog shows the server's 551 reply with the remote path.
        assertTrue(shown.contains("551 /refused/a.txt"), shown);
    }

    @Test
    void missingPasswordIsAskedForAndMissingServerRefused() throws Exception {
        write("a.txt", "asked");
        open("PASS", "", "createDirectoryOnStartup", "asked", "callurlaftertransfer", "done.html");
        add("a.txt");
        // An empty PASS makes the applet ask for the password; the typed value is then used to log
        // in.
        assertTrue(answer(this::upload, "OK", "secret").contains("Please enter your password:"));
        page();
        assertEquals("asked", Files.readString(remote.resolve("asked/a.txt")));

        open("SERVER", "");
        add("a.txt");
        // Without a server the upload is refused before anything connects.
        assertTrue(answer(this::upload, "OK", null).contains("The upload is not configured"));
    }

    @Test
    void cancelStopsTheUploadDeletesThePartialFileAndGoesToTheCancelPage() throws Exception {
        // Three million bytes, so the transfer is still in progress when Cancel is pressed.
        write("big.bin", "x".repeat(3000000));
        open("createDirectoryOnStartup", "cancel", "deletefilesoncancel", "true", "transfercancelurl", "cancelled.html");
        add("big.bin");
        // The latch makes the server hold the STOR, so the progress dialog is up and the upload
        // still running when Cancel is pressed.
        hold = new CountDownLatch(1);
        try {
            upload();
            until(() -> app.transferTask != null && app.progressDialog != null && app.progressDialog.isShowing());
            TestDialogs.press(app.progressDialog, "Cancel", null);
        }
        finally {
            // Released in finally so the server's thread is never left waiting, even if the wait
            // above fails.
            hold.countDown();
            hold = null;
        }
        assertTrue(page().endsWith("/cancelled.html _self"));
        // With deletefilesoncancel set, the partly stored file is removed from the server.
        assertFalse(Files.exists(remote.resolve("cancel/big.bin")));
    }

    @Test
    void sendFilenamesOnlyPostsWithoutUploading() throws Exception {
        write("a.txt", "only");
        open("sendFilenamesOnly", "true", "createDirectoryOnStartup", "only", "posturl", httpUrl + "/names");
        add("a.txt");
        upload();
        // Only the names are posted.
        assertTrue(posts.poll(5, TimeUnit.SECONDS).startsWith("/names f=" + local + "/a.txt#,#&baseDir="));
        // Nothing is stored, and not even the remote folder is created.
        assertFalse(Files.exists(remote.resolve("only")));
        assertEquals(0, app.cart.getFileCount());

        open("sendFilenamesOnly", "true", "appendFilesToURL", "true", "callurlaftertransfer", "done.html");
        add("a.txt");
        upload();
        // Without an upload, totalSize still counts the four bytes of only.
        assertTrue(page().endsWith("done.html?baseDir=" + URLEncoder.encode(local.toString(), "UTF-8") + "&totalSize=4 _self"));
    }

    @Test
    void autoZipSendsOneZipKeepingFolders() throws Exception {
        write("a.txt", "a");
        write("docs/x.txt", "x");
        write("docs/sub/x.txt", "y");
        open("autoZip", "true", "zipFilename", "pack.zip", "zipPathInfo", "true", "createDirectoryOnStartup", "zip",
                "callurlaftertransfer", "done.html");
        add("a.txt", "docs/");
        upload();
        page();
        try (ZipFile zip = new ZipFile(remote.resolve("zip/pack.zip").toFile())) {
            // With zipPathInfo, entries keep their paths relative to the folder the files were
            // added from.
            assertEquals(List.of("a.txt", "docs/sub/x.txt", "docs/x.txt"), zip.stream().map(e -> e.getName()).sorted().toList());
        }
        Files.delete(remote.resolve("zip/pack.zip"));
        // The earlier upload emptied the cart, so this zip holds only docs.
        add("docs/");
        upload();
        page();
        try (ZipFile zip = new ZipFile(remote.resolve("zip/pack.zip").toFile())) {
            assertEquals(List.of("docs/sub/x.txt", "docs/x.txt"), zip.stream().map(e -> e.getName()).sorted().toList());
        }
        open("autoZip", "true", "zipFilename", "flat.zip", "zipPathInfo", "false", "createDirectoryOnStartup", "zip",
                "callurlaftertransfer", "done.html");
        add("docs/");
        upload();
        page();
        try (ZipFile zip = new ZipFile(remote.resolve("zip/flat.zip").toFile())) {
            // With paths dropped, docs/x.txt and docs/sub/x.txt both become x.txt, and the zip
            // holds one entry of that name.
            assertEquals(List.of("x.txt"), zip.stream().map(e -> e.getName()).toList());
        }

        open("autoZip", "true", "zipFilename", "missing/pack.zip", "createDirectoryOnStartup", "zip");
        add("a.txt");
        String shown = answer(this::upload, "OK", null);
        // A zip name in a remote folder that does not exist makes the upload fail, and the message
        // names it.
        assertTrue(shown.contains("missing/pack.zip"), shown);
        assertFalse(app.transferring);
        // After the failure the applet is out of transferring mode and accepts new files again.
        assertTrue(app.addButton.isEnabled());
        File temp = new File(app.engine.getTempDirectory());
        close();
        // Closing the viewer removes the engine's temporary folder.
        assertFalse(temp.exists());
    }

    @Test
    void resizeImagesSendsScaledJpegs() throws Exception {
        picture("wide.jpg", 200, 100);
        Files.createDirectories(local.resolve("trip"));
        picture("trip/wide.jpg", 200, 100);
        open("resizeImages", "true", "resizeImagesLongestSide", "40", "createDirectoryOnStartup", "resized",
                "callurlaftertransfer", "done.html");
        add("trip/", "wide.jpg");
        upload();
        page();
        for (String name : List.of("wide.jpg", "trip/wide.jpg")) {
            BufferedImage sent = ImageIO.read(remote.resolve("resized/" + name).toFile());
            assertEquals(40, sent.getWidth());
            // With the longest side set to 40, a 200 by 100 picture becomes 40 by 20, keeping its
            // proportions, both at the top level and inside a folder.
            assertEquals(20, sent.getHeight());
        }
    }

    @Test
    void autoDmgOnMacOsXSendsTheDiskImage() throws Exception {
        write("doc/a.txt", "a");
        write("docs/x.txt", "x");
        open("autodmg", "true", "dmgFileName", "pack.dmg", "createDirectoryOnStartup", "dmg", "callurlaftertransfer", "done.html");
        add("doc/", "docs/");
        // A disk image is made only when these system properties describe Mac OS X, so they are
        // set here and a copy is put back afterwards for the other tests.
        Properties system = (Properties) System.getProperties().clone();
        try {
            System.setProperty("java.vendor", "Apple Computer, Inc.");
            System.setProperty("os.name", "Mac OS X");
            System.setProperty("os.version", "10.4.11");
            upload();
            page();
        }
        finally {
            System.setProperties(system);
        }
        // ISO-8859-1 maps every byte to one character, so paths can be searched in the raw image
        // bytes.
        String image = new String(Files.readAllBytes(remote.resolve("dmg/pack.dmg")), StandardCharsets.ISO_8859_1);
        assertTrue(image.contains("./doc/a.txt") && image.contains("./docs/x.txt"));
    }

    @Test
    void helpShowsTheInstructions() throws Exception {
        open();
        String help = answer(() -> click(app.helpButton), "OK", null);
        // The help dialog's text begins with the numbered instructions.
        assertTrue(help.startsWith("Instructions\n1. Browse to your files"), help);
    }

    @Test
    void pageScriptCallsSetUpAndFillTheUpload() throws Exception {
        write("docs/x.txt", "xx");
        write("docs/y.txt", "y");
        // The page is opened without a server, so everything needed for the upload is filled in by
        // the setter calls below.
        open("SERVER", "", "REMOTEDIR", "/elsewhere");
        app.setLocalDir(local.resolve("docs").toString());
        app.start();
        app.addAll();
        until(() -> app.addTask.isDone());
        // 2 + 1 = 3 bytes, for xx and y.
        assertEquals(3L, app.getTotalSize());
        app.setRemoteServer("127.0.0.1");
        app.setRemoteDir("/");
        app.setCreateDirectoryOnStartup("script");
        app.setZip("true");
        app.setZipFileName("script.zip");
        app.setPassive("false");
        app.setCallURLAfterTransfer(httpUrl + "/after", "_top");
        upload();
        String page = page();
        // With zipping set, totalSize is the size of the zip that was sent, not of the files.
        assertEquals(httpUrl + "/after?baseDir=" + URLEncoder.encode(local.resolve("docs").toString(), "UTF-8") + "&totalSize=" + Files.size(remote.resolve("script/script.zip")) + " _top", page);
        // An empty log is expected here, since no URL for the logs was set.
        assertEquals("", app.getLog());
        Files.writeString(local.resolve("docs/x.txt"), "xxxx");
        app.addAll();
        until(() -> app.addTask.isDone());
        // The upload emptied the cart, so addAll reads the sizes afresh: 4 + 1 = 5.
        assertEquals(5L, app.getTotalSize());
    }

    @Test
    void withoutALicenceTheAppletIsUnregisteredAndScriptCannotUpload() throws Exception {
        write("a.txt", "a");
        String otherHostKey = "0".repeat(38);
        open("KEY", otherHostKey, "KEY1", otherHostKey);
        // With this KEY and KEY1 the applet is still unlicensed.
        assertFalse(app.licensed);
        assertTrue(TestDialogs.text(app).contains("Un-registered"));
        add("a.txt");
        // A script call to upload does nothing unlicensed: no connection is made, and the cart
        // keeps its file.
        app.upload();
        assertNull(app.connection);
        assertFalse(app.transferring);
        assertEquals(1, app.cart.getFileCount());
    }
}
