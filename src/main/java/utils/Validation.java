package utils;

import channelserver.NIOServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Validates username, password, device type etc
 */
public class Validation {
    private static Pattern user = Pattern.compile("[\\w]{4,16}");
    /**
     * Examples: "12." or "12.30", meaning digits, a dot, then optional digits.
     */
    private static Pattern time1 = Pattern.compile("[\\d]+\\.([\\d]+)?");
    /**
     * Examples: "8:00" or "8:00-17:30", with one or two digits on each side of a colon.
     */
    private static Pattern time2 = Pattern.compile("[\\d]{1,2}:[\\d]{1,2}(-[\\d]{1,2}:[\\d]{1,2})?");
    /**
     * Example: "-12,50". The sign is optional, and either '.' or ',' may separate the decimals.
     */
    private static Pattern balance = Pattern.compile("-?\\d+[\\.,]?\\d*");
    private static Pattern enc = Pattern.compile("\\d+[\\.,]?\\d*");
    /**
     * Device type must be max. 30 symbols long and
     * @see #user
     * @param type checked line
     * @return true iff it doest NOT have non-word ([^a-zA-Z_0-9]) characters, and is at most 30 symbols (incl.'.')
     */
    public static boolean isDevType(String type){
       // matches() requires the whole string to fit, so an empty type is accepted and 31 chars is
       // rejected.
       return type.matches("[\\w.]{0,30}");
    }

    /**
     *
     * @param ip string to test
     * @return  true iff the name resolves, or it looks like an ipv4 address or
     * a bracketed ipv6 address (simplified case - only 2 bytes per group)
     */
    public static boolean isIP(String ip) {
        try {
            // If the name resolves, the result is true right away. The checks below run only when
            // resolution fails. An empty name would resolve to loopback, so it is refused first.
            if (ip == null || ip.trim().isEmpty()) {return false;}
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            if (ip == null || ip.trim().isEmpty() || ip.length() < 7) {return false;}
            String[] parts = ip.split("\\.");
            // check for ipv4
            if (parts.length == 4) {
                try {
                    for (String part : parts) {
                        int k = Integer.parseInt(part);
                        if (k < 0 || k > 255) {
                            return false;
                        }
                    }
                    return true;
                } catch (NumberFormatException e1) {
                    return false;
                }
            }
            // check for ipv6
            if (ip.charAt(0) == '[' && ip.charAt(ip.length() - 1) == ']') {
                // The limit of -1 keeps trailing empty groups. Only one empty group is allowed, so
                // "[1::2]" passes and "[::1]", which has two, does not.
                parts = ip.substring(1, ip.length() - 1).split(":", -1);
                int emptyCount = 0;
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i] == null || parts[i].isEmpty()) {
                        emptyCount++;
                        continue;
                    }
                    try {
                        int k = Integer.parseInt(parts[i], 16);
                        if (k < 0 || k > 65535) {
                            return false;
                        }
                    } catch (NumberFormatException e1) {
                        return false;
                    }
                }
                if (emptyCount <= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *
     * @param port string to test
     * @return true iff integer can be parsed out of string, in range [0..65535]
     */
    public static boolean isPort(String port) {
        try {
            int p = Integer.parseInt(port);
            // Range is 0 to 65535 inclusive.
            if (p > -1 && p < 65536) {
                return true;
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        return false;
    }
    /**
     *
     * @param com string to test
     * @return true iff integer can be parsed out of string, 1<=int<257
     */
    public static boolean isComStart(String com){
        try {
            int c = Integer.parseInt(com);
            // Range is 1 to 256 inclusive.
            return c > 0 && c < 257;
        }catch (NumberFormatException e){return false;}
    }
    /**
     * Username must be from 4 to 16 symbols long and
     * @see #user
     * @param name checked line
     * @return true iff it doest NOT have non-word ([^a-zA-Z_0-9]) characters or '_', and is 4 to 16 symbols
     * @see #user
     */
    public static boolean isUser(String name){
        boolean b = name.matches(user.pattern());
        // \w also matches '_', so the underscore has to be rejected separately.
        b = b&& !name.contains("_");
        return b;
    }
    /**
     * User password follows the same rules as user name
     * @param pass checked line
     * @return true iff it doest NOT have non-word ([^a-zA-Z_0-9]) characters or '_', and is 4 to 16 symbols
     * @see #user #isUser
     */
    public static boolean isUserPassword(String pass){
        return isUser(pass);
    }
    /**
     * device password follows the same rules as user name
     * @param pass checked line
     * @return true iff it doest NOT have non-word ([^a-zA-Z_0-9]) characters or '_', and is 4 to 16 symbols
     * @see #user #isUser
     */
    public static boolean isDevicePass(String pass){
        return isUser(pass);
    }
    /**
     * Timetable must follow one of 2 patterns:
     * @see #time1
     * @see #time2
     * @param tt string to test
     * @return whether there was a match or not
     */
    public static boolean isTimetable(String tt){
        // An empty timetable is accepted.
        if(tt.length()==0){return true;}
        return tt.matches(time1.pattern())||tt.matches(time2.pattern());
    }

    /**
     *
     * @param b string to check
     * @return true iff string matches the pattern described in the
     * @see #balance
     */
    public static boolean isBalance(String b){
        // An empty balance is accepted.
        if(b.length()==0){return true;}
        return b.matches(balance.pattern());
    }

    /**
     * @return true iff string may be parsed into float value
     */
    public static boolean isEncapsVer(String version) {
        try {
            // Float.parseFloat also accepts forms such as "1e3", "NaN" and surrounding whitespace.
            // A failure is logged before returning false.
            Float.parseFloat(version);
        } catch (NumberFormatException e) {
            NIOServer.LOG(e.toString());
            return false;
        }
        return true;
    }
}
