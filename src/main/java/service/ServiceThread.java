/*
 * Accepts connections on one address and port and starts a SingleService thread for each, keeping
 * every session in a shared set. Static methods walk that set to pass news to the sessions. Each
 * report method turns a session's pending "need" flag into a "ready" flag, and settingsLoaded
 * fills the settings entry that a session registered for an imei. closeAll closes the listening
 * socket, which ends the accept loop, then closes the sessions and the foreign-service threads.
 */
package service;

import channelserver.DBHelper;
import channelserver.WorkerThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

/**
 * Listens on the client port for the management client and for foreign clients; each
 * connection is served by its own SingleService.
 */
public class ServiceThread implements Runnable {

    /**
     * Concurrent key sets let the accept thread add sessions while other threads iterate, without
     * a ConcurrentModificationException.
     */
    public static final Set<SingleService> singleThreads = ConcurrentHashMap.newKeySet();
    public static final Set<Thread> foreignThreads = ConcurrentHashMap.newKeySet();
    /**
     * Devices waiting for approval: imei to password.
     */
    public static final ConcurrentHashMap<String, String> newDevices = new ConcurrentHashMap<>();
    /**
     * imei to WorkerThread.ATM2 or WorkerThread.TC65
     */
    public static final ConcurrentHashMap<String, Integer> newTypes = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, String> newDescriptions = new ConcurrentHashMap<>();

    /**
     * Static, so closeAll closes only the socket that the most recent run opened.
     */
    private static ServerSocket serverSocket;
    private final String ip;
    private final int port;

    public ServiceThread(WorkerThread worker, String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            // Backlog 50, bound to the configured address; if binding fails the error is logged
            // and run returns without accepting.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(ip));
        } catch (IOException ex) {
            DBHelper.addEventMessage(DBHelper.language[22], Level.ERROR);
            return;
        }
        // Once closeAll closes the socket, accept throws, the exception is swallowed, and this
        // test ends the loop.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                SingleService single = new SingleService(socket);
                singleThreads.add(single);
                single.start();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Only sessions with a pending request are touched, and each flag moves from need to ready
     * once per request.
     */
    public static void callReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needCallReport) {
                s.needCallReport = false;
                s.callReportReady = true;
            }
        }
    }

    public static void updReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needUpdReport) {
                s.needUpdReport = false;
                s.updReportReady = true;
            }
        }
    }

    public static void settingsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needSettingsReport) {
                s.needSettingsReport = false;
                s.settingsReportReady = true;
            }
        }
    }

    public static void smsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needSMSReport) {
                s.needSMSReport = false;
                s.SMSReportReady = true;
            }
        }
    }

    public static void rawSmsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needRawSmsReport) {
                s.needRawSmsReport = false;
                s.rawSmsReportReady = true;
            }
        }
    }

    /**
     * Hands the settings that a device sent to every session that asked for them.
     */
    public static void settingsLoaded(String imei, byte[] settings) {
        for (SingleService s : singleThreads) {
            String[] entry = s.imeiSettings.get(imei);
            if (entry != null) {
                // The settings bytes become a String in the platform default charset and replace
                // the entry's second slot.
                entry[1] = new String(settings);
                s.settingsReady = true;
            }
        }
    }

    public static void closeAll() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
        }
        for (SingleService s : singleThreads) {
            s.close();
        }
        // Every thread in foreignThreads must be a ForeignService, or this cast throws
        // ClassCastException.
        for (Thread t : foreignThreads) {
            ((ForeignService) t).close();
        }
    }
}
