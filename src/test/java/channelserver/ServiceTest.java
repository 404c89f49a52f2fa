/*
 * Exercises the client port from outside: service session login, the list of pending devices and
 * their approval or rejection, device edits and removal, a settings read through the encapsulated
 * protocol, and the plain-text foreign-client protocol. All tests share the running server and
 * database and use their own imeis. WorkerThread.newMode is static, so the pending-device test
 * sets it and puts it back to NOADD in a finally block.
 */
package channelserver;

import static channelserver.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.ServiceMessageType;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;
import service.ServiceThread;

/**
 * Service session, device administration, device settings read and foreign clients, on the
 * client port.
 */
class ServiceTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void sessionGetsTheUsersLevelOrIsRejected() throws Exception {
        // The access level comes back as text, "0" for admin and "1" for operator, and a wrong
        // password gets REJECT.
        try (Session admin = new Session(); Session operator = new Session("operator", "4321"); Session wrong = new Session("admin", "0000")) {
            assertEquals(ServiceMessageType.ACCESS, admin.answer.getType());
            assertEquals("0", new String(admin.answer.getData()));
            assertEquals("1", new String(operator.answer.getData()));
            assertEquals(ServiceMessageType.REJECT, wrong.answer.getType());
        }
        try (Socket s = new Socket("127.0.0.1", clientPort)) {
            // Bytes that are not a service message get "VERSIONERROR", and then the connection is
            // closed.
            send(s, "no message".getBytes());
            assertEquals("VERSIONERROR", text(read(s, 5000)));
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    void pendingDevicesAreListedApprovedRejectedAndDevicesEditedOrRemoved() throws Exception {
        String pending = "358000000000001", rejected = "358000000000002", edited = "358000000000003", removed = "358000000000004";
        // In REQUESTADD mode, unknown devices that log in are held in ServiceThread.newDevices.
        WorkerThread.newMode = WorkerThread.REQUESTADD;
        try (Session session = new Session(); Socket p = login(pending, "6060", ""); Socket r = login(rejected, "7070", "")) {
            waitFor(() -> ServiceThread.newDevices.containsKey(pending) && ServiceThread.newDevices.containsKey(rejected), 5000);
            session.raw(ServiceMessage.getNewList().serialize());
            String list = text(read(session.socket, 5000));
            // There is one line per pending device, with the imei and password first.
            assertTrue(list.contains(pending + ";6060;;;;-;\n"), list);

            // Approval is a row in devices followed by EDITDEVICE with no earlier record.
            sql("INSERT INTO devices (imei, description, ip, port, type, password) VALUES (?, 'approved', '', 0, 1, '6060')", pending);
            read(p, 5000);
            assertEquals(ServiceMessageType.OK, session.send(new ServiceMessage(ServiceMessageType.EDITDEVICE, 0, serialize(DBHelper.getDevice(pending), null))).getType());
            // After approval the device's connection is closed, it leaves the pending list, action
            // 0 is logged and its application port opens.
            assertEquals(-1, p.getInputStream().read(), "the approved device reconnects");
            assertFalse(ServiceThread.newDevices.containsKey(pending));
            assertEquals("0", value("SELECT action FROM devactions WHERE imei=?", pending));
            new Socket("127.0.0.1", Integer.parseInt(value("SELECT port FROM devices WHERE imei=?", pending))).close();

            // REJECTNEW drops the imei from the pending list.
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessageType.REJECTNEW, rejected).getType());
            assertFalse(ServiceThread.newDevices.containsKey(rejected));
        } finally {
            WorkerThread.newMode = WorkerThread.NOADD;
        }

        Device.Address old = addDevice(edited, "5492", false);
        int newPort = appPort();
        Device before = DBHelper.getDevice(edited);
        // The port is changed straight in the table, and the EDITDEVICE carrying the old record
        // tells the server about it.
        sql("UPDATE devices SET port=? WHERE imei=?", newPort, edited);
        try (Session session = new Session()) {
            assertEquals(ServiceMessageType.OK, session.send(new ServiceMessage(ServiceMessageType.EDITDEVICE, 0, serialize(DBHelper.getDevice(edited), before))).getType());
            // The edit leaves two action 2 rows; afterwards the new port listens and the old one
            // stops within 2 s.
            waitFor(() -> count("SELECT * FROM devactions WHERE imei=? AND action=2", edited) == 2, 5000);
            new Socket("127.0.0.1", newPort).close();
            waitFor(() -> !accepts(old.port), 2000);

            Device.Address gone = addDevice(removed, "5492", false);
            try (Socket dev = online(removed, "5492", "")) {
                // Unregistering closes the online device's socket and its application port.
                assertEquals(ServiceMessageType.OK, session.send(new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, 0, serialize(DBHelper.getDevice(removed)))).getType());
                assertEquals(-1, dev.getInputStream().read());
                waitFor(() -> !accepts(gone.port), 2000);
            }
        }
    }

    @Test
    void deviceSettingsAreReadThroughTheEncapsulatedProtocol() throws Exception {
        String imei = "359000000000001";
        addDevice(imei, "5492", false);
        // COLPROT=1.0 in the login makes the server talk to this device in encapsulated frames.
        try (Socket dev = online(imei, "5492", "COLPROT=1.0,"); Session session = new Session()) {
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessage.getGetDevSettings(new ArrayList<>(Arrays.<String[]>asList(new String[]{imei, "1234"})))).getType());
            // The request goes out as a type 12 frame whose payload is 0, then the password, then
            // the command.
            assertEquals(text(frame(12, bytes(0, "1234$sets?\r"))), text(read(dev, 5000)));
            // The answer payload starts with 1, the last-packet mark, followed by the command echo
            // and the settings.
            send(dev, frame(12, bytes(1, "$sets?\r", "APN=internet")));
            ServiceMessage m = session.pollNew(ServiceMessageType.DEVSETTINGSLOADED, 10000);
            // The session receives the imei, the frame type and the settings, each followed by
            // ';'.
            assertEquals(imei + ";12;APN=internet;", new String(m.getData(), "UTF-8"));
        }
    }

    @Test
    void foreignClientsGetStatesAndPushes() throws Exception {
        try (Socket bad = new Socket("127.0.0.1", clientPort)) {
            send(bad, "qa{login=admin;pass=0000}".getBytes());
            assertEquals("aerr", text(read(bad, 5000)));
        }
        String imei = "360000000000001", removed = "360000000000002";
        Device.Address a = addDevice(imei, "5492", false);
        addDevice(removed, "5492", false);
        // a COM device, last in the table, is left out of the list
        sql("INSERT INTO devices (imei, ip, port, type, password) VALUES ('399999999999999', '16', 17, 0, '5492')");
        // Two foreign clients log in so that pushes can be checked on both.
        try (Socket fc = new Socket("127.0.0.1", clientPort); Socket fc2 = new Socket("127.0.0.1", clientPort)) {
            send(fc, "qa{login=admin;pass=5492}".getBytes());
            assertEquals("aok", text(read(fc, 5000)));
            send(fc2, "qa{login=admin;pass=5492}".getBytes());
            assertEquals("aok", text(read(fc2, 5000)));
            // The request is sent in two parts half a second apart, and only the completed request
            // is answered.
            send(fc, "state{all".getBytes());
            Thread.sleep(500);
            send(fc, "state{all}".getBytes());
            String all = text(read(fc, 5000));
            // States arrive wrapped as "ms{[...]}", and the device shows as offline before it logs
            // in.
            assertTrue(all.startsWith("ms{[") && all.endsWith("]}") && all.contains("[imei=" + imei + ";port=127.0.0.1:" + a.port + ";status=offline;"), all);

            Socket dev = online(imei, "5492", "");
            // A device login pushes its online state to each logged-in foreign client.
            for (Socket c : new Socket[]{fc, fc2}) {
                String push = text(read(c, 5000));
                assertTrue(push.startsWith("ms{[imei=" + imei + ";port=127.0.0.1:" + a.port + ";status=online;"), push);
            }
            send(fc, ("state{imei=" + imei + "}").getBytes());
            String one = text(read(fc, 5000));
            // A single-device request adds the firmware, SIM and phone numbers, the type and the
            // signal to the state.
            assertTrue(one.matches("ms\\{\\[imei=" + imei + ";port=127.0.0.1:" + a.port + ";status=online;firmware=5;numsim=1;numtel=\\+" + imei + ";type=ATM;signal=20\\]\\}"), one);
            dev.close();

            try (Session session = new Session()) {
                session.send(new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, 0, serialize(DBHelper.getDevice(removed))));
            }
            // A removal is pushed as a record that holds only the imei.
            assertTrue(text(read(fc, 5000)).contains("ms{[imei=" + removed + "]}"));
            assertTrue(text(read(fc2, 5000)).contains("ms{[imei=" + removed + "]}"));
            // Text that is not a known request makes the server close the connection.
            send(fc, "goodbye".getBytes());
            assertEquals(-1, fc.getInputStream().read());
        } finally {
            // Deletes the COM device row so it does not carry over into other tests.
            sql("DELETE FROM devices WHERE imei='399999999999999'");
        }
    }
}
