/*
 * Plays encapsulated devices and the management session against the shared server, building and
 * checking frames with the TestServer helpers. The tests show that type-1 frames carry application
 * data in both directions, however the device splits or joins them. They follow commands from
 * their queued row to the stored answer and events, check that a bad answer drops only its device,
 * and run remote settings and firmware updates for plain and encapsulated devices. A frame has 8
 * header bytes: 5 start bytes, a type byte and a 2-byte length.
 */
package channelserver;

import static channelserver.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.ServiceMessageType;

import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;

/**
 * Encapsulated data, device commands, remote settings and firmware update, with devices played
 * over sockets.
 */
class EncapsulatedTest {

    /**
     * Appended to the login line to mark the device as speaking the encapsulated protocol; plain
     * devices pass "".
     */
    private static final String ENC = "COLPROT=1.0,";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void dataTravelsInTypeOneFramesEvenWhenSplitOrJoined() throws Exception {
        String imei = "354000000000001";
        Device.Address a = addDevice(imei, "5492", false);
        try (Socket dev = online(imei, "5492", ENC); Socket app = new Socket("127.0.0.1", a.port)) {
            Thread.sleep(300);
            send(app, "to device".getBytes());
            assertArrayEquals(frame(1, "to device".getBytes()), read(dev, 5000));
            byte[] f = frame(1, "to app".getBytes());
            // The cut after 3 bytes falls inside the start bytes, and the rest follows 200 ms
            // later, so the server must buffer the partial frame until it is complete.
            send(dev, Arrays.copyOf(f, 3));
            Thread.sleep(200);
            send(dev, Arrays.copyOfRange(f, 3, f.length));
            assertEquals("to app", text(read(app, 5000)));
            // Two frames in one write reach the application as their joined contents, "one,two".
            send(dev, bytes(frame(1, "one,".getBytes()), frame(1, "two".getBytes())));
            assertEquals("one,two", text(read(app, 5000)));
            // Only the first start byte is right, the second is 0, and the server drops the
            // device.
            send(dev, bytes(0xC8, 0, 0, 0, 0, 1, 0, 1, 'x', 0x0D, 0x0A));
            assertEquals(-1, dev.getInputStream().read(), "a frame with bad start bytes drops the device");
        }
    }

    @Test
    void commandsAreSentCountedAndAnswersAndEventsStored() throws Exception {
        String imei = "355000000000001";
        addDevice(imei, "5492", false);
        try (Socket dev = online(imei, "5492", ENC); Session session = new Session()) {
            // The command is queued straight into the table. SENDCOMMANDS makes the server send it
            // as a type-12 frame with interrupt flag 0 and count one attempt.
            sql("INSERT INTO commands (imei, command, attempts, interrupt, queued, encapsulation) VALUES (?, ?, 0, 0, ?, '1.0')",
                    imei, new byte[]{'@', 14}, System.currentTimeMillis());
            String id = value("SELECT max(id) FROM commands WHERE imei=?", imei);
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessageType.SENDCOMMANDS, null).getType());
            assertArrayEquals(frame(12, bytes(0, '@', 14)), read(dev, 5000));
            waitFor("SELECT attempts FROM commands WHERE id=?", "1", 5000, id);

            // Content byte 0 is 0 on the first answer packet (more follow) and 1 on the last. The
            // text after the command bytes joins to "ABC", stored with error 0.
            send(dev, frame(12, bytes(0, '@', 14, "AB")));
            send(dev, frame(12, bytes(1, '@', 14, "C")));
            waitFor("SELECT answer FROM commands WHERE id=?", "ABC", 5000, id);
            assertEquals("0", value("SELECT error FROM commands WHERE id=?", id));

            // a USSD text is stored, and one without its action byte leaves later events to be stored
            send(dev, frame(11, bytes(1, "$ussd=\"0041\"\r", 1)));
            waitFor("SELECT answer FROM commands WHERE imei=? AND command_id=21", "A", 5000, imei);
            send(dev, frame(11, bytes(1, "$ussd=\"0041\"\r")));
            Thread.sleep(500);
            send(dev, frame(11, bytes(1, '@', 6, 2, 1, 0, 0, 0, 0, 1, 0)));
            // The answer is binary, so it is compared through hex().
            waitFor(() -> "0201".equals(value("SELECT hex(answer) FROM commands WHERE imei=? AND command_id=8", imei)), 5000);

            // The task makes the server send command bytes 0x40 1. The answer byte 0x17 is stored
            // as csq 23.
            session.raw(new ServiceMessage(ServiceMessageType.CSQUPDATETASK, 0, null).serialize());
            assertArrayEquals(frame(12, bytes(0, 0x40, 1)), read(dev, 5000));
            send(dev, frame(12, bytes(1, 0x40, 1, 0x17)));
            waitFor("SELECT csq FROM csq WHERE imei=?", "23", 5000, imei);
        }
    }

    @Test
    void anAnswerWithoutCommandTextDropsOnlyItsDevice() throws Exception {
        String imei = "355000000000002", other = "355000000000003";
        addDevice(imei, "5492", false);
        addDevice(other, "5492", false);
        try (Socket dev = online(imei, "5492", ENC)) {
            // Bounds the read so that a device that is not dropped fails the test instead of
            // hanging it.
            dev.setSoTimeout(10000);
            send(dev, frame(12, bytes(0, '$', 'a', 0x0D, "part1")));
            Thread.sleep(200);
            send(dev, frame(12, bytes(1, "abcdef")));
            assertEquals(-1, dev.getInputStream().read());
        }
        // The second device still logs in normally, which shows that the server kept serving after
        // dropping the first.
        try (Socket dev = login(other, "5492", "")) {
            assertTrue(text(read(dev, 5000)).matches("\\d{14},MOD=DAT,\r"));
        }
    }

    @Test
    void remoteSettingsReachPlainAndEncapsulatedDevices() throws Exception {
        String atm = "356000000000001", tc65 = "356000000000002";
        addDevice(atm, "5492", false);
        addDevice(tc65, "5492", false);
        try (Session session = new Session()) {
            // The online plain device is told to reconnect. At its next login it gets MOD=SET with
            // the new password. After PASSOK each command is sent with "\r" and answered as
            // "reply%%%n", and after the last answer the server closes the link with result 1.
            Socket dev = online(atm, "5492", "");
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessageType.REMOTESETTINGS, atm + "=77;@@@0@@@AT+A%%%OK1^^^AT+B%%%OK2").getType());
            assertEquals(-1, dev.getInputStream().read(), "the device is sent to reconnect");
            dev = login(atm, "5492", "");
            assertTrue(text(read(dev, 5000)).matches("\\d{14},MOD=SET,PSW=77,\r"));
            Thread.sleep(300);
            send(dev, "PASSOK".getBytes());
            assertEquals("AT+A\r", text(read(dev, 5000)));
            send(dev, "OK1%%%1".getBytes());
            assertEquals("AT+B\r", text(read(dev, 5000)));
            send(dev, "OK2%%%2".getBytes());
            assertEquals(-1, dev.getInputStream().read());
            waitFor("SELECT result FROM `set` WHERE imei=?", "1", 5000, atm);
            session.pollNew(ServiceMessageType.SETTINGSREPORTREADY, 10000);

            assertEquals(ServiceMessageType.OK, session.send(ServiceMessageType.REMOTESETTINGS, tc65 + "=88;@@@1@@@settings file").getType());
            // The TC65 device is not online when settings are queued and receives SET mode at its
            // next login. The whole text goes in one type-6 frame, and SETTINGSOK ends with result
            // 0.
            dev = login(tc65, "5492", ENC);
            assertTrue(text(read(dev, 5000)).endsWith(",MOD=SET,PSW=88,\r"));
            Thread.sleep(300);
            send(dev, frame(6, "PASSOK".getBytes()));
            assertArrayEquals(frame(6, "settings file".getBytes()), read(dev, 5000));
            send(dev, frame(6, "SETTINGSOK".getBytes()));
            assertEquals(-1, dev.getInputStream().read());
            waitFor("SELECT result FROM `set` WHERE imei=?", "0", 5000, tc65);
            session.pollNew(ServiceMessageType.SETTINGSREPORTREADY, 10000);
        }
    }

    @Test
    void firmwareIsSentPageByPage() throws Exception {
        String plain = "357000000000001", enc = "357000000000002";
        addDevice(plain, "5492", false);
        addDevice(enc, "5492", false);
        // The 100 zero bytes go to the plain device as they are. The 1500-byte image goes in
        // type-4 pages of 1024 and 1500 - 1024 = 476 bytes, each led by its 4-digit length and
        // closed by "\r".
        byte[] small = new byte[100];
        byte[] big = new byte[1500];
        Arrays.fill(big, (byte) 'f');
        try (Session session = new Session()) {
            assertEquals(ServiceMessageType.OK, session.send(ServiceMessage.getFirmwareUpdate(new String[]{plain}, new String[]{"99"}, small)).getType());
            Socket dev = login(plain, "5492", "");
            assertTrue(text(read(dev, 5000)).endsWith(",MOD=FRM,PSW=99,PAG=0000,\r"));
            Thread.sleep(300);
            send(dev, "PASSOK".getBytes());
            assertArrayEquals(small, read(dev, 5000));
            send(dev, "OK%%%1".getBytes());
            assertEquals(-1, dev.getInputStream().read());
            waitFor("SELECT result FROM firm WHERE imei=?", "4", 5000, plain);
            session.pollNew(ServiceMessageType.UPDREPORTREADY, 10000);

            assertEquals(ServiceMessageType.OK, session.send(ServiceMessage.getFirmwareUpdate(new String[]{enc}, new String[]{"98"}, big)).getType());
            dev = login(enc, "5492", ENC);
            assertTrue(text(read(dev, 5000)).endsWith(",MOD=FRM,PSW=98,PAG=0000,\r"));
            Thread.sleep(300);
            send(dev, frame(4, "PASSOK".getBytes()));
            assertArrayEquals(frame(4, bytes("1024", Arrays.copyOf(big, 1024), "\r")), read(dev, 5000));
            send(dev, frame(4, "OK%%%1".getBytes()));
            assertArrayEquals(frame(4, bytes("0476", Arrays.copyOf(big, 476), "\r")), read(dev, 5000));
            send(dev, frame(4, "OK%%%2".getBytes()));
            // Bytes 8 to 24 skip the 8-byte header and take the 16 content bytes of the boot
            // command.
            assertEquals("0011at$boot end\r", text(Arrays.copyOfRange(read(dev, 5000), 8, 24)));
            send(dev, frame(4, "OK\r\n".getBytes()));
            assertEquals(-1, dev.getInputStream().read());
            waitFor("SELECT result FROM firm WHERE imei=?", "2", 5000, enc);
            session.pollNew(ServiceMessageType.UPDREPORTREADY, 10000);
        }
    }
}
