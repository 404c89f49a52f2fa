/*
 * Checks the pure rules of the validators, settings readers, command and event-record parsers,
 * frame assembly, service-message encoding, firmware paging and device comparison, all without a
 * connected device. Each test feeds byte arrays built with the b helper and compares the results
 * exactly, so the expected arrays also show each wire format by example. Only
 * settingsFilesAreReadByLine starts the shared server, because the settings readers look in its
 * working folder. That test edits those files and puts them back in finally blocks, so later tests
 * see the settings they expect.
 */
package channelserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.ServiceMessageType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import service.ATMCommand;
import service.FirmUpdate;
import service.ServiceMessage;
import utils.ParseFiles;
import utils.Validation;

/**
 * The rules of the parsers and helpers that the other tests rest on.
 */
class RulesTest {

    /**
     * Builds one byte array from mixed parts through TestServer.bytes. Numbers and chars each
     * become a single byte and strings become their text, which is how every expected array below
     * is read.
     */
    private static byte[] b(Object... parts) {
        return TestServer.bytes(parts);
    }

    @Test
    void validationRules() {
        // A password of plain digits passes; letters, an underscore or seventeen digits are
        // refused.
        assertTrue(Validation.isDevicePass("5492"));
        assertFalse(Validation.isDevicePass("ab"));
        assertFalse(Validation.isDevicePass("54_92"));
        assertFalse(Validation.isDevicePass("12345678901234567"));
        // Both an empty timetable and "12." are accepted, but a range needs hours and minutes on
        // both ends, so "8-17" fails.
        assertTrue(Validation.isTimetable(""));
        assertTrue(Validation.isTimetable("12."));
        assertTrue(Validation.isTimetable("8:00-17:30"));
        assertFalse(Validation.isTimetable("8-17"));
        // A balance may be negative and may use a comma as its decimal mark.
        assertTrue(Validation.isBalance("-12,50"));
        assertFalse(Validation.isBalance("12a"));
        // 65535 is accepted as a port and 65536 is not, and a non-number is refused rather than
        // thrown on.
        assertTrue(Validation.isPort("65535"));
        assertFalse(Validation.isPort("65536"));
        assertFalse(Validation.isPort("x"));
        // A COM start of "0" is refused and "256" is accepted.
        assertTrue(Validation.isComStart("256"));
        assertFalse(Validation.isComStart("0"));
        // A type with letters, digits and a dot passes; a hyphen fails, and 31 characters are
        // already too long.
        assertTrue(Validation.isDevType("ATM2.1"));
        assertFalse(Validation.isDevType("a-b"));
        assertFalse(Validation.isDevType("x".repeat(31)));
        assertTrue(Validation.isEncapsVer("1.0"));
        assertFalse(Validation.isEncapsVer("v1"));
    }

    @Test
    void settingsFilesAreReadByLine() throws Exception {
        TestServer.start();
        // The database settings come back as four lines in order: host, port, user and an empty
        // password, which still counts as a line.
        assertEquals(Arrays.asList("127.0.0.1", "" + TestServer.dbPort, "root", ""), Arrays.asList(ParseFiles.getDbParams()));
        // Keeps the file's exact bytes so the finally block can restore them, since the running
        // server reads the same file.
        byte[] db = Files.readAllBytes(TestServer.work.resolve("config/db.ini"));
        try {
            TestServer.write("config/db.ini", "127.0.0.1\n3306\nroot\n");
            assertNull(ParseFiles.getDbParams(), "three lines are not enough");
        } finally {
            Files.write(TestServer.work.resolve("config/db.ini"), db);
        }
        // The third entry of the rules file is the first application port.
        assertEquals("" + TestServer.firstAppPort, ParseFiles.getRules()[2]);
        assertTrue(ParseFiles.getSocketsOnStart());
        assertEquals(Arrays.asList(TestServer.ALLOWED_IMEI), ParseFiles.getAllowedIms());
        try {
            // The name keeps its backslash because that exact name is what the reader opens; on a
            // Unix file system it is one file name, not a folder and a file.
            TestServer.write("config\\loggers.ini", "");
            TestServer.write("config/showCom.ini", "");
            assertFalse(ParseFiles.Loggirovanie(), "an empty file turns nothing on");
            assertFalse(ParseFiles.showComWarn());
        } finally {
            // Writing loggers.ini back as "1" and deleting showCom.ini restore the state the other
            // tests run with.
            TestServer.write("config\\loggers.ini", "1\n");
            Files.delete(TestServer.work.resolve("config/showCom.ini"));
        }
    }

    @Test
    void commandTextAndAnswerFollowTheSign() {
        // A leading byte precedes the command. After '@' the command text is the sign plus one
        // argument byte, and whatever follows ("xy" here) is the answer.
        assertArrayEquals(b('@', 14), Command.getCommandText(b(1, '@', 14, "xy")));
        assertArrayEquals(b("xy"), Command.getCommandAnswer(b(1, '@', 14, "xy")));
        // A '$' command runs up to and including its carriage return; with no return, as on the
        // next line but one, no text is found.
        assertArrayEquals(Command.GETALLSETTINGS, Command.getCommandText(b(1, "$sets?\r", "APN")));
        assertArrayEquals(b("APN"), Command.getCommandAnswer(b(1, "$sets?\r", "APN")));
        assertNull(Command.getCommandText(b(1, "$sets?")));
        // A password in front of '$' is left out of the text, while hasPassword below still
        // detects it on the raw command.
        assertArrayEquals(b("$sets?\r"), Command.getCommandText(b(1, "1234$sets?\r")));
        assertArrayEquals(b("AB\r"), Command.getCommandText(b(1, "AB\r")));
        // After '%' the text is the echoed command and the byte that follows is the answer. When
        // the echo has no closing return, the answer is a single zero byte.
        assertArrayEquals(b("$x\r"), Command.getCommandText(b(1, '%', "$x\r", 3)));
        assertArrayEquals(b(3), Command.getCommandAnswer(b(1, '%', "$x\r", 3)));
        assertArrayEquals(b(0), Command.getCommandAnswer(b(1, '%', "$", 3)));
        // '@' without its argument byte yields null.
        assertNull(Command.getCommandText(b(1, '@')));
        assertTrue(Command.hasPassword(b("1234$sets?\r")));
        assertFalse(Command.hasPassword(b("$sets?\r")));
        assertTrue(Command.isErrorAnswer(b(1, '%', 3)));
        // Code 3 after the echoed text is what isUnknownCommandError accepts, and code 4 is what
        // isErrorPassSetAns accepts.
        assertTrue(Command.isUnknownCommandError("%x" + (char) 3));
        assertTrue(Command.isErrorPassSetAns("%$sets?\r" + (char) 4));
    }

    @Test
    void deviceEventRecordsAreParsedByLength() {
        // Records are eight bytes: two leading bytes and six time bytes, here equal in both
        // records. The sixteen-byte input gives two records, and toByte returns only the two
        // leading bytes.
        LinkedList<Command.GpioChange> g = Command.parseGpioChange(b(2, 1, 0, 0, 0, 0, 1, 0, 9, 0, 0, 0, 0, 0, 1, 0));
        assertEquals(2, g.size());
        assertArrayEquals(b(2, 1), g.get(0).toByte());
        assertEquals(g.get(0).time + 1, g.get(1).time, "an equal timestamp is moved on by 1 ms");
        assertNull(Command.parseGpioChange(b(2, 3, 0, 0, 0, 0, 1, 0)), "state must be 0 or 1");
        // Seven bytes are one short of a record, so the whole parse returns null rather than a
        // partial list.
        assertNull(Command.parseGpioChange(b(2, 1, 0, 0, 0, 0, 1)));
        // Fifteen bytes give two COM changes, while fourteen give null, so one missing byte voids
        // the batch.
        assertEquals(2, Command.parseComChange(b(1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 2)).size());
        assertNull(Command.parseComChange(b(1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0)));
        // The bytes 3 and 0xE8 read high byte first give 1000, which is the gap in milliseconds
        // between the two samples that follow.
        LinkedList<Command.AdcPeriod> p = Command.parseAdcPeriod(b(3, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0xE8, 1, 2, 3, 4));
        assertEquals(1000, p.get(1).time - p.get(0).time);
        // toByte of the second sample is the input's leading 3 followed by that sample's two
        // bytes, 3 and 4.
        assertArrayEquals(b(3, 3, 4), p.get(1).toByte());
        assertNull(Command.parseAdcPeriod(b(3, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0xE8, 1, 2)));
        // Seventeen bytes give two ADC changes; ten bytes leave a partial record and give null.
        assertEquals(2, Command.parseAdcChange(b(4, 0, 0, 0, 0, 0, 1, 5, 6, 0, 0, 0, 0, 0, 2, 7, 8)).size());
        assertNull(Command.parseAdcChange(b(4, 0, 0, 0, 0, 0, 1, 5, 6, 0)));
    }

    @Test
    void encapsulatedFramesAreAssembledAndChecked() throws IOException {
        // One EncMessage buffers bytes across addData calls. Each isWhole call takes one complete
        // frame and sets type, and isValid then returns that frame's payload.
        EncMessage em = new EncMessage();
        byte[] f = TestServer.frame(12, b(0, '@', 14, "AB"));
        // The first frame arrives in pieces of 4 bytes, 5 bytes and the rest, as a socket may
        // deliver it, and isWhole stays false until the last piece is in.
        em.addData(Arrays.copyOf(f, 4));
        assertFalse(em.isWhole());
        em.addData(Arrays.copyOfRange(f, 4, 9));
        assertFalse(em.isWhole());
        em.addData(Arrays.copyOfRange(f, 9, f.length));
        // A second frame queued behind the first waits for the next isWhole call.
        em.addData(TestServer.frame(11, b(1, '@', 6)));
        assertTrue(em.isWhole());
        assertEquals(12, em.type);
        assertArrayEquals(b(0, '@', 14, "AB"), em.isValid());
        // A payload that starts with 0 is not the last answer packet; the next one starts with 1
        // and is.
        assertFalse(em.isLastAnswerPacket());
        assertTrue(em.isWhole());
        assertEquals(11, em.type);
        assertArrayEquals(b(1, '@', 6), em.isValid());
        assertTrue(em.isLastAnswerPacket());
        assertTrue(em.isEmpty());

        em.addData(b(0xC8, 0xCA, 0, 0));
        assertTrue(em.isWhole(), "wrong start bytes are whole, so that they are refused");
        assertNull(em.isValid());
        // This frame is complete by its length, but its closing pair is damaged, so isValid
        // refuses it.
        byte[] open = TestServer.frame(1, b("x"));
        open[open.length - 1] = 0;
        em.addData(open);
        assertTrue(em.isWhole());
        assertNull(em.isValid(), "a frame must close with 0D 0A");

        // A frame built from bare data gets type 1, while the two-argument constructor uses the
        // given type byte.
        assertArrayEquals(TestServer.frame(1, b("data")), new EncMessage(b("data")).getData());
        assertArrayEquals(TestServer.frame(5, b("AT\r")), new EncMessage((byte) 5, b("AT\r")).getData());
        // The frame layout is five start bytes, the type 0x0C, a two-byte length (0, 3 means 3),
        // the payload 0, '@', 1, and the closing 0D 0A.
        assertArrayEquals(b(0xC8, 0xCA, 0xCB, 0xCC, 0xCD, 0x0C, 0, 3, 0, 0x40, 1, 0x0D, 0x0A),
                EncMessage.getCommandMessage(b('@', 1), false).getData());
        // Index 8 is the first payload byte, which is 1 when the flag is true and 0 when it is
        // false.
        assertEquals(1, EncMessage.getCommandMessage(b("$x\r"), true).getData()[8]);
    }

    @Test
    void serviceMessagesRoundTripAndForeignLoginsAreRecognised() throws Exception {
        // A round trip through serialize and Deserialize keeps the type. The SMS data is the text,
        // then "^^^", then the numbers joined by "%%%".
        ServiceMessage m = ServiceMessage.Deserialize(ServiceMessage.getSMSDevices(new ArrayList<>(Arrays.asList("+71", "+72")), "hi").serialize());
        assertEquals(ServiceMessageType.SMSDEVICES, m.getType());
        assertEquals("hi^^^+71%%%+72", new String(m.getData()));
        // Plain "qa{login=...;pass=...}" text is read as a foreign-client login, and without the
        // pass part Deserialize throws IOException.
        assertEquals(ServiceMessageType.FOREIGNAUTH, ServiceMessage.Deserialize(b("qa{login=a;pass=b}")).getType());
        assertThrows(IOException.class, () -> ServiceMessage.Deserialize(b("qa{login=a}")));
        assertThrows(IOException.class, () -> ServiceMessage.Deserialize(TestServer.serialize(new Device(new String[]{"imei=1"}))), "no other class is read");
        ServiceMessage fu = ServiceMessage.getFirmwareUpdate(new String[]{"1", "2"}, new String[]{"p", "q"}, b("FW"));
        // getLength counts only the header of pairs and the "@@@" marker, not the firmware bytes
        // appended after it.
        assertEquals("1=p;2=q;@@@".length(), fu.getLength());
        assertEquals("1=p;2=q;@@@FW", new String(fu.getData()));
        // COM numbers go out in pairs, with a comma inside each pair and a dot between pairs.
        assertEquals("16,17.18,19", new String(ServiceMessage.getAvailComs(new Integer[]{16, 17, 18, 19}).getData()));
        // Each request's two fields are joined by a comma, and requests are joined by "!".
        assertEquals("1,a!2,b", new String(ServiceMessage.getGetDevSettings(new ArrayList<>(Arrays.asList(new String[]{"1", "a"}, new String[]{"2", "b"}))).getData()));
    }

    @Test
    void firmwareIsCutIntoPagesAndSettingsIntoCommands() throws IOException {
        // Exactly 1024 bytes give one page, while 1025 bytes give three.
        assertEquals(1, FirmUpdate.cutToPages(new byte[1024]).size());
        ArrayList<byte[]> pages = FirmUpdate.cutToPages(new byte[1025]);
        assertEquals(3, pages.size());
        // A page starts with its data length as four ASCII digits and ends with a carriage return.
        // So the first page is 4 + 1024 + 1 = 1029 bytes, and the second carries the one remaining
        // byte.
        assertEquals("1024", new String(pages.get(0), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(1029, pages.get(0).length);
        assertArrayEquals(b("0001", 0, "\r"), pages.get(1));
        // The last page holds a boot command counted the same way: "at$boot end" is 11 bytes.
        assertEquals("0011at$boot end\r", new String(pages.get(2)));

        // The input is "command%%%answer" pairs joined by "^^^", and each command gets a carriage
        // return appended.
        ArrayList<?> coms = ATMCommand.getCommandsFromString("AT+A%%%OK^^^AT+B%%%DONE");
        assertEquals("AT+B\r", ((ATMCommand) coms.get(1)).command);
        assertEquals("DONE", ((ATMCommand) coms.get(1)).okAnswer);
        // A command without its "%%%" answer throws IOException, whether it stands alone or comes
        // last.
        assertThrows(IOException.class, () -> ATMCommand.getCommandsFromString("AT+A"));
        assertThrows(IOException.class, () -> ATMCommand.getCommandsFromString("AT+A%%%OK^^^AT+B"));
    }

    @Test
    void devicesComparePerRecordedFieldsAndHexTextIsDecoded() throws Exception {
        // A device given only an imei and an empty description has the address ("", 0, true).
        Device d = new Device(new String[]{"imei=1", "description="});
        assertEquals(new Device.Address("", 0, true), d.getAddress());
        // isEqual treats an empty description and a missing one as the same, but it sees a changed
        // port and returns false for null.
        assertTrue(d.isEqual(new Device(new String[]{"imei=1"})));
        Device other = new Device(new String[]{"imei=1"});
        other.setPort(7000);
        assertFalse(d.isEqual(other));
        assertFalse(d.isEqual(null));
        // An OK response is not a device list, so deserializeDevices throws IOException.
        assertThrows(IOException.class, () -> Device.deserializeDevices(ServiceMessage.getOKResponse().serialize()));
        // Text is read as four hex digits per character, so "0041" gives 'A', and input that does
        // not decode that way comes back unchanged.
        assertEquals("AB", WorkerThread.ConvertToText("00410042"));
        assertEquals("00410042x", WorkerThread.ConvertToText("00410042x"));
    }
}
