/*
 * Runs forever as a background sweeper over the static connection maps shared by NIOServer,
 * WorkerThread, NIOAppServer and WorkerAppThread. On each pass it drops every entry whose socket
 * channel is no longer live. Device-side maps count a channel as live while it is a key of
 * NIOServer.keepAlives. The two app-side maps count it as live while it is a value of
 * WorkerAppThread.clientChannels. It also prunes expired remote device commands and drops a
 * device's queue once it is empty. Each pass ends by printing a running removal count.
 */
package channelserver;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.output.ByteArrayOutputStream;

import service.RemoteDevCommand;

public class AvoidMemoryLeaks implements Runnable{
    /**
     * Thread.sleep reads this as milliseconds, so passes are 12 hours apart. The sleep comes
     * before the sweep, so the first cleanup only happens one full interval after start.
     */
    final int sleepTime = 43200000;
    @Override
    public void run(){
        // The iterators are declared once and reassigned on each pass. Iterator.remove on an
        // entrySet iterator deletes the mapping from the backing map, so the shared maps are
        // edited in place while they are walked.
        Iterator<Map.Entry<SocketChannel, DevData>> it;
        Iterator<Map.Entry<SocketChannel, String>> imeiIterator;
        Iterator<Map.Entry<String, SocketChannel>> onlineIterator;
        Iterator<Map.Entry<SocketChannel, Integer>> traffIt;
        Iterator<Map.Entry<SocketChannel, String>> waitIt;
        Iterator<Map.Entry<SocketChannel, ByteArrayOutputStream[]>> commandAnswersIt;
        Iterator<Map.Entry<SocketChannel, ArrayList<String>>> notAuthYetIt;
        Iterator<Map.Entry<SocketChannel, Device.Address>> addressIt;
        Iterator<Map.Entry<SocketChannel, Float>> encapsIt;
        Iterator<Map.Entry<SocketChannel, EncMessage>> dataFromDevIt;
        Iterator<Map.Entry<SocketChannel, String>> serverDevicesIt;
        Iterator<Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>>> devCommandsIt;
        
        // This is never reset between passes, so the printed figure is a total since the thread
        // started, not the count for the last pass.
        int count = 0;
        while(true){            
            try{
                // An interrupt is swallowed here, which only cuts the wait short. The sweep then
                // runs at once and the loop keeps going, so interrupting cannot stop this thread.
                Thread.sleep(sleepTime);
            }catch(InterruptedException e){}           
            it = NIOServer.pendingData.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<SocketChannel, DevData> entry = it.next();
                // A channel that is no longer a key of keepAlives is taken as gone. The
                // device-side maps below use this same test; only the two
                // NIOAppServer/WorkerAppThread maps use a different one.
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    it.remove();
                    count++;
                }
            }
            imeiIterator = NIOServer.imeiOnline.entrySet().iterator();
            while (imeiIterator.hasNext()){
                Map.Entry<SocketChannel, String> entry = imeiIterator.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    imeiIterator.remove();
                    count++;
                }
            }
            // This map is the reverse of imeiOnline: it is keyed by IMEI and holds the channel as
            // its value. That is why the liveness test looks at getValue rather than getKey.
            onlineIterator = NIOServer.onlineImei.entrySet().iterator();
            while (onlineIterator.hasNext()){
                Map.Entry<String, SocketChannel> entry = onlineIterator.next();
                if(!NIOServer.keepAlives.containsKey(entry.getValue())){
                    onlineIterator.remove();
                    count++;
                }
            }
            
            traffIt = NIOServer.traffic.entrySet().iterator();
            while(traffIt.hasNext()){
                Map.Entry<SocketChannel, Integer> entry = traffIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    traffIt.remove();
                    count++;
                }
            }
            
            waitIt = WorkerThread.waitImei.entrySet().iterator();
            while (waitIt.hasNext()){
                Map.Entry<SocketChannel, String> entry = waitIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    waitIt.remove();
                    count++;
                }
            }
            commandAnswersIt = WorkerThread.commandAnswers.entrySet().iterator();
            while (commandAnswersIt.hasNext()){
                Map.Entry<SocketChannel, ByteArrayOutputStream[]> entry = commandAnswersIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    commandAnswersIt.remove();
                    count++;
                }
            }
            notAuthYetIt = WorkerThread.notAuthYet.entrySet().iterator();
            while (notAuthYetIt.hasNext()){
                Map.Entry<SocketChannel, ArrayList<String>> entry = notAuthYetIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    notAuthYetIt.remove();
                    count++;
                }
            }
            addressIt = WorkerThread.devicesForPorts.entrySet().iterator();
            while (addressIt.hasNext()){
                Map.Entry<SocketChannel, Device.Address> entry = addressIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    addressIt.remove();
                    count++;
                }
            }
            // App-server entries are judged against the values of WorkerAppThread.clientChannels
            // instead of keepAlives. Because containsValue scans that whole map for each entry,
            // this step costs the product of the two map sizes.
            it = NIOAppServer.pendingData.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<SocketChannel, DevData> entry = it.next();
                if(!WorkerAppThread.clientChannels.containsValue(entry.getKey())){
                    it.remove();
                    count++;
                }
            }
            addressIt = WorkerAppThread.channelsClient.entrySet().iterator();
                while (addressIt.hasNext()){
                    Map.Entry<SocketChannel, Device.Address> entry = addressIt.next();
                    if(!WorkerAppThread.clientChannels.containsValue(entry.getKey())){
                        addressIt.remove();
                        count++;
                    }
            }
            encapsIt = WorkerThread.encapsProtocols.entrySet().iterator();
            while (encapsIt.hasNext()){
                Map.Entry<SocketChannel, Float> entry = encapsIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    encapsIt.remove();
                    count++;
                }
            }
            
            dataFromDevIt = WorkerThread.dataFromDev.entrySet().iterator();
            while (dataFromDevIt.hasNext()){
                Map.Entry<SocketChannel, EncMessage> entry = dataFromDevIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    dataFromDevIt.remove();
                    count++;
                }
            }
            
            serverDevicesIt = WorkerThread.serverDevices.entrySet().iterator();
            while (serverDevicesIt.hasNext()){
                Map.Entry<SocketChannel, String> entry = serverDevicesIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    serverDevicesIt.remove();
                    count++;
                }
            }
            
            // Commands are removed from each queue in place. The device key itself is removed only
            // when its queue ends up empty. So count grows by one per emptied device, not per
            // expired command.
            devCommandsIt = WorkerThread.devCommands.entrySet().iterator();
            while (devCommandsIt.hasNext()){
                Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>> entry = devCommandsIt.next();
                
                ConcurrentLinkedQueue<RemoteDevCommand> list = entry.getValue();
                // A null queue is skipped and its key stays in the map.
                if(list != null){
                    Iterator<RemoteDevCommand> commandIt = list.iterator();
                    while(commandIt.hasNext()){
                        RemoteDevCommand rdc = commandIt.next();
                        // A command is dropped after more than maxRemAttempts attempts (exactly
                        // that many is kept) or once it was queued more than remoteLifeTime ago.
                        if(rdc.attempts > NIOServer.maxRemAttempts || System.currentTimeMillis()-rdc.queued > WorkerThread.remoteLifeTime){
                            commandIt.remove();
                        }
                    }
                    if(list.isEmpty()){
                        devCommandsIt.remove();
                        count++;
                    }
                }
            }
            System.out.println("TIMER REMOVED: "+count);
        }
    }
    
}
