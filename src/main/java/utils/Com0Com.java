package utils;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs the com0com utility setupc.exe from the "com0com" folder under the working directory and
 * turns its "list" output into pairs of COM port numbers.
 */
public class Com0Com {
    /**
     * First COM number for virtual pairs. Only the getter and setter use it; the list parsing
     * below does not read it.
     */
    static int comStart = 16;

    public static void setComStartNumber(int num) {
        comStart = num;
    }

    public static int getComStart() {
        return comStart;
    }

    /**
     * Gets list of the numbers of the COM ports of all virtual COM pairs
     *
     * @return ArrayList of int[] {coma, comb}
     *
     * @throws IOException when fails
     */
    public static ArrayList<int[]> getComs() throws IOException {
        String list = getList();
        ArrayList<int[]> vcoms = new ArrayList<>();
        if(list != null) {
            System.out.println(list);
            // Splitting on "CNC" leaves ports[0] as whatever comes before the first entry, so
            // entries start at index 1, with the A side of each pair followed by its B side.
            String ports[] = list.split("CNC");
            System.out.println(ports);
            System.out.println(Arrays.toString(ports));
            // the list entry format is "CNCA0 PortName=COM58,EmuBR=yes...\r\n
            for (int i = 1; i<ports.length; i+=2) { // the one ports[i] with space in front of 'name' word is the first in the pair
                // Only an entry containing " PortName" starts a pair, and ports[i+1] is taken as
                // its partner. For "A0 PortName=COM58,EmuBR=yes" the number is 58, the digits
                // after "=COM" (an entry may end right after them).
                if(ports[i].contains(" PortName")) {
                    int[] pair = {
                            Integer.parseInt(ports[i].split("=COM")[1].split("\\D")[0]),
                            Integer.parseInt(ports[i+1].split("=COM")[1].split("\\D")[0])
                    };
                    vcoms.add(pair);
                    System.out.println(Arrays.toString(pair));
                }
            }
        }
        return vcoms;
    }

    private static String getList() throws IOException {
        return execute("list");
    }

    // calls setupc.exe COMMAND, returns its stdout
    private static String execute(String command) throws IOException {
        return execute(command, "setupc.exe");
    }
    // calls UTIL COMMAND, returns its stdout
    private static String execute(String command, String util/*setupc.exe*/) throws IOException {
        ProcessBuilder pb;
        if(NIOServer.serv64) {
            pb = new ProcessBuilder("com0com\\" + util, command);
        } else {
            pb = new ProcessBuilder("com0com\\"+ util, command);
        }
        Process p = pb.start();
        InputStream is = p.getInputStream();
        // Output is read until the utility closes it, at most 10000 chars.
        char[] buffer = new char[10000];
        // some delay for util to start threads
        try { Thread.sleep(1000); } catch (InterruptedException ex) { }
        int count = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            for (int n; count < buffer.length && (n = br.read(buffer, count, buffer.length - count)) > 0; ) {
                count += n;
            }
        } finally {
            p.destroy();
        }
        // actually read from stdout
        if(count<1) {
            return null;
        }
        char[] actually = new char[count];
        System.arraycopy(buffer, 0, actually, 0, count);
        return new String(actually);
    }
}
