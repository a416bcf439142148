/*
 * Shared base for the FTP applets: it turns applet parameters into settings, points JVM proxy
 * properties at configured or detected proxies, and probes the JVM vendor, version and operating
 * system. It verifies license keys against MD5 checksums of the code base host, loads localized
 * messages with an English fallback, and offers helpers for images, page navigation, form posts,
 * colors and common path prefixes. Subclasses supply the display, dialog, redirect and mode
 * methods declared abstract here. Several methods share fields: loadSettings sets debug and
 * logUrl, which loadImage, the language loaders and sendLogs read, so calling it first gives them
 * the configured values. loadLanguage fills messages and then has loadDefaultLanguage copy in any
 * English keys still missing.
 */
package unlimited.ftp;

import com.ms.util.SystemVersionManager;

import unlimited.security.KeyDecoder;
import unlimited.security.Md5Digest;
import unlimited.jpeg.dmg.ProgressDialog;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;


public abstract class FtpAppletBase extends Applet implements FtpDisplay,Observer {

    String serverHost;
    int serverPort;
    String remoteDir;
    String localDir;
    
    /**
     * Absolute base URL built by loadServerLocation from the SerfoLocation parameter; it stays
     * empty when the parameter is absent or empty.
     */
    String serverLocation="";
    /**
     * Holds 0, 1 or 2 for the useSerfo values false, true and auto (any letter case); any other
     * value leaves the field unchanged.
     */
    int serfoMode=0;
    boolean autoSerfo=false;
    boolean passiveMode;
    /**
     * IP of the code base host, resolved by checkLicense only while this is empty, so a failed
     * lookup is tried again on the next call.
     */
    String hostAddress="";
    /**
     * Host name of the code base, recorded again by each checkLicense call.
     */
    String domain="";
    String password="";
    String userName="";
    /**
     * Set by loadSettings from DEBUG; turns on the progress messages in loadImage and in the
     * language loaders.
     */
    boolean debug=false;
    /**
     * Target of sendLogs; an empty value disables sending. A relative value is rewritten in place
     * to an absolute one on the first send.
     */
    String logUrl="";
    boolean showServerName=true;
    Hashtable pendingTable=new Hashtable();
    /**
     * Message texts: loadLanguage loads the chosen language into this table, loadDefaultLanguage
     * adds English values for keys it still lacks, and getMessages hands out this same object.
     */
    Properties messages=new Properties();
    /**
     * Threshold used by showMsVmError: a build increment below it opens the errIEWinVM page.
     */
    int minBuildIncrement=3193;
    /**
     * Set by configureProxy from autodetectproxy; when true the explicit proxy parameters are not
     * read at all.
     */
    boolean autoDetectProxyEnabled = false;
    /**
     * These flags come either from the socksproxy and ftpproxy parameters or from autoDetectProxy;
     * the host and port strings below come from the matching parameters or system properties.
     */
    boolean socksProxy = false;
    boolean ftpProxy = false;
    String socksHost = null;
    String socksPort = null;
    String ftpHost = null;
    String ftpPort = null;
    boolean showTotalProgress=false;
    
    /**
     * The initializers on the retry fields and the settings below hold only until loadSettings
     * runs, which applies its own defaults: maxRetries becomes 1, retryWaitMs 3000 and
     * showTotalProgress true when the parameters are absent.
     */
    int maxRetries=5;
    long retryWaitMs=5000;
    /**
     * Trimmed, non-blank, non-comment lines collected by loadAds in file order; a repeated call
     * appends the lines again.
     */
    Vector adLines=new Vector();
    boolean showRateAndTime=false;
    int uploadMultiplier=2;
    long appeDelay=4;
    boolean checkSize=false;
    
    /**
     * Reads the ad list line by line from a fixed HTTP address into adLines. Any failure, such as
     * an unreachable host, is printed and ends the reading; lines added before the failure stay in
     * the vector.
     */
    public void loadAds(){
        try{
            
            if(!isJavaAbove13() && !isAppleVendor()){
            }
            String adsConfigURL = "http://ads.example/ads/ads.txt";
            URL url = new URL(adsConfigURL);
            URLConnection connection = url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine = "";
            while ((inputLine = in.readLine()) != null) {
                String tempLine = inputLine.trim();
                
                // skip commented-out and blank lines
                if(tempLine.startsWith("#") || tempLine.equals("")){
                    continue;
                }
                
                adLines.addElement(tempLine);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * shiftWithKey   Obfuscate a string with the given key
     *
     */
    public static String shiftWithKey(String str,String key){
        // An empty key returns the input unchanged, which also keeps the modulo below from
        // dividing by zero.
        if(key.equals("")){
            return str;
        }
        
        char[] keyChars=key.toCharArray();
        char[] charArray=str.toCharArray();
        
        for(int x=0;x<charArray.length;x++){
            // The key repeats cyclically: with key "ab", characters 0, 2, 4 use 'a' and characters
            // 1, 3, 5 use 'b'.
            int keyInt=(int)keyChars[x%keyChars.length];
            int currentInt=(int)charArray[x];
            int newInt=currentInt+keyInt;

            //handle invalid characters
            while(newInt<=32 || newInt>126 || newInt==34 || newInt==39){
                // Each wrap moves the value by 94, the size of the range 33 to 126, and a result
                // of 34 or 39 gets the key added again and is checked once more. Example: key 'A'
                // (65) on 'a' (97) gives 162, above 126, so 162 - 94 = 68, which is 'D'.
                if(newInt<=32){
                    int difference=32-newInt;
                    newInt=126-difference;
                } else if(newInt>126){
                    newInt=newInt-94;
                } else{
                    newInt=newInt+keyInt;
                }
            }
            // Every output character therefore lies between 33 and 126 and is neither a double
            // quote nor an apostrophe.
            charArray[x]=(char)newInt;
        }
        
        String result=new String(charArray);
        return result;
    }

    public void destroy(){
        System.gc();
        super.destroy();
    }
    
    /**
     * Replaces each character through a fixed table covering printable ASCII; space, double quote,
     * apostrophe and any character not listed keep their value. unshiftWithKey calls this when its
     * key is empty, and an empty input returns an empty string.
     */
    public static String substituteChars(String str){
        String result="";
        for(int x=0;x<str.length();x++){
            char currentChar=str.charAt(x);
            char newChar=currentChar;
            switch(str.charAt(x)){
                case '!':
                    newChar = '?';
                    break;
                case '#':
                    newChar = '<';
                    break;
                case '$':
                    newChar = '/';
                    break;
                case '%':
                    newChar = '.';
                    break;
                case '&':
                    newChar = ':';
                    break;
                case '(':
                    newChar = '|';
                    break;
                case ')':
                    newChar = ']';
                    break;
                case '*':
                    newChar = ';';
                    break;
                case '+':
                    newChar = '=';
                    break;
                case ',':
                    newChar = '`';
                    break;
                case '-':
                    newChar = '}';
                    break;
                case '.':
                    newChar = '@';
                    break;
                case '/':
                    newChar = '$';
                    break;
                case '0':
                    newChar = 'D';
                    break;
                case '1':
                    newChar = 'B';
                    break;
                case '2':
                    newChar = 'O';
                    break;
                case '3':
                    newChar = '1';
                    break;
                case '4':
                    newChar = 'c';
                    break;
                case '5':
                    newChar = 'I';
                    break;
                case '6':
                    newChar = 'm';
                    break;
                case '7':
                    newChar = 'Z';
                    break;
                case '8':
                    newChar = 'J';
                    break;
                case '9':
                    newChar = 'W';
                    break;
                case ':':
                    newChar = '^';
                    break;
                case ';':
                    newChar = '%';
                    break;
                case '<':
                    newChar = '~';
                    break;
                case '=':
                    newChar = '-';
                    break;
                case '>':
                    newChar = '!';
                    break;
                case '?':
                    newChar = '#';
                    break;
                case '@':
                    newChar = '>';
                    break;
                case 'A':
                    newChar = 'd';
                    break;
                case 'B':
                    newChar = 'C';
                    break;
                case 'C':
                    newChar = 'q';
                    break;
                case 'D':
                    newChar = 'E';
                    break;
                case 'E':
                    newChar = 'G';
                    break;
                case 'F':
                    newChar = 'p';
                    break;
                case 'G':
                    newChar = '0';
                    break;
                case 'H':
                    newChar = '2';
                    break;
                case 'I':
                    newChar = 'v';
                    break;
                case 'J':
                    newChar = 'g';
                    break;
                case 'K':
                    newChar = 'o';
                    break;
                case 'L':
                    newChar = 'u';
                    break;
                case 'M':
                    newChar = '8';
                    break;
                case 'N':
                    newChar = 'h';
                    break;
                case 'O':
                    newChar = 'f';
                    break;
                case 'P':
                    newChar = 'i';
                    break;
                case 'Q':
                    newChar = 'Y';
                    break;
                case 'R':
                    newChar = 'a';
                    break;
                case 'S':
                    newChar = 'Q';
                    break;
                case 'T':
                    newChar = 'z';
                    break;
                case 'U':
                    newChar = 'M';
                    break;
                case 'V':
                    newChar = 'x';
                    break;
                case 'W':
                    newChar = 'H';
                    break;
                case 'X':
                    newChar = 'b';
                    break;
                case 'Y':
                    newChar = '7';
                    break;
                case 'Z':
                    newChar = 'r';
                    break;
                case '['://left square bracket
                    newChar = '+';
                    break;
                case '\\':
                    newChar = '&';
                    break;
                case ']':
                    newChar = ')';
                    break;
                case '^':
                    newChar = ',';
                    break;
                case '_':
                    newChar = '\\';
                    break;
                case '`'://backtick
                    newChar = '[';
                    break;
                case 'a':
                    newChar = 'L';
                    break;
                case 'b':
                    newChar = 's';
                    break;
                case 'c':
                    newChar = 'y';
                    break;
                case 'd':
                    newChar = 'j';
                    break;
                case 'e':
                    newChar = 'P';
                    break;
                case 'f':
                    newChar = 'w';
                    break;
                case 'g':
                    newChar = 'n';
                    break;
                case 'h':
                    newChar = 'X';
                    break;
                case 'i':
                    newChar = 'l';
                    break;
                case 'j':
                    newChar = 'R';
                    break;
                case 'k':
                    newChar = 't';
                    break;
                case 'l':
                    newChar = '6';
                    break;
                case 'm':
                    newChar = 'V';
                    break;
                case 'n':
                    newChar = '5';
                    break;
                case 'o':
                    newChar = 'k';
                    break;
                case 'p':
                    newChar = 'e';
                    break;
                case 'q':
                    newChar = '9';
                    break;
                case 'r':
                    newChar = 'S';
                    break;
                case 's':
                    newChar = 'F';
                    break;
                case 't':
                    newChar = 'U';
                    break;
                case 'u':
                    newChar = 'N';
                    break;
                case 'v':
                    newChar = 'T';
                    break;
                case 'w':
                    newChar = '4';
                    break;
                case 'x':
                    newChar = 'K';
                    break;
                case 'y':
                    newChar = 'A';
                    break;
                case 'z':
                    newChar = '3';
                    break;
                case '{':
                    newChar = '_';
                    break;
                case '|':
                    newChar = '*';
                    break;
                case '}':
                    newChar = '(';
                    break;
                case '~':
                    newChar = '{';
                    break;
                default:
                    break;
            }
            // Splices the new character into position x; the length does not change, so positions
            // after x still hold their unmapped characters when the loop reaches them and each
            // character is mapped once. Rebuilding the string for every character makes the cost
            // grow with the square of the length.
            str=str.substring(0,x)+new String(newChar+"")+str.substring(x+1);
        }
        result=str;
        return result;
    }
    
    /**
     *	Reverses shiftWithKey by decrementing each character with the key.
     *		Results outside the printable range, or equal to " or ', are wrapped
     *		and decremented again until they are valid.
     *		With an empty key the fixed character substitution is applied instead.
     */
    public static String unshiftWithKey(String str,String key){
        // The empty key case returns here, before the modulo below, which would divide by zero
        // with no key characters.
        if(key.equals("")){
            return substituteChars(str);
        }
        char[] keyChars=key.toCharArray();
        char[] charArray=str.toCharArray();
        for(int x=0;x<charArray.length;x++){
            int keyInt=(int)keyChars[x%keyChars.length];
            int currentInt=(int)charArray[x];
            // Example: key 'A' (65) on 'D' (68) gives 3, which is 32 or less, so the wrap below
            // yields 126 - (32 - 3) = 97, 'a', the character shiftWithKey turned into 'D' in its
            // own example.
            int newInt=currentInt-keyInt;
            
            //handle invalid characters
            while(newInt<=32 || newInt>126 || newInt==34 || newInt==39){
                if(newInt<=32){
                    int difference=32-newInt;
                    newInt=126-difference;
                } else if(newInt>126){
                    // A value above 126 needs an input character beyond 126 plus the key; it comes
                    // down by 94 as in shiftWithKey.
                    newInt=newInt-94;
                } else{
                    // A result of 34 or 39 is moved down by the key once more and checked again.
                    newInt=newInt-keyInt;
                }
            }
            charArray[x]=(char)newInt;
        }
        
        String result=new String(charArray);
        return result;
    }
    
    public void loadServerLocation(){
        serverLocation=getParamOrDefault("SerfoLocation","");
        
        // if URL is not a fully qualified URL, make it so
        if(!serverLocation.equals("")){
            if(serverLocation.startsWith("http")==false && serverLocation.startsWith("https")==false){
                URL cb=getCodeBase();
                int port=cb.getPort();
                // getPort returns -1 when the code base URL names no port, so the port part is
                // left out and the protocol default applies.
                if(port!=-1){
                    serverLocation=cb.getProtocol()+"://"+cb.getHost()+":"+port+serverLocation;
                } else {
                    serverLocation=cb.getProtocol()+"://"+cb.getHost()+serverLocation;
                }
            }
        }
        // The local variable shares the field's name, so the field is written through this.
        String serfoMode=getParamOrDefault("useSerfo","false");
        if(serfoMode.equalsIgnoreCase("true")){
            this.serfoMode=1;
        } else if(serfoMode.equalsIgnoreCase("false")){
            this.serfoMode=0;
        } else if(serfoMode.equalsIgnoreCase("auto")){
            // Auto mode also sets autoSerfo; nothing in this method clears it, so it stays true on
            // later calls.
            this.serfoMode=2;
            autoSerfo=true;
        }
    }
    
    /**
     * Decides the proxy from applet parameters, each compared to exactly "true" with matching
     * case. Auto-detection replaces the explicit parameters; otherwise SOCKS takes precedence over
     * an FTP proxy when both are enabled.
     */
    public void configureProxy() {

        if (getParamOrDefault("autodetectproxy", "false").equals("true"))
            autoDetectProxyEnabled = true;
        else
            autoDetectProxyEnabled = false;
        
        if (autoDetectProxyEnabled) {
            autoDetectProxy();
        } else {
            if (getParamOrDefault("socksproxy", "false").equals("true"))
                socksProxy = true;
            else
                socksProxy = false;
            if (getParamOrDefault("ftpproxy", "false").equals("true"))
                ftpProxy = true;
            else
                ftpProxy = false;
            if (socksProxy) {
                socksHost = getParamOrDefault("socksProxyHost", null);
                // The SOCKS port defaults to 1080 but the host has no default, so a missing
                // socksProxyHost leaves SOCKS unconfigured apart from the flag.
                socksPort = getParamOrDefault("socksProxyPort", "1080");
                if (socksHost != null) {
                    // socksProxyHost and socksProxyPort are the system properties read by the
                    // java.net socket code, so later socket connections anywhere in this JVM go
                    // through the proxy, not only this applet's.
                    System.getProperties().put("socksProxyHost", socksHost);
                    System.getProperties().put("socksProxyPort", socksPort);
                    System.getProperties().put("socksProxySet", "true");
                    System.out.println("Using SOCKS proxy");
                    System.out.println("socksProxyHost: " + socksHost);
                    System.out.println("socksProxyPort: " + socksPort);
                    // The subclass hook runs only on this path, after the properties are in place;
                    // auto-detection and the FTP proxy path do not call it.
                    onProxyConfigured();
                } else {
                    System.out.println("You must enter the SOCKS proxy server and port");
                }
            } else if (ftpProxy) {
                // FTP proxy settings are only stored in fields and printed; unlike SOCKS, no
                // system property is set here.
                ftpHost = getParamOrDefault("ftpProxyHost",null);
                ftpPort = getParamOrDefault("ftpProxyPort",null);
                
                if (ftpHost == null || ftpPort == null) {
                    System.out.println("You must enter the FTP proxy server and port");
                } else {
                    System.out.println("Using FTP proxy");
                    System.out.println("ftpProxyHost: " + ftpHost);
                    System.out.println("ftpProxyPort: " + ftpPort);
                }
            }
            
        }
    }
    
    /**
     * Empty hook for subclasses, called once SOCKS properties have been set from applet
     * parameters.
     */
    protected void onProxyConfigured() {
        
    }
    
    public void autoDetectProxy() {
        System.out.println("Auto-detecting proxy settings...");
        
        // Detection means reading proxy properties already present in the JVM; nothing is probed
        // on the network.
        socksHost = System.getProperties().getProperty("socksProxyHost");
        socksPort = System.getProperties().getProperty("socksProxyPort");
        ftpHost = System.getProperties().getProperty("ftpProxyHost");
        ftpPort = System.getProperties().getProperty("ftpProxyPort");
        
        // SOCKS wins when both pairs are present, and each pair needs both its host and its port.
        if (socksHost != null && socksPort != null ) {
            System.out.println("Detected SOCKS proxy");
            System.out.println("socksProxyHost: " + socksHost);
            System.out.println("socksProxyPort: " + socksPort);
            socksProxy = true;
            System.getProperties().put("socksProxySet", "true");
        } else if (ftpHost != null && ftpPort != null) {
            System.out.println("Detected FTP proxy");
            System.out.println("ftpProxyHost: " + ftpHost);
            System.out.println("ftpProxyPort: " + ftpPort);
            ftpProxy = true;
        } else {
            // The flags are not reset here, so values set by an earlier call stay in effect.
            System.out.println("No proxy settings detected.");
        }
        
    }
    /** get the Operating System information */
    public String getOsInfo(){
        // Joins name, version and architecture with single spaces, for example "Linux 2.6.9 i386".
        return System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch");
    }
    
    /** return true if the OS is Windows */
    public boolean isWindows(){
        // Case-insensitive substring match on the whole joined string.
        return getOsInfo().toLowerCase().indexOf("windows")!=-1;
    }
    
    /** return true if the Java Virtual Machine is one from Apple */
    public boolean isAppleJvm(){
        return isAppleVendor();
    }
    
    /** return true if the JVM is from Apple, and the OS is NOT Mac OS X */
    public boolean isAppleNonOsx(){
        return !isMacOsX() && isAppleJvm();
    }
    
    /** return true if the Operating System is Mac OS X */
    public boolean isMacOsX(){
        // Needs both the vendor test and the text "OS X" in the joined OS string, matched with
        // case.
        return isAppleJvm() && getOsInfo().indexOf("OS X")!=-1;
    }
    
    /** return true if MacOS X and version is 10.2 or later */
    public boolean isMacOsX102OrLater(){
        // String.compareTo works character by character, so "10.2.8" is above "10.2.0" at the last
        // character and "10.1.5" is below it at the fourth.
        return isMacOsX() && System.getProperty("os.version").compareTo("10.2.0")>=0;
    }
    
    /** return true if MacOS X and version is 10.1 or later */
    public boolean isMacOsX101OrLater(){
        return isMacOsX() && System.getProperty("os.version").compareTo("10.1.0")>=0;
    }
    
    /** return true if the Java Virtual Machine comes from Apple or Macintosh */
    public boolean isAppleVendor(){
        // Substring match on java.vendor; the other vendor tests below work the same way.
        return System.getProperty("java.vendor").indexOf("Apple")!=-1;
    }
    
    /** get the 'Macintosh Runtime for Java' version */
    public String getMrjVersion(){
        return System.getProperty("mrj.version");
    }
    
    /** returns true if the Java Virtual Machine is one from SUN Microsystems */
    public boolean isSunJvm(){
        return System.getProperty("java.vendor").indexOf("Sun")!=-1;
    }
    
    /** returns true if the Java Virtual Machine is a Sun or Mac OS X 10.2+ one newer than 1.3 */
    public boolean isJavaAbove13(){
        // The version tests compare strings, so "1.3.1" counts as above "1.3" (same prefix, longer
        // string) while "1.3" itself does not.
        return (isSunOrMsJavaAbove13() || isSunOrMsJavaAbove14() || isSunOrMsJavaAbove15());
    }
    
    /** returns true if the Java Virtual Machine is from Sun or runs on Mac OS X 10.2+, and is newer than 1.3 */
    public boolean isSunOrMsJavaAbove13(){
        // The vendor or OS test comes first; any other JVM returns false whatever its version.
        return ((isSunJvm() || isMacOsX102OrLater()) && getJavaVersion().compareTo("1.3")>0);
    }
    
    /** returns true if the Java Virtual Machine is from Sun or runs on Mac OS X 10.2+, and is newer than 1.4 */
    public boolean isSunOrMsJavaAbove14(){
        return ((isSunJvm() || isMacOsX102OrLater()) && getJavaVersion().compareTo("1.4")>0);
    }
    
    public boolean isSunOrMsJavaAbove15(){
        // Same test against "1.5": "1.5.0_06" is above it, "1.5" is not.
        return ((isSunJvm() || isMacOsX102OrLater()) && getJavaVersion().compareTo("1.5")>0);
    }
    
    /** get the version of Java */
    public String getJavaVersion(){
        return System.getProperty("java.version");
    }
    
    /** returns true if the Java Virtual Machine is one from Netscape Communications */
    public boolean isNetscape(){
        return System.getProperty("java.vendor").indexOf("Netscape")!=-1;
    }
    
    /** returns true if the Microsoft Internet Explorer VM is being used */
    public boolean isMicrosoftJvm(){
        return System.getProperty("java.vendor").indexOf("Microsoft")!=-1;
    }
    
    /**
     * Reads the error page from errIEWinVM and opens it in a new window when the build increment
     * is below minBuildIncrement.
     */
    public void showMsVmError(){
        String vmErrorUrl=getParamOrDefault("errIEWinVM","");
        
        // On a JVM without com.ms.util.SystemVersionManager the increment is "0", below the
        // threshold, so the page opens there too unless errIEWinVM is empty, in which case
        // showDocument2 returns false without navigating. A non-numeric increment makes parseInt
        // throw NumberFormatException out of this method.
        if(Integer.parseInt(getMsVmBuildIncrement())<minBuildIncrement){
            showDocument2(vmErrorUrl,"_blank");
        }
    }
    
    /** print system information about total memory and free memory */
    public void printMemoryUsage(){
        // Both values are in bytes, as reported by Runtime.
        System.out.println("Total memory: "+Runtime.getRuntime().totalMemory());
        System.out.println("Free memory: "+Runtime.getRuntime().freeMemory());
    }
    
    /** used to verify the license key
     * @param checkPW the applet password mixed into every checksum
     */
    public boolean checkLicense(String checkPW){
        //get and record the domain
        domain=getCodeBase().getHost();
        
        //get IP address
        if(hostAddress.equals("")){
            // getByName performs a DNS lookup; the check above keeps later calls from repeating it
            // once it has succeeded.
            try{
                hostAddress=InetAddress.getByName(domain).getHostAddress();
            } catch(Exception e){
                //ignore, the IP stays unknown
            }
        }
        
        // Validation order: the plain KEY parameter first, then KEY1, KEY2 and so on until one is
        // missing. The first key whose checksum and date pass returns true, while a key with an
        // out-of-range date field returns false at once, so no later key is tried.
        System.out.println("Running on domain: " + domain);
        System.out.println("Running on IP: " + hostAddress);
        //build a table of checksums of the IP and of every domain suffix, in case they used a wildcard key
        Hashtable regHosts=new Hashtable();
        
        //include checksum of the IP
        Md5Digest digest3 = new Md5Digest();
        // Each table entry is the 32-character hex MD5 of a host string followed by checkPW; the
        // table serves as a set, every key mapping to itself.
        byte[] rawChecksum3 = new byte[16];
        // The byte count passed is the String length, which matches getBytes only for single-byte
        // text such as an ASCII host name.
        digest3.update(hostAddress.getBytes(),0,hostAddress.length());
        digest3.update(checkPW.getBytes(),0,checkPW.length());//mix in the applet password
        String checksumIP3 = Md5Digest.toHex(digest3.digest());
        regHosts.put(checksumIP3,checksumIP3);
        
        
        //include checksum of the domain
        StringTokenizer st=new StringTokenizer(domain,".");
        //build a vector of domains for which to check
        Vector domainVector=new Vector();
        // Reversing the labels lets the loop below build suffixes from the top-level label down.
        while(st.hasMoreTokens()){
            //add to start of vector
            domainVector.insertElementAt(st.nextToken(), 0);
        }
        String accumulator="";
        for(int i=0; i<domainVector.size(); i++){
            // Trace for "ftp.example.com": the vector is com, example, ftp, and accumulator
            // becomes "com", then "example.com", then "ftp.example.com", each hashed, so a key
            // made for example.com also matches its subdomains. Leading-dot forms such as ".com"
            // exist between steps but are never hashed.
            accumulator=domainVector.elementAt(i)+accumulator;
            
            Md5Digest digest4 = new Md5Digest();
            byte[] rawChecksum4 = new byte[16];
            digest4.update(accumulator.getBytes(),0,accumulator.length());//... from the domain suffix
            digest4.update(checkPW.getBytes(),0,checkPW.length());//mix in the applet password
            String checksumDomain4 = Md5Digest.toHex(digest4.digest());
            regHosts.put(checksumDomain4,checksumDomain4);
            // The dot is prepended after hashing so that the next label joins as label.suffix.
            accumulator="."+accumulator;
        }
        
        
        // Captured once, so every key below is compared against the same moment.
        Calendar today=Calendar.getInstance();
        
        //check the KEY parameter
        String checkKey=getParamOrDefault("KEY","");
        // Only a 38-character KEY is examined; any other length goes straight to the numbered
        // keys. The decoded text is read as fixed fields: characters 0-2 day of month, 2-18 first
        // checksum half, 18-20 year, 20-36 second checksum half, 36-38 month.
        if(checkKey.length()==38){
            // Uppercasing first makes lowercase entries decode the same as uppercase ones.
            String decodedKey=KeyDecoder.decode(checkKey.toUpperCase());
            
            //extract the embedded data
            String embeddedH=decodedKey.substring(0,2);
            String checksum=decodedKey.substring(2,18);
            String embeddedY=decodedKey.substring(18,20);
            String expirationCheck=decodedKey.substring(20,36);
            String embeddedM=decodedKey.substring(36,38);
            // Each date field is two hex digits divided by 8 with integer division, so the low
            // three bits are dropped. Example: day "50" is 80/8 = 10, month "60" is 96/8 - 1 = 11
            // (December, as Calendar months start at 0), year "A0" is 160/8 + 2000 = 2020. Non-hex
            // text makes parseInt throw NumberFormatException out of checkLicense.
            int hour=Integer.parseInt(embeddedH, 16)/8;
            int month=(Integer.parseInt(embeddedM,16)/8)-1;
            int year=(Integer.parseInt(embeddedY,16)/8)+2000;
            
            //verify strict format
            if(hour>31) return false;
            // A rejected field ends the whole check with false, even though a numbered key might
            // still pass.
            if(month>11) return false;
            if(year>2030) return false;
            
            //check the embedded expiration date
            Calendar keyExpiration = Calendar.getInstance();
            // The fields are set on a calendar holding the current time, then the clock part
            // becomes 23:59:59, so the key stays valid through its whole last day; milliseconds
            // keep their current value.
            keyExpiration.set(Calendar.DAY_OF_MONTH,hour);
            keyExpiration.set(Calendar.MONTH,month);
            keyExpiration.set(Calendar.YEAR,year);
            
            keyExpiration.set(Calendar.HOUR_OF_DAY, 23);
            keyExpiration.set(Calendar.MINUTE, 59);
            keyExpiration.set(Calendar.SECOND, 59);
            
            //verify embedded checksum matches domain or IP
            if(regHosts.containsKey(checksum+expirationCheck)){
                //verify time is not past expiration date
                if(today.getTime().getTime()<keyExpiration.getTime().getTime()){
                    //check if it is about to expire
                    int expireInDays=(keyExpiration.get(Calendar.DAY_OF_YEAR)-today.get(Calendar.DAY_OF_YEAR));
                    // The warning uses the day-of-year difference and needs the same year: a key
                    // ending on day 344 checked on day 324 reports 20 days, while one expiring
                    // early in the next year gives no warning.
                    if(expireInDays<=30&&expireInDays>=1&&keyExpiration.get(Calendar.YEAR)==today.get(Calendar.YEAR)){
                        System.out.println(
                                "The key \""+checkKey+"\" will expire in "+
                                expireInDays+" days.  "+
                                "Please contact licenses@vendor.example to renew your key.");
                    }        
                    
                    System.out.println("Key: "+checkKey+" valid");
                    // Success ends the search, so numbered KEY parameters are not read.
                    return true;
                }else{
                    System.out.println("Key: "+checkKey+" not valid past "+keyExpiration.getTime()+".");
                }
            } else {
                System.out.println("Key: "+checkKey+" not valid for your domain or IP");
            }
        }
        
        //check the numbered KEY1, KEY2, ... parameters
        int c=1;
        // Uses getParameter directly: an empty KEYn is not null, matches neither key length and is
        // skipped, so the loop moves on to the next number.
        while((checkKey=getParameter("KEY"+c))!=null){
            if(checkKey.length()==38){
                // Same field layout and checks as the KEY parameter above, with the parameter
                // number in each message.
                String decodedKey=KeyDecoder.decode(checkKey.toUpperCase());
                
                //extract the embedded data
                String embeddedH=decodedKey.substring(0,2);
                String checksum=decodedKey.substring(2,18);
                String embeddedY=decodedKey.substring(18,20);
                String expirationCheck=decodedKey.substring(20,36);
                String embeddedM=decodedKey.substring(36,38);
                int hour=Integer.parseInt(embeddedH, 16)/8;
                int month=(Integer.parseInt(embeddedM,16)/8)-1;
                int year=(Integer.parseInt(embeddedY,16)/8)+2000;
                
                //verify strict format
                if(hour>31) return false;
                if(month>11) return false;
                if(year>2030) return false;
                
                //check the embedded expiration date
                Calendar keyExpiration = Calendar.getInstance();
                keyExpiration.set(Calendar.DAY_OF_MONTH,hour);
                keyExpiration.set(Calendar.MONTH,month);
                keyExpiration.set(Calendar.YEAR,year);
                
                keyExpiration.set(Calendar.HOUR_OF_DAY, 23);
                keyExpiration.set(Calendar.MINUTE, 59);
                keyExpiration.set(Calendar.SECOND, 59);
                
                //verify embedded checksum matches domain or IP
                if(regHosts.containsKey(checksum+expirationCheck)){
                    //verify time is not past expiration date
                    if(today.getTime().getTime()<keyExpiration.getTime().getTime()){
                        //check if it is about to expire
                        int expireInDays=(keyExpiration.get(Calendar.DAY_OF_YEAR)-today.get(Calendar.DAY_OF_YEAR));
                        if(expireInDays<=30&&expireInDays>=1&&keyExpiration.get(Calendar.YEAR)==today.get(Calendar.YEAR)){
                            System.out.println(
                                    "The key \""+checkKey+"\" will expire in "+
                                    expireInDays+" days.  "+
                                    "Please contact licenses@vendor.example to renew your key.");
                        }
                        
                        System.out.println("Key"+c+": "+checkKey+" valid");
                        //valid
                        return true;
                    }else{
                        System.out.println("Key"+c+": "+checkKey+" not valid past "+keyExpiration.getTime()+".");
                    }
                }else{
                    System.out.println("Key"+c+": "+checkKey+" not valid for your domain or IP");
                }
            } else if(checkKey.length()==44){
                //try as a master key
                String masterNum=checkKey.substring(0,6);
                // A 44-character key is a six-character master number followed by a 38-character
                // key. Its checksum is the MD5 of "master" + number + checkPW, for example
                // "master000123" followed by checkPW, so it does not depend on the domain or IP.
                String embeddedKeyString="master"+masterNum;
                String embeddedKey=checkKey.substring(6);
                //verify the embedded key
                String decodedKey=KeyDecoder.decode(embeddedKey.toUpperCase());
                
                //extract the embedded data
                String embeddedH=decodedKey.substring(0,2);
                String checksum=decodedKey.substring(2,18);
                String embeddedY=decodedKey.substring(18,20);
                String expirationCheck=decodedKey.substring(20,36);
                String embeddedM=decodedKey.substring(36,38);
                int hour=Integer.parseInt(embeddedH, 16)/8;
                int month=(Integer.parseInt(embeddedM,16)/8)-1;
                int year=(Integer.parseInt(embeddedY,16)/8)+2000;
                
                //verify strict format
                if(hour>31) return false;
                if(month>11) return false;
                if(year>2030) return false;
                
                //check the embedded expiration date
                Calendar keyExpiration = Calendar.getInstance();
                keyExpiration.set(Calendar.DAY_OF_MONTH,hour);
                keyExpiration.set(Calendar.MONTH,month);
                keyExpiration.set(Calendar.YEAR,year);
                
                keyExpiration.set(Calendar.HOUR_OF_DAY, 23);
                keyExpiration.set(Calendar.MINUTE, 59);
                keyExpiration.set(Calendar.SECOND, 59);
                
                // The two decoded checksum halves rejoined form the 32-character hex digest to
                // compare.
                String expect=checksum+expirationCheck;
                
                Md5Digest digest = new Md5Digest();
                byte[] rawChecksum = new byte[16];
                digest.update(embeddedKeyString.getBytes(),0,embeddedKeyString.length());
                digest.update(checkPW.getBytes(),0,checkPW.length());//mix in the applet password
                // The comparison uses equals, so the decoded text must match the output of
                // Md5Digest.toHex exactly, including letter case.
                String checksumEmbedded = Md5Digest.toHex(digest.digest());
                
                //verify embedded checksum matches the master key number
                if(expect.equals(checksumEmbedded)){
                    //verify time is not past expiration date
                    if(today.getTime().getTime()<keyExpiration.getTime().getTime()){
                        //check if it is about to expire
                        int expireInDays=(keyExpiration.get(Calendar.DAY_OF_YEAR)-today.get(Calendar.DAY_OF_YEAR));
                        if(expireInDays<=30&&expireInDays>=1&&keyExpiration.get(Calendar.YEAR)==today.get(Calendar.YEAR)){
                            System.out.println(
                                    "The key \""+embeddedKey+"\" will expire in "+
                                    expireInDays+" days.  "+
                                    "Please contact licenses@vendor.example to renew your key.");
                        }
                        
                        System.out.println("Key"+c+": "+embeddedKey+" valid");
                        //valid
                        return true;
                    }else{
                        System.out.println("Key"+c+": "+embeddedKey+" not valid past "+keyExpiration.getTime()+".");
                    }
                }else{
                    System.out.println("Key"+c+": "+embeddedKey+" not valid for your domain or IP");
                }
            }
            // Keys of any length other than 38 or 44 fall through to here and are ignored.
            c++;
        }
        // Reached when no key passed, including when neither KEY nor KEY1 exists.
        System.out.println("Invalid license key or no key present.  Contact this site's administrator.");
        return false;
    }
    
    public boolean showInSelf(String url){
        // Opens the URL in the applet's own window, replacing the current page.
        return showDocument2(url,"_self");
    }
    public boolean showDocument2(String url,String target){
        if(url.equals("")){
            return false;
        }
        try{
            if(!url.startsWith("http://")&&!url.startsWith("https://")&&!url.startsWith("file://") && !url.startsWith("javascript:")){
                //make into a fully qualified URL
                url=getCodeBase().toString()+url;
            }
            URL urlOperand=new URL(url);
            getAppletContext().showDocument(urlOperand,target);
            return true;
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Tests whether reading the user.home property is permitted; the value itself is discarded.
     */
    public boolean checkUserHome(){
        try{
            if(!isJavaAbove13() && !isAppleVendor()){
            }
            System.getProperty("user.home");
            return true;
        } catch (Exception e){
            //System.getProperty("user.home") will throw a SecurityException
            return false;
        }
    }
    
    public abstract boolean redirectSuccess();
    public abstract boolean redirectError();
    public abstract boolean redirectCancel();
    
    /** display a message to the viewer */
    public abstract void display(String s);
    /** display a message dialog to the viewer */
    public abstract void showMessageDialog(String message,String title);
    public abstract void showBusyDialog(String s);
    public abstract void showProgressDialog(ProgressDialog task);
    public abstract boolean showConfirm(String title,String message);
    public abstract int showConfirmMultiple(String title,String message);
    public abstract void hideBusyDialog();
    
    /** enumerate the root paths of the filesystem */
    public String[] listDriveRoots(){
        // Lists drive roots in letter order: A:\ first without any check, then each of B:\ to Z:\
        // for which File.exists is true.
        Vector result=new Vector();
        String[] possibleRoots=new String[]{"A:\\","B:\\","C:\\","D:\\","E:\\","F:\\","G:\\","H:\\","I:\\","J:\\","K:\\","L:\\","M:\\","N:\\","O:\\","P:\\","Q:\\","R:\\","S:\\","T:\\","U:\\","V:\\","W:\\","X:\\","Y:\\","Z:\\"};
        
        //always show a possible root  of A: so the user can browse to A:
        result.addElement(possibleRoots[0]);
        
        // Starts at 1 because A:\ was added above.
        for(int x=1;x<possibleRoots.length;x++){
            File possibleDrive=new File(possibleRoots[x]);
            if(possibleDrive.exists()){
                result.addElement(possibleRoots[x]);
            }
        }
        String[] resultArray=new String[result.size()];
        result.copyInto(resultArray);
        return resultArray;
    }
    
    /** hook that subclasses may use to restrict operations
     * @return true if the operation is allowed, false to cancel it
     */
    public boolean isAllowed(){
        // The default permits every operation; subclasses may override it.
        return true;
    }
    
    /** Load an image and wait for it to load.
     * If debug mode is on, a message will be printed
     * before loading and after loading.
     * @return the loaded image
     */
    public Image loadImage(String url){
        // Two loading paths by JVM: JVMs passing the 1.4 test get the image through a class path
        // URL, others read the resource bytes into memory and decode them. Any exception on either
        // path falls back to the same relative path under the code base.
        Image image=null;
        if(debug){
            System.out.println("loading image: "+url);
        }
        try{
            if(isSunOrMsJavaAbove14()){
                // getImage returns at once and loads in the background, so a failure to load the
                // data tends to show up during the MediaTracker wait below rather than as an
                // exception here.
                image=this.getImage(this.getClass().getResource(url));
            }else{
                //data is loaded from jar file using class loader
                InputStream inputStream=null;
                ByteArrayOutputStream out;
                inputStream = this.getClass().getResourceAsStream(url);
                // A missing resource is turned into an exception so that the code base fallback
                // runs.
                if (inputStream == null){
                    throw new IOException(url + " not found");
                }
                out = new ByteArrayOutputStream();
                int in = -1;
                while((in = inputStream.read())>=0)
                    out.write(in);
                inputStream.close();
                image=this.getToolkit().createImage(out.toByteArray());
            }
        }catch(Exception e){
            if(debug){
                System.out.println("can't find image in Jar file, getting image from URL");
            }
            //not found in Jar, try URL
            try{
                String imageUrl=getCodeBase().toString()+url;
                image=this.getImage(new URL(imageUrl));
            }catch(Exception e2){
                e2.printStackTrace();
                System.out.println("can't find image from URL: "+getCodeBase().toString()+url);
            }
        }
        if(debug){
            System.out.println("waiting for image to load");
        }
        // The tracker blocks until the image has loaded or failed; on interruption the flag is
        // restored and a possibly incomplete image is returned.
        MediaTracker tracker=new MediaTracker(this);
        tracker.addImage(image,0);
        try{
            tracker.waitForID(0);
        } catch(InterruptedException ie){
            Thread.currentThread().interrupt();
        }
        if(debug){
            System.out.println("image loaded");
        }
        return image;
    }
    
    /** get a parameter, with a default value if the parameter is null or empty string "" */
    public String getParamOrDefault(String key,String defaultVal){
        // getParameter is called up to three times; a value of only spaces is not empty and is
        // returned as it is.
        return (getParameter(key) != null && getParameter(key).compareTo("") != 0) ? getParameter(key) : defaultVal;
    }
    
    public Properties getMessages(){
        return messages;
    }
    
    /**
     * Accepts either decimal "r,g,b" such as "255,128,0" or six hex digits with an optional
     * leading # such as "#FF8000"; both give red 255, green 128, blue 0.
     */
    public Color parseColor(String s) {
        Color rgbColor = null;
        int red = 0;
        int green = 0;
        int blue = 0;
        if (s.indexOf(",") != -1) {
            StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
            // Spaces are not trimmed, so "255, 128, 0" makes parseInt throw NumberFormatException,
            // and fewer than three parts throw NoSuchElementException.
            red = Integer.parseInt(stringTokenizer.nextToken());
            green = Integer.parseInt(stringTokenizer.nextToken());
            blue = Integer.parseInt(stringTokenizer.nextToken());
        } else {
            if (s.startsWith("#")) {
                s = s.substring(1);
            }
            // Fewer than six hex characters throw StringIndexOutOfBoundsException; characters
            // after the sixth are ignored.
            red = Integer.parseInt(s.substring(0,2), 16);
            green = Integer.parseInt(s.substring(2, 4), 16);
            blue = Integer.parseInt(s.substring(4, 6), 16);
        }
        // Component values outside 0 to 255 make the Color constructor throw
        // IllegalArgumentException.
        rgbColor = new Color(red, green, blue);
        return rgbColor;
    }
    
    /** This method loads the Microsoft MS VM Utility and returns its
     * internal build number, or "0" if it is not available
     */
    public String getMsVmBuildIncrement(){
        try{
            // The message prints before the attempt, whether or not the class exists.
            System.out.println("Loaded Microsoft VM detector");
            // Loading the class by name first makes a JVM without it fail here; the catch below
            // takes Throwable because a missing class can surface as NoClassDefFoundError, an
            // Error rather than an Exception.
            Class.forName("com.ms.util.SystemVersionManager");
            return SystemVersionManager.getVMVersion().getProperty("BuildIncrement");
        } catch (Throwable t){
            //not a Microsoft VM
            return "0";
        }
    }
    /** returns the parent frame of this component, if any */
    public Frame findParentFrame(){
        // Walks up the container chain; returns null when no Frame encloses the applet.
        Container component=getParent();
        
        while(component!=null && !(component instanceof Frame)){
            component=component.getParent();
        }
        return (Frame)component;
    }
    /** return the commonParentDir of the paths within the Vector paths passed.
     * This call is required to support multiple files upload.
     */
    public String commonParentDir(Vector paths){
        /**
         * The parent of the first item is taken as the commonParentDir,
         * which is then shortened until every other item lies under it.
         */
        if(paths.size()==0){
            return "";
        }
        String commonParentDir="";
        String fileSeperator=System.getProperty("file.separator");
        // The first path must contain the separator; without one lastIndexOf is -1, substring
        // throws and a single backslash is returned.
        String firstItem=(String)paths.elementAt(0);
        try{
            commonParentDir=firstItem.substring(0,firstItem.lastIndexOf(fileSeperator));
        } catch (Exception e){
            //top level directory
            return "\\";
        }
        // Windows trace: C:\a\b\f1.txt and C:\a\c\f2.txt start from C:\a\b; the second does not
        // start with C:\a\b\, so one level is cut to C:\a, which it does start with, and C:\a is
        // returned.
        for(int x=1;x<paths.size();x++){
            String currentItem=(String)paths.elementAt(x);
            // Matching against prefix plus separator keeps C:\a from counting as the parent of
            // C:\ab\file.
            if(!currentItem.startsWith(commonParentDir+fileSeperator)){
                while(!currentItem.startsWith(commonParentDir+fileSeperator)){
                    try{
                        // When the prefix has no separator left, lastIndexOf is -1 and substring
                        // throws, which returns a single backslash on every platform.
                        commonParentDir=commonParentDir.substring(0,commonParentDir.lastIndexOf(fileSeperator));
                    } catch (Exception e){
                        //top level directory
                        return "\\";
                    }
                }
            }
            // With '/' as separator, /a/f and /b/g cut /a down to the empty string, which any path
            // starting with '/' matches; the loop stops there and the method returns an empty
            // string.
            if(commonParentDir.equals("")){
                break;
            }
        }
        // A bare Windows drive such as C: gets its backslash back, so C:\f1 and C:\d\f2 give C:\.
        if(fileSeperator.equals("\\")&&commonParentDir.length()==2){
            commonParentDir+="\\";
        }
        return commonParentDir;
    }
    /** load the applet settings from parameters */
    public void loadSettings(){
        // Booleans come from new Boolean(String), which is true only for "true" in any letter
        // case; anything else, such as "yes", gives false.
        debug=new Boolean(getParamOrDefault("DEBUG","false")).booleanValue();
        showServerName=new Boolean(getParamOrDefault("showservername","true")).booleanValue();
        showTotalProgress=new Boolean(getParamOrDefault("totalProgress","true")).booleanValue();
        logUrl=getParamOrDefault("sendLogsToURL","");
        // A non-numeric maxRetries, waitRetry, servletUploadMultiplier or appeDelay throws
        // NumberFormatException out of this method, and the settings after it keep their previous
        // values.
        maxRetries=Integer.parseInt(getParamOrDefault("maxRetries","1"));
        retryWaitMs=Long.parseLong(getParamOrDefault("waitRetry","3000"));
        showRateAndTime=new Boolean(getParamOrDefault("showRateAndTimeRemaining","true")).booleanValue();
        uploadMultiplier=Integer.parseInt(getParamOrDefault("servletUploadMultiplier","2"));
        appeDelay=(new Long(getParamOrDefault("appeDelay","4"))).longValue();
        checkSize=(new Boolean(getParamOrDefault("checksize","false"))).booleanValue();
    }
    
    /**
     * Posts data as a form body followed by CRLF and copies the response to standard output;
     * returns true only when both the send and the full read complete.
     */
    public boolean postForm(String urlString,String data){
       if(!isJavaAbove13() && !isAppleVendor()){
       }
        try{
            if(urlString==null||urlString.equals("")){
                return false;
            }
            URL url = new URL(urlString);
            URLConnection urlConnection=null;
            // When the vendor contains Apple, the connection is built by reflection from the
            // sun.net HTTP connection class and its (URL, String, int) constructor. If that fails
            // the error is printed, urlConnection stays null and the next call throws
            // NullPointerException, which ends in the false return below.
            if (isAppleVendor()) {
                try {
                    Class externalURLClass = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
                    Object[] fmtArgs = {url, url.getHost(), new Integer(url.getPort())};
                    urlConnection = (URLConnection)externalURLClass.getConstructor(new Class[]{url.getClass(), (url.getHost()).getClass(), Integer.TYPE}).newInstance(fmtArgs);
                }
                catch(Exception e){e.printStackTrace();}
            }
            else {
                urlConnection=url.openConnection();
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            DataOutputStream printOut = new DataOutputStream(urlConnection.getOutputStream());
            printOut.writeBytes(data);
            printOut.writeBytes("\r\n");
            printOut.flush();
            printOut.close();
            
            // For HTTP, asking for the input stream sends the request and reads the status; an
            // error status raises IOException, so it also leads to false.
            InputStream responseInputStream = urlConnection.getInputStream();
            BufferedInputStream responseIn = new BufferedInputStream(responseInputStream);
            int currentByte = 0;
            while ((currentByte = responseIn.read()) != -1) {
                System.out.write(currentByte);
            }
            responseIn.close();
            
            return true;
        } catch (Exception e){
            System.out.println("HTTP POST failed. "+urlString);
            return false;
        }
    }
    
    /** send logged error messages to URL
     * @return false if logging is disabled or the logs cannot be sent */
    public boolean sendLogs(String logData){
        if(logUrl.equals("")){
            return false;
        }
        // The absolute URL is stored back into logUrl, so later calls skip this step.
        if(!logUrl.startsWith("http://")&&!logUrl.startsWith("https://")&&!logUrl.startsWith("file://")){
            //make into a fully qualified URL
            logUrl=getCodeBase().toString()+logUrl;
        }
        // The whole log becomes the single form field logs: "a b&c" is sent as logs=a+b%26c. The
        // one-argument URLEncoder.encode uses the platform default charset.
        String encVals="logs="+URLEncoder.encode(logData);

        System.out.println("Sending logs to: "+logUrl);
        return postForm(logUrl,encVals);
    }
    
    private void loadDefaultLanguage(){
        if(debug){
            System.out.println("verifying language....");
        }
        // English is loaded into a separate table; a missing resource makes load throw, the
        // exception is swallowed and messages stays unchanged.
        Properties defaultLanguage = new Properties();
        String langFile = "/lang_en.txt";//default language is always English
        Object keyName;
        try{
            if(debug){
                System.out.println("loading defaults....");
            }
            // Only JVMs passing the 1.4 test but not the 1.5 test take the cached URL path; all
            // others read the resource stream.
            if(isSunOrMsJavaAbove14()&&!isSunOrMsJavaAbove15()){
                URL myURL = this.getClass().getResource(langFile);
                URLConnection urlConnection = myURL.openConnection();
                urlConnection.setUseCaches(true);
                InputStream inputStream = urlConnection.getInputStream();
                
                defaultLanguage.load(inputStream);
                inputStream.close();
            }else{
                if(debug){
                    System.out.println("attempting to load language from jar file....");
                }
                //use class loader if jar file
                InputStream inputStream = this.getClass().getResourceAsStream(langFile);
                defaultLanguage.load(inputStream);
                inputStream.close();
            }
        } catch(Exception e){
            // defaults are optional
        }
        // fill in keys missing from the selected language
        for(Enumeration e = defaultLanguage.keys();e.hasMoreElements();){
            keyName=e.nextElement();
            // Keys already loaded from the chosen language win and English fills only the gaps, so
            // a language file lacking "cancel" gets the English text for it.
            if(!messages.containsKey(keyName)){
                // if not available, use english value
                messages.put(keyName, defaultLanguage.get(keyName));
            }
        }
    }
    
    /** load the language for the message object based on the "language" parameter */
    public void loadLanguage(){
        // The file name is /lang_ followed by the language and .txt. English comes from the class
        // path except on JVMs passing the 1.5 test; every other language, and English on those
        // JVMs, comes from the code base.
        String language=getParamOrDefault("language","en");
        String langFile="/lang_"+language+".txt";
        if(debug){
            System.out.println("Loading language: "+langFile);
        }
        try{
            if(language.equals("en")){
                // newer than 1.5: load from the codebase in the handler below
                if(isSunOrMsJavaAbove15()){
                    // Throwing jumps to the handler, which loads from the code base.
                    throw new Exception();
                }
                
                if(isSunOrMsJavaAbove14()){
                    URL myURL = this.getClass().getResource(langFile);
                    URLConnection urlConnection=myURL.openConnection();
                    urlConnection.setUseCaches(true);
                    InputStream inputStream = urlConnection.getInputStream();
                    messages.load(inputStream);
                    inputStream.close();
                }else{
                    if(debug){
                        System.out.println("attempting to load language from jar file....");
                    }
                    InputStream inputStream = this.getClass().getResourceAsStream(langFile);
                    messages.load(inputStream);
                    inputStream.close();
                }
            } else{
                // If this fails, the handler tries the same code base URL once more.
                String urlString = getCodeBase().toString() + langFile;
                URL url = new URL(urlString);
                InputStream inputStream = url.openConnection().getInputStream();
                // Properties.load adds to the existing table without clearing it, so a repeated
                // call merges into the earlier texts.
                messages.load(inputStream);
                inputStream.close();
            }
            
        } catch(Exception e){
            //try language file from codebase
            try{
                if(debug){
                    System.out.println("attempting to load language from codebase....");
                }
                String urlString = getCodeBase().toString() + langFile;
                URL url = new URL(urlString);
                InputStream inputStream = url.openConnection().getInputStream();
                messages.load(inputStream);
                inputStream.close();
            } catch(Exception e2){
                // can't get language from codebase
                e2.printStackTrace();
            }
        }
        // Runs whether or not the selected file loaded, so when only that file failed, messages
        // still receives the English texts.
        loadDefaultLanguage();
    }
    
    public abstract int getMode();

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Plain flag and string reached only through the accessors above within this class.
     */
    private boolean ready;
    private String token;


    /**
     * Copies the class path resource named libName into lib/ext under java.home and loads it with
     * System.load. An existing file is deleted first so the copy is fresh; if the delete does not
     * succeed the file still exists, the copy is skipped and the old file is loaded. A missing
     * resource makes getResource return null, and the call throws NullPointerException.
     */
    public void installLib(String libName) throws Throwable {
        String path = System.getProperty("java.home")+"/lib/ext/";
        String filename = path + libName;
        System.out.println("saving lib to: "+filename);
        File pathDir = new File(path);
        File file = new File(filename);
        if(!pathDir.exists()) {
            pathDir.mkdirs();
        }
        
        if(file.exists()) {
            try {
                // File.delete reports failure by returning false rather than throwing; the catch
                // only covers exceptions such as SecurityException.
                file.delete();
            }catch(Exception e) {
            }
        }
        if(!file.exists()) {
            InputStream in = getClass().getResource("/"+libName).openStream();
            FileOutputStream out = new FileOutputStream(filename);
            byte buffer[] = new byte[256];

            int bytesRead = 0;
            while((bytesRead = in.read(buffer)) != -1){
                out.write(buffer,0,bytesRead);
            }
            in.close();
            out.flush();
            out.close();
        }
        // System.load needs an absolute path, which the name built from java.home provides.
        System.load(filename);
    }

}
