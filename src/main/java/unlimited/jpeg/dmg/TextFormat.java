/*
 * Formats numbers and text: each instance pairs a DecimalFormat pattern with one stored double or
 * long, set only by the two pattern constructors. The static helpers format sizes and durations
 * and pad, replace and split strings.
 */
package unlimited.jpeg.dmg;

import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextFormat {
    private String pattern;
    private DecimalFormat format;
    private double doubleValue;
    private long longValue;
    public TextFormat() {
    }
    public TextFormat(String pattern, double value) {
        format = new DecimalFormat();
		this.pattern = pattern;
        doubleValue = value;
        format.applyPattern(pattern);
    }
	public TextFormat(String pattern, long value) {
		format = new DecimalFormat();
		this.pattern = pattern;
        longValue = value;
        format.applyPattern(pattern);
    }
	public String formatDouble() {
		return format.format(doubleValue);
	}
	public String formatLong() {
		return format.format(longValue);
	}
    /**
     * An unparsable string yields an empty result.
     */
    public static String formatSize(String s) {
        String str = "";
        try {
            str = formatKilobytes(Long.parseLong(s));
        } catch(Exception e) {}
        return str;
    }
    /**
     * Integer division truncates and zero is shown as 1: 500 bytes gives 1, 1536 gives 1 and 2048
     * gives 2. Digits are grouped by the default locale's DecimalFormat.
     */
    public static String formatKilobytes(long bytes) {
        long kilobytes = bytes / 1024;
        if(kilobytes == 0) { kilobytes = 1; }
        return new DecimalFormat().format(kilobytes);
    }
    public static String padZeros(int num, int digits) {
        String numString = "" + num;
        while(numString.length() < digits) {
            numString = "0" + numString;
        }
        return numString;
    }
    /**
     * Splits seconds into h:mm:ss, or m:ss under an hour: 3725 gives 1:02:05 and 125 gives 2:05.
     */
    public static String formatDuration(int seconds) {
        String time = "";
        int remainingSeconds = seconds % 60;
        int minutes = (seconds/60) % 60;
        int hours = ((seconds/60)/60);
        if(hours == 0) {
            time = ""+minutes+":"+TextFormat.padZeros(remainingSeconds, 2);
        }
        if(hours > 0) {
            time = ""+hours+":"+TextFormat.padZeros(minutes, 2)+":"+TextFormat.padZeros(remainingSeconds, 2);
        }
        return time;
    }
    /**
     * After each match the search resumes just past the inserted replacement, so replacement text
     * is never rescanned: aXbX with X replaced by YY gives aYYbYY. search must not be empty.
     */
    public static String replaceAll(String s, String search, String replace) {
        String str = "";
        int index = 0;
        int overlapSize = 0;
        overlapSize = search.length() - replace.length();//how big is the difference
			while((index=s.indexOf(search, index)) != -1) {//as long as there's another instance to react to
				str += s.substring(0, index);
				str += replace;
				index += search.length();
                s = str + s.substring(index, s.length());//replaced part followed by the rest
				index -= overlapSize;//shift overlap to piggyback the string not yet processed
				str = "";//start the string over
			}
        return s;
    }
    /**
     * With blank true, the exact tokenIn string splits s and empty pieces are kept, except after a
     * trailing delimiter: a,,b, gives a, an empty piece, b. In that mode tokenIn must not be
     * empty. With blank false, tokenIn is a set of delimiter characters and whitespace-only tokens
     * are dropped.
     */
    public static Vector splitString(String s, String tokenIn, boolean blank) {
        StringTokenizer tok;
        Vector vec = new Vector();
        String str=null;
        int start = 0;
        int end;
        if(blank == true) {
            end = s.length();
            while(start < end) {
                int index = s.indexOf(tokenIn, start);
                if(index < 0) {
                    vec.addElement(s.substring(start));
                    start = end;
                } else {
                    vec.addElement(s.substring(start, index));
                    start = (index + tokenIn.length());
                }
            }
        } else {
            tok = new StringTokenizer(s, tokenIn);
            while(tok.hasMoreTokens()) {
                vec.addElement(tok.nextToken());
            }
        }
        for(int i=0;!blank && i<vec.size();i++) {
            str = vec.elementAt(i).toString();
            if(str.trim().equals("") == true) {
                // i-- rechecks the element that slides into the removed slot.
                vec.removeElementAt(i--);
            }
        }
        return vec;
    }
}
