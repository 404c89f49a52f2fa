/*
 * Serves one text client per thread. Login and pass are read from the initial auth message and
 * checked in the database. After that, run polls the socket every 100 ms for requests while
 * pushing device updates. Other threads call the static addDevChanged and addDevGone methods,
 * which fan each change out to the devs map and gone list of every thread in
 * ServiceThread.foreignThreads. run drains both and writes "ms{...}" frames of bracketed key=value
 * records. closeChannel closes the streams and socket and unregisters the thread.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ForeignService extends Thread{
    private Socket socket;
    private InputStream is;
    private OutputStream os;
    private ServiceMessage auth;
    private static final String AUTHERROR = "aerr";
    private static final String AUTHOK = "aok";
    private static final String GOODBYEMES = "goodbye";
    private static final String ALLSTATE = "all";
    private static final int resOK = 0;
    private static final int resErrorMes = 1;
    private static final int resGoodbye = 2;
    // each client thread has its own queues, filled for every connected client
    private final Map<String, Device> devs = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Imeis of removed devices waiting to be sent. It is guarded by synchronizing on the list
     * itself, both in run and in addDevGone.
     */
    private final ArrayList<String> gone = new ArrayList<>();
    public ForeignService(Socket socket, InputStream is, OutputStream os, ServiceMessage sm) {
        this.socket = socket;
        this.is = is;
        this.os = os;
        auth = sm;
    }
    
    /**
     * Interrupting lets the 100 ms sleep in run end the loop, while the streams and socket are
     * closed right away.
     */
    public void close() {
        interrupt();
        closeChannel();
    }
    
    @Override
    public void run() {
        try {
            // Returns null when the auth text cannot be cut into login and pass; the socket is
            // then closed with no reply.
            String[] au = getAuthData();
            if(au == null) {
                System.out.println("no auth data");
                closeChannel();
                return;
            }
            // Bad credentials get "aerr" before closing. Good ones get "aok" and enter the poll
            // loop.
            if (!DBHelper.checkUser(au[0], au[1])) {
                os.write(AUTHERROR.getBytes());
                closeChannel();
                return;
            }
            os.write(AUTHOK.getBytes());
            while(true) {
                // Checking available() first keeps the loop from blocking on read, so queued
                // pushes still go out while the client is silent.
                if(is.available()>0) {
                    byte[] mes = readMessage();
                    System.out.println("read: "+new String(mes));
                    if(mes == null) {
                        closeChannel();
                        return;
                    }
                    // Any result but goodbye keeps the connection open. An error result sends
                    // nothing back.
                    int res = processMessage(mes);
                    if(res == resGoodbye) {
                        closeChannel();
                        return;
                    }
                }
                // Push queued device changes and removed devices to the client
                if(!devs.isEmpty()) {
                    ArrayList<Device> d = new ArrayList<>();
                    // Each key is removed as it is taken. A change another thread adds after that
                    // removal therefore waits for the next pass.
                    for(String imei : devs.keySet())
                        d.add(devs.remove(imei));
                    HashMap<String, String> bal = null, sig = null;
                    // A database error leaves bal and sig null, and writeDevInfo then omits
                    // balance and signal rather than failing.
                    try {
                        bal = DBHelper.getAllBalance();
                        sig = DBHelper.getAllSignals();
                    } catch (SQLException ex) {
                        
                    }
                    writeDevInfo(d, bal, sig);
                }
                // Writing and clearing happen under the same lock addDevGone takes, so no imei can
                // slip in between them and be lost.
                synchronized(gone) {
                    if(!gone.isEmpty()) {
                        writeGone();
                        gone.clear();
                    }
                }
                try {
                    // An interrupt from close breaks the loop, and run returns without closing
                    // again.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (IOException e) {
            closeChannel();
            return;
        }
    }
    
    /**
     * Close failures are ignored. The thread is still removed from ServiceThread.foreignThreads,
     * so it stops receiving changes.
     */
    private void closeChannel() {
        try {
            is.close();
            os.close();
            socket.close();
        } catch (IOException e) {                
        }
        ServiceThread.foreignThreads.remove(this);
    }
    
    /**
     * A newer change for the same imei replaces an unsent older one in each client's map.
     */
    public static void addDevChanged(Device d) {
        for(Thread t : ServiceThread.foreignThreads)
            ((ForeignService) t).devs.put(d.getImei(), d);
    }
    
    public static void addDevChanged(String imei) throws SQLException {
        // Skips the database lookup when no client is connected.
        if(!ServiceThread.foreignThreads.isEmpty()) {
            Device d = DBHelper.getDevice(imei);
            addDevChanged(d);
        }
    }
    
    public static void addDevGone(String imei) {
        addDevGone(new String[]{imei});
    }
    
    public static void addDevGone(String[] ims) {
        for(Thread t : ServiceThread.foreignThreads) {
            ArrayList<String> gone = ((ForeignService) t).gone;
            synchronized(gone) {
                gone.addAll(Arrays.asList(ims));
            }
        }
    }
    
    /**
     * Accepts "goodbye" alone, "state{all}", or "state{...imei=X}". For "state{imei=12345}" the
     * imei is "12345", the text between "imei=" and the first "}". The type checked is the text
     * before the first "{".
     */
    private int processMessage(byte[] mes) throws IOException {
        String m;
        try {
            m = new String(mes, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return resErrorMes;
        }
        if(m.indexOf("{") < 0) {
            if(!m.equals(GOODBYEMES))
                return resErrorMes;
            else {
                closeChannel();
                return resGoodbye;
            }
        }
        String mt = m.substring(0, m.indexOf("{"));
        switch(mt) {
            case "state":
                if(m.indexOf("}") < 0)
                    return resErrorMes;
                if(m.substring(m.indexOf("{")+1, m.indexOf("}")).equals(ALLSTATE)) {
                    ArrayList<Device> curD = null;
                    HashMap<String, String> bal = null, sig = null;
                    try {
                        // If the device query fails, curD stays null and the client gets an empty
                        // "ms{}".
                        curD = DBHelper.getDevices();
                        bal = DBHelper.getAllBalance();
                        sig = DBHelper.getAllSignals();
                    } catch (SQLException ex) {
                        
                    }
                    writeDevInfo(curD, bal, sig);
                }
                else {
                    if(! (m.contains("imei=") && m.contains("}")) )
                        return resErrorMes;
                    String imei = m.substring(m.indexOf("imei=")+5, m.indexOf("}"));                    
                    Device d = null;
                    String bal = null;
                    try {
                        d = DBHelper.getDevice(imei);
                        bal = DBHelper.getBalance(imei);
                    } catch (SQLException ex) {
                        
                    }
                    writeDevInfo(d, bal);
                }
                break;
            default:
                return resErrorMes;
        }
        return resOK;
    }
    
    /**
     * Writes one "ms{...}" frame with a bracketed record per device, separated by ";". Only
     * devices whose isIp is true are included, so if none qualify the frame is "ms{}".
     */
    private void writeDevInfo(ArrayList<Device> curD, HashMap<String, String> bal, HashMap<String, String> sig) throws IOException {
        if(curD == null) {
            os.write("ms{}".getBytes("UTF-8"));
        }
        else {
            boolean b = (bal==null || bal.isEmpty()), s = (sig==null || sig.isEmpty());
            // curB and curS are re-read for each device whenever their map is present. A stored
            // text "null" counts as missing, and the field is then left out.
            String curB = null, curS = null;
            os.write("ms{".getBytes("UTF-8"));
            boolean first = true;
            for(Device d:curD) {
                if(!d.isIp())
                    continue;
                if(!first)
                    os.write(";".getBytes());
                first = false;
                // The number reported is that of the active SIM: phone1 when getFirstSim is true,
                // otherwise phone2.
                String phone = d.getPhone2();
                if(d.getFirstSim())
                    phone = d.getPhone1();
                if(!b) {
                    curB = bal.get(d.getImei());
                    if(curB != null && curB.equals("null"))
                        curB = null;
                }
                if(!s) {
                    curS = sig.get(d.getImei());
                    if(curS != null && curS.equals("null"))
                        curS = null;
                }
                os.write(("["+
                        "imei="+d.getImei()+";"+
                        "port="+d.getIP()+":"+d.getPort()+";"+
                        "status="+(d.getStatus()>0?"online":"offline")+";"+
                        "firmware="+d.getFirmware()+";"+
                        "numsim="+(d.getFirstSim()?"1":"2")+";"+
                        "numtel="+phone+";"+
                        "type="+(d.isTC65()?"TC65":"ATM")+
                        ((curS != null && !curS.isEmpty())? (";signal="+curS) : "" )+
                        ((curB != null && !curB.isEmpty())? (";balance="+curB) : "" )+
                        "]").getBytes());
            }
            os.write("}".getBytes());
        }
    }
    
    /**
     * Single-device reply. Unlike the list form, it always includes signal, read from the database
     * and defaulting to 99 when the query fails.
     */
    private void writeDevInfo(Device d, String bal) throws IOException {
        if(d == null || !d.isIp())
            os.write("ms{}".getBytes("UTF-8"));
        else {
            String phone = d.getPhone2();
            if(d.getFirstSim())
                phone = d.getPhone1();
            int signal = 99;
            try {
                signal = DBHelper.getSignalLevel(d.getImei());
            } catch (SQLException ex) {
                
            }
            os.write(("ms{"+
                    "["+
                    "imei="+d.getImei()+";"+
                    "port="+(d.isIp()?
                                d.getIP()+":"+d.getPort()
                                :
                                "COM"+d.getIP())+";"+
                    "status="+(d.getStatus()>0?"online":"offline")+";"+
                    "firmware="+d.getFirmware()+";"+
                    "numsim="+(d.getFirstSim()?"1":"2")+";"+
                    "numtel="+phone+";"+
                    "type="+(d.isTC65()?"TC65":"ATM")+
                    ";signal="+signal+
                    ((bal != null && !bal.isEmpty())? (";balance="+bal) : "" )+
                    "]"+
                    "}").getBytes("UTF-8"));
        }
    }
    
    /**
     * Called from run while it holds the gone lock. Two imeis A and B give
     * "ms{[imei=A];[imei=B]}".
     */
    private void writeGone() throws IOException {
        os.write("ms{".getBytes());
        for(String s:gone) {
            os.write(("[imei="+s+"]").getBytes());
            if(!s.equals(gone.get(gone.size()-1)))
                os.write(";".getBytes());
        }
        os.write("}".getBytes());
    }
    
    /**
     * Drains whatever bytes are available, pausing 30 ms between chunks so that pieces arriving
     * shortly after are joined. The message ends once a pause passes with no new bytes.
     */
    private byte[] readMessage() throws IOException {
        LinkedList<byte[]> temp = new LinkedList<>();
        int count;
        while(is.available()>0) {
            byte buf[] = new byte[is.available()];
            is.read(buf);
            temp.add(buf);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
        // If nothing was read, the thread unregisters itself and the caller closes the channel.
        if(temp.isEmpty()) {
            ServiceThread.foreignThreads.remove(Thread.currentThread());
            return null;
        }        
        count = 0;
        for(int i=0; i<temp.size(); i++)
            count+= temp.get(i).length;
        byte[] buf = new byte[count];
        int copied=0;
        for(int i=0; i<temp.size(); i++) {
            System.arraycopy(temp.get(i), 0, buf, copied, temp.get(i).length);
            copied+=temp.get(i).length;
        }
        return buf;
    }
    
    /**
     * Example: "qa{login=u1;pass=p1}" gives login "u1", cut at the first ";" after "login=", and
     * pass "p1", cut at the next "}". If a needed ";" or "}" is missing, substring throws and null
     * is returned.
     */
    String[] getAuthData() {
        try {
            String au = new String(auth.getData(), "UTF-8");
            String login = au.substring(au.indexOf("login=")+6);
            login = login.substring(0, login.indexOf(";"));
            String pass = au.substring(au.indexOf("pass=")+5);
            pass = pass.substring(0, pass.indexOf("}"));
            return new String[]{login, pass};
        } catch (Exception e) {
            return null;
        }
    }
    
}
