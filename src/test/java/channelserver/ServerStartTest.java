/*
 * Checks what start-up leaves behind: the logged failed database connection, the schema, the
 * listening ports, the import of the old database file and the day's log file. TestServer.start
 * runs once for the class, and the tests read what it recorded, the database and the files.
 */
package channelserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Start, migration of the old SQLite file and the log file.
 */
class ServerStartTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void startCreatesSchemaBindsPortsAndRetriesUnreachableDatabaseLoggingOnce() throws Exception {
        // Entry 92 of the language table must be among the events recorded before the server
        // started.
        String event = DBHelper.language[92];
        assertTrue(TestServer.dbEventsBeforeStart.contains(event));
        String all = TestServer.errText();
        // The first and last index match only if the message occurs exactly once in the error
        // text.
        assertEquals(all.indexOf(event), all.lastIndexOf(event), "the failed connection is logged once");

        for (String table : new String[]{"devices", "devactions", "gprs", "calls", "firm", "set", "sms", "users", "commands", "commands_list", "csq"}) {
            assertEquals(1, TestServer.count("SELECT * FROM information_schema.TABLES WHERE TABLE_SCHEMA='irzserver' AND TABLE_NAME=?", table), table);
        }
        String columns = "SELECT * FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='irzserver' AND TABLE_NAME=? AND COLUMN_NAME=?";
        assertEquals(1, TestServer.count(columns, "devices", "csq"));
        assertEquals(1, TestServer.count(columns, "devices", "con_time"));
        assertEquals(1, TestServer.count(columns, "commands_list", "group"));
        assertEquals(1, TestServer.count(columns, "commands_list", "id"));
        // The default admin user has access level 0.
        assertEquals("0", TestServer.value("SELECT access FROM users WHERE name='admin'"));

        // Each of these ports must accept a connection.
        for (int port : new int[]{TestServer.devicePort, TestServer.secondDevicePort, TestServer.clientPort, TestServer.firstAppPort}) {
            new Socket("127.0.0.1", port).close();
        }
    }

    @Test
    void oldSqliteDatabaseIsLoadedOnce() throws Exception {
        String imei = TestServer.OLD_IMEI;
        assertEquals("old one", TestServer.value("SELECT description FROM devices WHERE imei=?", imei));
        // Rows taken from the old file keep their dates, 1000 here.
        assertEquals("1000", TestServer.value("SELECT date FROM devactions WHERE imei=? AND action=0", imei));
        assertEquals("345", TestServer.value("SELECT traffic FROM gprs WHERE imei=? AND conndate=1000", imei));
        // `set` is quoted because SET is a reserved word in SQL.
        for (String table : new String[]{"calls", "firm", "`set`", "sms"}) {
            assertEquals(1, TestServer.count("SELECT * FROM " + table + " WHERE imei=? AND date=1000", imei), table);
        }
        assertEquals("1", TestServer.value("SELECT access FROM users WHERE name='operator'"));
        // The marker file mysqlimp.ini exists once the import has run.
        assertTrue(TestServer.file("mysqlimp.ini").exists());
    }

    @Test
    void logFileGetsDatedLines() throws Exception {
        // The path is user.dir, "\logs\" and the date as dd-MM-yyyy; on a Unix file system the
        // backslashes are part of a single file name.
        File log = new File(System.getProperty("user.dir") + "\\logs\\" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each line starts with the date and time as dd.MM.yyyy - HH:mm:ss, and the first line is
        // the start message.
        assertTrue(text.matches("(?s)\\d\\d\\.\\d\\d\\.\\d{4} - \\d\\d:\\d\\d:\\d\\d: Запуск сервера\n.*"), text);
    }
}
