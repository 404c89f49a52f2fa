package utils;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Collection of all file parsers in config folder
 */
public class ParseFiles {

    /**
     * True only when sockets.ini holds exactly "0", with no spaces or newline. A missing or
     * unreadable file gives false.
     */
    public static boolean getSocketsOnStart() {
        String fileName = NIOServer.getAppDir() +"config/sockets.ini";
        try(InputStream is = new FileInputStream(new File(fileName));) {
            byte[] b = new byte[is.available()];
            is.read(b);
            return new String(b).equals("0");
        } catch (IOException ex) {
            return false;
        }
    }

    public static boolean Loggirovanie() {
        String fileName = NIOServer.getAppDir() +"config\\loggers.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            // The trimmed first line is also kept in NIOServer.Logg. "0" turns logging off, and
            // any other text turns it on. An empty file leaves logging as it is and gives false.
            String l = br.readLine();
            if(l == null) return false;
            NIOServer.Logg = l.trim();
            if(NIOServer.Logg.equals("0")) return false;
            else return true;
        } catch (IOException | NumberFormatException ex) {
            return false;
        }
    }

    /**
     * INI reader for db route settings
     * @return array of settings paramters from "config/db.ini", or null if the file is missing or not full
     * [0] - IP
     * [1] - port
     * [2] - username
     * [3] - password
     */
    public static String[] getDbParams() {
        String fileName = NIOServer.getAppDir() +"config/db.ini";
        String[] res = new String[4];
        // Counts the lines stored. Fewer than four lines makes the method return null, and lines
        // after the fourth are never read.
        int i =0;
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            String line; //[0] - IP, [1] - port, [2] - username, [3] - password
            do {
                line = br.readLine();
                if(line!=null) {
                    res[i++] = line.trim();
                }
            } while(line!=null && i<res.length);
        } catch (IOException ex) { }
        if(i<res.length){return null;}//File either does not exist or is not full
        return res;
    }
    /**
     * Remembers Data Base access parameters to the "config/db.ini" file
     * @param host IP (DNS) of DB host
     * @param port TCP port to access DB
     * @param user Username to use for access
     * @param pass Password to use for access
     */
    public static void rememberDbParams(String host, String port, String user, String pass) {
        try {
            String fileName = NIOServer.getAppDir() +"config/db.ini";
            // Overwrites db.ini with one value per line, in the order getDbParams reads them back.
            // Write errors are ignored.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
                pw.println(host);
                pw.println(port);
                pw.println(user);
                pw.println(pass);
            }
        } catch (IOException ex) { }
    }

    /**
     * Dumps current version number into "config/version.ini"
     */
    public static void dumpVersion() {
        try {
            String fileName = NIOServer.getAppDir() +"config/version.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
                pw.println("2.4");
            }
        } catch (IOException ex) { }
    }

    /**
     * A missing or unreadable file returns true, so the warning shows by default. Otherwise it
     * shows only when the first line, trimmed, is "+" (an empty file gives false).
     */
    public static boolean showComWarn() {
        String fileName = NIOServer.getAppDir() +"config/showCom.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            String l = br.readLine();
            return l != null && l.trim().equals("+");
        } catch (IOException ex) {
            return true;
        }
    }

    /**
     * Reads all lines from "allowedImei.ini" and writes them into a list
     * @return list of lines from file (~devices' IMEIs allowed to actually work)
     */
    public static LinkedList<String> getAllowedIms(){
        // This path is relative to the working directory, unlike the other files, which are under
        // getAppDir.
        String fileName = "allowedImei.ini";
        LinkedList<String> ims = new LinkedList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            // Lines are kept exactly as read, with no trimming, and blank lines are included.
            String temp = br.readLine();
            while (temp != null) {
                ims.add(temp);
                temp = br.readLine();
            }
        } catch (IOException ex) { }
        return ims;
    }

    /**
     * Gets listen-port-rule from config/ipport.ini
     * @return the first 5 lines of the file (2 IPs, 2 ports, COM start), or null if the file cannot be read
     */
    public static String[] getRules() {
        try {
        // Lines missing from the file stay null in the array. The order matches what
        // rememberRulesSettings writes.
        String[] s = new String[5];
        String fileName = NIOServer.getAppDir()+"config/ipport.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            s[0] = br.readLine();
            s[1] = br.readLine();
            s[2] = br.readLine();
            s[3]= br.readLine();
            s[4]= br.readLine();
        }
        return s;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * @return false when the file could not be written
     */
    public static boolean rememberRulesSettings(String ip1,String ip2, String port1, String port2, String comStart) {
        try {
            String fileName = NIOServer.getAppDir() +"config/ipport.ini";
            // Writes ip1, ip2, port1, port2 and comStart on separate lines, the layout getRules
            // expects.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
                pw.println(ip1);
                pw.println(ip2);
                pw.println(port1);
                pw.println(port2);
                pw.println(comStart);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Gets ip:port from each line in config/ports.ini, for maximum of 8 lines
     * @return null if no addresses were read, else ArrayList of at least size 1
     * with at least one socket in it
     */
    public static ArrayList<String> getConfAddresses() {
        ArrayList<String> res = new ArrayList<>(8);
        String fileName = NIOServer.getAppDir() + "config/ports.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            String s;
            // Reads at most 8 lines. Blank lines are skipped but still count toward the 8.
            for(int i=0; i<8; i++) {
                try {
                    s = br.readLine(); // XXX.XXX.XXX.XXX:PQRS
                    if(s!=null) {s = s.trim();}
                    if(s!=null && !s.isEmpty()) {
                        res.add(s);
                    }
                } catch (IOException ex) { }
            }
        } catch(IOException ex) { }
        // Returns null instead of an empty list, so callers must check for null.
        if (!res.isEmpty()) {
            return res;
        }
        return null;
    }

    /**
     *
     * @return delivery settings from "delivery.ini"
     */
    public static LinkedList<String> getDeliverySettings() {
        // A missing file gives an empty list, not null.
        LinkedList<String> res = new LinkedList<>();
        String fileName = NIOServer.getAppDir() + "config/delivery.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            String temp = br.readLine();
            while (temp != null) {
                res.add(temp);
                temp = br.readLine();
            }
        } catch (IOException ex) { }
        return res;
    }

    /**
     * Writes strings from the list to delivery.ini lines
     * @param set list to be written
     */
    public static void setDeliverySettings(LinkedList<String> set) {
        String fileName = NIOServer.getAppDir() + "config/delivery.ini";
        try {
            // Replaces the whole file, with list order becoming line order, as getDeliverySettings
            // reads it back.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
                for (String s : set) {
                    pw.println(s);
                }
            }
        } catch (IOException e) { }
    }
}
