/*
 * Drives the serial side of the running server: calls and SMS through the GSM modem, delivery
 * notices, the listing of free virtual COM pairs, and data through a COM device's port. The modem
 * writes what it does to modem.log in the working folder. Most checks read that log or the calls,
 * sms and firm tables. The methods run in their @Order sequence and share the server, the log and
 * the database. The third reads the delivery settings it finds and the fourth replaces them, so
 * reordering changes what each one sees.
 */
package channelserver;

import static channelserver.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.ServiceMessageType;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.ServiceMessage;
import utils.Com0Com;

/**
 * Calls, SMS, delivery notices, free COM pairs and COM devices,
 * through the GSM modem stand-in and the socat pty pairs that stubs/serial-standins.sh set up.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialPortsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Reads the whole log on every call, so a check that must ignore earlier tests cuts the text
     * at an offset taken beforehand.
     */
    private static String modemLog() throws IOException {
        return new String(Files.readAllBytes(work.resolve("modem.log")), StandardCharsets.UTF_8);
    }

    /**
     * Returns the device as stored before callback is set, so the caller can send both the old and
     * the new record in one EDITDEVICE message.
     */
    private static Device editedCallback(String imei) throws Exception {
        Device before = DBHelper.getDevice(imei);
        sql("UPDATE devices SET callback=1 WHERE imei=?", imei);
        return before;
    }

    @Test
    @Order(1)
    void callsAreDialledReportedAndStartedForCallbackClients() throws Exception {
        String called = "362000000000001", callback = "362000000000002";
        addDevice(called, "5492", false);
        Device.Address a = addDevice(callback, "5492", false);
        try (Session session = new Session()) {
            // CALLDEVICES takes imeis each ended by ';'. The OK only accepts the job, and the
            // outcome comes later as CALLREPORTREADY.
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessageType.CALLDEVICES, called + ";").getType());
            session.pollNew(ServiceMessageType.CALLREPORTREADY, 60000);
            // The log shows the dial to '+' and the imei, then the hang-up, and the calls table
            // stores result 1.
            assertTrue(modemLog().contains("call +" + called + "\nhang up\n"));
            assertEquals("1", value("SELECT result FROM calls WHERE imei=?", called));

            Device before = editedCallback(callback);
            // The edit is sent before the session closes, so the server knows callback=1 before
            // the application connects.
            session.send(new ServiceMessage(ServiceMessageType.EDITDEVICE, 0, serialize(DBHelper.getDevice(callback), before)));
        }
        // Sending any data to this device's application port while the device is not logged in
        // makes the server call it, and that call is then stored with result 1.
        try (Socket app = new Socket("127.0.0.1", a.port)) {
            send(app, "wake up".getBytes());
            waitFor(() -> modemLog().contains("call +" + callback), 60000);
            waitFor("SELECT result FROM calls WHERE imei=?", "1", 10000, callback);
        }
    }

    @Test
    @Order(2)
    void smsAreSentWithProgressAndReports() throws Exception {
        String imei = "363000000000001", pduImei = "363000000000002";
        addDevice(imei, "5492", false);
        addDevice(pduImei, "5492", false);
        try (Session session = new Session()) {
            // Two numbers are queued, one of them a known device. Progress right after queuing
            // reports 2 pending, and it reports 0 once RAWSMSREPORTREADY arrives.
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessage.getSMSDevices(new ArrayList<>(Arrays.asList("+" + imei, "+79990000009")), "hello")).getType());
            assertEquals("2", new String(session.send(ServiceMessage.getGetProgressMessage()).getData()));
            session.pollNew(ServiceMessageType.RAWSMSREPORTREADY, 120000);
            assertEquals("0", new String(session.send(ServiceMessage.getGetProgressMessage()).getData()));
            // The raw report is read straight off the socket, one "id;+number;;0" line per number
            // in either order.
            session.raw(ServiceMessage.getRawSmsReport().serialize());
            String report = text(read(session.socket, 5000));
            assertTrue(report.matches("(?s)(\\d+;\\+(" + imei + "|79990000009);;0\n){2}"), report);
            assertTrue(modemLog().contains("SMS to +" + imei + ": hello\n"));
            assertEquals("0", value("SELECT result FROM sms WHERE imei=?", imei));

            // The imei plus a padding F is swapped one digit pair at a time, so "36" becomes "63",
            // which gives the number in the semi-octet order the PDU carries.
            String digits = pduImei + "F", swapped = "";
            for (int i = 0; i < digits.length(); i += 2) {
                swapped += "" + digits.charAt(i + 1) + digits.charAt(i);
            }
            // This PDU is 42 hex characters, or 21 bytes, and the log reports 20, the PDU's byte
            // count less one.
            String pdu = "0011000F91" + swapped + "7D15AA04DEADBEEF";
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessage.getPDUSMSDevices(new ArrayList<>(Arrays.asList(pdu)))).getType());
            session.pollNew(ServiceMessageType.UPDREPORTREADY, 120000);
            assertTrue(modemLog().contains("PDU SMS, length " + (pdu.length() / 2 - 1) + ": " + pdu + "\n"));
            // The PDU message is booked in the firm table rather than sms, with result 0.
            assertEquals("0", value("SELECT result FROM firm WHERE imei=?", pduImei));
        }
    }

    @Test
    @Order(3)
    void deliverySettingsAreKeptAndOfflineDevicesNoticed() throws Exception {
        // Fields are separated by ';' on the wire, and the reply adds a trailing ';'.
        String set = "+;" + DELIVERY_NUMBER + ";-;+;0";
        try (Session session = new Session()) {
            ServiceMessage m = session.send(ServiceMessage.getGetDelSet());
            assertEquals(ServiceMessageType.DELSET, m.getType());
            assertEquals(set + ";", new String(m.getData()));
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessageType.SETDELSET, set).getType());
            // The settings file keeps the same fields, one per line.
            assertEquals(set.replace(';', '\n') + "\n", new String(Files.readAllBytes(work.resolve("config/delivery.ini")), StandardCharsets.UTF_8));
        }
        // the silent device is dropped 120-180 s after its login; the notice goes out on the next minute's pass
        waitFor(() -> modemLog().matches("(?s).*PDU SMS, length \\d+: 0001000B919799000000F10008.*"), 330000);
        // The dropped device is left with state 0.
        assertEquals("0", value("SELECT state FROM devices WHERE imei=?", DELIVERY_IMEI));
    }

    @Test
    @Order(4)
    void deliveryNoticesGoOnceToEachNumberSet() throws Exception {
        String imei = "350000000000078";
        // Inserted with delivery=1, so this device's arrival is what the notices report.
        sql("INSERT INTO devices (imei, description, ip, port, type, password, delivery) VALUES (?, 'watched', '127.0.0.1', ?, 1, '5492', 1)",
                imei, appPort());
        // a sending window that crosses midnight and holds the next two hours
        int h = java.time.LocalTime.now().getHour();
        // At 10:xx, for example, this gives "13:00-12:00", which runs from 13:00 through midnight
        // to 12:00 and so covers the current hour and the one after.
        String window = (h + 3) % 24 + ":00-" + (h + 2) % 24 + ":00";
        try (Session session = new Session()) {
            // The number field now holds DELIVERY_NUMBER and a second number, separated by a
            // comma.
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessageType.SETDELSET, "+;" + DELIVERY_NUMBER + ",+79990000002;" + window + ";+;0").getType());
        }
        // Records the log length so that only text written from here on is checked.
        int from = modemLog().length();
        try (Socket dev = online(imei, "5492", "")) {
            // Waits until the prefix ending F2 appears, then requires the prefix ending F1 exactly
            // once in the same stretch of log.
            waitFor(() -> modemLog().substring(from).contains("0001000B919799000000F2"), 330000);
            // The limit -1 keeps trailing empty parts, so an occurrence at the very end of the log
            // is still counted.
            assertEquals(1, modemLog().substring(from).split("0001000B919799000000F1", -1).length - 1);
        }
    }

    @Test
    @Order(5)
    void freeComPairsAreTheStandInsPairsLessThoseInUse() throws Exception {
        try (Session session = new Session()) {
            // With no COM devices stored, every configured pair is free: "16,17" and "18,19".
            assertEquals("16,17.18,19", new String(session.send(ServiceMessage.getGetAvailComs()).getData()));
            // A COM device stores its pair in ip and port, so this row takes pair 18/19.
            sql("INSERT INTO devices (imei, ip, port, type, password) VALUES ('364000000000001', '18', 19, 0, '5492')");
            assertEquals("16,17", new String(session.send(ServiceMessage.getGetAvailComs()).getData()));
            sql("INSERT INTO devices (imei, ip, port, type, password) VALUES ('364000000000002', '16', 17, 0, '5492')");
            // With both pairs taken the reply is NODATA rather than an empty list.
            assertEquals(ServiceMessageType.NODATA, session.send(ServiceMessage.getGetAvailComs()).getType());
        } finally {
            sql("DELETE FROM devices WHERE imei IN ('364000000000001', '364000000000002')");
        }
        // The pair-listing utility is a symbolic link; it is replaced by a script here, and the
        // finally block restores the link.
        Path util = work.resolve("bin/com0com\\setupc.exe"), real = Files.readSymbolicLink(util);
        Files.delete(util);
        try {
            // a list printed in two parts, the first entry ending right after its port name
            Files.write(util, "#!/bin/sh\nprintf 'CNCA0 PortName=COM20\\r\\n'; sleep 2; printf 'CNCB0 PortName=COM21,EmuBR=yes\\r\\n'\n".getBytes());
            util.toFile().setExecutable(true);
            assertArrayEquals(new int[]{20, 21}, Com0Com.getComs().get(0));
        } finally {
            Files.delete(util);
            Files.createSymbolicLink(util, real);
        }
    }

    @Test
    @Order(6)
    void comDeviceDataTravelsThroughItsVirtualPort() throws Exception {
        String imei = "365000000000001";
        // A type 0 device on pair 16/17.
        sql("INSERT INTO devices (imei, description, ip, port, type, password) VALUES (?, 'com', '16', 17, 0, '5492')", imei);
        try (Session session = new Session()) {
            // EDITDEVICE with no earlier record makes the server take up the new device.
            assertEquals(ServiceMessageType.OK, session.send(new ServiceMessage(ServiceMessageType.EDITDEVICE, 0, serialize(DBHelper.getDevice(imei), null))).getType());
        }
        try (Socket dev = online(imei, "5492", ""); FileInputStream appIn = new FileInputStream(work.resolve("COM16").toFile());
                FileOutputStream appOut = new FileOutputStream(work.resolve("COM16").toFile())) {
            // the server opens its end after a moment; repeat until the device hears the app
            waitFor(() -> {
                appOut.write("from app".getBytes());
                return text(read(dev, 2000)).contains("from app");
            }, 30000);
            send(dev, "from device".getBytes());
            StringBuilder got = new StringBuilder();
            waitFor(() -> {
                // Reads only what is available, so each pass of the wait loop returns at once, and
                // pieces are collected until the device's text shows.
                byte[] b = new byte[appIn.available()];
                got.append(text(Arrays.copyOf(b, appIn.read(b))));
                return got.toString().contains("from device");
            }, 10000);
        }
    }
}
