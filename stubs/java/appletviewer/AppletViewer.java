/*
 * Stand-in for the applet's host, the browser's Java plug-in: it reads a page's first <applet> tag
 * (code, width, height, codebase) and its <param> tags, shows a Frame, adds the applet, then calls
 * init() and start(). Its AppletContext prints the pages the applet asks for and its status text.
 * Closing the window calls stop() and destroy().
 * Use: java -jar target/uupload-cart.jar example/upload.html
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends WindowAdapter implements AppletStub, AppletContext {
    static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    String code;
    int width = 600;
    int height = 400;
    URL documentBase;
    URL codeBase;
    /** the page's parameters by lower-case name: browsers match names without regard to case */
    Hashtable params = new Hashtable();
    Hashtable streams = new Hashtable();
    Frame frame;
    Applet applet;

    public AppletViewer(File page) throws IOException {
        String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        documentBase = page.getAbsoluteFile().toURI().toURL();
        Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        if (!tag.find()) {
            throw new IOException("No <applet> tag in " + page);
        }
        Hashtable attributes = attributes(tag.group(1));
        code = ((String) attributes.get("code")).replaceAll("\\.class$", "");
        width = Integer.parseInt((String) attributes.getOrDefault("width", "" + width));
        height = Integer.parseInt((String) attributes.getOrDefault("height", "" + height));
        String base = (String) attributes.getOrDefault("codebase", ".");
        codeBase = new URL(documentBase, base.endsWith("/") ? base : base + "/");
        Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
        while (param.find()) {
            Hashtable pair = attributes(param.group(1));
            if (pair.get("name") != null && pair.get("value") != null) {
                params.put(((String) pair.get("name")).toLowerCase(), pair.get("value"));
            }
        }
    }

    static Hashtable attributes(String text) {
        Hashtable result = new Hashtable();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            result.put(m.group(1).toLowerCase(), value);
        }
        return result;
    }

    /** shows the frame, adds the applet, then runs init() and start() */
    public Applet open() throws Exception {
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(code);
        frame.addWindowListener(this);
        frame.add(applet);
        frame.setVisible(true);
        frame.setSize(width + frame.getInsets().left + frame.getInsets().right, height + frame.getInsets().top + frame.getInsets().bottom);
        applet.init();
        frame.validate();
        applet.start();
        return applet;
    }

    public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public static void main(String[] args) throws Exception {
        new AppletViewer(new File(args[0])).open();
    }

    /**
     * Unlike a browser's AppletStub, which reports active only between start() and stop(), this
     * gives true as soon as the frame is shown, so it is already true during init() and still true
     * during the stop() call in windowClosing.
     */
    public boolean isActive() {
        return frame != null && frame.isDisplayable();
    }
    public URL getDocumentBase() {
        return documentBase;
    }
    public URL getCodeBase() {
        return codeBase;
    }
    public String getParameter(String name) {
        return (String) params.get(name.toLowerCase());
    }
    public AppletContext getAppletContext() {
        return this;
    }
    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    /**
     * Gives null for every URL, whereas a browser's AppletContext loads an audio clip from it.
     */
    public AudioClip getAudioClip(URL url) {
        return null;
    }
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }
    /**
     * Ignores the name and returns the one applet, where a browser's AppletContext looks the
     * applet up by its NAME attribute and gives null when none matches.
     */
    public Applet getApplet(String name) {
        return applet;
    }
    public Enumeration getApplets() {
        Vector applets = new Vector();
        applets.addElement(applet);
        return applets.elements();
    }
    public void showDocument(URL url) {
        showDocument(url, "_self");
    }
    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }
    public void showStatus(String status) {
        if (status != null && !status.equals("")) {
            System.out.println("status: " + status);
        }
    }
    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }
    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }
    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }
}
