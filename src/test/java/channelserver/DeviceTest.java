/*
 * Drives the server that TestServer starts through real sockets, acting as devices and
 * applications. Each test checks the answers on the wire and the rows in the database. The tests
 * cover login with good and bad passwords, what happens to unknown imeis under each new-device
 * mode, and the relay of plain TCP data both ways with its state changes and traffic records.
 */
package channelserver;

import static channelserver.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceThread;

/**
 * Device login, new devices and the TCP data channel, played over sockets.
 */
class DeviceTest {

    /**
     * All tests in the class share one server, so each test uses its own imeis.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void knownDeviceLogsInAndBadLoginsAreDropped() throws Exception {
        // After a good login the server answers 14 digits and ",MOD=DAT,\r", sets the state to 1,
        // and opens a gprs row with signal 20 and no disdate.
        addDevice("351000000000001", "5492", false);
        try (Socket s = login("351000000000001", "5492", "")) {
            assertTrue(text(read(s, 5000)).matches("\\d{14},MOD=DAT,\r"));
            waitFor("SELECT state FROM devices WHERE imei='351000000000001'", "1", 5000);
            waitFor("SELECT `signal` FROM gprs WHERE imei='351000000000001' AND disdate IS NULL", "20", 5000);
        }
        // Each password differs from "5492" by length, by one character or by a trailing space. A
        // dropped login shows as end of stream, so read returns -1.
        for (String pass : new String[]{"ab", "54_92", "5492 "}) {
            try (Socket s = login("351000000000001", pass, "")) {
                assertEquals(-1, s.getInputStream().read(), "login with password '" + pass + "' is dropped");
            }
        }
    }

    @Test
    void newDevicesFollowTheNewMode() throws Exception {
        // ports.ini line 11 holds 2: refuse
        try (Socket s = login("352000000000001", "1111", "")) {
            assertTrue(text(read(s, 5000)).endsWith(",MOD=DAT,\r"));
            // Gives the server time to act before the test checks that nothing was stored.
            Thread.sleep(500);
            assertEquals(0, count("SELECT * FROM devices WHERE imei='352000000000001'"));
            assertFalse(ServiceThread.newDevices.containsKey("352000000000001"));
        }
        // newMode is a static shared by all tests, so finally puts it back to NOADD even when an
        // assertion fails.
        try {
            WorkerThread.newMode = WorkerThread.REQUESTADD;
            try (Socket s = login("352000000000002", "2222", "")) {
                assertTrue(text(read(s, 5000)).endsWith(",MOD=DAT,\r"));
                // Under REQUESTADD an unknown imei only lands in newDevices with its password,
                // while ALLOWED_IMEI is still registered outright.
                waitFor(() -> "2222".equals(ServiceThread.newDevices.get("352000000000002")), 5000);
                assertEquals(0, count("SELECT * FROM devices WHERE imei='352000000000002'"));
            }
            try (Socket s = login(ALLOWED_IMEI, "3333", "")) {
                assertRegistered(ALLOWED_IMEI, "3333");
            }
            WorkerThread.newMode = WorkerThread.AUTOADD;
            try (Socket s = login("352000000000004", "4444", "")) {
                assertRegistered("352000000000004", "4444");
            }
        } finally {
            WorkerThread.newMode = WorkerThread.NOADD;
        }
    }

    private static void assertRegistered(String imei, String pass) throws Exception {
        waitFor(() -> value("SELECT port FROM devices WHERE imei=?", imei) != null, 5000);
        assertEquals("127.0.0.1", value("SELECT ip FROM devices WHERE imei=?", imei));
        assertEquals(pass, value("SELECT password FROM devices WHERE imei=?", imei));
        int port = Integer.parseInt(value("SELECT port FROM devices WHERE imei=?", imei));
        assertTrue(port >= firstAppPort && port <= firstAppPort + 99, "port " + port + " from ipport.ini");
        new Socket("127.0.0.1", port).close();
    }

    @Test
    void dataIsRelayedBothWaysWithStatesKeepalivesAndTraffic() throws Exception {
        String imei = "353000000000001";
        Device.Address a = addDevice(imei, "5492", false);
        try (Socket dev = online(imei, "5492", ""); Socket app = new Socket("127.0.0.1", a.port)) {
            Thread.sleep(300);
            send(app, "to device".getBytes());
            assertEquals("to device", text(read(dev, 5000)));
            waitFor("SELECT state FROM devices WHERE imei=?", "2", 5000, imei);
            send(dev, "to app".getBytes());
            assertEquals("to app", text(read(app, 5000)));
            // more than the sockets hold while the far side is not reading yet
            for (Socket[] ends : new Socket[][]{{app, dev}, {dev, app}}) {
                // 32 << 20 is 33554432 bytes. The write runs on its own thread because it blocks
                // once the socket buffers fill. The 2 s pause leaves the far side unread, so the
                // server has to hold data back and resume.
                byte[] big = new byte[32 << 20], got = new byte[big.length];
                Arrays.fill(big, (byte) 'x');
                new Thread(() -> {
                    try {
                        ends[0].getOutputStream().write(big);
                    } catch (IOException e) {
                    }
                }).start();
                Thread.sleep(2000);
                ends[1].setSoTimeout(30000);
                new DataInputStream(ends[1].getInputStream()).readFully(got);
                assertArrayEquals(big, got);
            }
            // A keepalive is not passed to the application, which reads nothing within 1 s, and
            // the state drops back from 2 to 1.
            send(dev, WorkerThread.keepalive);
            assertArrayEquals(new byte[0], read(app, 1000));
            waitFor("SELECT state FROM devices WHERE imei=?", "1", 20000, imei);
        }
        // Closing the device socket closes its gprs row with traffic and disdate and sets the
        // state to 0.
        waitFor(() -> value("SELECT traffic FROM gprs WHERE imei=? AND disdate IS NOT NULL", imei) != null, 5000);
        assertNotNull(value("SELECT disdate FROM gprs WHERE imei=?", imei));
        waitFor("SELECT state FROM devices WHERE imei=?", "0", 5000, imei);
    }
}
