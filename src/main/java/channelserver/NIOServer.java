/*
 * Runs the non-blocking TCP server that devices connect to, and the program's startup sequence in
 * main. One thread runs the select loop: it first applies queued interest-op changes, then
 * dispatches each ready key to accept, read or write. read passes received bytes to
 * WorkerThread.processMessage, while other threads queue outgoing bytes through send, which stores
 * them in pendingData and wakes the selector so write can drain them. Per-connection state lives
 * in static maps keyed by SocketChannel (keepAlives, traffic, imeiOnline, pendingData and several
 * WorkerThread maps), and breakConnection removes it all together, both on socket errors and from
 * a once-a-minute timer for idle sockets. main prepares files and the database, reads the
 * configuration files, builds the server (which binds its ports in the constructor) and then
 * starts it and the other worker threads.
 */
package channelserver;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.FileHandler;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

import service.ForeignService;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;

import utils.Com0Com;
import utils.ParseFiles;
import utils.Report;

/**
 * Nearly all state is static and shared with other threads; only the bind addresses and the read
 * buffer belong to the instance, and the constructor stores its selector into the static field
 * that send and breakConnection use.
 */
public class NIOServer implements Runnable {
    private InetAddress hostAddress;
    private int port;
    /**
     * Optional second listening address; it and secondPort stay null when only one listener is
     * wanted, and initSelector checks both before opening it.
     */
    private InetAddress secondHostAddress = null;
    private Integer secondPort = null;

    // The channel on which we'll accept connections
    private static ServerSocketChannel serverChannel;
    /**
     * Static so that closeAll can close it without an instance.
     */
    private static ServerSocketChannel secondServerChannel;

    // The selector we'll be monitoring
    public static Selector selector;

    // The buffer into which we'll read data when it's available
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);

    // A list of ChangeRequest instances
    private static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new LinkedList<ChangeRequest>());

    // Maps a SocketChannel to the data waiting to be written to it
    public static final Map<SocketChannel, DevData> pendingData = Collections.synchronizedMap(new LinkedHashMap<SocketChannel, DevData>(100,0.75f,false));

    /**
     * Time of last activity per connected socket, set on accept and refreshed on reads and on
     * write events; keepAliveTimer drops any socket whose time is older than keepaliveTimeout.
     */
    public static final ConcurrentHashMap<SocketChannel, Date> keepAlives = new ConcurrentHashMap<>(100,0.75f,3);
    /**
     * In milliseconds.
     */
    public static final int keepaliveTimeout = 120000; //120 сек

    /**
     * Socket-to-IMEI side of a two-way mapping with onlineImei, so a connection can be found from
     * either its socket or its IMEI; breakConnection removes both directions.
     */
    public static final ConcurrentHashMap<SocketChannel, String> imeiOnline = new ConcurrentHashMap<>(100,0.75f,1);
    public static final ConcurrentHashMap<String, SocketChannel> onlineImei = new ConcurrentHashMap<>(100,0.75f,1);

    /**
     * Set from the first line of config\com.ini in main.
     */
    public static boolean useComs = false;

    /**
     * Running byte count, read plus written, per socket; read and write add to it, breakConnection
     * hands the value to the disconnection entry and then drops it.
     */
    public static final Map<SocketChannel, Integer> traffic = new ConcurrentHashMap<>(100, 0.75f, 2);

    /**
     * Becomes false only when config.properties holds mode=secondary.
     */
    public static boolean mainMode = true;
    /**
     * Compared with ">", so with the default of 2 a count of 3 is the first one past the limit.
     */
    public static int maxRemAttempts = 2;
    final static boolean toLog = false;
    /**
     * LOG writes anything only when this is exactly "1".
     */
    public static String Logg = "0";
    public static FileHandler handler;
    /**
     * Set in main from config/64.ini: "+" gives true, any other first line false, and a missing or
     * unreadable file true.
     */
    public static boolean serv64 = true;
    public static final String version = "2.4";
    private static DateFormat df = DateFormat.getDateTimeInstance();

    /**
     * Writes only when Logg is "1". The daily file is opened and closed on every call, and write
     * errors are ignored.
     */
    public static void LOG(String message) {
        // The log path is user.dir plus a logs folder with backslash separators; if the file
        // cannot be opened the FileWriter throws, and the message has then reached only standard
        // output.
        if("1".equals(Logg)) {
            try {
                // One log file per calendar day, named day-month-year, while each line carries the
                // full date and time.
                DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
                String date_file = date.format(new Date());
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
                String requiredDate = df.format(new Date());
                System.out.println(requiredDate + ": " + message);
                FileWriter LOG = new FileWriter(new File(System.getProperty("user.dir") + "\\logs\\" + date_file + ".txt"), true);
                LOG.append(requiredDate + ": " + message + "\n");
                LOG.close();
            } catch (IOException ex) {
            }
        }
    }

    //каждый час собирает список живых потоков
    private Timer memorySnapshotTimer = new Timer(3600000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
            Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
            String threads = "";
            for (int i=0; i<threadArray.length; i++) {
                threads+=threadArray[i].toString() + ". ";
            }
        }
    });

    /**
     * Swing Timer, so the check runs on the AWT event thread every 60 s; with a 120 s timeout a
     * silent socket is dropped between 120 and 180 s after its last activity.
     */
    private Timer keepAliveTimer = new Timer(60000, new ActionListener() { //проверяет сработанные таймаута
        @Override
        public void actionPerformed(ActionEvent ev){
            // Expired sockets and their IMEIs are collected first into two lists that stay paired
            // by index, and are torn down only after the scan.
            ArrayList<SocketChannel> as = new ArrayList<>();
            ArrayList<String> ai = new ArrayList<>();
            if(!keepAlives.isEmpty()) {
                for (Map.Entry<SocketChannel, Date> entry : keepAlives.entrySet()) {
                    // The cutoff is now minus 120000 ms; for example last activity at t=0 and a
                    // check at t=130000 give a cutoff of 10000, and 0 is before it, so the socket
                    // expires.
                    if (entry.getValue().before(new Date(new Date().getTime() - keepaliveTimeout))) { //если больше двух минут...
                        as.add(entry.getKey());
                        // The IMEI is null for a socket that never identified itself; it is still
                        // added so the indexes stay aligned, and breakConnection then skips the
                        // IMEI-specific cleanup.
                        String imei = imeiOnline.get(entry.getKey());
                        ai.add(imei);
                    }
                }
            }
            // With more than one expiry in the same pass, each disconnection entry is written in
            // batch form and executeBatchDisconnect runs once after the loop.
            boolean batch = as.size() > 1;
            for(int i=0; i<as.size(); i++) {
                // The state change is recorded before the connection is torn down, while the IMEI
                // is still known.
                ModemThread.addDevStateChanged(ai.get(i), System.currentTimeMillis(), false);
                LOG("Модем отключился по таймауту - "+as.get(i));
                breakConnection(ai.get(i), as.get(i), batch);
                try {
                    DBHelper.setState(ai.get(i), 0);
                } catch(SQLException ex) {
                }
            }
            if(batch)
                try {
                    DBHelper.executeBatchDisconnect();
                } catch (SQLException ex) {
                }
        }
    });

    /**
     * Binding happens here through initSelector, which blocks until the listening port is free, so
     * constructing the server can stall startup.
     */
    public NIOServer(InetAddress hostAddress, int port, WorkerThread worker) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;
        this.selector = this.initSelector();
    }

    /**
     * Same as the single-address constructor, plus a second listener; if the second bind fails the
     * server still runs with only the first one.
     */
    public NIOServer(InetAddress hostAddress, int port, InetAddress secondHostAddress, int secondPort, WorkerThread worker) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;
        this.secondHostAddress = secondHostAddress;
        this.secondPort = secondPort;
        this.selector = this.initSelector();
    }

    /**
     * Does nothing when no live socket is registered for the IMEI.
     */
    public static void breakConnection(String imei) {
        SocketChannel socketChannel = onlineImei.get(imei);
        if (socketChannel != null)
            breakConnection(imei, socketChannel);
    }

    public static void breakConnection(String imei, SocketChannel socketChannel) {
        breakConnection(imei, socketChannel, false);
    }

    /**
     * Accepts either the IMEI or the socket and fills in the missing one from the two-way maps.
     * The IMEI part (disconnection entry, status 0, pruning queued commands) runs only when an
     * IMEI is known; the socket part (clearing every per-socket map, cancelling the key, closing)
     * runs only when a socket is known.
     */
    public static void breakConnection(String imei, SocketChannel socketChannel, boolean batch) {
        if (imei == null && socketChannel != null)
            imei = imeiOnline.get(socketChannel);
        if (socketChannel == null && imei != null)
            socketChannel = onlineImei.get(imei);
        if (imei != null) {
            // Time and byte count are captured now, before traffic is cleared below, so the
            // asynchronous task records the values at the moment of disconnection.
            long now = System.currentTimeMillis();
            Integer traf = traffic.get(socketChannel);
            final String im = imei;
            LOG("Модем отключился - " + imei);
            // The entry is written later on dbExecutor; an SQLException there is dropped.
            WorkerThread.dbExecutor.submit(new Runnable() { //пишем данные о разрыве соединения в бд асинхронно
                @Override
                public void run() {
                    try {
                        DBHelper.addGPRSDisconnectionEntry(im, traf, now, batch);
                    } catch (SQLException ex) {
                    }
                }
            });
            traffic.remove(socketChannel);
            try {
                System.out.println("Меняется статус");
                DBHelper.setState(imei, 0);
                // Sits in the same try as setState, so the foreign service is told about the
                // change only when the status update succeeded.
                ForeignService.addDevChanged(imei);
            } catch (SQLException ex) {
                System.out.println("Не удалось обновить информацию об отключении модема");
            }
            onlineImei.remove(imei);
            // Commands queued for this IMEI are kept for the next connection unless they pass the
            // limits below; the queue itself stays in devCommands.
            ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(imei);
            if (list != null && !list.isEmpty()) {
                for (Iterator<RemoteDevCommand> it = list.iterator(); it.hasNext(); ) {
                    RemoteDevCommand rdc = it.next();
                    // A queued command survives the disconnect for the next connection only while
                    // it has at most maxRemAttempts attempts (2 by default) and is younger than
                    // remoteLifeTime, a day.
                    if (rdc.attempts > maxRemAttempts || System.currentTimeMillis() - rdc.queued > WorkerThread.remoteLifeTime) { //если было уже n (maxRemAttempts) попыток или с момента постановки в очередь уже прошло 24 часа
                        it.remove();
                    }
                }
            }
        }
        // Every per-socket map is cleared so that no stale state is found if the same channel
        // object is looked up again; removals of absent entries are harmless, so repeated calls
        // for one socket are tolerated.
        if (socketChannel != null) {
            pendingData.remove(socketChannel);
            traffic.remove(socketChannel);
            imeiOnline.remove(socketChannel);
            keepAlives.remove(socketChannel);
            WorkerThread.serverDevices.remove(socketChannel);
            WorkerThread.notAuthYet.remove(socketChannel);
            WorkerThread.waitImei.remove(socketChannel);
            WorkerThread.encapsProtocols.remove(socketChannel);
            WorkerThread.dataFromDev.remove(socketChannel);
            WorkerThread.serverDevices.remove(socketChannel);
            WorkerThread.commandAnswers.remove(socketChannel);
            // Cancels the 15 s task scheduled by write, so it cannot set the device back to online
            // after it has gone.
            TimerTask tt = NIOAppServer.devStateTimerTasks.get(socketChannel); //отменяет таск, поменявющий статус
            if (tt != null) {
                tt.cancel();
                NIOAppServer.devStateTimerTasks.remove(socketChannel);
            }
            // A socket with an application-side port mapping also has the reverse entry in
            // portsForDevices, which is removed with it.
            Device.Address adress = WorkerThread.devicesForPorts.remove(socketChannel);
            if (adress != null) {
                WorkerThread.portsForDevices.remove(adress);
                // When server sockets are not opened at start, the per-device application listener
                // is stopped with the device connection.
                if (!WorkerThread.openServerSocketsOnStart) {
                    System.out.println("breakConnection");
                    WorkerThread.stopAppTCPThread(adress, true);
                    try {
                        DBHelper.setState(imei, 0);
                    } catch (SQLException ex) {
                    }
                }
            }
            // keyFor returns null when the socket was never registered with this selector, so the
            // cancel is skipped then.
            if (socketChannel.keyFor(selector) != null)
                socketChannel.keyFor(selector).cancel();
            try {
                socketChannel.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens the selector and the first listening channel; the bind is retried every second until
     * it succeeds, and only the first failure is stored as an error event, so a port held by
     * another process makes this wait indefinitely.
     */
    private Selector initSelector() throws IOException {
        // Create a new selector
        Selector socketSelector = SelectorProvider.provider().openSelector();

        // Create a new non-blocking server socket channel
        this.serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);
        // SO_REUSEADDR lets the bind succeed while earlier connections on the port are still in
        // TIME_WAIT.
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);

        // Bind the server socket to the specified address and port
        InetSocketAddress isa = new InetSocketAddress(this.hostAddress, this.port);
        boolean first = true;
        while (true) {
            try {
                serverChannel.socket().bind(isa);
                serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
                break;
            } catch (BindException ex) {
                if (first) {
                    DBHelper.addEventMessage(DBHelper.language[21], Level.ERROR);
                    first = false;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        // The second listener gets a single attempt; on a BindException its channel is closed and
        // an error event is stored, and the field keeps the closed channel.
        if (secondHostAddress != null && secondPort != null) {
            secondServerChannel = ServerSocketChannel.open();
            secondServerChannel.configureBlocking(false);
            InetSocketAddress isa2 = new InetSocketAddress(this.secondHostAddress, this.secondPort);
            try {
                secondServerChannel.socket().bind(isa2);
                secondServerChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
            } catch (BindException ex) {
                secondServerChannel.close();
                DBHelper.addEventMessage(DBHelper.language[23], Level.ERROR);
            }
        }

        // The constructor stores this selector into the static field used by run, send and
        // breakConnection.
        return socketSelector;
    }

    /**
     * Closes every socket that still has a keep-alive entry, meaning every accepted socket not yet
     * broken, and then both listeners; the maps and the selector are left untouched.
     */
    public static void closeAll() {
        if (keepAlives != null) {
            for (Map.Entry<SocketChannel, Date> entry : keepAlives.entrySet()) {
                try {
                    entry.getKey().close();
                } catch (IOException ex) {
                }
            }
        }
        try {
            if (serverChannel != null) serverChannel.close();
        } catch (IOException ex) {
        }
        if (secondServerChannel != null)
            try {
                secondServerChannel.close();
            } catch (IOException ex) {
            }
    }

    /**
     * Callable from any thread; null arguments are ignored. Bytes are only queued here, and the
     * selector thread writes them once it has applied the OP_WRITE change; fromApp marks the entry
     * as data, which drives the 15 s status timer in write.
     */
    public static void send(SocketChannel socket, byte[] data, boolean fromApp) {
        if (socket == null || data == null)
            return;

        // write takes the same lock, so the data is stored before it looks for it and is not
        // added to an entry that it has finished with
        synchronized (pendingData) {
            // And queue the data we want written (type 2 - change interest ops)
            changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
            // Chunks for a socket accumulate in one DevData; isData can only be raised here, so a
            // single application chunk marks the whole pending batch as data.
            DevData dd = pendingData.get(socket);
            if (dd == null)
                dd = new DevData(imeiOnline.get(socket), fromApp);
            else if (fromApp)
                dd.isData = fromApp;
            dd.data.add(data);
            pendingData.put(socket, dd);
        }

        // Finally, wake up our selecting thread so it can make the required changes
        selector.wakeup();
    }

    /**
     * A socket is watched for reads and gets a keep-alive time at once, so one that never sends
     * anything is still dropped by keepAliveTimer.
     */
    private void accept(SelectionKey key) throws IOException {
        // For an accept to be pending the channel must be a server socket channel.
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

        // Accept the connection and make it non-blocking
        SocketChannel socketChannel = serverSocketChannel.accept();
        Socket socket = socketChannel.socket();
        // Disables Nagle's algorithm, so small replies are sent without waiting to be coalesced.
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);

        // Register the new SocketChannel with our Selector, indicating
        // we'd like to be notified when there's data waiting to be read
        socketChannel.register(selector, SelectionKey.OP_READ);
        keepAlives.put(socketChannel, new Date());
    }

    /**
     * The settings entry records SETTINGS_ERROR when ondevice is true, otherwise SETTINGS_FAILED.
     * Emptying the map signals that the settings report is ready.
     */
    public static void removeFromTC65(String imei, boolean ondevice) {
        // Removed first so the emptiness check below already sees this device as done.
        WorkerThread.tc65Settings.remove(imei);
        try {
            if(ondevice) {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_ERROR);
            }else{
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_FAILED);
            }
        } catch (SQLException | IOException e) {
        }
        // The ready signal is sent each time this path leaves the map empty.
        if (WorkerThread.tc65Settings.isEmpty())
            ServiceThread.settingsReportReady();
    }

    /**
     * Same flow as removeFromTC65, for atmSettings and settingsReportReady; here a failed entry
     * write is printed instead of ignored.
     */
    public static void removeFromATM(String imei, boolean ondevice) {
        WorkerThread.atmSettings.remove(imei);
        try {
            if(ondevice) {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_ERROR);
            }else{
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), Report.SETTINGS_FAILED);
            }
        } catch (SQLException | IOException e) {
            e.printStackTrace();
        }
        if (WorkerThread.atmSettings.isEmpty())
            ServiceThread.settingsReportReady();
    }

    /**
     * A failed remote-settings attempt removes the device only once its attempt count is past
     * maxRemAttempts; with the default 2, counts up to 2 leave it queued and 3 removes it along
     * with its counter. The TC65 map is checked first, so an IMEI present in both is handled only
     * as TC65.
     */
    public static void manageRemoteSettingsErrorOccured(String imei, boolean ondevice) {
        if (WorkerThread.tc65Settings.get(imei) != null) {
            if (WorkerThread.RemoteSettingsTC65.attempts.get(imei) > maxRemAttempts) {
                removeFromTC65(imei, ondevice);
                WorkerThread.RemoteSettingsTC65.attempts.remove(imei);
            }
        } else if (WorkerThread.atmSettings.get(imei) != null) {
            if (WorkerThread.RemoteSettingsATM.attempts.get(imei) > maxRemAttempts) {
                removeFromATM(imei, ondevice);
                WorkerThread.RemoteSettingsATM.attempts.remove(imei);
            }
        }
    }

    /**
     * The firmware entry records UPD_ERROR when ondevice is true, otherwise UPD_FAILED. Emptying the
     * map signals that the update report is ready.
     */
    public static void removeFromUpd(String imei, boolean ondevice) {
        WorkerThread.updateFirmware.remove(imei);
        try {
            if(ondevice) {
                DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), Report.UPD_ERROR);
            }else{
                DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), Report.UPD_FAILED);
            }
        } catch (SQLException | IOException e) {
        }
        if (WorkerThread.updateFirmware.isEmpty())
            ServiceThread.updReportReady();
    }

    /**
     * No attempt count here: the first error removes the device from the update map and records
     * the entry.
     */
    public static void manageRemoteUpdateErrorOccured(String imei, boolean ondevice) {
        if (WorkerThread.updateFirmware.get(imei) != null) {
            removeFromUpd(imei, ondevice);
        }
    }

    /**
     * readBuffer is shared by all sockets and cleared on every call, so at most 8192 bytes are
     * taken per event and longer messages reach processMessage in several pieces.
     */
    private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // Clear out our read buffer so it's ready for new data
        this.readBuffer.clear();

        // Attempt to read off the channel
        int numRead;
        try {
            // A read error is handled as a disconnection; the socket is torn down and nothing is
            // passed on.
            numRead = socketChannel.read(this.readBuffer);
        } catch (IOException e) {
            String imei = imeiOnline.get(socketChannel);
            breakConnection(imei, socketChannel);
            if (e.getMessage() != null && !e.getMessage().contains("принудительно") && !e.getMessage().contains("by peer")) {
                // разрывы со стороны модема ожидаемы, остальные ошибки не обрабатываются
            }
            return;
        }
        this.readBuffer.flip();

        // -1 means the peer closed its side of the stream.
        if (numRead == -1) {
            // Remote entity shut the socket down cleanly. Do the
            // same from our end and cancel the channel.
            String imei = imeiOnline.get(socketChannel);
            breakConnection(imei, socketChannel);
            return;
        }

        // The first read creates the entry with 0; reads of 100 and then 50 bytes leave 150.
        if (traffic.get(socketChannel) == null) //при первом прочтении значение еще не проиницилиизировалось
            traffic.put(socketChannel, 0);
        traffic.put(socketChannel, traffic.get(socketChannel) + numRead);

        // Hand the data off to our worker thread
        byte[] actualMessage = new byte[numRead];
        // Copied out because readBuffer is reused on the next read, so processMessage gets its own
        // array of exactly numRead bytes.
        System.arraycopy(this.readBuffer.array(), 0, actualMessage, 0, numRead);
        // Refreshed on every read that did not end the connection, a zero-byte one included.
        keepAlives.put(socketChannel, new Date());
        WorkerThread.processMessage(socketChannel, actualMessage);
    }

    /**
     * Writes the queued chunks in order while holding the pendingData lock. A partial write keeps
     * the rest at the head and returns before interest is switched back to OP_READ, so the key
     * stays interested in OP_WRITE and the selector calls write again when the socket can take
     * more.
     */
    private void write(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        synchronized (pendingData) {
            DevData dd = pendingData.get(socketChannel);
            if (dd != null && !dd.data.isEmpty()) {
                // Write until there's not more data ...
                while (!dd.data.isEmpty()) {
                    if (dd.data.get(0) != null) {
                        try {
                            ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
                            // For example a 1000-byte chunk of which the socket takes 600 adds 600
                            // to traffic and leaves the last 400 bytes as the new head.
                            int written = socketChannel.write(buf);
                            if (traffic.get(socketChannel) == null)
                                traffic.put(socketChannel, 0);
                            Integer total = traffic.get(socketChannel);
                            total += written;
                            traffic.put(socketChannel, total); //отправленные данные нас интересуют только в случае отключения модема
                            // the part that the socket did not take waits for the next writable event
                            if (buf.hasRemaining()) {
                                dd.data.set(0, Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
                                return;
                            }
                        } catch (IOException ex) {
                            String imei = imeiOnline.get(socketChannel);
                            breakConnection(imei, socketChannel);
                            if (ex.getMessage() != null && !ex.getMessage().contains("принудительно") && !ex.getMessage().contains("by peer")) {
                                // разрывы со стороны модема ожидаемы, остальные ошибки не обрабатываются
                            }
                            return;
                        }
                    }
                    // The head entry is dropped once written whole, and null entries at once.
                    dd.data.remove(0);
                }

                // The entry goes only after every chunk has been written; send then starts a fresh
                // DevData.
                pendingData.remove(socketChannel);
                // For data, status 2 is set at the start of a burst and a task puts status 1 back
                // 15 s after it; each later burst cancels the pending task and schedules a new
                // one, so bursts at 0 s and 10 s give status 1 at 25 s.
                if (dd.isData) { //если это данные, то отправлись они без исключений, значит и продолжают быть
                    final DevData devData = dd;
                    TimerTask prev = NIOAppServer.devStateTimerTasks.get(socketChannel); //назначается в NIOAppServer в dataTimer
                    if (prev != null) {
                        prev.cancel();
                    } else {
                        try { //только начали отправлять
                            DBHelper.setState(dd.imei, 2); //меняет статус устройства на Передача данных
                        } catch (SQLException e) {
                        }
                    }
                    TimerTask dataTimer = new TimerTask() { //это чтобы после окончания передачи данных статус в приложении через 15 секунд поменялся
                        @Override
                        public void run() {
                            // only this task's own entry, which a newer task may have replaced
                            NIOAppServer.devStateTimerTasks.remove(socketChannel, this);
                            try {
                                DBHelper.setState(devData.imei, 1); //ставим обратно в онлайн
                            } catch (SQLException e) {
                            }
                        }
                    };
                    // Delay in milliseconds.
                    NIOAppServer.dataTimer.schedule(dataTimer, 15000);
                    // Stored after scheduling; the next burst and breakConnection find it here to
                    // cancel it.
                    NIOAppServer.devStateTimerTasks.put(socketChannel, dataTimer);
                }
            }
        }

        // Reached after a full drain and also when nothing was pending; early returns skip it,
        // which keeps OP_WRITE after a partial write.
        keepAlives.put(socketChannel, new Date());
        key.interestOps(SelectionKey.OP_READ);
    }

    @Override
    public void run() {
        keepAliveTimer.start();
        memorySnapshotTimer.start();

        // Limits printing of select failures to the first one.
        int k = 0;
        while (true) {
            // Unlocked emptiness check as a fast path; it is repeated under the list's lock before
            // iterating.
            if(!NIOServer.changeRequests.isEmpty()) {
                // Process any pending changes
                synchronized (NIOServer.changeRequests) {
                    if(!NIOServer.changeRequests.isEmpty()) {
                        Iterator<ChangeRequest> changes = NIOServer.changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = changes.next();
                            switch (change.type) {
                                case 2: // change interest ops
                                    // No key means the socket is not registered with this
                                    // selector, so the request is dropped and the socket closed.
                                    SelectionKey key = change.socket.keyFor(selector);
                                    if (key == null) {
                                        try {
                                            change.socket.close();
                                        } catch (IOException ex) {
                                        }
                                        changes.remove();
                                        continue;
                                    }
                                    //whichever operations you wish to indicate at the moment
                                    if (key.isValid()) {
                                        // Only a valid key is changed; interestOps on a cancelled
                                        // key throws CancelledKeyException.
                                        key.interestOps(change.ops);
                                    }
                                    changes.remove();
                            }
                        }
                        // Drops any request the switch did not handle and remove, such as a type
                        // other than 2.
                        NIOServer.changeRequests.clear();
                    }
                }
            }

            try {
                // Blocks until a key is ready or send calls wakeup, after which the loop applies
                // the new change requests.
                NIOServer.selector.select();
            } catch (IOException ex) {
                if (k == 0) {
                    ex.printStackTrace();
                    k++;
                }
                // Retries at once on the next loop pass.
                continue;
            }
            // Iterate over the set of keys for which events are available
            Iterator<SelectionKey> selectedKeys = NIOServer.selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                // A key cancelled by another thread between the validity check and its use throws
                // CancelledKeyException, which is swallowed so the remaining keys are still
                // handled.
                try {
                    SelectionKey key = selectedKeys.next();
                    // The selector never clears its selected set itself, so a key left there would
                    // be dispatched again.
                    selectedKeys.remove();

                    // A key may have been cancelled meanwhile by breakConnection from another
                    // thread.
                    if (!key.isValid())
                        continue;

                    // Only one readiness kind is handled per pass; a key ready for both read and
                    // write is read now and written on a later pass.
                    if (key.isAcceptable()) {
                        try {
                            this.accept(key);
                        } catch (IOException ex) {
                            continue;
                        }
                    } else if (key.isReadable()) {
                        this.read(key);
                    } else if (key.isWritable()) {
                        this.write(key);
                    }
                } catch (CancelledKeyException ex) {
                }
            }
        }
    }

    /**
     * On Windows returns a fixed folder under ALLUSERSPROFILE, ending in a backslash, and creates
     * it with its config and lang subfolders on first use; elsewhere returns "", so paths resolve
     * against the working directory.
     */
    public static String getAppDir() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String path = System.getenv("ALLUSERSPROFILE") + "\\ExampleVendor\\";
            File dir = new File(path);
            if (!dir.exists()) {
                // mkdir creates only the last level of the path, and the subfolders are made only
                // when the base folder is new.
                dir.mkdir();
                createWritableStructure();
            }
            return path;
        }
        return "";
    }

    /**
     * True on Windows when a database file named ChannelServer is in the working directory and the
     * data folder has no imported.ini marker; when the data folder is created here, only the
     * database file is checked.
     */
    public static boolean needImportWritables() {
        if (!System.getProperty("os.name").toUpperCase().contains("WIN"))
            return false;
        String path = System.getenv("ALLUSERSPROFILE") + "\\ExampleVendor\\";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
            createWritableStructure();
            return new File("ChannelServer").exists();
        } else {
            return new File("ChannelServer").exists() && !new File(path + "imported.ini").exists();
        }
    }

    /**
     * Copies the config folder into the data folder and then deletes six settings files from the
     * working copy, moves the language selection and the database file, deletes remoteControl, and
     * copies config.properties. The marker is created last, so if any copy throws,
     * needImportWritables reports true again on the next start.
     */
    public static void importWritables() throws IOException {
        String path = System.getenv("ALLUSERSPROFILE") + "\\ExampleVendor\\";
        File conf = new File("config");
        if (conf.exists()) {
            FileUtils.copyDirectory(conf, new File(path + "config"));
            FileUtils.deleteQuietly(new File("config\\com.ini"));
            FileUtils.deleteQuietly(new File("config\\license.ini"));
            FileUtils.deleteQuietly(new File("config\\ports.ini"));
            FileUtils.deleteQuietly(new File("config\\short.ini"));
            FileUtils.deleteQuietly(new File("config\\showCom.ini"));
            FileUtils.deleteQuietly(new File("config\\ipport.ini"));
        }
        File lang = new File("lang\\selected.ini");
        if (lang.exists()) {
            FileUtils.copyFile(lang, new File(path + "lang\\selected.ini"));
            FileUtils.deleteQuietly(lang);
        }

        File db = new File("ChannelServer");
        FileUtils.copyFile(db, new File(path + "ChannelServer"));
        FileUtils.deleteQuietly(db);
        FileUtils.deleteQuietly(new File("remoteControl"));

        File prop = new File("config.properties");
        if (prop.exists())
            FileUtils.copyFile(prop, new File(path + "config.properties"));

        new File(path + "imported.ini").createNewFile();
    }

    /**
     * Called only right after the base data folder has been created.
     */
    private static void createWritableStructure() {
        String path = System.getenv("ALLUSERSPROFILE") + "\\ExampleVendor\\";
        new File(path + "config").mkdir();
        new File(path + "lang").mkdir();
    }

    /**
     * Runs from the shutdown hook; the database steps share one try, so a failure in
     * flushGPRSStats skips setAllOffline and close, while the socket and port closing below always
     * runs.
     */
    public static void finishAppCorrectly() {
        try {
            DBHelper.flushGPRSStats();
            DBHelper.setAllOffline();
            DBHelper.close();
        } catch (Exception ex) {
        }
        NIOAppServer.closeAll();
        NIOServer.closeAll();
        ServiceThread.closeAll();
        ModemThread.closeComPort();
    }

    /**
     * Order matters: logging and the shutdown hook first, then language, file import, an optional
     * SQLite-to-MySQL move, a retried MySQL connection, the configuration files and, last, the
     * threads.
     */
    public static void main(String[] args) {
        //Логгирование
        ParseFiles.Loggirovanie();
        NIOServer.LOG("Запуск сервера");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                NIOServer.LOG("Остановка сервера");
                finishAppCorrectly();
            }
        });

        ParseFiles.dumpVersion();
        DBHelper.loadLanguage();

        //переброска записываемых файлов в системную директорию в ProgramData, если она еще не была сделана
        if (needImportWritables()) {
            try {
                importWritables();
            } catch (IOException ex) {
            }
        }

        //перебрасываем всё из sqlite в mysql, если ещё не было такой попытки
        boolean needImportFromFiles = false;
        // The move runs when the SQLite file is in the data folder and mysqlimp.ini is absent; the
        // marker is written only when loadDbFromDump returns true, so a failed load is tried again
        // on the next start.
        boolean needExportToMysql = new File(getAppDir() + "ChannelServer").exists() && !new File(getAppDir() + "mysqlimp.ini").exists();
        if (needExportToMysql) {
            try {
                // Its result later decides whether importRepsToDB runs on a separate thread.
                needImportFromFiles = DBHelper.connectSQLite();
                DBHelper.dumpSqlite();
                DBHelper.close();
            } catch (SQLException | ClassNotFoundException | IOException ex) {
                ex.printStackTrace();
            }
        }

        //подключаемся к бд
        boolean firstConnect = true;
        String[] dbParams = null;
        // Waits in one-second steps until the parameters can be read; their first four elements go
        // to connectMySqlDb.
        while (dbParams == null) {
            dbParams = ParseFiles.getDbParams();
            if (dbParams == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        }
        // Retries the connection every 15 s and reports only the first failure; once connected,
        // every path reaches one of the breaks, so the body runs to completion just once.
        while (true) {
            try {
                DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2], dbParams[3]);
            } catch (IOException | SQLException e) {
                if (firstConnect) {
                    e.printStackTrace();
                    DBHelper.addEventMessage(DBHelper.language[92] + " " + e.getMessage(), Level.ERROR);
                    firstConnect = false;
                }
                try {
                    Thread.sleep(15000);
                    continue;
                } catch (InterruptedException ex) {
                    continue;
                }
            }
            try {
                if (needExportToMysql)
                    if (DBHelper.loadDbFromDump()) {
                        try {
                            new File(getAppDir() + "mysqlimp.ini").createNewFile();
                        } catch (IOException e) {
                        }
                    }
            } catch (IOException | SQLException e) {
            }

            // Creates a default user only when the users table is empty.
            if (DBHelper.isUsersEmpty()) {
                try {
                    DBHelper.addUser("admin", "5492", 0);
                } catch (SQLException e) {
                }
            }

            // The import starts 10 s later on its own thread, so startup does not wait for it.
            if (needImportFromFiles)
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000); //ждал специально, что бд-шка подключилась
                        } catch (InterruptedException e) {
                        }
                        DBHelper.importRepsToDB();
                    }
                }.start();

            //читаем режим работы из config.properties
            Properties prop = new Properties();
            // The mode is read from the data folder's config.properties.
            try (FileInputStream propIn = new FileInputStream(getAppDir() + "config.properties")) {
                prop.load(propIn);
                // Any mode other than "secondary", or none, keeps main mode. A missing file is
                // recreated with mode=main.
                if ("secondary".equals(prop.getProperty("mode"))) {
                    mainMode = false;
                }
            } catch (IOException e) {
                // The file is rewritten only when opening or loading it threw an IOException.
                prop.setProperty("mode", "main");
                mainMode = true;
                try (FileOutputStream propOut = new FileOutputStream(getAppDir() + "config.properties")) {
                    prop.store(propOut, null);
                } catch (IOException ex) {
                }
            }

            //Проверяем файлы, в которых содержатся данные о системе(куда подключать модемы, для входа в приложение и пр)
            try {
                int client = 0;
                int devices = 0;
                int secondDevices = 0;
                String devicesIp = null;
                String clientIp = null;
                String secondDevicesIp = null;
                String csdIp = "";
                int csdPort = 0;
                String fileName;
                int comStart = -1;

                // A first line of exactly "yes" enables COM ports and any other line leaves them
                // off; a missing file is created containing "yes" and COM ports are turned on.
                fileName = getAppDir() + "config\\com.ini";
                String com;
                try {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
                        com = br.readLine();
                        if ("yes".equals(com))
                            useComs = true;
                    }
                } catch (IOException ex) {
                    com = "yes";
                    useComs = true;
                    try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
                        pw.write(com);
                    }
                }

                try {
                    // Read from the working directory's config folder, not from the data folder.
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("config/64.ini"), "UTF-8"))) {
                        String s64 = br.readLine();
                        if ("+".equals(s64))
                            serv64 = true;
                        else
                            serv64 = false;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    serv64 = true;
                }
                BufferedReader br = null;
                InputStream is = null;
                InputStreamReader isr = null;
                // Each pass waits 1 s and then reads ports.ini; an IOException or an unparsable
                // number closes the reader and starts another pass, so startup waits until the
                // file can be read.
                while (true) {
                    try {
                        while(true) {
                            Thread.sleep(1000);
                            fileName = getAppDir() + "config\\ports.ini";
                            File ports = new File(fileName);
                            if (ports.exists()) {
                                is = new FileInputStream(fileName);
                                isr = new InputStreamReader(is, "UTF-8");
                                br = new BufferedReader(isr);
                                // Line layout: device IP, device port, client IP, client port,
                                // second device IP, second device port, two further lines, two
                                // skipped lines, and then the optional mode that sets
                                // WorkerThread.newMode.
                                devicesIp = br.readLine().trim();
                                devices = Integer.parseInt(br.readLine().trim());
                                clientIp = br.readLine().trim();
                                client = Integer.parseInt(br.readLine().trim());
                                secondDevicesIp = br.readLine().trim();
                                secondDevices = Integer.parseInt(br.readLine().trim());
                                try {
                                    // An unparsable port on these two lines falls back to an empty
                                    // IP and 0 without failing the whole file.
                                    csdIp = br.readLine().trim();
                                    csdPort = Integer.parseInt(br.readLine().trim());
                                    System.out.println(csdPort);
                                } catch (IOException | NumberFormatException e) {
                                    csdIp = "";
                                    csdPort = 0;
                                }
                                br.readLine(); //пропускаем неиспользуемые строки
                                br.readLine();
                                String newMode = br.readLine();
                                if (newMode != null) {
                                    WorkerThread.newMode = Integer.parseInt(newMode.trim());
                                }
                                br.close();
                                isr.close();
                                is.close();
                                break;
                            } else {
                                ports.createNewFile();
                                FileWriter ports_fw = new FileWriter(ports);
                                ports_fw.write(Inet4Address.getLocalHost().getHostAddress() + "\n5000\n127.0.0.1\n5009\n\n0\n\n\n\n1\n");
                                ports_fw.close();
                                // read the new file on the next pass
                                continue;
                            }
                        }
                    } catch (IOException | InterruptedException | NumberFormatException ex) {
                        try {
                            if (br != null)
                                br.close();
                        } catch (IOException e) {
                        }
                        continue;
                    }

                    // From the rules file: element 0 is an IP, elements 2 and 3 are ports and
                    // element 4 is the COM start number.
                    String[] params = ParseFiles.getRules();

                    try {
                        // A null array or an element 4 that is not a number leaves comStart at -1,
                        // so the COM numbering is not changed.
                        comStart = Integer.parseInt(params[4]);
                    } catch (NumberFormatException | NullPointerException e) {
                    }

                    if (params != null) {
                        WorkerThread.rulesIp = params[0];
                        WorkerThread.rulesPort1 = Integer.valueOf(params[2]);
                        WorkerThread.rulesPort2 = Integer.valueOf(params[3]);
                    }
                    if (comStart > -1) {
                        Com0Com.setComStartNumber(comStart);
                    }
                    LinkedList<String> delSet = ParseFiles.getDeliverySettings();
                    // Without delivery settings, delivery is switched off.
                    if (delSet != null && !delSet.isEmpty())
                        ModemThread.setDeliverySettings(delSet);
                    else
                        ModemThread.deliveryOn = false;
                    WorkerThread.openServerSocketsOnStart = ParseFiles.getSocketsOnStart();
                    WorkerThread worker = new WorkerThread();
                    NIOServer nioServer;
                    // The second listener is used only with a non-empty IP and a non-zero port.
                    if (secondDevicesIp != null && !secondDevicesIp.isEmpty() && secondDevices != 0) {
                        nioServer = new NIOServer(InetAddress.getByName(devicesIp), devices, InetAddress.getByName(secondDevicesIp), secondDevices, worker);
                    } else {
                        nioServer = new NIOServer(InetAddress.getByName(devicesIp), devices, worker);
                    }
                    java.util.Timer allOfflier = new java.util.Timer();
                    TimerTask tt = new TimerTask() { //сбрасывает статусы всех модемов и заново выставляет онлайн
                        @Override
                        public void run() {
                            try {
                                DBHelper.setAllOffline();
                                DBHelper.SetOnline();
                            } catch (SQLException ex) {
                            }
                        }
                    };
                    // Each component gets its own thread; the server instance runs the select loop
                    // from run.
                    new Thread(worker).start();
                    new Thread(nioServer).start();
                    WorkerAppThread.setCallbackOn(DBHelper.getCallbackOn());
                    new Thread(new WorkerAppThread()).start();
                    new Thread(new ServiceThread(worker, clientIp, client)).start();
                    new Thread(new ModemThread()).start();
                    new Thread(new NIOAppServer(WorkerThread.openServerSocketsOnStart)).start();
                    new Thread(new AvoidMemoryLeaks()).start();
                    // Leaves the ports loop after the threads are started; any IOException,
                    // SQLException or HeadlessException before this point is only stored as an
                    // event, and main returns without starting the remaining threads.
                    break;
                }
                break;
            } catch (HeadlessException | IOException | SQLException e) {
                DBHelper.addEventMessage(e.toString(), Level.ERROR);
            }
            break;
        }
    }
}
