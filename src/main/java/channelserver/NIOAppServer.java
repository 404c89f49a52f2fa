/*
 * Runs one selector loop that listens on TCP addresses read from DBHelper, accepts one client per
 * address, queues each client's bytes to WorkerAppThread and writes back data that other threads
 * queue for that client. Another thread calls send, which stores the bytes in pendingData and adds
 * a ChangeRequest. Before each poll, run applies those requests so the key asks for OP_WRITE, and
 * write then drains the data and returns the key to OP_READ. Channels are tracked in
 * WorkerAppThread's two-way maps, and lastDataExchanges holds each address's last accept, read or
 * write time. initSelector must run before run, send or addServerSocket, because all of them use
 * the static selector it sets.
 */
package channelserver;

import channelserver.Device.Address;
import channelserver.Device.AddressImei;

import java.io.IOException;
import java.net.BindException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

/**
 * Обрабатывает данные через TCP соединения - принимает/отправляет сообщения
 * передает в очередь queueEvent для обработки сообщений
 *
 */
public class NIOAppServer implements Runnable {

    /**
     * Shared by every thread; initSelector replaces it, and accept, addServerSocket and the
     * request loop in run all work on whatever it holds at that moment.
     */
    public static Selector selector;
    /**
     * Any thread may add to this list through send, but only run applies and empties it, so
     * interest changes are made on the selector thread.
     */
    public static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Reused for every read; read copies the received bytes into a new array before passing them
     * on, since the next read clears the buffer.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    /**
     * Outgoing arrays queued per client channel, in insertion order; send and write both lock this
     * map, so a get followed by a put is never split by the other thread.
     */
    public static final Map<SocketChannel, DevData> pendingData
            = Collections.synchronizedMap(
                    new LinkedHashMap<SocketChannel, DevData>(100, 0.75f, false));
//задачи таймеров для возврата состояния устройства после отправки
    public static Map<SocketChannel, TimerTask> devStateTimerTasks = new ConcurrentHashMap<>();

    /**
     * Also used by SingleVCOMThread to schedule its device state tasks.
     */
    public static Timer dataTimer = new Timer(); //таймер задач смены состояния через таймаут

    private static Timer dataExchangeTimer = new Timer();
    private static TimerTask dataExchangeTt;
    /**
     * Starts at 1 so that only the first failed bind is logged; restartServerSocket also logs only
     * while it is still 1.
     */
    private static int bindFailed = 1;
//когда последний раз был обмен с клиентом
    private static ConcurrentHashMap<Address, Long> lastDataExchanges
            = new ConcurrentHashMap<>(2);
    private static int dataExchangeTimeout = 1800000;

    /**
     * initSelector sets static state, so creating another instance replaces the selector for every
     * user of this class.
     */
    public NIOAppServer(boolean openSocketsOnStart) throws SQLException, IOException {
        initSelector(openSocketsOnStart);
    }

    /**
     * Only IP addresses are handled. One with an empty IP gets a free address from the database,
     * which is stored for that imei; when none is free, the address is skipped and the error is
     * logged once per call. With openSocketsOnStart, each address gets a non-blocking listening
     * channel that is registered for OP_ACCEPT and recorded.
     */
    public static void initSelector(boolean openSocketsOnStart) throws SQLException, IOException {
        Selector socketSelector = SelectorProvider.provider().openSelector();
        boolean firstErMes = true;
        AddressImei[] adresses = DBHelper.getPortsAndIPs();
        for (int i = 0; i < adresses.length; i++) {
            if (adresses[i].address.isIp) {
                if (adresses[i].address.ip == null || adresses[i].address.ip.isEmpty()) {
                    Address da = DBHelper.getFreeIpAndPort();
                    if (da == null) {
                        if (firstErMes) {
                            DBHelper.addEventMessage(DBHelper.language[36], Level.ERROR);
                            firstErMes = false;
                        }
                        continue;
                    }
                    DBHelper.updDevAdress(adresses[i].imei, da);
                    adresses[i].address = da;
                }
                if (openSocketsOnStart) {
                    ServerSocketChannel serverChannel = ServerSocketChannel.open();
                    serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                    serverChannel.configureBlocking(false);
                    InetSocketAddress isa = new InetSocketAddress(adresses[i].address.ip, adresses[i].address.port);
                    // The channel is registered and recorded before bind below, so these entries
                    // exist even when the bind fails.
                    serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
                    WorkerAppThread.addServerChannel(adresses[i].address, serverChannel);
                    lastDataExchanges.put(adresses[i].address, System.currentTimeMillis());
                    try {
                        serverChannel.socket().bind(isa);
                    } catch (BindException ex) {
                        // A failed bind is counted and only the first one logged; the loop goes
                        // on with the next address.
                        if (bindFailed++ == 1) {
                            DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                        }
                    }
                }
            }
        }
        // Other threads see the new selector only from here on.
        selector = socketSelector;
    }

    /**
     * Bind happens first, with a backlog of 1; on failure the channel is closed and the exception
     * rethrown, so nothing is registered or recorded for the address.
     */
    public static void addServerSocket(Address address) throws IOException {
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        serverChannel.configureBlocking(false);
        InetSocketAddress isa = new InetSocketAddress(address.ip, address.port);
        try {
            serverChannel.socket().bind(isa, 1);
        } catch (IOException ex) {
            serverChannel.close();
            throw ex;
        }
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        WorkerAppThread.addServerChannel(address, serverChannel);
        lastDataExchanges.put(address, System.currentTimeMillis());
    }

    /*ключ SelectionKey возвращается при регистрации канала в селекторе,
    /* его или получаем при регистрации или в цикле при итерации по selectedKeys()
    /*ключ обеспечивает связку между
    /*интервесом событий для канала, операцией
    /*и селектором
     */
    private void accept(SelectionKey key) throws IOException {
        // Each address keeps a single client: an existing one is removed from the maps and its
        // pending data discarded before the new connection is accepted.
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        Address adress = WorkerAppThread.channelsServer.get(serverSocketChannel);
        SocketChannel old = WorkerAppThread.clientChannels.get(adress);
        if (old != null) {
            WorkerAppThread.closeClientChannel(old);
        }
        // On a non-blocking server channel, accept returns null when no connection is pending.
        SocketChannel socketChannel = serverSocketChannel.accept();
        // the client may be gone before it is accepted
        if (socketChannel == null) {
            return;
        }
        Socket socket = socketChannel.socket();
        // Disables Nagle's algorithm so small replies are sent without waiting to be coalesced.
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);
        socketChannel.register(selector, SelectionKey.OP_READ);
        WorkerAppThread.addClientChannel(adress, socketChannel);
        lastDataExchanges.put(adress, System.currentTimeMillis());
    }

    public static void dataExchangeFinished(Address address) {
        lastDataExchanges.remove(address);
    }

    /**
     * Close errors are ignored, and the maps are left as they are.
     */
    public static void closeAll() {
        if (WorkerAppThread.clientChannels != null) {
            for (Map.Entry<Address, SocketChannel> entry : WorkerAppThread.clientChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                }

            }
        }
        if (WorkerAppThread.serverChannels != null) {
            for (Map.Entry<Address, ServerSocketChannel> entry : WorkerAppThread.serverChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Reads up to 8192 bytes per readable event. A read error or end of stream (-1) cancels the
     * key, closes the channel and removes it from the maps; otherwise the data is queued for
     * WorkerAppThread, for example a 20-byte read becomes a 20-byte array.
     */
    private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        int numRead;
        readBuffer.clear();
        try {
            numRead = socketChannel.read(this.readBuffer);
            System.out.println(numRead);
            } catch (IOException e) {
            WorkerAppThread.closeClientChannel(socketChannel);
            key.cancel();
            try {
                key.channel().close();
            } catch (IOException ex) {

            }
            return;
        }
        readBuffer.flip();
        if (numRead == -1) {
            try {
                socketChannel.close();
                key.cancel();
            } catch (IOException ex) {
            }
            WorkerAppThread.closeClientChannel(socketChannel);
            return;
        }
        byte[] actualMessage = new byte[numRead];
        System.arraycopy(this.readBuffer.array(), 0, actualMessage, 0, numRead);
        System.out.println(Arrays.toString(actualMessage));
        WorkerAppThread.processMessage(socketChannel, actualMessage);
        // If the channel is no longer in channelsClient, the null key makes ConcurrentHashMap.put
        // throw NullPointerException, which run catches around read.
        lastDataExchanges.put(WorkerAppThread.channelsClient.get(socketChannel), System.currentTimeMillis());
    }

    /*вызывается из других потоков: данные кладем в pendingData,
    /*а в changeRequests ставим запрос на смену интереса канала на запись
     */
    public static void send(SocketChannel socket, byte[] data, String imei) {
        if (socket == null || data == null) {
            return;
        }
        // write takes the same lock, so it finds the data that the request is for
        synchronized (pendingData) {
            changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
            DevData dd = pendingData.get(socket);
            if (dd == null) {
                dd = new DevData(imei, true);
            }
            dd.data.add(data);
            pendingData.put(socket, dd);
        }
        // run polls with selectNow and sleeps 50 ms when nothing is ready, so a queued request is
        // applied within about that delay.
        selector.wakeup();
    }

    /**
     * Sends all queued arrays in order and skips null entries. An array is removed only after it
     * is written whole; a part that the socket did not take waits for the next writable event.
     * On an error the channel is closed and its remaining data discarded by closeClientChannel.
     */
    private void write(SelectionKey key) {
        final SocketChannel socketChannel = (SocketChannel) key.channel();
        synchronized (pendingData) {
            DevData dd = pendingData.get(socketChannel);
            // With no entry or an empty queue, the state is left alone, but the timestamp is still
            // refreshed and the key goes back to OP_READ.
            if (dd != null && dd.data != null && !dd.data.isEmpty()) {
                while (!dd.data.isEmpty()) {
                    if (dd.data.get(0) != null) {
                        try {
                            ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
                            socketChannel.write(buf);
                            if (buf.hasRemaining()) {
                                // Example: a 100-byte array of which the socket takes 60 is
                                // replaced by its last 40 bytes, and returning here keeps OP_WRITE
                                // set for the next writable event.
                                dd.data.set(0, Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
                                return;
                            }
                        } catch (IOException ex) {
                            key.cancel();
                            try {
                                key.channel().close();
                            } catch (IOException exx) {
                            }
                            WorkerAppThread.closeClientChannel(socketChannel);
                            return;
                        }
                    }
                    dd.data.remove(0);
                }
                // A pending task is cancelled and replaced, so the device state goes back to 1
                // only 15 s after the last complete write; for writes at 0 s and 10 s, the state
                // turns 1 at 25 s. The state is set to 2 in the database only when no task is
                // pending.
                TimerTask prev = devStateTimerTasks.get(socketChannel);
                if (prev != null) {
                    prev.cancel();
                } else {
                    try {
                        DBHelper.setState(dd.imei, 2);
                    } catch (SQLException ex) {
                    }
                }
                final DevData ddFinal = dd;
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        // only this task's own entry, which a newer task may have replaced
                        devStateTimerTasks.remove(socketChannel, this);
                        try {
                            DBHelper.setState(ddFinal.imei, 1);
                        } catch (SQLException ex) {
                            NIOServer.LOG(ex.toString());
                        }
                    }
                };
                devStateTimerTasks.put(socketChannel, tt);
                dataTimer.schedule(tt, 15000);
            }
        }
        try {
            // A channel already removed from channelsClient gives a null key, and the resulting
            // NullPointerException is ignored.
            lastDataExchanges.put(WorkerAppThread.channelsClient.get(socketChannel), System.currentTimeMillis());
        } catch (NullPointerException e) {
        }
        // Data that send adds after this point comes with its own OP_WRITE request, so it is not
        // left waiting.
        key.interestOps(SelectionKey.OP_READ); //убираем интерес на запись, после отправки всех данных
    }

    @Override
    public void run() {
        while (true) {
            if (!changeRequests.isEmpty()) {// сначала применяем запросы на смену интереса, поставленные в send
                synchronized (changeRequests) {
                    if (!changeRequests.isEmpty()) {
                        Iterator<ChangeRequest> changes = changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = changes.next();
                            switch (change.type) {
                                case 2:
                                    // No key means the channel is not registered with the current
                                    // selector, so the channel is closed and its request dropped.
                                    SelectionKey key = change.socket.keyFor(selector);
                                    if (key == null) {
                                        try {
                                            change.socket.close();
                                        } catch (IOException ex) {
                                        }
                                        changes.remove();
                                        continue;
                                    }
                                    // A cancelled key or closed channel is skipped, because
                                    // interestOps would throw on it.
                                    if (key.isValid()) {
                                        key.interestOps(change.ops);
                                    }
                            }
                            changes.remove();
                        }
                        this.changeRequests.clear();
                    }
                }
            }
            //ожидание данных для которых появились изменения  или соединение с клиентом разорвано
            try {
                if (this.selector.selectNow() == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }
            } catch (IOException ex) {
                continue;
            }
            Iterator<SelectionKey> selectedKeys = this.selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                try {
                    SelectionKey key = selectedKeys.next();
                    selectedKeys.remove();
                    //принятие соединения от клиента
                    if (key.isAcceptable()) {
                        try {
                            this.accept(key);
                        } catch (IOException ex) {
//при ошибке приема пересоздаем прослушиваемый сокет для этого адреса
                            Address appClientAddr = WorkerAppThread.channelsServer.get(key.channel());
                            restartServerSocket(appClientAddr, false);
                        }
                    }// обработка пришедших данных от клиента
                    else if (key.isReadable()) {
                        try {
                            this.read(key);
                        } catch (NullPointerException e) {
                        }
                    } else if (key.isWritable()) {
                        try {
                            this.write(key);
                        } catch (NullPointerException e) {
                        }
                    }
                } catch (CancelledKeyException ex) {
                }
            }
        }
    }

    /**
     * WorkerThread.stopAppTCPThread returns the device channel for the address, which is passed to
     * startAppTCPThread to rebuild the listener; a failed start is logged only while bindFailed is
     * still 1.
     */
    private static void restartServerSocket(Address address, boolean informNioApp) {
        System.out.println("restartServerSocket");
        SocketChannel deviceChannel = WorkerThread.stopAppTCPThread(address, informNioApp);
        try {
            WorkerThread.startAppTCPThread(address, deviceChannel);
        } catch (IOException exx) {
            if (bindFailed == 1) {
                DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
            }
        }
    }

}
