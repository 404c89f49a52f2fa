/*
 * Models a Java-serialized message made of a ServiceMessageType, a length and a raw byte payload.
 * Static factories build each message type, encoding their arguments as text joined by separators
 * such as ";", ",", "!", "%%%", "^^^" and "@@@". serialize and Deserialize convert a message to
 * and from bytes. Deserialize reads through a filter that admits only this class and its enum.
 * When reading fails, it can instead wrap a "qa{login=...pass=...}" text request as a FOREIGNAUTH
 * message.
 */
package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;

public class ServiceMessage implements Serializable {
    private ServiceMessageType type = null;
    /**
     * Each factory sets length its own way, so it does not always equal data.length. Some count
     * characters, some only a header, and empty messages use 0.
     */
    private int length = 0;
    private byte[] data = null;
    /**
     * Pinned explicitly so the serialization compatibility check uses this value rather than one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 7900498409291560597L;
    public ServiceMessage() {
    }
    
    public ServiceMessage(ServiceMessageType type, int length, byte[] data) {
        this.type = type;
        this.length = length;
        this.data = data;
    }
    
    public int getLength() {
        return length;
    }
    
    /**
     * Example: pairs {a,1} and {b,2} give "a,1!b,2" once the trailing "!" is cut. An empty list
     * gives empty data with length 0.
     */
    public static ServiceMessage getGetDevSettings(ArrayList<String[]> imPass) {
        String data="";
        for(String[] imP: imPass)
            data = data.concat(imP[0]).concat(",").concat(imP[1]).concat("!");
        if(data.length() > 0)
            data = data.substring(0, data.length()-1);
        byte[] b;
        try {
            // Every Java platform must support UTF-8, so the catch branch does not run in
            // practice.
            b = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            b = data.getBytes();
        }
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.GETDEVSETTINGS, b.length, b);
        return sm;
    }
    
    public static ServiceMessage getOKResponse() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.OK, 0, null);
        return sm;
    }
    
    public static ServiceMessage getGetAvailComs() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.GETAVAILCOMS, 0, null);
        return sm;
    }
    
    /**
     * coms holds pairs: {1,2,3,4} gives "1,2.3,4". Null gives empty data with length 0.
     */
    public static ServiceMessage getAvailComs(Integer[] coms) {
        String all = "";
        if(coms != null) {
            for(int i=0; i<coms.length; i+=2)
                all = all.concat(String.valueOf(coms[i])).concat(",").concat(String.valueOf(coms[i+1])).concat(".");
            if(all.length() > 0)
                all = all.substring(0, all.length()-1);
        }
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.AVAILCOMS, all.length(), all.getBytes());
        return sm;
    }
    
    public static ServiceMessage getSendCommand() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.SENDCOMMANDS, 0, null);
        return sm;
    }
    
    public static ServiceMessage getAllCommandsMessage(byte[] d) {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.ALLCOMMANDS, d.length, d);
        return sm;
    }
    
    public static ServiceMessage getRawSmsReport() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.RAWSMSREPORT, 0, null);
        return sm;
    }
    
    public static ServiceMessage getRawSmsReportReady() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.RAWSMSREPORTREADY, 0, null);
        return sm;
    }
    
    public static ServiceMessage getGetProgressMessage() {
        return new ServiceMessage(ServiceMessageType.GETSMSPROGRESS, 0, null);
    }    
    public static ServiceMessage getProgressMessage(int left) {
        // The count is sent as decimal text, so 37 gives data "37" with length 2.
        String l = ""+left;
        return new ServiceMessage(ServiceMessageType.SMSPROGRESS, l.length(), l.getBytes());
    }
    
    public static ServiceMessage getNoModemResponse() {
        return new ServiceMessage(ServiceMessageType.NOMODEM, 0, null);
    }
    
    public static ServiceMessage getErrorFileFormatResponse() {
        return new ServiceMessage(ServiceMessageType.ERRORFILEFORMAT, 0, null);
    }
    
    public static ServiceMessage getGetDelSet() {
        return new ServiceMessage(ServiceMessageType.GETDELSET, 0, null);
    }
    
    /**
     * Every entry is followed by ";", the last included, so [x,y] gives "x;y;". length counts
     * characters, not bytes.
     */
    public static ServiceMessage getSetDelSet(LinkedList<String> set) {
        String text = "";
        for(String s: set) 
            text+=s+";";
        return new ServiceMessage(ServiceMessageType.SETDELSET, text.length(), text.getBytes());
    }
    
    /**
     * Uses the same "x;y;" encoding as getSetDelSet, under type DELSET.
     */
    public static ServiceMessage getDelSet(LinkedList<String> set) {
        String text = "";
        for(String s: set) 
            text+=s+";";
        return new ServiceMessage(ServiceMessageType.DELSET, text.length(), text.getBytes());
    }
    
    /**
     * data holds an "imei=pass;" header per device and "@@@", then the raw image. length is the
     * header's byte count, which marks where the image begins. Example: one imei "A" with pass "p"
     * and a 3-byte image gives the header "A=p;@@@", length 7 and 10 data bytes.
     */
    public static ServiceMessage getFirmwareUpdate(String[] imeis, String[] servicePass, byte[] b) {
        String start = "";
        // imeis and servicePass are matched by index.
        for (int i = 0; i<imeis.length;i++)
            start += imeis[i]+"="+servicePass[i]+";";
        start += "@@@";
        byte[] head = start.getBytes();
        byte[] body = new byte[head.length+b.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(b, 0, body, head.length, b.length);
        return new ServiceMessage(ServiceMessageType.FIRMWAREUPDATE, head.length, body);
    }
    
    public static ServiceMessage getCallDevices(String[] imeis) {
        String body = "";
        for (String imei : imeis) {
            body += imei+";";
        }
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.CALLDEVICES, body.length(), body.getBytes());
        return sm;
    }
    
    public static ServiceMessage getAccessMessage(int access) {
        String body = ""+access;
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.ACCESS, body.length(), body.getBytes());
        return sm;
    }
    
    public static ServiceMessage getAuthorization(String name, String password) {
        // Example: "op" and "pw" give "op@@@pw" with length 7.
        String body = name+"@@@"+password;
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.AUTHORIZATION, body.length(), body.getBytes());
        return sm;
    }
    
    /**
     * Layout: one "imei=pass;" per device, "@@@", "1" or "0" for tc65, "@@@", then the file
     * decoded with the platform charset. length counts the characters of the whole text.
     */
    public static ServiceMessage getRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] pass) {
        String start = "";
        for (int i = 0; i<imeis.length;i++)
            start += imeis[i]+"="+pass[i]+";";
        start += "@@@";
        start += (tc65?"1":"0")+"@@@"+(new String(file));
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.REMOTESETTINGS, start.length(), start.getBytes());
        return sm;
    }
    
    /**
     * Every entry ends with "%%%", the last one included.
     */
    public static ServiceMessage getPDUSMSDevices(ArrayList<String> sms) {
        String body = "";
        for (int i = 0; i<sms.size(); i++)
            body += sms.get(i)+"%%%";
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.PDUSMSDEVICES, body.length(), body.getBytes());
        return sm;
    }
    
    /**
     * Layout is the text, "^^^", then the numbers joined by "%%%". The final substring drops the
     * last "%%%", so "hi" with [1,2] gives "hi^^^1%%%2". With no numbers it drops the "^^^" and
     * leaves only the text.
     */
    public static ServiceMessage getSMSDevices(ArrayList<String> numbers, String sms) {
        String body = sms+"^^^";
        for (int i = 0; i<numbers.size(); i++)
            body += numbers.get(i)+"%%%";
        body = body.substring(0, body.length()-3);
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.SMSDEVICES,  body.length(), body.getBytes());
        return sm;
    }
    
    public static ServiceMessage getRejectResponse() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.REJECT, 0, null);
        return sm;
    }
    
    public static ServiceMessage getNoDataResponse() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.NODATA, 0, null);
        return sm;
    }
    
    public static ServiceMessage getNewList() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.NEW, 0, null);
        return sm;
    }
    
    public static ServiceMessage getDeviceApproved(String imei, String pass, String description, boolean ipType, String address, boolean atmtype) {
        // data is six ";"-terminated fields plus a newline, with "+" or "-" encoding the two
        // flags. length covers only the imei, one separator and the description.
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.ADDNEW, imei.length()+1+description.length(), (imei+";"+pass+";"+description+";"+(ipType?"+":"-")+";"+address+";"+(atmtype?"+":"-")+";"+"\n").getBytes());
        return sm;
    }
    
    public static ServiceMessage getDeviceRejected(String imei) {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.REJECTNEW, imei.length(), imei.getBytes());
        return sm;
    }
    
    public static ServiceMessage getCallReportReady() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.CALLREPORTREADY, 0, null);
        return sm;
    }

    public static ServiceMessage getUpdReportReady() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.UPDREPORTREADY, 0, null);
        return sm;
    }

    public static ServiceMessage getSettingsReportReady() {
        ServiceMessage sm = new ServiceMessage(ServiceMessageType.SETTINGSREPORTREADY, 0, null);
        return sm;
    }
    
    public static ServiceMessage getSMSReportReady() {
        return new ServiceMessage(ServiceMessageType.SMSREPORTREADY, 0, null);
    }
    
    /**
     * Uses standard Java object serialization of the whole message, including type, length and
     * data.
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(this);
        oos.flush();
        return os.toByteArray();
    }
    
    // Data that is not a serialized message may be a foreign client's auth request
    public static ServiceMessage Deserialize(byte src[]) throws IOException, ClassNotFoundException {
        ServiceMessage m;
        try {
            // The ObjectInputStream constructor throws if src lacks a serialization header, and
            // that failure also reaches the fallback below.
            try (ByteArrayInputStream s = new ByteArrayInputStream(src); ObjectInputStream d = new ObjectInputStream(s)) {
                // only a message and what it holds may be read from the client port
                d.setObjectInputFilter(ObjectInputFilter.Config.createFilter("service.ServiceMessage;enums.ServiceMessageType;java.lang.Enum;!*"));
                m = (ServiceMessage) d.readObject();
            }
            }catch(Exception e) {
                if(isForeignAuth(src))
                    m = new ServiceMessage(ServiceMessageType.FOREIGNAUTH, src.length, src);
                else
                    throw e;
            }
        return m;
    }
    
    public byte[] getData() {
        return data;
    }
    
    public ServiceMessageType getType() {
        return type;
    }
    
    /**
     * Requires text that starts with "qa{", ends with "}" and contains "login=" and "pass="
     * anywhere, such as "qa{login=u1;pass=p1}".
     */
    private static boolean isForeignAuth(byte[] src) {
        String s;
        try {
            s = new String(src, "UTF-8");
            return s.startsWith("qa{") && s.contains("login=") && s.contains("pass=") && s.endsWith("}");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }        
    
}
