/*
 * Runs plain CREATE TABLE and INSERT statements over one JDBC connection, filling rows from
 * TestServer constants so that tests can compare imported values with them. The four report tables
 * share a single shape and are built in one loop. User passwords go through a prepared statement
 * as MD5 digests. Calling create on a file that already holds these tables fails, since the
 * statements have no IF NOT EXISTS.
 */
package channelserver;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Writes an old SQLite database file of the kind that DBHelper.dumpSqlite reads: one device with
 * its action, connection and report rows, and the users admin/5492 (level 0) and operator/4321 (level 1).
 */
final class OldDatabase {

    /**
     * Only the static create is meant to be used, so instances are blocked.
     */
    private OldDatabase() {
    }

    static void create(Path file) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE devices (imei TEXT, description TEXT, state INTEGER, ip TEXT, type INTEGER, port INTEGER, "
                    + "firmware INTEGER, sim INTEGER, phone1 TEXT, phone2 TEXT, timetable TEXT, otap TEXT, password TEXT, "
                    + "tc65 INTEGER, mode INTEGER, serveraddress TEXT, delivery INTEGER, revision INTEGER, interf TEXT, hardware TEXT)");
            // The device uses firstAppPort as its port and OLD_PASS as its password; phone2,
            // timetable and otap are NULL.
            s.execute("INSERT INTO devices VALUES ('" + TestServer.OLD_IMEI + "', 'old one', 1, '127.0.0.1', 1, "
                    + TestServer.firstAppPort + ", 7, 1, '+70000000001', NULL, NULL, NULL, '" + TestServer.OLD_PASS
                    + "', 0, 0, NULL, 0, 2, NULL, NULL)");
            s.execute("CREATE TABLE devactions (date INTEGER, action INTEGER, imei TEXT, description TEXT, tc65 INTEGER, "
                    + "type INTEGER, ip TEXT, port INTEGER, phone1 TEXT, phone2 TEXT, timetable TEXT, otap TEXT)");
            s.execute("INSERT INTO devactions VALUES (1000, 0, '" + TestServer.OLD_IMEI + "', 'old one', 0, 1, '127.0.0.1', "
                    + TestServer.firstAppPort + ", NULL, NULL, NULL, NULL)");
            s.execute("CREATE TABLE gprs (conndate INTEGER, signal INTEGER, balance REAL, sim INTEGER, disdate INTEGER, "
                    + "traffic INTEGER, imei TEXT, firmware INTEGER, revision INTEGER)");
            s.execute("INSERT INTO gprs VALUES (1000, 21, 12.5, 1, 2000, 345, '" + TestServer.OLD_IMEI + "', 7, 2)");
            for (String t : new String[]{"calls", "firm", "set", "sms"}) {
                // The names are quoted because "set" is an SQL keyword.
                s.execute("CREATE TABLE '" + t + "' (date INTEGER, imei TEXT, description TEXT, result INTEGER)");
                s.execute("INSERT INTO '" + t + "' VALUES (1000, '" + TestServer.OLD_IMEI + "', 'old one', 0)");
            }
            s.execute("CREATE TABLE users (name TEXT, password TEXT, access INTEGER)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO users VALUES (?, ?, ?)")) {
                for (String[] u : new String[][]{{"admin", "5492", "0"}, {"operator", "4321", "1"}}) {
                    p.setString(1, u[0]);
                    // The raw digest bytes are decoded as UTF-8 text, not hex, so byte sequences
                    // that are not valid UTF-8 turn into replacement characters. A check against
                    // this column only matches if it hashes and decodes the same way.
                    p.setString(2, new String(MessageDigest.getInstance("MD5").digest(u[1].getBytes()), "UTF-8"));
                    p.setInt(3, Integer.parseInt(u[2]));
                    p.execute();
                }
            }
        }
    }
}
