/*
 * Routes traffic between field devices and the application side, and drives device logins and
 * remote jobs. Network code hands each raw chunk to processMessage, which collects login text,
 * reassembles encapsulated frames or classifies plain data, and puts typed DeviceMessage events on
 * queueEvent. run takes these events on one thread, in arrival order, and forwards data,
 * authenticates devices, stores command answers and steps firmware and settings exchanges. The
 * public static maps are shared with other threads and tie device sockets to app-side addresses,
 * pending approvals, protocol versions and queued jobs. The static edit and removal methods keep
 * those maps, the COM threads and the app-side TCP sockets consistent when device configuration
 * changes.
 */
package channelserver;

import enums.MessageType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.log4j.Level;

import service.ATMCommand;
import service.FirmUpdate;
import service.ForeignService;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;
import service.SingleService;

import utils.ParseFiles;
import utils.Report;
import utils.Validation;

/**
 * Constructing an instance starts the COM threads of stored devices. run must then execute on a
 * thread of its own, because it blocks on queueEvent in an endless loop.
 */
public class WorkerThread implements Runnable {

    // queue of messages received from devices
    public static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<DeviceMessage>();
    // map used to store ports, where communication with devices is established via COM-ports,
    // and data sent to device should be transferred via this ports
    public static final ConcurrentHashMap<Device.Address, SocketChannel> portsForDevices = new ConcurrentHashMap<Device.Address, SocketChannel>(100, 0.75f, 3);
    /**
     * Inverse of portsForDevices: every put and remove in this class updates both maps together.
     * run uses this map to decide where DATA from a socket goes, and a socket missing here has its
     * data dropped.
     */
    public static final ConcurrentHashMap<SocketChannel, Device.Address> devicesForPorts = new ConcurrentHashMap<SocketChannel, Device.Address>(100, 0.75f, 3);
    /**
     * isKeepalive compares this array with a whole plain-protocol chunk, and an exactly equal
     * chunk is discarded before any routing.
     */
    public static final byte[] keepalive = {-75, -68, -67, -66, -65};
    /**
     * Encapsulated protocol version per device socket, parsed from the COLPROT login field.
     * devUseEnc treats any stored value above zero as encapsulated.
     */
    public static final ConcurrentHashMap<SocketChannel, Float> encapsProtocols = new ConcurrentHashMap<SocketChannel, Float>(100, 0.75f, 2);
    /**
     * Partly received encapsulated data per socket. processMessage keeps leftover bytes here
     * between chunks and removes the entry once nothing is left.
     */
    public static final ConcurrentHashMap<SocketChannel, EncMessage> dataFromDev = new ConcurrentHashMap<SocketChannel, EncMessage>(100, 0.75f, 2);
    /**
     * Each COM-connected device has one SingleVCOMThread keyed by its address. run hands DATA for
     * a non-IP address to that thread.
     */
    public static final ConcurrentHashMap<Device.Address, SingleVCOMThread> singleThreads = new ConcurrentHashMap<Device.Address, SingleVCOMThread>(10, 0.75f, 2);
    /**
     * Sockets of devices waiting for approval, mapped to their IMEI. processMessage ignores all
     * data from these sockets until approval removes the entry.
     */
    public static final ConcurrentHashMap<SocketChannel, String> waitImei = new ConcurrentHashMap<SocketChannel, String>(20, 0.75f, 2);
    /**
     * Login text chunks received on a socket before it has an IMEI. They are joined into one
     * AUTHENTICATION event once a chunk containing a newline arrives.
     */
    public static final ConcurrentHashMap<SocketChannel, ArrayList<String>> notAuthYet = new ConcurrentHashMap<SocketChannel, ArrayList<String>>(100, 0.75f, 2);
    /*
     NIOService allow automatically add new devices
     */
    public static final int AUTOADD = 0;
    /*
     add new devices if they are in the allowed imei list
     */
    public static final int REQUESTADD = 1;
    /*
     do not add new devices
     */
    public static final int NOADD = 2;
    /**
     * Type codes stored in ServiceThread.newTypes for devices not yet added. deviceApproved
     * compares the stored code with TC65 to set the device's TC65 flag.
     */
    public static final Integer ATM2 = 0;
    public static final Integer TC65 = 1;
    /*
     current operation mode of adding devices
     */
    public static int newMode = REQUESTADD;
    /*
    commands for remote updating device settings
    key is imei
    */
    public static final ConcurrentHashMap<String, RemoteSettingsTC65> tc65Settings = new ConcurrentHashMap<String, RemoteSettingsTC65>(20, 0.75f, 3);
    /**
     * ATM settings jobs keyed by IMEI. formMode turns a pending job into a SET reply at login, and
     * processATMSettings steps through the job's command list.
     */
    public static final ConcurrentHashMap<String, RemoteSettingsATM> atmSettings = new ConcurrentHashMap<String, RemoteSettingsATM>(20, 75, 3);
    /*
     queue for remote firmware update of devices
     */
    public static final ConcurrentHashMap<String, FirmUpdate> updateFirmware = new ConcurrentHashMap<String, FirmUpdate>(20, 0.75f, 3);
    /*
     queue of available commands to devices
     */
    public static final ConcurrentHashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>> devCommands = new ConcurrentHashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>>(20, 0.75f, 3);
    /**
     * Sockets listed here have their type 1 encapsulated data and all their plain-protocol data
     * dropped by processMessage.
     */
    public static final ConcurrentHashMap<SocketChannel, String> serverDevices = new ConcurrentHashMap<SocketChannel, String>(20, 0.75f, 2);

    /**
     * The processing switches match a whole device reply against these constants, so a reply with
     * any extra character falls to the default branch.
     */
    public static final String PASSOK = "PASSOK";
    public static final String PASSWRONG = "PASSWRONG";
    /**
     * UPDATEFINISHED differs from FIRMOK only by the trailing CR LF. The exact switch match keeps
     * a finished update apart from an "OK%%%n" page request.
     */
    public static final String UPDATEFINISHED = "OK\r\n";
    public static final String SETTINGSOK = "SETTINGSOK";
    public static final String SETTINGSERROR = "SETTINGSERROR";
    public static final String SETTINGSEND = "SETTINGSEND";
    public static final String FIRMOK = "OK";
    /**
     * Milliseconds in one day. formMode drops remote jobs older than this, and sendCommands drops
     * queued commands older than this.
     */
    public static final long remoteLifeTime = 86400000; //day

    /**
     * A socket that sends more than this many chunks without authenticating is disconnected, so a
     * login line may span at most five chunks.
     */
    public static final int maxStartParts = 5;

    /**
     * Cached allowed-IMEI list for REQUESTADD. authenticateDevice rereads it at most once per
     * minAllowedChecked, and allowedImsTimer rereads it on every tick.
     */
    private static LinkedList<String> allowedIms;
    private static long lastAllowedChecked = 0;
    /**
     * Value in milliseconds, used both as the maximum age of the allowedIms cache and as the
     * period of allowedImsTimer.
     */
    private static final int minAllowedChecked = 60000;

    /**
     * Cancels any pending firmware or settings job for the IMEI. Commands queued in devCommands
     * are kept.
     */
    public static void deleteRemoteEntries(String imei) {
        tc65Settings.remove(imei);
        atmSettings.remove(imei);
        updateFirmware.remove(imei);
    }

    /*
     queue to write data to database. Is used to allow not to wait for DB operation to finish
     */

    public static ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    /*
     map of answers on commands sent to device
     ByteArrayOutputStream[] {command_sent, command_answer}
     */
    public static ConcurrentHashMap<SocketChannel, ByteArrayOutputStream[]> commandAnswers
            = new ConcurrentHashMap<SocketChannel, ByteArrayOutputStream[]>(20, 0.75f, 2);

    /*
    open server sockets for transmitting data
     */
    public static boolean openServerSocketsOnStart = true;
    public static String rulesIp = null;
    public static int rulesPort1 = -1;
    public static int rulesPort2 = -1;

    /**
     * Stores an approved device and clears its pending state. The parameter string is split on '~'
     * with limit -1, so an empty description still yields a "description=" element. An entry for
     * the IMEI must already exist in ServiceThread.newTypes, because that entry sets the TC65
     * flag. Every waitImei entry for the IMEI is removed, which lifts processMessage's block on
     * those sockets. Finally the IMEI's connection is broken through NIOServer.
     */
    public static void deviceApproved(final String imei, String descr, final String pass) throws SQLException {
        String params = "imei=" + imei + "~description=" + descr;
        Device dev = new Device(params.split("~", -1));
        dev.setPassword(pass);
        dev.setTC65(ServiceThread.newTypes.get(imei).equals(WorkerThread.TC65));
        DBHelper.addDevice(dev);
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SocketChannel, String> entry = it.next();
            if (imei.equals(entry.getValue())) {
                it.remove();
            }
        }
        NIOServer.breakConnection(imei);
    }

    /**
     * Performs the same pending-state cleanup and disconnect as the three-argument version, but
     * writes no device record to the database.
     */
    public static void deviceApproved(final String imei) throws SQLException {
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SocketChannel, String> entry = it.next();
            if (imei.equals(entry.getValue())) {
                it.remove();
            }
        }
        NIOServer.breakConnection(imei);
    }

    /*
     * @return true if success
     */
    public static boolean deviceEdited(Device newDev, Device oldDev) throws SQLException {

        // Five cases are chosen by comparing old and new transport. They are: a new or IP device
        // now on a COM port; a COM device now on IP; a new IP device without an address; an
        // unchanged address or a COM device staying on COM; and an IP device whose address
        // changed. Each case passes the device socket returned by the stop call to the start call,
        // so a live device connection is remapped to the new address. The method returns false
        // only when no free IP and port can be allocated.
        if ((oldDev == null || oldDev.isIp()) && !newDev.isIp()) {
            //if old device was communicating through sockets (or is new), but now uses a COM-port
            SocketChannel sc = null;
            if (oldDev != null) {
                System.out.println("deviceEdited");
                // The stop call returns the device socket from the old TCP mapping, and the COM
                // thread started below inherits it.
                sc = stopAppTCPThread(oldDev.getAddress(), true);
                WorkerAppThread.callbackOn.remove(oldDev.getAddress());
            }
            startAppCOMThread(newDev, sc);
        } else if (oldDev != null && !oldDev.isIp() && newDev.isIp()) {
            SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
            // An IP of null, empty or "0" means no app-side address has been assigned yet. One is
            // then taken from DBHelper.getFreeIpAndPort and written back to the device record.
            if (newDev.getIP() == null || newDev.getIP().isEmpty() || newDev.getIP().equals("0")) {
                Device.Address da = DBHelper.getFreeIpAndPort();
                if (da == null) {
                    DBHelper.addEventMessage(DBHelper.language[36], Level.ERROR);
                    return false;
                }
                newDev.setIP(da.ip);
                newDev.setPort(da.port);
                DBHelper.updDevAdress(newDev.getImei(), da);
            }

            // The app-side server socket opens at once when openServerSocketsOnStart is set.
            // Otherwise it opens only when the device is online now; for other devices,
            // authenticateDevice opens it at their next login.
            if (openServerSocketsOnStart || NIOServer.onlineImei.get(oldDev.getImei()) != null) {
                try {
                    startAppTCPThread(newDev.getAddress(), sc);
                } catch (IOException ex) {
                    DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                }
            }

            // WorkerAppThread.callbackOn tracks callback devices by address, and the address added
            // here is the new one.
            if (newDev.getCallback()) {
                WorkerAppThread.callbackOn.add(newDev.getAddress());
            }
        } else if (oldDev == null && newDev.isIp() && (newDev.getIP() == null || newDev.getIP().isEmpty())) {
            Device.Address da = DBHelper.getFreeIpAndPort();
            if (da == null) {
                DBHelper.addEventMessage(DBHelper.language[36], Level.ERROR);
                return false;
            }
            newDev.setIP(da.ip);
            newDev.setPort(da.port);
            DBHelper.updDevAdress(newDev.getImei(), da);

            // oldDev is null in this branch, so the socket opens only when
            // openServerSocketsOnStart is set.
            if (openServerSocketsOnStart || (oldDev != null && NIOServer.onlineImei.get(oldDev.getImei()) != null)) {
                try {
                    startAppTCPThread(newDev.getAddress(), null);
                } catch (IOException ex) {
                    DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                }
            }

            if (newDev.getCallback()) {
                WorkerAppThread.callbackOn.add(newDev.getAddress());
            }
        } else if ((oldDev != null && oldDev.getIP().equalsIgnoreCase(newDev.getIP())
                && oldDev.getPort().toString().equalsIgnoreCase(newDev.getPort().toString()))
                || !newDev.isIp()) {
            //address is unchanged or the device uses a COM-port
            if ((oldDev != null &&!oldDev.isIp()) && (!newDev.isIp()) && (!oldDev.getIP().equals(newDev.getIP()))) {
                //if new comport
                SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
                // Reached when both old and new device use COM ports and their IP field values
                // differ. The COM thread is restarted with the new value, and the device socket
                // mapping is kept.
                startAppCOMThread(newDev, sc);
            } else if (oldDev != null && oldDev.getCallback() != newDev.getCallback()) {
                // Only the callback flag changed. An IP device has its membership in callbackOn
                // toggled, and a COM device passes the flag to its running VCOM thread.
                if (oldDev.isIp()) {
                    if (!newDev.getCallback()) {
                        WorkerAppThread.callbackOn.remove(newDev.getAddress());
                    } else {
                        WorkerAppThread.callbackOn.add(newDev.getAddress());
                    }
                } else {
                    singleThreads.get(newDev.getAddress()).setCallback(newDev.getCallback());
                }
            }
        } else {
            // The remaining case is an IP device whose IP or port changed. The old server socket
            // and mapping are closed, the device socket is remapped to the new address, and
            // callback membership moves from the old address to the new one.
            System.out.println("deviceEdited2");
            //if old device already was in TCP mode, we stop tcp server sockets and start again
            SocketChannel sc = stopAppTCPThread(oldDev.getAddress(), true);
            if (openServerSocketsOnStart || NIOServer.onlineImei.get(oldDev.getImei()) != null) {
                try {
                    startAppTCPThread(newDev.getAddress(), sc);
                } catch (IOException ex) {
                    DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                }
            }

            WorkerAppThread.callbackOn.remove(oldDev.getAddress());
            if (newDev.getCallback()) {
                WorkerAppThread.callbackOn.add(newDev.getAddress());
            }
        }

        return true;
    }

    /**
     * For each removed device, stops its COM thread or its app-side TCP sockets according to its
     * transport. It then breaks the device connection and cancels the device's remote jobs. An
     * empty list does nothing.
     */
    public static void devicesRemoved(ArrayList<Device> dev) throws SQLException {
        for (int i = 0; i < dev.size(); i++) {
            Device d = dev.get(i);
            String imei = d.getImei();
            if (!d.isIp()) {
                stopAppCOMThread(d.getAddress());
                NIOServer.breakConnection(imei);
                deleteRemoteEntries(imei);
            } else {
                System.out.println("devicesRemoved");
                stopAppTCPThread(d.getAddress(), true);
                NIOServer.breakConnection(imei);
                deleteRemoteEntries(imei);
            }
        }
    }

    /**
     * Removes the address from both socket maps, then interrupts and unregisters the address's
     * VCOM thread. It returns the device socket that was mapped, or null, so a caller can reattach
     * that socket to another address.
     */
    public static SocketChannel stopAppCOMThread(Device.Address adress) {
        SocketChannel sc = portsForDevices.get(adress);
        portsForDevices.remove(adress);
        if (sc != null) {
            devicesForPorts.remove(sc);
        }
        if (singleThreads.get(adress) != null) {
            singleThreads.get(adress).interrupt();
            singleThreads.remove(adress);
        }
        return sc;
    }

    /**
     * The thread is registered in singleThreads before it starts. The given device socket is
     * mapped to the device's address only when it is not null.
     */
    public static void startAppCOMThread(Device dev, SocketChannel sc) {
        SingleVCOMThread single = new SingleVCOMThread(dev.getAddress(), dev.getImei(), dev.getCallback());
        singleThreads.put(dev.getAddress(), single);
        single.start();
        if (sc != null) {
            portsForDevices.put(dev.getAddress(), sc);
            devicesForPorts.put(sc, dev.getAddress());
        }
    }

    /**
     * Closing errors are ignored, so the maps are still cleaned. The method returns the device
     * socket that was mapped to the address, or null. When informNioApp is set, it also tells
     * NIOAppServer that data exchange for the address has finished.
     */
    public static SocketChannel stopAppTCPThread(Device.Address address, boolean informNioApp) {
        //close the client channel and the server channel of this address,
        //then drop the device's port mapping
        System.out.println("STOP APP TCP - " + address.ip + ":" + address.port);
        SocketChannel sc = WorkerAppThread.clientChannels.remove(address);
        if (sc != null) {
            try {
                sc.close();
            } catch (IOException ex) {
            }
            WorkerAppThread.channelsClient.remove(sc);
        }
        ServerSocketChannel ssc = WorkerAppThread.serverChannels.remove(address);
        if (ssc != null) {
            try {
                ssc.close();
            } catch (IOException ex) {
            }
            WorkerAppThread.channelsServer.remove(ssc);
        }

        // From here sc holds the device-side socket from portsForDevices, not the app client
        // channel closed above.
        sc = portsForDevices.get(address);
        if (address != null) {
            portsForDevices.remove(address);
            if (informNioApp) {
                NIOAppServer.dataExchangeFinished(address);
            }
        }
        if (sc != null) {
            devicesForPorts.remove(sc);
        }
        return sc;
    }

    /**
     * If addServerSocket throws, the exception propagates before the mapping is stored, so the
     * device socket stays unmapped.
     */
    public static void startAppTCPThread(Device.Address address, SocketChannel sc) throws IOException {
        NIOAppServer.addServerSocket(address);
        System.out.println("START APP TCP - " + address);
        if (sc != null) {
            portsForDevices.put(address, sc);
            devicesForPorts.put(sc, address);
        }
    }
    
    /**
     * Input made only of digits and uppercase A to F is treated as 4-digit hex UTF-16 code units
     * and decoded; any other input is returned unchanged. Example: "00410042" yields 0x41 'A' and
     * 0x42 'B', so "AB", while "00e9" contains a lowercase digit and is returned as is. Empty
     * input counts as all hex and yields an empty string.
     */
    public static String ConvertToText(String input) {
        boolean allHex = true;

        for (int index = 0; index < input.length(); index++) {
            boolean isHexDigit = (input.charAt(index) >= '0' && input.charAt(index) <= '9') || (input.charAt(index) >= 'A' && input.charAt(index) <= 'F');
            allHex = allHex && isHexDigit;
            if (!isHexDigit) {
                break;
            }
        }
        String result = "";
        if (allHex) {
            // Steps four characters at a time. The length must be a multiple of four, otherwise
            // the last substring throws StringIndexOutOfBoundsException.
            for (int pos = 0; pos < input.length() - 1; pos += 4) {
                String part = input.substring(pos, pos + 4);
                int code = Integer.valueOf(part, 16);
                result += (char) code;
            }
        } else {
            result = input;
        }
        return result;
    }

    /**
     * Called with each chunk read from a device socket, this turns the chunk into zero or more
     * DeviceMessage events for run. Three checks run in order: sockets without an IMEI collect
     * login text, sockets waiting for approval are ignored, and other data is either reassembled
     * as encapsulated frames or classified as plain data. An InterruptedException from
     * queueEvent.put discards the chunk silently.
     */
    public static void processMessage(SocketChannel socket, byte[] buf) {
        try {
            String imei = NIOServer.imeiOnline.get(socket);
            if (imei == null) { // if device does not authenticated
                if (notAuthYet.get(socket) == null) {
                    notAuthYet.put(socket, new ArrayList<String>(2));
                }

                String piece = new String(buf);
                notAuthYet.get(socket).add(piece);
                // The size check runs after adding, so a sixth chunk disconnects the socket even
                // if it contains the newline.
                if (notAuthYet.get(socket).size() > maxStartParts) {
                    notAuthYet.remove(socket);
                    NIOServer.breakConnection(imei, socket);
                    return;
                }

                // A chunk containing a newline ends the login. All collected chunks are
                // concatenated in arrival order into one AUTHENTICATION event, and the collection
                // is cleared.
                if (piece.contains("\n")) {
                    ArrayList<String> temp = notAuthYet.get(socket);
                    String startLog = "";
                    for (String part : temp) {
                        startLog += part;
                    }
                    queueEvent.put(new DeviceMessage(socket, startLog.getBytes(), MessageType.AUTHENTICATION));
                    notAuthYet.remove(socket);
                }
                return;
            }
            if (waitImei.containsKey(socket)) { //if waiting for approve
                return;
            }
            if (devUseEnc(socket)) { //if device uses encapsulated protocol
                EncMessage em = dataFromDev.get(socket);
                // A stored partial frame older than 120000 ms (two minutes) is discarded, and
                // reassembly starts fresh with this chunk.
                if (em == null) {
                    em = new EncMessage();
                } else if (System.currentTimeMillis() - em.initTime > 120000) {
                    em = new EncMessage();
                }
                try {
                    em.addData(buf); //add data to message

                    if (em.isWhole()) { //if we have enough data to parse it as encapsulated protocol
                        while (!em.isEmpty() && em.isWhole()) { //in case there are several messages in one package
                            byte type = em.type;
                            System.out.println(type);
                            
                            // content is null when the frame fails its check. The connection is
                            // then broken and the loop stops with the rest of the buffer unparsed.
                            byte[] content = em.isValid();
                            if (content != null) { //if page is valid according to crc
                                switch (type) { //work with it according to the type
                                    // Type 1 carries user data and is forwarded as DATA unless the
                                    // socket is a server device.
                                    case 1:
                                        if (!serverDevices.containsKey(socket)) { //if not a server device
                                            queueEvent.put(new DeviceMessage(socket, content, MessageType.DATA));
                                        }
                                        break;
                                    case 4: //message from device that requests firmware page
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.PAGEREQUEST));
                                        break;
                                    case 5:
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.ATMSETTINGS));
                                        break;
                                    case 6:
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.TC65SETTINGS));
                                        break;
                                    // Types 11 and 12 are command answers that may span several
                                    // packets. The command text of each packet must equal that of
                                    // the answer being collected in commandAnswers, and a mismatch
                                    // disconnects the socket.
                                    case 11:
                                    case 12: {
                                        ByteArrayOutputStream[] ans = commandAnswers.get(socket);

                                        byte[] com = Command.getCommandText(content);
                                        //no answer collected yet: start a new one for this command
                                        if (ans == null) {
                                            if (com == null) {
                                                commandAnswers.remove(socket);
                                                NIOServer.breakConnection(imei, socket);
                                                return;
                                            }
                                            // The first packet of an answer creates the pair
                                            // {command sent, answer collected}. A first packet
                                            // without command text disconnects the socket instead.
                                            ans = new ByteArrayOutputStream[2];
                                            ans[0] = new ByteArrayOutputStream(20);
                                            ans[0].write(com);
                                            ans[1] = new ByteArrayOutputStream(20);
                                        }
                                        // This block only prints the quoted text and its
                                        // ConvertToText form; it changes no state.
                                        if (com != null) {
                                            String str = new String(com, "Cp1251");
                                            System.out.println(str);
                                            int pos = str.indexOf("\"");
                                            System.out.println("TEST1");
                                            if (pos != -1) {
                                                str = str.substring(pos + 1, str.length());
                                                int pos2 = str.indexOf("\"");
                                                System.out.println("TEST2");
                                                if (pos2 != -1){
                                                    str = str.substring(0, str.length() - 5);
                                                    System.out.println("TEST3");
                                                    System.out.println(str);
                                                    System.out.println(ConvertToText(str));
                                                }
                                            }
                                        }
                                        // A packet starting 0x01 0x40 0x01 carries a signal level.
                                        // Each char after index 2 is written as two hex digits,
                                        // and the joined digits are parsed as one number. Example:
                                        // remaining chars 0x00 and 0x17 give "0017", so 23 is
                                        // stored for the IMEI.
                                        if (content[0] == 0x01 && content[1] == 0x40 && content[2] == 0x01) {
                                            String text = new String(content, "UTF-8");
                                            String message = "";
                                            for (int i = 3; i < text.length(); i++) {
                                                if (Integer.toHexString(text.charAt(i)).length() == 1) {
                                                    message += "0" + Integer.toHexString(text.charAt(i));
                                                } else {
                                                    message += Integer.toHexString(text.charAt(i));
                                                }
                                            }
                                            Integer csq = Integer.parseInt(message, 16);
                                            DBHelper.AddCSQT(imei,csq);
                                        }
                                        // The test passes when this packet's command text equals
                                        // the stored command. A packet without command text while
                                        // an answer is pending fails the test and disconnects the
                                        // socket.
                                        if ((ans[0] == null && com == null) || (ans[0] != null && com != null && Arrays.equals(ans[0].toByteArray(), com))) {
                                            //если ответ на нашу команду там может быть больше одного пакета
                                            if (!em.isLastAnswerPacket()) {
                                                // Only packets that are not the last are appended
                                                // here. The last packet's answer is appended when
                                                // run handles the resulting DISPCOMMAND or
                                                // DEVICESENTINFO event.
                                                byte[] anss = Command.getCommandAnswer(content);
                                                System.out.println(Arrays.toString(anss));
                                                System.out.println(Arrays.toString(content));
                                                ans[1].write(anss);
                                            }

                                            // The pair is stored even after the last packet,
                                            // because run reads it back to complete the answer.
                                            commandAnswers.put(socket, ans);
                                            if (em.isLastAnswerPacket()) {
                                                // Type 12 becomes DISPCOMMAND and type 11 becomes
                                                // DEVICESENTINFO.
                                                queueEvent.put(new DeviceMessage(socket, content, type == 12
                                                        ? MessageType.DISPCOMMAND : MessageType.DEVICESENTINFO));
                                            }
                                        } else {
                                            commandAnswers.remove(socket);
                                            System.out.println("2 long commands mixed");
                                            NIOServer.breakConnection(imei, socket);
                                            return;
                                        }

                                        break;
                                    }
                                }

                            } else {
                                //get out and drop connection if we have data that's not valid
                                NIOServer.breakConnection(imei, socket);
                                break;
                            }
                        }

                        if (em.isEmpty()) { //если список больше нет допустимых данных, удаляем
                            dataFromDev.remove(socket);
                        } else {
                            // Leftover bytes of an incomplete next frame stay stored for the
                            // following chunk.
                            dataFromDev.put(socket, em);
                        }
                    } else {
                        // There are not yet enough bytes for a whole frame, so the data keeps
                        // accumulating.
                        dataFromDev.put(socket, em);
                    }

                } catch (IOException ex) {
                    // An IOException while adding or parsing returns without queuing any event for
                    // this chunk.
                    return;
                }
                return;
            } else {
                // On the plain protocol, keepalives and all traffic from server devices are
                // dropped.
                if (isKeepalive(buf) || serverDevices.containsKey(socket)) {
                    return;
                }
                //modem use regular protocol
                if (updateFirmware.containsKey(imei)) { //device answers during firmware update
                    // During a remote job, every plain reply goes to that job's handler instead of
                    // being forwarded. Firmware is checked first, then ATM settings, then TC65
                    // settings.
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.PAGEREQUEST));
                    return;
                }
                if (atmSettings.containsKey(imei)) { //device answers during ATM settings update
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.ATMSETTINGS));
                    return;
                }
                if (tc65Settings.containsKey(imei)) {
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.TC65SETTINGS));
                    return;
                }
                //if we're not remote updating device just put it to the queue of regular messages
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA));
            }

        } catch (InterruptedException ex) {
        }
    }

    /**
     * Example: a COLPROT value of 1.5 stored as 1.5f gives true, while a stored 0 or a missing
     * entry gives false.
     */
    public static boolean devUseEnc(SocketChannel sc) {
        Float en = encapsProtocols.get(sc);
        return (en != null && en > 0);
    }

    /**
     * Fires every 60000 ms on the Swing event dispatch thread, not on the worker thread. Each tick
     * rereads the allowed list and approves every waiting IMEI now on it, using its stored
     * password, and writes an add report for it. An SQL error skips that IMEI. Approval removes
     * waitImei entries during the iteration, which ConcurrentHashMap's iterator tolerates. The
     * timer stops once no device is waiting.
     */
    public static Timer allowedImsTimer = new Timer(minAllowedChecked, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            allowedIms = ParseFiles.getAllowedIms();
            lastAllowedChecked = System.currentTimeMillis();

            for (Map.Entry<SocketChannel, String> ent : waitImei.entrySet()) {
                if (allowedIms.contains(ent.getValue())) {
                    try {
                        deviceApproved(ent.getValue(), "", ServiceThread.newDevices.get(ent.getValue()));
                        DBHelper.addDeviceReportEntry(Report.ADD, DBHelper.getDevice(ent.getValue()));
                    } catch (SQLException ex) {
                    }
                }
            }
            if (waitImei.isEmpty()) {
                allowedImsTimer.stop();
            }
        }
    });

    /**
     * A pending TC65 settings upload: the file to send after PASSOK, plus its creation time, which
     * formMode compares with remoteLifeTime. servicePass and attempts are static maps keyed by
     * IMEI and shared by all jobs.
     */
    public static class RemoteSettingsTC65 {

        public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<String, String>();
        public byte[] file;
        public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
        public long queued;

        public RemoteSettingsTC65(byte[] file) {
            this.file = file;
            this.queued = (new Date()).getTime();
        }
    }

    /**
     * A pending ATM settings job. processATMSettings sends its commands one at a time and checks
     * each reply against the okAnswer of the previous command; servicePass and attempts are static
     * maps shared by all jobs.
     */
    public static class RemoteSettingsATM {

        public ArrayList<ATMCommand> commands;
        public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<String, String>();
        public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
        public long queued;

        public RemoteSettingsATM(ArrayList commands) {
            this.commands = commands;
            this.queued = (new Date()).getTime();
        }
    }
    
    /**
     * Starts a VCOM thread for each stored device that is not on IP. An SQLException while loading
     * is ignored and leaves no thread started.
     */
    public WorkerThread() {
        try {
            ArrayList<Device> devs = DBHelper.getDevices();
            for (int i = 0; i < devs.size(); i++) {
                if (!devs.get(i).isIp()) {
                    SingleVCOMThread single = new SingleVCOMThread(devs.get(i).getAddress(), devs.get(i).getImei(), devs.get(i).getCallback());
                    singleThreads.put(devs.get(i).getAddress(), single);
                    single.start();
                }
            }
        } catch (SQLException ex) {
        }
    }

    /**
     * Startup marks all devices offline and loads queued commands from the database. The loop then
     * takes one event at a time in arrival order. Every handler runs on this thread, which is why
     * approval and connection logging are handed to dbExecutor.
     */
    @Override
    public void run() {
        try {
            //turn all devices offline every launch
            DBHelper.setAllOffline();
            HashMap<String, RemoteDevCommand> coms = DBHelper.getNewCommands();
            for (Map.Entry<String, RemoteDevCommand> entry : coms.entrySet()) {
                // Each IMEI gets a fresh queue holding the single command the returned map has for
                // it.
                ConcurrentLinkedQueue<RemoteDevCommand> clq = new ConcurrentLinkedQueue<RemoteDevCommand>();
                clq.add(entry.getValue());
                devCommands.put(entry.getKey(), clq);
            }
        } catch (SQLException ex) {
        }

        DeviceMessage dataEvent = null;
        while (true) {
            try {
                dataEvent = queueEvent.take();
            } catch (InterruptedException e) {
            }

            switch (dataEvent.getType()) { //work with messages in the order they were received
                case DATA: {
                    // Sockets without an address mapping have their data dropped. This covers
                    // unapproved devices, and new devices whose approval task on dbExecutor has
                    // not yet stored the mapping.
                    Device.Address adress = devicesForPorts.get(dataEvent.socket);
                    if (adress == null) {
                        continue;
                    }
                    if (adress.isIp) { //if device connects via tcp
                        SocketChannel dest = WorkerAppThread.clientChannels.get(adress);
                        NIOAppServer.send(dest, dataEvent.getData(), NIOServer.imeiOnline.get(dataEvent.socket));
                    } else {
                        if (singleThreads.get(adress) != null) { // for com-connected devices, we have our own vcom thread.
                            singleThreads.get(adress).addDataToApp(dataEvent.getData());
                        }
                    }
                    break;
                }
                case AUTHENTICATION: {
                    authenticateDevice(dataEvent);
                    break;
                }
                case DISPCOMMAND:
                case DEVICESENTINFO: {
                    // Completes the answer started in processMessage by appending the last packet.
                    // DISPCOMMAND answers go either to settings loading or to the queued command
                    // they answer. DEVICESENTINFO answers are parsed into typed records, checked
                    // for USSD text, or stored raw.
                    byte[] content = dataEvent.getData();
                    SocketChannel socket = dataEvent.socket;
                    String imei = NIOServer.imeiOnline.get(socket);
                    System.out.println(Arrays.toString(content));
                    try {
                        byte[] command = Command.getCommandText(content); //получаем текст команды
                        // A missing or empty command text drops the pending pair and breaks the
                        // connection.
                        if (command == null || command.length == 0) {
                            commandAnswers.remove(socket);
                            NIOServer.breakConnection(imei, socket);
                        } else if(dataEvent.getType() == MessageType.DISPCOMMAND) {
                            System.out.println("OLOLO" +dataEvent.getType());
                            ByteArrayOutputStream[] ans = commandAnswers.get(socket);
                            System.out.println(Arrays.toString(ans));
                            // A full settings dump is handed to ServiceThread.settingsLoaded only
                            // when it answers the stored command. Otherwise the socket is
                            // disconnected, and in both cases the pair is cleared.
                            if (command.length >= 7 && Arrays.equals(command, Command.GETALLSETTINGS)) { //это настройки устройства
                                System.out.println("ELSE");
                                if (Arrays.equals(command, ans[0].toByteArray())) {
                                    ans[1].write(Command.getCommandAnswer(content)); //кладем ответ
                                    ServiceThread.settingsLoaded(imei, ans[1].toByteArray());
                                    System.out.println(Arrays.toString(ans[1].toByteArray()));
                                } else {
                                    NIOServer.breakConnection(imei, socket);
                                }
                                commandAnswers.remove(socket);
                            } else {
                                if (ans == null) {
                                    ans = new ByteArrayOutputStream[]{new ByteArrayOutputStream(20), 
                                        new ByteArrayOutputStream(20)};
                                    ans[0].write(command);
                                }
                                
                                // id stays 0 when no queued command matches, and then nothing is
                                // written to the database.
                                long id = 0;
                                ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.get(imei);
                                
                                //ищем команду в списке. Нужно - найти id команды. Нужно - удалить ее из списка.
                                Iterator<RemoteDevCommand> it = list == null ? Collections.emptyIterator() : list.iterator();
                                while(it.hasNext()) {
                                    RemoteDevCommand rdc = it.next();
                                    // A queued command may carry a 4-byte password prefix that is
                                    // stripped before comparing. Example: a 10-byte command with a
                                    // password is compared using its last 6 bytes. The first match
                                    // is removed from the queue, so sendCommands does not resend
                                    // it.
                                    if (Arrays.equals(Command.hasPassword(rdc.command) ? Arrays.copyOfRange(rdc.command, 4, rdc.command.length) : rdc.command, command)){
                                        id = rdc.id;
                                        it.remove();
                                        break;
                                    }
                                }
                                
                                if (Arrays.equals(command, ans[0].toByteArray())) { //если ответ на нашу команду
                                    // The stored answer already holds all earlier packets, so the
                                    // complete answer is written to the database.
                                    if(id > 0) {
                                        ans[1].write(Command.getCommandAnswer(content)); //кладем ответ
                                        try {
                                            DBHelper.updCommandAns(id, ans[1].toByteArray(), Command.isErrorAnswer(content),
                                                System.currentTimeMillis());
                                            System.out.println(Arrays.toString(content));
                                        } catch (SQLException ex) {} //сообщаем, что получили ответ на команду
                                    }
                                    commandAnswers.remove(socket);
                                } else { //если ответ на устройствоопределенное сообщение, кладем в бд
                                    // This reply is not for the pending command, so only this
                                    // packet's answer is stored and the pending pair is kept.
                                    if (id > 0) {
                                        try {
                                            DBHelper.updCommandAns(id, Command.getCommandAnswer(content), 
                                                Command.isErrorAnswer(content), System.currentTimeMillis());
                                        } catch (SQLException ex) {}
                                    }
                                }
                            }
                        }else{
                            System.out.println("OLOLO" +dataEvent.getType());
                            System.out.println("ELSE2");
                            
                            // When the command matches the pending pair, the whole collected
                            // answer is used and the pair is cleared. Otherwise only this packet's
                            // answer is used.
                            ByteArrayOutputStream[] ans = commandAnswers.get(socket);
                            if (ans == null) {
                                ans = new ByteArrayOutputStream[]{new ByteArrayOutputStream(20), 
                                    new ByteArrayOutputStream(128)};
                                ans[0].write(command);
                            }
                            
                            byte[] answer;
                            if (Arrays.equals(command, ans[0].toByteArray())) {
                                ans[1].write(Command.getCommandAnswer(content));
                                answer = ans[1].toByteArray();
                                commandAnswers.remove(socket);
                            }else{
                                answer = Command.getCommandAnswer(content);
                            }
                            
                            try {
                                boolean dbUpdated = false;
                                int lcId = 0;
                                // Known event reports are parsed into records and batch-inserted
                                // under their own id, one row per record. Setting dbUpdated skips
                                // the raw insert below.
                                if (Arrays.equals(command, Command.GPIOCHANGE)) {
                                    System.out.println("IF1");
                                    lcId = Command.GPIOCHANGEID;
                                    LinkedList<Command.GpioChange> changes = Command.parseGpioChange(answer);
                                    if (changes != null) {
                                        for (Command.GpioChange gc : changes) {
                                            DBHelper.insDeviceAnsBatch(imei, lcId, gc.toByte(), gc.time, false);
                                        }
                                        // The batch is committed once, after all records of the
                                        // report are added.
                                        DBHelper.insDeviceAnsBatchCommit();
                                    }
                                    dbUpdated = true;
                                } else if (Arrays.equals(command, Command.ADCPERIODVOLT)
                                        || Arrays.equals(command, Command.ADCPERIODCUR)) {
                                    System.out.println("IF2");
                                    if (Arrays.equals(command, Command.ADCPERIODVOLT)) {
                                        lcId = Command.ADCPERIODVOLTID;
                                    } else {
                                        lcId = Command.ADCPERIODCURID;
                                    }
                                    LinkedList<Command.AdcPeriod> periods = Command.parseAdcPeriod(answer);
                                    if (periods != null) {
                                        for (Command.AdcPeriod ap : periods) {
                                            DBHelper.insDeviceAnsBatch(imei, lcId, ap.toByte(), ap.time, false);
                                        }
                                        DBHelper.insDeviceAnsBatchCommit();
                                    }
                                    dbUpdated = true;
                                } else if (Arrays.equals(command, Command.ADCCHANGEVOLT)
                                        || Arrays.equals(command, Command.ADCCHANGECUR)) {
                                    System.out.println("IF3");
                                    if (Arrays.equals(command, Command.ADCCHANGEVOLT)) {
                                        lcId = Command.ADCCHANGEVOLTID;
                                    } else {
                                        lcId = Command.ADCCHANGECURID;
                                    }
                                    LinkedList<Command.AdcChange> changes = Command.parseAdcChange(answer);
                                    if (changes != null) {
                                        for (Command.AdcChange ac : changes) {
                                            DBHelper.insDeviceAnsBatch(imei, lcId, ac.toByte(), ac.time, false);
                                        }
                                        DBHelper.insDeviceAnsBatchCommit();
                                    }                                   
                                    dbUpdated = true;
                                } else if (Arrays.equals(command, Command.COMCHANGE)) {
                                    System.out.println("IF4");
                                    lcId = Command.COMCHANGEID;
                                    LinkedList<Command.ComChange> changes = Command.parseComChange(answer);
                                    if (changes != null) {
                                        for (Command.ComChange cc : changes) {
                                            DBHelper.insDeviceAnsBatch(imei, lcId, cc.toByte(), cc.time, false);
                                        }
                                        DBHelper.insDeviceAnsBatchCommit();
                                    }
                                    dbUpdated = true;
                                }else if(dataEvent.getType() == MessageType.DEVICESENTINFO) {
                                    byte[] com = Command.getCommandText(content);
                                    if (ans == null) {
                                        if (com == null) {
                                            commandAnswers.remove(socket);
                                            NIOServer.breakConnection(imei, socket);
                                            return;
                                        }
                                        ans = new ByteArrayOutputStream[2];
                                        ans[0] = new ByteArrayOutputStream(20);
                                        ans[0].write(com);
                                        ans[1] = new ByteArrayOutputStream(20);
                                    }
                                    
                                    // After the first '\r', the next byte picks the action: 1
                                    // inserts a new record, 2 updates an existing one. Either way,
                                    // the text between the first pair of quotes is decoded with
                                    // ConvertToText; without that byte or the quotes nothing is stored.
                                    if(content.length > 6 && content[1] == '$' && content[2] == 'u' && content[3] == 's' && content[4] == 's' && content[5] == 'd' && content[6] == '='){
                                        // i stops at the first CR, or at content.length when there
                                        // is none.
                                        int i = 0;
                                        while (i < content.length && content[i] != '\r') {
                                            i++;
                                        }
                                        
                                        String s = new String(content, "Cp1251");
                                        lcId = Command.USSDID;
                                        // The split test requires at least one double quote in the
                                        // text, so st[1] below exists.
                                        byte marker = i + 1 < content.length && s.split("\"").length > 1 ? content[i + 1] : 0;
                                        
                                        if (marker == 1) {
                                            // ISO-8859-1 maps each byte to one char and back, so
                                            // the quoted bytes are recovered exactly before
                                            // ConvertToText decodes them.
                                            s = new String(content, "ISO-8859-1");
                                            String st[] = s.split("\"");
                                            // content is replaced by the quoted bytes, so
                                            // isErrorAnswer judges only the USSD text.
                                            content = st[1].getBytes("ISO-8859-1");
                                            DBHelper.insCommandSms(imei, ConvertToText(st[1]), lcId, "ussd_sms", Command.isErrorAnswer(content), System.currentTimeMillis());
                                            DBHelper.insCommandSmsBatchCommit();
                                        }
                                        if (marker == 2) {
                                            s = new String(content, "ISO-8859-1");
                                            String st[] = s.split("\"");
                                            content = st[1].getBytes("ISO-8859-1");
                                            DBHelper.updCommandAns2(imei, ConvertToText(st[1]), lcId, Command.isErrorAnswer(content), System.currentTimeMillis());
                                            System.out.println(ConvertToText(st[1]));
                                        }
                                        dbUpdated = true;
                                    }
                                    System.out.println("YES");
                                }
                                // Anything not handled above is stored raw. lcId is 0 on this
                                // path, because every branch that sets it also sets dbUpdated.
                                if(!dbUpdated) {
                                    System.out.println("NOIF");
                                    DBHelper.insDeviceAns(imei, lcId, answer, System.currentTimeMillis(), Command.isErrorAnswer(content));
                                }                                   
                            } catch(SQLException ex) {
                                NIOServer.LOG(ex.toString());
                            }
                        }
                    } catch (IOException ex) {
                        // An IOException from the answer buffers or from string decoding breaks
                        // the connection and drops the pending pair.
                        NIOServer.breakConnection(imei, socket);
                        commandAnswers.remove(socket);
                    }catch (NullPointerException e){
                        
                    }
                    // This is also reached after a swallowed NullPointerException, which drops the
                    // event but keeps the loop running.
                    break;
                }

                case TC65SETTINGS: {
                    String imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    // TC65 settings need a known IMEI, so a socket without one is disconnected and
                    // the event is skipped.
                    if (imei == null) {
                        NIOServer.breakConnection(null, dataEvent.socket);
                        continue;
                    }
                    processTC65Settings(dataEvent, imei);
                    break;
                }
                case ATMSETTINGS: {
                    String imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    // processATMSettings receives the IMEI without a null check.
                    processATMSettings(dataEvent, imei);
                    break;
                }

                case PAGEREQUEST: {
                    String imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    // processPageRequest returns at once when imei is null.
                    processPageRequest(dataEvent, imei);
                    break;
                }
                 
                default: {
                    // Any other event type is only printed.
                    byte[] content = dataEvent.getData();
                    String str = new String(content);
                    System.out.println(str);
                }
            }
        }
    }

    /**
     * Sends every command still queued for the IMEI in one pass, without waiting for answers.
     * Expired commands are removed from the queue first. An IOException on one command skips its
     * attempt count and database update, and the pass moves on.
     */
    public static void sendCommands(SocketChannel sc, String imei) throws SQLException {
        ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.get(imei);
        if (list == null || list.isEmpty()) {
            return;
        }
        Iterator<RemoteDevCommand> it = list.iterator();
        while (it.hasNext()) {
            RemoteDevCommand rdc = it.next(); //берем следующий элемент
            // Example: with maxRemAttempts at 3, a command already tried 4 times is removed
            // instead of sent, as is any command queued more than a day ago.
            if (rdc.attempts > NIOServer.maxRemAttempts || (System.currentTimeMillis() - rdc.queued > remoteLifeTime)) {
                it.remove();
                continue;
            }
            try {
                // Each command is wrapped in an encapsulated frame. After sending, its attempt
                // count grows and the database records it as sent.
                EncMessage em = EncMessage.getCommandMessage(rdc.command, rdc.interrupt);
                System.out.println(em);
                System.out.println(Arrays.toString(em.getData()));
                NIOServer.send(sc, em.getData(), false);
                rdc.attempts++;
                DBHelper.updCommandSent(rdc.id);
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Parses the login line of comma-terminated KEY=value fields, decides whether the IMEI is
     * known, and replies with a time stamp plus a MOD= directive. Each value ends at the next
     * comma, so a field without a trailing comma throws StringIndexOutOfBoundsException and the
     * connection is broken; BLN is the one exception. Malformed numbers raise
     * NumberFormatException, a subclass of IllegalArgumentException, and also break the
     * connection.
     */
    private void authenticateDevice(DeviceMessage dataEvent) {
        byte[] arr = dataEvent.getData();
        String s = new String(arr);
        // Drops the last character of the joined login text before any field is parsed.
        s = s.substring(0, s.length() - 1);

        try {
            // The IMEI is the text between "AT$IMEI=" and the next comma. It is parsed as a long,
            // so any non-digit fails the login.
            String some = s.substring(s.indexOf("AT$IMEI=") + 8); //отрезаем до текста
            String im = some.substring(0, some.indexOf(","));
            //отрезаем до следующей запятой
            long imei = Long.parseLong(im);
            //парсим это в целое число - это будет imei

            Device device;
            try {
                //ищем полученный imei в базе, выясняем, есть ли такой
                device = DBHelper.getDevice("" + imei);
            } catch (SQLException ex) {
                NIOServer.breakConnection(null, dataEvent.socket);
                return;
            }

            // In main mode the reply starts with the current local time as yyyyMMddHHmmss, with
            // each part zero-padded to two digits (month 3 becomes "03"). Outside main mode the
            // time part is empty.
            String time = "";
            if (NIOServer.mainMode) {
                Calendar cal = Calendar.getInstance();
                time += cal.get(Calendar.YEAR);
                if (("" + (cal.get(Calendar.MONTH) + 1)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.MONTH) + 1;
                if (("" + cal.get(Calendar.DATE)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.DATE);
                if (("" + cal.get(Calendar.HOUR_OF_DAY)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.HOUR_OF_DAY);
                if (("" + cal.get(Calendar.MINUTE)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.MINUTE);
                if (("" + cal.get(Calendar.SECOND)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.SECOND);
            }
            // An absent PSW field leaves the password empty, and that empty value must still pass
            // Validation.isDevicePass.
            String password = "";
            if (s.contains("PSW=")) {
                password = s.substring(s.indexOf("PSW=") + 4); //берем пароль модема
                password = password.substring(0, password.indexOf(","));
            }
            if (!Validation.isDevicePass(password)) {
                throw new IllegalArgumentException("wrong device password");
            }
            
            // Values reassigned during parsing are not effectively final, so these final copies
            // let the approval Runnables below capture them.
            final String passwordF = password;
            
            Integer csq = 0;
            if (s.contains("CSQ=")) {
                String signal = s.substring(s.indexOf("CSQ=") + 4); //берем уровень сигнала
                signal = signal.substring(0, signal.indexOf(","));
                csq = Integer.parseInt(signal);
            }

            Integer firmware = 0;
            if (s.contains("VER=")) {
                String firm = s.substring(s.indexOf("VER=") + 4); //берем версию прошивки
                firm = firm.substring(0, firm.indexOf(","));
                firmware = Integer.parseInt(firm);
            }
            
            final Integer firmwareF = firmware;
            
            Boolean secondSim = false;
            if(s.contains("SIM=")) {
                String sim = s.substring(s.indexOf("SIM=") + 4);
                sim = sim.substring(0, sim.indexOf(","));
                if (sim.equals("1")) {
                    secondSim = true;
                }
            }
            
            final Boolean secondSimF = secondSim;
            String timetable = "";
            // A TIM value is kept only if Validation.isTimetable accepts it.
            if (s.contains("TIM=")) {
                timetable = s.substring(s.indexOf("TIM=") + 4);
                timetable = timetable.substring(0, timetable.indexOf(","));
            }
            if(!Validation.isTimetable(timetable)){
                timetable = "";
            }   
                
            // SDL overrides TIM: SDL=1 sets the timetable to "1", and any other SDL value clears
            // it.
            if(s.contains("SDL=")) {
                String sdl = s.substring(s.indexOf("SDL=") + 4);
                sdl = sdl.substring(0, sdl.indexOf(","));
                if (sdl.equals("1")){
                    timetable = "1";
                }else{
                    timetable = "";
                }
            }
            
            final String timetableF = timetable;
            
            // BLN may be the last field. A missing comma leaves the rest of the line as the value
            // instead of failing, and an invalid value is cleared.
            String balance = "";
            if (s.contains("BLN=")) {
                balance = s.substring(s.indexOf("BLN=") + 4);
                try {
                    balance = balance.substring(0, balance.indexOf(","));
                } catch (IndexOutOfBoundsException ex) {}
            }
            if(!Validation.isBalance(balance)){
                balance = "";
            } 
            
            boolean tc65 = false;
            if (s.contains("TYP=")) {
                String tc = s.substring(s.indexOf("TYP=") + 4);
                tc = tc.substring(0, tc.indexOf(","));
                if (tc.equals("TC65")) {
                    tc65 = true;
                }
            }
            
            final boolean tc65F = tc65;
            boolean server = false;
            if (s.contains("MOD=")) {
                String tc = s.substring(s.indexOf("MOD=") + 4);
                tc = tc.substring(0, tc.indexOf(","));
                if (tc.equals("SRV")) {
                    server = true;
                }
            }
            final boolean serverF = server;
            
            String serveraddress = "";
            // The server address is kept only if the IP resolves through InetAddress.getByName,
            // which may look up a host name, and PORT parses as an int. Otherwise it stays empty
            // and the login continues.
            if (s.contains("IP=")) {
                String ip = s.substring(s.indexOf("IP=") + 3);
                ip = ip.substring(0, ip.indexOf(","));
                
                try{
                    InetAddress.getByName(ip);
                    String port =  s.substring(s.indexOf("PORT=") + 5);
                    port = port.substring(0, port.indexOf(","));
                    Integer.parseInt(port);
                    serveraddress = ip + ":" + port;
                }catch(UnknownHostException | NumberFormatException ex){}
            }
            final String serveraddressF = serveraddress;

            Integer revision = 0;
            if (s.contains("REV=")) {
                String firm = s.substring(s.indexOf("REV=") + 4);
                firm = firm.substring(0, firm.indexOf(","));
                revision = Integer.parseInt(firm);
            }
            
            final Integer revisionF = revision;
            
            String interf = "-";
            // INT gives "-" when absent and an empty string when not numeric.
            if(s.contains("INT=")) {
                interf = s.substring(s.indexOf("INT=") + 4);
                interf = interf.substring(0, interf.indexOf(","));
                try {
                    Integer.parseInt(interf);
                }catch(NumberFormatException ex) {interf = "";}
            }
            
            final String interfF = interf;
            
            // HDW stays "-" when absent or when it fails the isBalance check.
            String hardware = "-";
            if (s.contains("HDW=")) {
                hardware = s.substring(s.indexOf("HDW=") + 4);
                hardware = hardware.substring(0, hardware.indexOf(","));
                if(!Validation.isBalance(hardware)){
                    hardware = "-";
                }
            }
            final String hardwareF = hardware;
            
            // A valid COLPROT value is later stored per socket as a float and switches
            // processMessage to frame reassembly.
            String encaps = "";
            if (s.contains("COLPROT=")) {
                encaps = s.substring(s.indexOf("COLPROT=") + 8);
                encaps = encaps.substring(0, encaps.indexOf(","));
                if (!Validation.isEncapsVer(encaps)) {
                    encaps = "";
                }
            }
            final String encapsF = encaps;
            
            String devType = "";
            if(s.contains("DEV=")) {
                devType = s.substring(s.indexOf("DEV=") + 4);
                devType = devType.substring(0, devType.indexOf(","));
                if(!Validation.isDevType(devType)) {
                    devType = "";
                }
            }
            final String devTypeF = devType;

            Device.Address address = null;
            try {
                // A null address sends the device down the new-device path chosen by newMode.
                address = DBHelper.isAuthenticated(im, password);
            } catch (SQLException ex) {
                NIOServer.breakConnection(null, dataEvent.socket);
                return;
            }

            if (address == null) { //если нет такого imei
                NIOServer.LOG("Подключился новый модем - " + s);
                Integer tc = ATM2;
                if(tc65) {
                    tc = TC65;
                }
                // newMode selects how a new IMEI is handled. AUTOADD approves it at once;
                // REQUESTADD approves only IMEIs on the allowed list and parks the rest; NOADD
                // replies DAT and registers nothing.
                switch (newMode) { //производим авторизацию в зависимости от настройки
                    case AUTOADD: {
                        // formMode runs before approval, so any remote job pending for the IMEI
                        // can still shape the reply.
                        time += formMode(s, im, imei);

                        if (NIOServer.mainMode) {
                            NIOServer.send(dataEvent.socket, time.getBytes(), false);
                        }
                        ServiceThread.newTypes.put(im, tc);
                        SocketChannel dest = NIOServer.onlineImei.get(im);             //если модем подключен
                        if (dest != null) {
                            NIOServer.breakConnection(im, dest);
                        }
                        
                        // The database work runs on dbExecutor, so the socket-to-address mapping
                        // appears only after doAuthentification finishes, and run drops DATA that
                        // arrives earlier. An SQL failure in the task breaks the connection.
                        dbExecutor.submit(new Runnable() {
                            public void run() {
                                try {
                                    deviceApproved(im, "", passwordF);
                                    Device.Address adress = DBHelper.doAuthentification(im, passwordF, 1, firmwareF, 
                                            secondSimF, timetableF, tc65F, serverF, serveraddressF, revisionF, interfF, 
                                            hardwareF, encapsF, devTypeF);
                                    if (!openServerSocketsOnStart) {
                                        try {
                                            startAppTCPThread(adress, dataEvent.socket);
                                        } catch (IOException ex) {
                                            DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                                        }
                                    }
                                    //put info to maps
                                    portsForDevices.put(adress, dataEvent.socket);
                                    devicesForPorts.put(dataEvent.socket, adress);  
                                                                        
                                    Device device = DBHelper.getDevice(im);
                                    ForeignService.addDevChanged(device);
                                } catch (SQLException e) {
                                    NIOServer.breakConnection(null, dataEvent.socket);
                                }
                            }
                        });
                        
                        // fillMaps receives the null address, so it marks the IMEI online without
                        // mapping an address.
                        fillMaps(im, address, dataEvent);
                        addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);
                        // While a remote job is pending, no protocol version is stored and no
                        // commands are sent. The device's replies therefore take processMessage's
                        // plain path to the job handlers.
                        if (!encaps.isEmpty() && !updateFirmware.containsKey(im) && !tc65Settings.containsKey(im) && !atmSettings.containsKey(im)) {
                            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                            try {
                                sendCommands(dataEvent.socket, im);
                            } catch (SQLException e) {}
                        }
                        break;
                    }

                    case REQUESTADD: {
                        // The allowed list is reread only when the last read is older than 60000
                        // ms; for example, a read taken 30 s ago is reused.
                        if ((System.currentTimeMillis() - lastAllowedChecked) > minAllowedChecked) {
                            allowedIms = ParseFiles.getAllowedIms();
                            lastAllowedChecked = System.currentTimeMillis();
                        }

                        if (allowedIms.contains(im)) { //if it is in file
                            time += formMode(s, im, imei);

                            if (NIOServer.mainMode) {
                                NIOServer.send(dataEvent.socket, time.getBytes(), false);
                            }
                            ServiceThread.newTypes.put(im, tc);
                            SocketChannel dest = NIOServer.onlineImei.get(im);             //если модем подключен
                            if (dest != null) {
                                NIOServer.breakConnection(im, dest);
                            }
                            dbExecutor.submit(new Runnable() {
                                public void run() {
                                    try {
                                        deviceApproved(im, "", passwordF);
                                        Device.Address address = DBHelper.doAuthentification(im, passwordF, 1, firmwareF, 
                                                secondSimF, timetableF, tc65F, serverF, serveraddressF, revisionF, 
                                                interfF, hardwareF, encapsF, devTypeF);
                                        if (!openServerSocketsOnStart) {
                                            try {
                                                startAppTCPThread(address, dataEvent.socket);
                                            } catch (IOException ex) {
                                                DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                                            }
                                        }
                                        portsForDevices.put(address, dataEvent.socket);
                                        devicesForPorts.put(dataEvent.socket, address);
                                        Device device = DBHelper.getDevice(im);
                                        ForeignService.addDevChanged(device);
                                    } catch (SQLException e) {
                                        NIOServer.breakConnection(null, dataEvent.socket);
                                    }
                                }
                            });
                           
                            fillMaps(im, address, dataEvent);
                            addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);
                            if (!encaps.isEmpty() && !updateFirmware.containsKey(im) && !tc65Settings.containsKey(im) && !atmSettings.containsKey(im)) {
                                encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                                try {
                                    sendCommands(dataEvent.socket, im);
                                } catch (SQLException e) {}
                            }
                        } else { //если в файле нет, ждем одобрения устройства
                            // For an IMEI that is not allowed, the reply is DAT and the socket is
                            // parked in waitImei. Password and type are kept for a later approval,
                            // and the timer rechecks the allowed list every minute.
                            time += ",MOD=DAT,\r";
                            waitImei.put(dataEvent.socket, im);
                            ServiceThread.newDevices.put(im, password);
                            ServiceThread.newTypes.put(im, tc);
                            if (NIOServer.mainMode) {
                                NIOServer.send(dataEvent.socket, time.getBytes(), false);
                            }
                            if(!allowedImsTimer.isRunning()) {
                                allowedImsTimer.start();
                            }

                            // The protocol version is recorded even while the device waits.
                            if (!encaps.isEmpty()) {
                                encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                            }                         
                        }
                        break;
                    }

                    case NOADD: {
                        time += ",MOD=DAT,\r";
                        if (NIOServer.mainMode) {
                            NIOServer.send(dataEvent.socket, time.getBytes(), false);
                        }
                        // NOADD removes any stored pending password for the IMEI.
                        ServiceThread.newDevices.remove(im);
                        if(!encaps.isEmpty()) {
                            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        }
                        break;
                    }
                }
                // Every new-device case marks the IMEI online on this socket, so processMessage no
                // longer treats the socket as unauthenticated.
                NIOServer.imeiOnline.put(dataEvent.socket, im);
                NIOServer.onlineImei.put(im, dataEvent.socket);            
            } else {                                                        //если существующий imei
                NIOServer.LOG("Подключение модема - " + s);
                // For a known device, the reply is sent whether or not main mode is on.
                String mode = formMode(s, im, imei);
                time += mode;
                NIOServer.send(dataEvent.socket, time.getBytes(), false);
                // The signal level is written directly through DBHelper.cn on this thread, while
                // the connection log goes through dbExecutor.
                try (Statement prep2 = DBHelper.cn.createStatement()) {
                    prep2.executeUpdate("UPDATE `devices` SET `csq`='" + csq + "' WHERE `imei`='" + imei + "'");
                }

                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);            
                
                try {
                    fillMaps(im, address, dataEvent);
                    addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);
                    // Known devices get their queued commands even when a remote job is pending,
                    // unlike new devices.
                    if(!encaps.isEmpty()) {
                        encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        try {
                            sendCommands(dataEvent.socket, im);
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }                       
                    }
                    
                    // The status is 1 when the reply sets data mode (contains "DAT,") and 3
                    // otherwise; for example, a SET reply gives 3.
                    DBHelper.doAuthentification(im, passwordF, mode.contains("DAT,") ? 1 : 3, 
                            firmwareF, secondSimF, timetableF, tc65F, serverF, serveraddressF, revisionF, interfF, 
                            hardwareF, encapsF, devTypeF);
                    ForeignService.addDevChanged(im);

                    if (!openServerSocketsOnStart) {
                        try {
                            startAppTCPThread(address, dataEvent.socket);
                        } catch (IOException ex) {
                            DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                        }
                    }
                } catch (SQLException ex) {
                    NIOServer.breakConnection(null, dataEvent.socket);
                }
            }
        } catch (StringIndexOutOfBoundsException ex) {
            NIOServer.breakConnection(null, dataEvent.socket);
        } catch (IllegalArgumentException e) {
            NIOServer.breakConnection(null, dataEvent.socket);
        } catch (SQLException ex) {
            // SQL errors that reach this handler come from the direct csq update. They are logged,
            // and the connection is left open.
            Logger.getLogger(WorkerThread.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
    }

    /**
     * The timestamp is taken on the calling thread, so the entry records the connect time rather
     * than the time dbExecutor runs the task. secondSim is passed inverted.
     */
    private static void addGPRSConnectEntry(final String im, final Integer csq, final boolean secondSim, final String balance, final int firm, final int revision) {
        final long now = System.currentTimeMillis();
        dbExecutor.submit(new Runnable() {
            public void run() {
                try {
                    DBHelper.addGPRSConnectionEntry(im, csq, !secondSim, balance, firm, revision, now);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Any older socket for the same IMEI is broken first, so onlineImei holds one live socket per
     * IMEI. A new device (null address) is only marked online. A known device also leaves the
     * approval state, is mapped to its address, and is reported online to ModemThread.
     */
    private static void fillMaps(String im, Device.Address adress, DeviceMessage dataEvent) {
        try {
            //устройство неизвестно, если для него нет адреса
            boolean unknownDev = (adress == null);          

            //сразу же чистим первую карту модем-сокет, так нельзя работать с 2мя одинаковыми
            SocketChannel dest = NIOServer.onlineImei.get(im);

            if (dest != null) {             //если модем подключен еще и сейчас
                System.out.println("removing old dest channel");
                NIOServer.breakConnection(im, dest);
            }
            
            if (!unknownDev) {                //известное устройство больше не ожидает одобрения
                ServiceThread.newDevices.remove(im);
                ServiceThread.newDescriptions.remove(im);
                Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();

                // Only the first waitImei entry for the IMEI is removed.
                while (it.hasNext()) {
                    Map.Entry<SocketChannel, String> entry = it.next();
                    if (entry.getValue().equals(im)) {
                        it.remove();
                        break;
                    }
                }
            }
            if (!unknownDev) {                //если устройство готовое
                portsForDevices.put(adress, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, adress);
            }
            NIOServer.imeiOnline.put(dataEvent.socket, im);
            NIOServer.onlineImei.put(im, dataEvent.socket);
            if (!unknownDev) {
                ModemThread.addDevStateChanged(im, System.currentTimeMillis(), true);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            NIOServer.breakConnection(null, dataEvent.socket);
        }
    }

    /**
     * Builds the MOD= part of the login reply, which is ",MOD=DAT,\r" outside main mode or when no
     * job is pending. Jobs are checked in the order firmware, TC65 settings, ATM settings. A job
     * expires after remoteLifeTime and fails after more than maxRemAttempts logins; both outcomes
     * give DAT.
     */
    private String formMode(String s, String im, long imei) {
        String mode = ",MOD=";
        //обработка удаленного обновления
        if (NIOServer.mainMode) {
            if (updateFirmware.containsKey(im)) {
                boolean prog = true;
                if (s.contains("VER=")) {
                    // The two characters after VER= set the starting attempt count. "01" or a
                    // leading '1' makes prog false, so counting starts at 1 instead of 0. At least
                    // two characters must follow VER=.
                    String sector = s.substring(s.indexOf("VER=") + 4, s.indexOf("VER=") + 6);
                    if (sector.equals("01") || sector.startsWith("1")) {
                        prog = false;
                    }
                }
                FirmUpdate fu = updateFirmware.get("" + imei);
                if (new Date().getTime() - fu.queued > remoteLifeTime) {
                    mode += "DAT,\r";
                    RemoteSettingsTC65.servicePass.remove(im);
                    updateFirmware.remove(im);
                } else {
                    // Example: with maxRemAttempts at 3, a job at attempt 3 becomes 4 and fails
                    // with DAT. A job at attempt 2 becomes 3, and the reply is FRM with the
                    // service password and page 0000.
                    if (FirmUpdate.attempts.get("" + imei).intValue() == SingleService.ATTEMPTSUNKNOWN) {
                        if (prog) {
                            FirmUpdate.attempts.put("" + imei, 0);
                        } else {
                            FirmUpdate.attempts.put("" + imei, 1);
                        }
                    } else {
                        FirmUpdate.attempts.put("" + imei, FirmUpdate.attempts.get("" + imei) + 1);
                    }

                    if (FirmUpdate.attempts.get("" + imei) > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteUpdateErrorOccured(im, false);
                        mode += "DAT,\r";
                    } else {
                        updateFirmware.put("" + imei, fu);
                        mode += "FRM,PSW=" + FirmUpdate.servicePass.get("" + imei) + ","
                                + "PAG=0000,\r";
                    }
                }
            } else if (tc65Settings.containsKey(im)) {
                RemoteSettingsTC65 rem = tc65Settings.get(im);
                if (new Date().getTime() - rem.queued > remoteLifeTime) {
                    mode += "DAT,\r";
                    tc65Settings.remove(im);
                    RemoteSettingsTC65.servicePass.remove(im);
                } else {
                    // Each login with a pending TC65 job counts one attempt before the limit
                    // check.
                    int at = RemoteSettingsTC65.attempts.get(im);
                    at++;
                    RemoteSettingsTC65.attempts.put(im, at);
                    tc65Settings.put(im, rem);
                    if (at > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,\r";
                    } else {
                        mode += "SET,PSW=" + RemoteSettingsTC65.servicePass.get(im) + ",\r";
                    }
                }
            } else if (atmSettings.containsKey("" + imei)) {
                RemoteSettingsATM rem = atmSettings.get(im);
                if (new Date().getTime() - rem.queued > remoteLifeTime) {
                    mode += "DAT,\r";
                    RemoteSettingsATM.servicePass.remove(im);
                    atmSettings.remove(im);
                } else {
                    int at = RemoteSettingsATM.attempts.get(im);
                    at++;
                    RemoteSettingsATM.attempts.put(im, at);
                    if (at > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,\r";
                    } else {
                        mode += "SET,PSW=" + RemoteSettingsATM.servicePass.get(im) + ",\r";
                    }
                }
            } else {
                mode += "DAT,\r";
            }

        } else {
            mode += "DAT,\r";
        }
        return mode;
    }

    /**
     * Steps a firmware upload driven by the device's replies. PASSOK starts with page 0, "OK%%%n"
     * asks for page n, "OK\r\n" finishes successfully and PASSWRONG ends with a password error.
     * When an ending removes the last firmware job, ServiceThread.updReportReady is called.
     */
    private void processPageRequest(DeviceMessage dataEvent, String imei) {
        if (imei == null) {
            return;
        }
        FirmUpdate fu = updateFirmware.get(imei);
        String answer = new String(dataEvent.getData());
        switch (answer) {
            case WorkerThread.PASSOK: {
                // An encapsulated device gets the page wrapped in a type 4 frame, the same type
                // processMessage maps to PAGEREQUEST.
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 4, fu.firmPages.get(0)).getData(), false);
                    } catch (IOException ex) {
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dataEvent.socket, fu.firmPages.get(0), false);
                }
                break;
            }
            case WorkerThread.PASSWRONG: {
                updateFirmware.remove(imei);
                try {
                    DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), Report.UPD_PASSERROR);
                } catch (IOException | SQLException ex) {
                }
                NIOServer.breakConnection(imei, dataEvent.socket);
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            }
            case WorkerThread.UPDATEFINISHED: {
                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), Report.UPD_OK);
                } catch (SQLException | IOException ex) {
                }

                //снимаем устройство с обновления и начинаем заканчивать все эти ссобытия в этом модуле и в сервисном потоке
                updateFirmware.remove(imei);
                FirmUpdate.servicePass.remove(imei);
                FirmUpdate.attempts.remove(imei);
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            }
            default: {
                try {
                    // Example: with 10 pages, "OK%%%3" sends page 3, while "OK%%%10" means the
                    // pages ran out without a finish reply, so the update is reported as an error.
                    // A negative or non-numeric n, a reply that does not split into exactly two
                    // parts, or a first part other than "OK" disconnects and reports a remote
                    // update error.
                    String[] resp = answer.split("%%%");
                    if (resp.length != 2) {
                        throw new NumberFormatException("wrong page request: " + answer);
                    }
                    int next = Integer.parseInt(resp[1]); //порядковый номер пакета на следующий сброс
                    if (next < 0) {
                        throw new NumberFormatException("wrong page request: " + answer);
                    }
                    if (resp[0].equals(WorkerThread.FIRMOK)) {
                        if (fu.firmPages.size() > next) { //пока не все страницы переданы, продолжаем
                            if (devUseEnc(dataEvent.socket)) {
                                NIOServer.send(dataEvent.socket, new EncMessage((byte) 4, fu.firmPages.get(next)).getData(), false);
                            } else {
                                NIOServer.send(dataEvent.socket, fu.firmPages.get(next), false);
                            }
                        } else {
                            NIOServer.breakConnection(imei, dataEvent.socket);
                            try {
                                DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), Report.UPD_ERROR);
                            } catch (SQLException | IOException ex) {
                            }

                            //снимаем устройство с обновления и начинаем заканчивать все эти ссобытия в этом модуле и в сервисном потоке
                            updateFirmware.remove(imei);
                            if (updateFirmware.isEmpty()) {
                                ServiceThread.updReportReady();
                            }
                        }
                    } else {
                        throw new IOException("wrong device's answer: " + answer);
                    }
                } catch (NumberFormatException | IOException ex) {
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                }
            }
        }
    }

    /**
     * The whole settings file is sent once after PASSOK. SETTINGSOK completes the job and
     * PASSWRONG fails it with a password report. SETTINGSERROR or any other reply is passed to
     * NIOServer.manageRemoteSettingsErrorOccured. The settings report is signalled once no TC65
     * job remains.
     */
    private void processTC65Settings(DeviceMessage dataEvent, String imei) {
        RemoteSettingsTC65 o = tc65Settings.get(imei);
        try {
            String answer = new String(dataEvent.getData());
            switch (answer) {
                case WorkerThread.PASSOK: {
                    if (devUseEnc(dataEvent.socket)) {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 6, o.file).getData(), false);
                    } else {
                        NIOServer.send(dataEvent.socket, o.file, false);
                    }
                    break;
                }
                case WorkerThread.PASSWRONG: {
                    tc65Settings.remove(imei);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    try {
                        DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_PASSERROR);
                    } catch (IOException ex) {
                    }

                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                }
                case WorkerThread.SETTINGSOK: {
                    tc65Settings.remove(imei);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    RemoteSettingsTC65.servicePass.remove(imei);
                    try {
                        DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_OK);
                    } catch (IOException ex) {
                    }
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }

                    break;
                }
                case WorkerThread.SETTINGSERROR: {
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    break;
                }
                default: {
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    // The thrown IOException is caught below, which breaks the connection a second
                    // time; the job error has already been reported.
                    throw new IOException("unknown tc65 answer during settings change: " + answer);
                }
            }
        } catch (SQLException | IOException e) {
            NIOServer.breakConnection(imei, dataEvent.socket);
        }
    }

    /**
     * Sends the job's commands one per device reply: PASSOK triggers the first command, and
     * "OK\r\n" completes the job with an OK report. PASSWRONG ends the job with a password report.
     * When an ending removes the last ATM job, ServiceThread.settingsReportReady is called.
     */
    private void processATMSettings(DeviceMessage dataEvent, String imei) {
        RemoteSettingsATM ar = atmSettings.get(imei);
        String response = new String(dataEvent.getData());
        switch (response) {
            case WorkerThread.PASSOK: {
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 5, ar.commands.get(0).command.getBytes()).getData(), false);
                    } catch (IOException ex) {
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dataEvent.socket, ar.commands.get(0).command.getBytes(), false);
                }
                break;
            }
            case WorkerThread.PASSWRONG: {
                atmSettings.remove(imei);
                try {
                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_PASSERROR);
                } catch (SQLException | IOException ex) {
                }
                NIOServer.breakConnection(imei, dataEvent.socket);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            }
            case WorkerThread.UPDATEFINISHED: {
                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_OK);
                } catch (SQLException | IOException ex) {
                }
                atmSettings.remove(imei);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            }
            default: {
                try {
                    // The reply "answer%%%n" asks for command n and carries the answer to command
                    // n-1, which must match that command's okAnswer ignoring case. Example: with 3
                    // commands, "OK%%%2" checks commands[1] and then sends commands[2]. "OK%%%3"
                    // checks commands[2]; no command is left and no finish reply came, so the job
                    // ends with SETTINGS_ERROR. An n above the command count is rejected.
                    String[] resp = response.split("%%%");
                    if (resp.length != 2) {
                        throw new IOException("wrong device response: " + response);
                    }
                    int next = Integer.parseInt(resp[1]);
                    if (next < 0 || next > ar.commands.size()) {
                        throw new IOException("wrong device response: " + response);
                    }
                    boolean okAns = true; //ответ на предыдущую команду должен совпадать с ожидаемым
                    // n = 0 has no previous command, so there is nothing to check.
                    if (next != 0) {
                        okAns = resp[0].equalsIgnoreCase(ar.commands.get(next - 1).okAnswer);
                    }
                    if (okAns) {
                        if (ar.commands.size() > next) {
                            //если еще не все команды переданы, продолжаем
                            if (devUseEnc(dataEvent.socket)) {
                                NIOServer.send(dataEvent.socket, new EncMessage((byte) 5, ar.commands.get(next).command.getBytes()).getData(), false);
                            } else {
                                NIOServer.send(dataEvent.socket, ar.commands.get(next).command.getBytes(), false);
                            }
                        } else {
                            NIOServer.breakConnection(imei, dataEvent.socket);
                            try {
                                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_ERROR);
                            } catch (SQLException | IOException ex) {
                            }
                            atmSettings.remove(imei);
                            RemoteSettingsATM.servicePass.remove(imei);
                            if (atmSettings.isEmpty()) {
                                ServiceThread.settingsReportReady();
                            }
                        }
                    } else {
                        throw new IOException("wrong device's response: " + response);
                    }
                } catch (NumberFormatException | IOException ex) {
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                }
            }
        }
    }

    /**
     * Only an exact whole-chunk match counts, so a keepalive joined with other bytes in one chunk
     * is treated as data.
     */
    private static boolean isKeepalive(byte[] buf) {
        return Arrays.equals(buf, keepalive);
    }

}
