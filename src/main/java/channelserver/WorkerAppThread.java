/*
 * Holds the shared tables that link listening and client channels to device addresses, and a loop
 * that takes client messages queued by processMessage and forwards their data to the device
 * connected for that address. Each address and channel pair is stored in both directions, and
 * addClientChannel and closeClientChannel keep both client maps in step. When no device is online
 * for the address and callback is enabled for it, a modem call is requested at most once every
 * five minutes per address. run needs its own thread, because take blocks.
 */
package channelserver;

import channelserver.Device.Address;

import enums.MessageType;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import service.ModemThread;

/*
* Достает пришедшие от клиентов сообщения из очереди и пересылает их устройству
*
 */
public class WorkerAppThread implements Runnable {

    /**
     * Unbounded, so put in processMessage does not wait for free space.
     */
    public static final BlockingQueue< DeviceMessage> queueEvent = new LinkedBlockingQueue<>();
    public static final ConcurrentHashMap<Address, ServerSocketChannel> serverChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    public static final ConcurrentHashMap<ServerSocketChannel, Address> channelsServer = new ConcurrentHashMap<>(100, 0.75f, 2);
    public static final ConcurrentHashMap<Address, SocketChannel> clientChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    public static final ConcurrentHashMap<SocketChannel, Address> channelsClient = new ConcurrentHashMap<>(100, 0.75f, 2);
    public static final ConcurrentHashMap<Address, Long> lastCallbacks = new ConcurrentHashMap<>(100, 0.75f, 2);//время последнего звонка
//для каких клиентов нужно звонить модемом устройству если он не подключен
    public static final List<Address> callbackOn=Collections.synchronizedList(new ArrayList<Address>());
//можно звонить для следующего клиента если прошло 5 минут с последнего звонка
    public static final int callbackTimeout=1000*60*5;

    /**
     * Appends without removing duplicates; contains gives the same answer either way.
     */
    public static void setCallbackOn(List<Address> callbackOn) {
        WorkerAppThread.callbackOn.addAll(callbackOn);
    }

   /**
    * True when no call is recorded or more than 300000 ms have passed; a call exactly 300000 ms
    * ago still gives false.
    */
   private static boolean canCallNow(Address address){
       Long was=lastCallbacks.get(address);
       if(was != null && (System.currentTimeMillis()-was <= callbackTimeout))return false;else return true;
   }
    
    /**
     * A message is dropped if the thread is interrupted while adding it.
     */
    public static void processMessage(SocketChannel socket, byte[] buf) {
        try {
            queueEvent.put(new  DeviceMessage(socket, buf, MessageType.DATA));
        } catch (InterruptedException ex) {
        }
    }
    
    /**
     * Fills both maps, replacing any earlier entry for the address or channel.
     */
    public static void addServerChannel(Address adress, ServerSocketChannel sc) {
        serverChannels.put(adress, sc);
        channelsServer.put(sc, adress);
    }

    public static void addClientChannel(Address adress, SocketChannel sc) {
        clientChannels.put(adress, sc);
        channelsClient.put(sc, adress);
    }

    //убираем канал клиента из таблиц и удаляем ожидающие отправки ему данные
    public static void closeClientChannel(SocketChannel sc) {
        // The removed entry gives the address needed for the reverse map.
        Address adress = channelsClient.remove(sc);
        if (adress != null) {
            // only while the address still has this channel, not a newer client's
            clientChannels.remove(adress, sc);
        }
        NIOAppServer.pendingData.remove(sc);
    }

    @Override
    public void run() {
        DeviceMessage dataEvent = null;
        while (true) {
            // ожидаем некоторых данных для обработки
            try {
                // Blocks until a message arrives; an interrupt ends the loop.
                dataEvent = WorkerAppThread.queueEvent.take();
            } catch (InterruptedException e) {
                return;
            }
            // Messages from a channel that has already been closed are skipped.
            Address adress = channelsClient.get(dataEvent.socket);
            if(adress==null)continue;
            SocketChannel dest = WorkerThread.portsForDevices.get(adress);
            if (dest == null) {
                if(callbackOn.contains(adress) && ModemThread.isAlive() &&canCallNow(adress)) {
                    ModemThread.addCall(adress);
                    lastCallbacks.put(adress, System.currentTimeMillis());
                }
                continue;
            }
            // A destination listed in WorkerThread.serverDevices gets no client data.
            if (WorkerThread.serverDevices.containsKey(dest)) {
                continue;
            }
            // A device channel with no imei online is handled like a missing device: a callback
            // may be requested, and the data is dropped.
            String imei = NIOServer.imeiOnline.get(dest);
            if (imei == null) {
                if(callbackOn.contains(adress)&& ModemThread.isAlive() &&canCallNow(adress)) {
                    ModemThread.addCall(adress);
                      lastCallbacks.put(adress, System.currentTimeMillis());
                }
                continue;
            }
            // While the device's imei or channel is in any of these four WorkerThread maps, client
            // data is dropped, not forwarded.
            if (WorkerThread.atmSettings.containsKey(imei) || WorkerThread.tc65Settings.containsKey(imei)
                    || WorkerThread.updateFirmware.containsKey(imei)|| WorkerThread.waitImei.containsKey(dest)) {
                continue;
            }
            // Encrypted devices receive the data wrapped by EncMessage; a wrapping error drops the
            // device connection.
            if (WorkerThread.devUseEnc(dest)) {
                try {
                    final EncMessage em = new EncMessage(dataEvent.getData());
                    NIOServer.send(dest, em.getData(), true);
                } catch (IOException e) {
                    NIOServer.breakConnection(null, dest);
                }
            } else {
                NIOServer.send(dest, dataEvent.getData(), true);
            }
        }
    }
}
