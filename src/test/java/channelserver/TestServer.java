/*
 * Brings the server up once per test run and gives the tests the helpers they share for talking to
 * it. start writes the config files, builds the database directory, starts NIOServer.main on its
 * own thread, and starts MariaDB only after the server's error log shows a set message. Everything
 * the server writes to standard error is also captured in err, which errText reads and tests
 * search. Later helpers need start to have run first: the SQL ones use the connection it opens,
 * and the socket ones use the ports it picks.
 */
package channelserver;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

import service.ServiceMessage;

/**
 * Starts the server once per test run, as NIOServer.main does it, in the working directory that
 * surefire gives the tests (target/work). MariaDB comes up only after the server has logged that
 * it cannot reach it, so the start runs through the retry path too.
 */
public final class TestServer {

    public static final Path work = Paths.get(System.getProperty("user.dir"));
    /**
     * Without a basedir property, the project root is taken to be two levels above the working
     * directory, matching target/work.
     */
    public static final Path base = Paths.get(System.getProperty("basedir", work.resolve("../..").toString()));
    public static int dbPort, devicePort, secondDevicePort, clientPort, firstAppPort;
    /** imei and password of the device that the old SQLite database brings in */
    public static final String OLD_IMEI = "350000000000001", OLD_PASS = "4321";
    public static final String ALLOWED_IMEI = "350000000000099";
    public static final String DELIVERY_IMEI = "350000000000077", DELIVERY_NUMBER = "+79990000001";
    /**
     * Held open and never written to after login, so the device stays connected but silent.
     */
    static Socket silentDevice;
    public static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The captured log as it stood just before MariaDB was started, so tests can check what the
     * server logged while the database was unreachable.
     */
    public static String dbEventsBeforeStart;
    private static boolean started;
    private static Process mariadb;
    private static Connection db;
    private static int nextAppPort;

    private TestServer() {
    }

    /**
     * Synchronized, and the flag is set before any setup step, so several test classes can call
     * this and only the first one does the work. A start that throws is not retried.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        dbPort = freePort();
        devicePort = freePort();
        secondDevicePort = freePort();
        clientPort = freePort();
        // Derived from the process id so that parallel runs are likely to differ. For example, pid
        // 12345 gives 20000 + 345 = 20345, and ports from 20445 upward go to devices.
        firstAppPort = 20000 + (int) (ProcessHandle.current().pid() % 12000);
        nextAppPort = firstAppPort + 100;

        // Copied into the working directory where the server runs, since it is started from there.
        FileUtils.copyDirectory(base.resolve("lang").toFile(), work.resolve("lang").toFile());
        FileUtils.copyFile(base.resolve("src/DB/mysqlSchema").toFile(), work.resolve("src/DB/mysqlSchema").toFile());
        write("config/db.ini", "127.0.0.1\n" + dbPort + "\nroot\n\n");
        write("config/ipport.ini", "127.0.0.1\n127.0.0.1\n" + firstAppPort + "\n" + (firstAppPort + 99) + "\n16\n");
        write("config/sockets.ini", "0");
        // On a non-Windows filesystem the backslash is part of the file name, so this creates a
        // file named "config\loggers.ini" directly in work, not inside config.
        write("config\\loggers.ini", "1\n");
        write("allowedImei.ini", ALLOWED_IMEI + "\n");
        write("config\\ports.ini", "127.0.0.1\n" + devicePort + "\n127.0.0.1\n" + clientPort + "\n127.0.0.1\n"
                + secondDevicePort + "\n\n\n" + "COM5" + "\n\n2\n");
        write("config/delivery.ini", "+\n" + DELIVERY_NUMBER + "\n-\n+\n0\n");
        // as an older install may have left them: no mode key, an empty COM setting
        write("config.properties", "#\n");
        write("config\\com.ini", "");
        OldDatabase.create(work.resolve("ChannelServer"));

        Path data = work.resolve("mdb");
        String asUser = "--user=" + System.getProperty("user.name");
        // Must succeed before the server starts; run throws if the tool exits nonzero, which
        // aborts start.
        run("mariadb-install-db", "--no-defaults", "--datadir=" + data, asUser);

        // Installed before the server thread starts, so none of its output is missed; the original
        // stream still gets every byte.
        System.setErr(new PrintStream(new TeeStream(System.err, err), true, "UTF-8"));
        // the pty links that stubs/serial-standins.sh made in the working directory before the tests
        System.setProperty("gnu.io.rxtx.SerialPorts", "COM5:COM16:COM17:COM18:COM19");
        Thread main = new Thread(() -> NIOServer.main(new String[0]));
        main.start();
        // Waits until entry 92 of the loaded language table is known and appears in the captured
        // log. Only then does the database come up, so the server's first connection attempt fails
        // and its retry path runs.
        waitFor(() -> DBHelper.language[92] != null && errText().contains(DBHelper.language[92]), 30000);
        dbEventsBeforeStart = errText();

        mariadb = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--port=" + dbPort,
                "--bind-address=127.0.0.1", "--socket=" + work.resolve("mdb.sock"), "--skip-grant-tables",
                asUser).redirectErrorStream(true).redirectOutput(work.resolve("mdb.log").toFile()).start();
        // Stops MariaDB and the processes listed in standins.pids when the JVM exits; a failing
        // kill is ignored.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            mariadb.destroy();
            try {
                run("bash", "-c", "kill $(cat standins.pids)");
            } catch (IOException | InterruptedException ex) {
            }
        }));
        // Gives main up to 60 s to return and does not fail if it is still running; the client
        // port check that follows is what gates the tests.
        main.join(60000);
        waitFor(() -> accepts(clientPort), 20000);
        // Opened only after the server is up, so the irzserver schema should exist by then; the
        // empty password works because the daemon runs with grant tables skipped.
        db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + dbPort + "/irzserver?user=root&password=");
        // goes silent, so that the keepalive timeout takes it offline and a delivery notice follows
        sql("INSERT INTO devices (imei, description, ip, port, type, password, delivery) VALUES (?, 'watched', '127.0.0.1', ?, 1, '5492', 1)",
                DELIVERY_IMEI, appPort());
        silentDevice = online(DELIVERY_IMEI, "5492", "");
    }

    public static String errText() {
        return new String(err.toByteArray(), StandardCharsets.UTF_8);
    }

    /** An app port of the configured range that no device holds yet. */
    public static synchronized int appPort() {
        // Hands out consecutive ports, one per call and never repeated within a run.
        return nextAppPort++;
    }

    public static void write(String name, String text) throws IOException {
        Path p = work.resolve(name);
        // A bare file name has no parent, so it is written straight into work.
        if (p.getParent() != null) {
            Files.createDirectories(p.getParent());
        }
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs SQL with parameters, for rows the management client would write. */
    public static void sql(String statement, Object... params) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(statement)) {
            // JDBC parameters are 1-based, so params[0] binds the first ?.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /** The first column of the first row, as a string, or null when there is no row. */
    public static String value(String query, Object... params) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public static int count(String query, Object... params) throws SQLException {
        // The query is wrapped as a derived table, which MySQL requires to have an alias. For
        // example, "SELECT * FROM devices WHERE state<>0" becomes "SELECT count(*) FROM (SELECT *
        // FROM devices WHERE state<>0) AS q", which always returns one row.
        return Integer.parseInt(value("SELECT count(*) FROM (" + query + ") AS q", params));
    }

    /** Inserts a TCP device and opens its listener, as the management client's add does. */
    public static Device.Address addDevice(String imei, String pass, boolean callback) throws Exception {
        int port = appPort();
        // The device's phone1 is its imei with a leading plus sign.
        sql("INSERT INTO devices (imei, description, ip, port, type, password, callback, phone1, sim) "
                + "VALUES (?, ?, '127.0.0.1', ?, 1, ?, ?, ?, 1)", imei, "dev " + imei, port, pass, callback, "+" + imei);
        Device.Address a = new Device.Address("127.0.0.1", port, true);
        // The row is written before the listener is opened.
        NIOAppServer.addServerSocket(a);
        return a;
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so it is evaluated at least once even when
        // millis is 0. An exception from the condition ends the wait at once instead of being
        // retried.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(100);
        }
    }

    public static void waitFor(String query, String expected, long millis, Object... params) throws Exception {
        waitFor(() -> expected.equals(value(query, params)), millis);
    }

    static int freePort() throws IOException {
        // The socket is closed before the port is returned, so another process could take the port
        // before the server binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(work.resolve("setup.log").toFile())).start();
        // All output, from every run, is appended to setup.log.
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed, see " + work.resolve("setup.log"));
        }
    }

    /** Reads what a peer has sent until it pauses for 300 ms, waiting up to millis for the first byte. */
    public static byte[] read(Socket s, long millis) throws IOException, InterruptedException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms for the first byte; if none comes by the deadline, an empty array is
        // returned.
        while (in.available() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Each burst is followed by a 300 ms pause; the loop ends at the first pause with nothing
        // new, and also at end of stream, where available() is 0.
        while (in.available() > 0) {
            byte[] b = new byte[in.available()];
            out.write(b, 0, in.read(b));
            Thread.sleep(300);
        }
        return out.toByteArray();
    }

    /** Connects as a device and sends its login line; the server's reply is left to read. */
    public static Socket login(String imei, String pass, String extra) throws IOException {
        Socket s = new Socket("127.0.0.1", devicePort);
        s.getOutputStream().write(("AT$IMEI=" + imei + ",PSW=" + pass + ",CSQ=20,VER=5," + extra + "\n").getBytes());
        return s;
    }

    /** Logs in and waits until the server has the device online. */
    public static Socket online(String imei, String pass, String extra) throws Exception {
        Socket s = login(imei, pass, extra);
        String reply = text(read(s, 5000));
        // A reply without ",MOD=" is taken as a failed login.
        if (!reply.contains(",MOD=")) {
            throw new AssertionError("no login reply: " + reply);
        }
        // Both server maps must hold the device before it counts as online; the extra 200 ms lets
        // the server finish whatever follows registration.
        waitFor(() -> NIOServer.onlineImei.containsKey(imei) && WorkerThread.portsForDevices.containsValue(NIOServer.onlineImei.get(imei)), 5000);
        Thread.sleep(200);
        return s;
    }

    public static String text(byte[] b) {
        // ISO-8859-1 maps each byte to one char, so binary replies keep their length and byte
        // values.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** A frame of the encapsulated protocol, built by hand. */
    public static byte[] frame(int type, byte[] content) {
        // Layout: an 8-byte head, then the content, then CR LF, so the frame is 10 bytes longer
        // than the content.
        byte[] f = new byte[content.length + 10];
        // The length takes two bytes, high byte first. For example, 300 bytes of content gives
        // 0x01 0x2C and a 310-byte frame. Lengths above 65535 lose their high bits.
        byte[] head = {(byte) 0xC8, (byte) 0xCA, (byte) 0xCB, (byte) 0xCC, (byte) 0xCD, (byte) type,
            (byte) (content.length >> 8), (byte) content.length};
        System.arraycopy(head, 0, f, 0, 8);
        System.arraycopy(content, 0, f, 8, content.length);
        f[f.length - 2] = 0x0D;
        f[f.length - 1] = 0x0A;
        return f;
    }

    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
            } else if (p instanceof byte[]) {
                out.writeBytes((byte[]) p);
            } else if (p instanceof Character) {
                out.write((Character) p);
            } else {
                // Any other part must be an Integer, or the cast throws. Like a Character, only
                // its low 8 bits are written, so bytes("AT", 0x1A) yields three bytes.
                out.write((Integer) p);
            }
        }
        return out.toByteArray();
    }

    public static void send(Socket s, byte[] b) throws IOException {
        s.getOutputStream().write(b);
        s.getOutputStream().flush();
    }

    /** A management client session on the client port, logged in as admin. */
    public static class Session implements AutoCloseable {
        public final Socket socket;

        public Session() throws Exception {
            this("admin", "5492");
        }

        public Session(String name, String pass) throws Exception {
            socket = new Socket("127.0.0.1", clientPort);
            // The server's reply to the login is kept in answer for tests to inspect.
            answer = send(ServiceMessage.getAuthorization(name, pass));
        }

        public ServiceMessage answer;

        public ServiceMessage send(ServiceMessage m) throws Exception {
            raw(m.serialize());
            // Waits up to 15 s for the reply; a reply that is not a serialized ServiceMessage
            // makes Deserialize throw.
            return ServiceMessage.Deserialize(read(socket, 15000));
        }

        public ServiceMessage send(ServiceMessageType type, String data) throws Exception {
            byte[] b = data == null ? null : data.getBytes(StandardCharsets.UTF_8);
            return send(new ServiceMessage(type, b == null ? 0 : b.length, b));
        }

        public void raw(byte[] b) throws IOException {
            OutputStream os = socket.getOutputStream();
            os.write(b);
            os.flush();
        }

        /** Polls NEW until an answer of that type comes, for the report notices. */
        public ServiceMessage pollNew(ServiceMessageType type, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            // The deadline is checked only between rounds, and each read can wait 15 s, so the
            // whole call can run past millis.
            while (System.currentTimeMillis() < end) {
                raw(ServiceMessage.getNewList().serialize());
                byte[] b = read(socket, 15000);
                try {
                    ServiceMessage m = ServiceMessage.Deserialize(b);
                    // Answers of other types are dropped, and the list is asked for again.
                    if (m.getType() == type) {
                        return m;
                    }
                } catch (IOException ex) {
                    // the list of pending devices is plain text
                }
                Thread.sleep(300);
            }
            throw new AssertionError("no " + type + " on NEW");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private static class TeeStream extends OutputStream {
        private final OutputStream a, b;

        TeeStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) throws IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }

    static File file(String name) {
        return work.resolve(name).toFile();
    }

    static boolean accepts(int port) {
        // True only if a TCP connection is made; the socket is closed right away.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** A list of devices as the management client sends it in EDITDEVICE and UNREGISTERDEVICE. */
    static byte[] serialize(Device... devices) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(b)) {
            // Copied into a java.util.ArrayList so the stream holds that class rather than the
            // list class inside Arrays.
            o.writeObject(new ArrayList<>(Arrays.asList(devices)));
        }
        return b.toByteArray();
    }
}
