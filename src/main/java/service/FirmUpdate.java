/*
 * Splits a firmware image into pages that carry a four-digit length header and end in "\r". A
 * fixed closing command follows the last page. An instance holds such a page list together with
 * its creation time in milliseconds. Two static concurrent maps, keyed by string and shared across
 * all instances and threads, hold passwords and attempt counts.
 */
package service;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class FirmUpdate {
    public ArrayList<byte[]> firmPages;
    public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
    public long queued;
    
    private static final int pageSize = 1024;
    private static final int sum = 4;
    private static final String prefix = "";
    private static final String postfix = "\r";
    private static final String bootend = "0011at$boot end\r";
    
    public FirmUpdate(ArrayList<byte[]> firmPages) {
        this.firmPages = firmPages;
        queued = new Date().getTime();
    }
    
    // Each page: prefix + 4-digit length + data + postfix; followed by the boot end command
    public static ArrayList<byte[]> cutToPages(byte[] b) {
        ArrayList<byte[]> result = new ArrayList<>(100);
        // An image of at most 1024 bytes comes back as one unframed page, with no header, postfix
        // or closing command.
        if(b.length <= pageSize) {
            result.add(b);
        }
        else {
            String wholePageSum = makeControlSum(pageSize);
            // Example: 2500 bytes gives ceil(2500/1024) = 3 pages. The first two carry 1024 data
            // bytes each and are 1024+4+0+1 = 1029 bytes long.
            int pages = (int)Math.ceil((double)b.length/(double)pageSize);
            for(int i=0; i<pages-1; i++) {
                byte p[] = new byte[pageSize+sum+ prefix.length()+ postfix.length()];
                System.arraycopy(prefix.getBytes(), 0, p, 0,  prefix.length());
                System.arraycopy(wholePageSum.getBytes(), 0, p,  prefix.length(), sum);
                System.arraycopy(b, i*pageSize, p, sum+ prefix.length(), pageSize);
                System.arraycopy(postfix.getBytes(), 0, p, sum+ prefix.length()+pageSize, postfix.length());
                result.add(p);
            }
            // For 2500 bytes, left = 2500 - 2*1024 = 452, so the last page is "0452", then 452
            // data bytes, then "\r".
            int left = b.length - (pages-1)*pageSize;
            String leftPageSum = makeControlSum(left);
            byte p[] = new byte[left+sum+postfix.length()+prefix.length()];
            System.arraycopy(prefix.getBytes(), 0, p, 0,  prefix.length());
            System.arraycopy(leftPageSum.getBytes(), 0, p,  prefix.length(), sum);
            System.arraycopy(b, (pages-1)*pageSize, p, sum+ prefix.length(), left);
            System.arraycopy(postfix.getBytes(), 0, p,  sum+ prefix.length()+left, postfix.length());
            result.add(p);
            result.add(bootend.getBytes());
        }
        return result;
    }
    /**
     * Zero-pads the size to four digits, so 7 becomes "0007" and 452 becomes "0452". Four-digit
     * sizes such as 1024 pass through unchanged.
     */
    private static String makeControlSum(int size) {
        String wholePageSum = "" + size;
        switch(wholePageSum.length()) {
            case 1:
                wholePageSum = "000"+wholePageSum;
                break;
            case 2:
                wholePageSum = "00"+wholePageSum;
                break;
            case 3:
                wholePageSum = "0"+wholePageSum;
                break;
        }
        return wholePageSum;
    }
}
