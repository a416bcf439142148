/*
 * Runs FtpSession against an in-process FTP server. The server's root is a temp folder shared by
 * all tests, and each test also gets its own local folder. A ftplet answers 550 to STOR while
 * refuse is above zero, lowering it each time, so tests can force uploads to fail. Display plays
 * the user interface: it records the log, the message and the redirect, returns fixed answers to
 * the resume and multiple-file questions, and counts down refreshed on a refresh event. upload
 * waits on that event as the end of a transfer.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.jpeg.dmg.ProgressDialog;

class FtpSessionTest {

    @TempDir
    static Path remote;
    @TempDir
    Path local;
    static FtpServer server;
    static int port;
    /** how many STOR commands the server refuses next */
    static AtomicInteger refuse = new AtomicInteger();

    /** a display that answers fixed choices and records what the engine tells it */
    static class Display implements FtpDisplay {
        StringBuffer log = new StringBuffer();
        String message;
        String redirect;
        /**
         * These are the answers returned for the resume and multiple-file questions, set per test
         * before the upload.
         */
        int resume = 1;
        int multiple = 0;
        boolean cancel;
        ProgressDialog task;
        /**
         * The count is one, so only the first refresh is awaited and each upload needs a new
         * Display.
         */
        CountDownLatch refreshed = new CountDownLatch(1);

        public void display(String s) { log.append(s); }
        public void showMessageDialog(String title, String message) { this.message = message; }
        public void showProgressDialog(ProgressDialog task) {
            this.task = task;
            if (cancel) {
                // Cancels at the first progress notification that shows bytes sent, so the cancel
                // lands in the middle of the file and not before it starts.
                task.addObserver((o, a) -> { if (task.getCurrentBytes() > 0) task.setCancelled(true); });
            }
        }
        public int showConfirmMultiple(String title, String message) { return multiple; }
        public int showConfirmResume(String title, String message) { return resume; }
        public boolean redirectSuccess() { redirect = "success"; return true; }
        public boolean redirectError() { redirect = "error"; return true; }
        public boolean redirectCancel() { redirect = "cancel"; return true; }
        public void handleUFTPEvent(UftpEvent e) {
            if (e.getType() == UftpEvent.EVENT_REFRESH) refreshed.countDown();
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = TestFtpServer.start(remote, new DefaultFtplet() {
            public FtpletResult beforeCommand(org.apache.ftpserver.ftplet.FtpSession session, FtpRequest request) throws FtpException {
                // getAndUpdate returns the old count and lowers it but never below zero, so
                // refuse.set(1) refuses exactly the next STOR.
                if (request.getCommand().equals("STOR") && refuse.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                    session.write(new DefaultFtpReply(550, "Refused"));
                    // SKIP stops the server from running the command after this custom reply.
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        });
        // TestFtpServer.start chooses the port, and it is read back here for every engine.
        port = TestFtpServer.port(server);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    FtpSession engine(Display display, String remoteFolder) {
        FtpSession engine = new FtpSession();
        engine.setEventListener(display);
        engine.setHost("127.0.0.1");
        engine.setPort(port);
        engine.setPassiveMode(true);
        // The remote folder for uploads, relative to the server root; the tests read the results
        // at remote plus this folder.
        engine.setCreateDirectory(remoteFolder);
        engine.setLocalStartFolder(local.toString());
        engine.changeDirectory(local.toString());
        return engine;
    }

    FtpTasks.ConnectTask connect(FtpSession engine, String password) throws Exception {
        FtpTasks.ConnectTask task = engine.connect("demo", password);
        CountDownLatch ended = new CountDownLatch(1);
        // connect returns at once, so the latch waits for the task to notify its observers, which
        // marks the end of the login.
        task.addObserver((o, a) -> ended.countDown());
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        return task;
    }

    /** connects, uploads the files and waits for the refresh that ends the transfer */
    FtpTasks.ResultTask upload(FtpSession engine, Display display, Path... files) throws Exception {
        assertTrue(connect(engine, "secret").isConnected());
        Vector paths = new Vector();
        for (Path f : files) paths.addElement(f.toString());
        FtpTasks.ResultTask task = engine.startTransfer(paths, false);
        // startTransfer must have passed the same task to the display's progress dialog.
        assertSame(task, display.task);
        assertTrue(display.refreshed.await(20, TimeUnit.SECONDS));
        assertTrue(task.isDone());
        return task;
    }

    Path write(String name, String text) throws Exception {
        Path file = local.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    String field(String row) {
        String[] parts = row.split("<");
        // Every row must be "name<size<date" with all three parts non-empty, and only the name is
        // compared.
        assertEquals(3, parts.length, row);
        for (String p : parts) assertFalse(p.isEmpty(), row);
        return parts[0];
    }

    @Test
    void listAllGivesRootSpecialPathAndFolderRows() throws Exception {
        write("b.txt", "bb");
        write("A.jpg", "a");
        Files.createDirectories(local.resolve("Zdir"));
        Files.createDirectories(local.resolve("sub"));
        Files.createDirectories(local.resolve("Desktop"));
        FtpSession engine = engine(new Display(), "");
        Vector names = new Vector();
        for (Object row : engine.listAll()) names.add(field((String) row));

        String path = local.toString();
        // split counts the empty piece before the leading slash, so for /tmp/x depth is 3, the
        // number of '|' in front of the current folder's row.
        int depth = path.split("/").length;
        String indent = "|".repeat(depth);
        List<String> expected = new Vector<>(List.of("?/", "?HOME", "?DESKTOP", "|/"));
        // Adds each ancestor below the root with one more '|' per level: for /tmp/x that is
        // ||/tmp/, and then |||/tmp/x/ is added as the current folder.
        for (int i = path.indexOf('/', 1); i != -1; i = path.indexOf('/', i + 1)) {
            expected.add("|".repeat(expected.size() - 2) + path.substring(0, i) + "/");
        }
        // Folders come before files, and each group is sorted without regard to case: Desktop,
        // sub, Zdir, then A.jpg and b.txt.
        expected.addAll(List.of(indent + path + "/", indent + "|Desktop/", indent + "|sub/", indent + "|Zdir/", indent + "|A.jpg", indent + "|b.txt"));
        assertEquals(expected, names);

        assertEquals(2, engine.countFiles());
        assertEquals(List.of("Desktop/", "sub/", "Zdir/", "A.jpg", "b.txt"), engine.listFiles());
        // The page ends with b.txt and has one row fewer than the full listing.
        Vector page = engine.listEntries(1, 1);
        assertEquals(indent + "|b.txt", field((String) page.lastElement()));
        assertEquals(expected.size() - 1, page.size());

        // Special path 0 resolves to the Desktop folder created inside the local folder, and goUp
        // comes back to the local folder.
        engine.changeToSpecialPath(0);
        assertEquals(local.resolve("Desktop").toString(), engine.getCurrentPath());
        engine.goUp();
        assertEquals(path, engine.getCurrentPath());
        // A path that names a file leaves the current path as it was.
        engine.changeDirectory(path + "/b.txt");
        assertEquals(path, engine.getCurrentPath());
    }

    @Test
    void extensionsAndExcludeChooseTheFiles() throws Exception {
        write("a.jpg", "1");
        write("skip.jpg", "2");
        write("c.txt", "3");
        write("d/e.JPG", "4");
        write("d/f.txt", "5");
        FtpSession engine = engine(new Display(), "");
        // Only .jpg files pass, matched without regard to case, so d/e.JPG is listed; folders are
        // kept whatever their names, and skip* drops skip.jpg.
        engine.setExtensions(new Vector(List.of("jpg")));
        engine.addIgnoredName("skip*");
        assertEquals(List.of("d/", "a.jpg"), engine.listFiles());
        assertEquals(List.of(local + "/d/e.JPG"), engine.listDirectory(local + "/d/"));
        // Inside d/ only e.JPG passes, while c.txt is counted even though it is not a .jpg file:
        // that gives 1 + 1 entries and 1 + 1 bytes.
        assertEquals(2, engine.countEntries(new Vector(List.of(local + "/d/", local + "/c.txt"))));
        assertEquals(2L, engine.sumDirSizes(new Vector(List.of(local + "/d/", local + "/c.txt"))));

        // When inverted, only names matching skip* are listed, and folders still are.
        engine.setInvertExclude(true);
        assertEquals(List.of("d/", "skip.jpg"), engine.listFiles());
    }

    @Test
    void uploadKeepsFoldersOrGoesFlatWithNamesChanged() throws Exception {
        Path a = write("docs/a b.txt", "one");
        Path c = write("docs/deep/c.txt", "two");
        Path e = write("\u00e9t\u00e9's.txt", "three");
        Display display = new Display();
        FtpSession engine = engine(display, "keep/here");
        // 'a b.txt' becomes a_b.txt and the accented name becomes etes.txt with its apostrophe
        // gone. The docs/deep structure is kept relative to the local folder.
        engine.setRemoveSpaces(true);
        engine.setRemoveAccents(true);
        engine.setSiteCommandStor("HELP");
        FtpTasks.ResultTask task = upload(engine, display, a, c, e);
        assertEquals("success", display.redirect);
        assertEquals(List.of("docs/a_b.txt", "docs/deep/c.txt", "etes.txt"), task.getFiles());
        assertEquals("two", Files.readString(remote.resolve("keep/here/docs/deep/c.txt")));
        assertEquals("three", Files.readString(remote.resolve("keep/here/etes.txt")));
        // The upload totals 3 + 3 + 5 bytes.
        assertEquals(11, task.getTotalBytes());
        // The log masks the password as PASS **** and shows the SITE command that was sent.
        assertTrue(display.log.indexOf("PASS ****\n") != -1);
        assertTrue(display.log.indexOf("SITE HELP\n") != -1);
        assertEquals(-1, display.log.indexOf("secret"));

        display = new Display();
        engine = engine(display, "flat");
        // Flat names drop the folders, and with no renaming options set the space is kept.
        engine.setFlatNames(true);
        task = upload(engine, display, a, c);
        assertEquals(List.of("a b.txt", "c.txt"), task.getFiles());
        assertEquals("one", Files.readString(remote.resolve("flat/a b.txt")));
    }

    @Test
    void existingRemoteFilesAreResumedSkippedOrOverwritten() throws Exception {
        Path r = write("r.txt", "0123456789");
        Path s = write("s.txt", "local");
        Files.createDirectories(remote.resolve("exist"));
        Files.writeString(remote.resolve("exist/r.txt"), "01234");
        Files.writeString(remote.resolve("exist/s.txt"), "remote");
        Display display = new Display();
        display.resume = 1;
        display.multiple = 2;
        // With these answers, r.txt gets its missing last five bytes appended through APPE and
        // s.txt is skipped, so only r.txt is reported.
        FtpTasks.ResultTask task = upload(engine(display, "exist"), display, r, s);
        assertEquals(List.of("r.txt"), task.getFiles());
        assertEquals("0123456789", Files.readString(remote.resolve("exist/r.txt")));
        assertEquals("remote", Files.readString(remote.resolve("exist/s.txt")));
        assertTrue(display.log.indexOf("APPE r.txt\n") != -1);

        display = new Display();
        display.multiple = 0;
        FtpSession engine = engine(display, "exist");
        // With checkSize on and answer 0, s.txt (6 bytes remote, 5 local) is overwritten.
        engine.setCheckSize(true);
        task = upload(engine, display, s);
        assertEquals("success", display.redirect);
        assertEquals("local", Files.readString(remote.resolve("exist/s.txt")));
    }

    @Test
    void refusedLoginShowsTheReplyAndRedirectsToError() throws Exception {
        Display display = new Display();
        FtpSession engine = engine(display, "");
        FtpTasks.ConnectTask task = connect(engine, "wrong");
        assertFalse(task.isConnected());
        assertTrue(task.hasError());
        // The server's 530 reply reaches the message dialog, and the engine is no longer busy
        // afterwards.
        assertTrue(display.message.startsWith("530"), display.message);
        assertEquals("error", display.redirect);
        assertFalse(engine.isBusy());
        // an observer added after the end hears at once
        CountDownLatch late = new CountDownLatch(1);
        task.addObserver((o, a) -> late.countDown());
        // A count of 0 straight after addObserver shows the notification arrived during that call.
        assertEquals(0, late.getCount());
    }

    @Test
    void cancelStopsAndDeletesThePartialFile() throws Exception {
        Path big = local.resolve("big.bin");
        // Four megabytes of zeros, large enough that the cancel lands in the middle of the
        // transfer.
        Files.write(big, new byte[4 * 1024 * 1024]);
        Display display = new Display();
        display.cancel = true;
        FtpSession engine = engine(display, "cancel");
        engine.setDeleteOnCancel(true);
        FtpTasks.ResultTask task = upload(engine, display, big);
        assertEquals("cancel", display.redirect);
        assertTrue(task.hasFailed());
        assertTrue(task.getFiles().isEmpty());
        assertFalse(new File(remote.toFile(), "cancel/big.bin").exists());
        // setDeleteOnCancel makes the engine send DELE for the partly uploaded file.
        assertTrue(display.log.indexOf("DELE big.bin\n") != -1);
    }

    @Test
    void aRefusedFileIsTriedAgainAfterReconnectingThenFails() throws Exception {
        Path f = write("retry.txt", "again");
        Display display = new Display();
        FtpSession engine = engine(display, "retry");
        engine.setRetryLimit(1);
        // One refusal with a retry limit of 1: the engine reconnects and the second STOR succeeds.
        refuse.set(1);
        upload(engine, display, f);
        assertEquals("success", display.redirect);
        assertEquals("again", Files.readString(remote.resolve("retry/retry.txt")));
        // Three pieces when the log is split on USER demo mean two logins.
        assertEquals(3, display.log.toString().split("USER demo\n").length);

        display = new Display();
        engine = engine(display, "retry");
        engine.setRetryLimit(1);
        // Two refusals are more than the single retry allows, so the transfer fails and redirects
        // to error.
        refuse.set(2);
        assertTrue(upload(engine, display, write("retry2.txt", "fails")).hasFailed());
        assertEquals("error", display.redirect);
    }
}
