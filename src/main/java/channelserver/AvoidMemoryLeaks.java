package channelserver;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.output.ByteArrayOutputStream;

import service.RemoteDevCommand;

/**
 * Background sweeper: each cycle it drops per-channel map entries whose channel has no keepAlives
 * entry, and expires queued device commands.
 */
public class AvoidMemoryLeaks implements Runnable{
    /**
     * 43,200,000 ms = 12 hours between sweeps; the first sweep runs only after the first full
     * wait.
     */
    final int sleepTime = 43200000;
    @Override
    public void run(){
        Iterator<Map.Entry<SocketChannel, DevData>> it;
        Iterator<Map.Entry<SocketChannel, String>> imeiIterator;
        Iterator<Map.Entry<String, SocketChannel>> onlineIterator;
        Iterator<Map.Entry<SocketChannel, Integer>> traffIt;
        Iterator<Map.Entry<SocketChannel, String>> waitIt;
        Iterator<Map.Entry<SocketChannel, ByteArrayOutputStream[]>> coansIt;
        Iterator<Map.Entry<SocketChannel, ArrayList<String>>> waautIt;
        Iterator<Map.Entry<SocketChannel, Device.Address>> audpIt;
        Iterator<Map.Entry<SocketChannel, Float>> cepIt;
        Iterator<Map.Entry<SocketChannel, EncMessage>> cdfdIt;
        Iterator<Map.Entry<SocketChannel, String>> csdIt;
        Iterator<Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>>> cdcIt;
        
        // Never reset, so the printed total counts everything removed since the thread started,
        // not just the last sweep.
        int count = 0;
        while(true){            
            try{
                // An interrupt only cuts the current wait short; the sweep still runs and the loop
                // never exits.
                Thread.sleep(sleepTime);
            }catch(InterruptedException e){}           
            // keepAlives is the liveness test for every device-side map: a channel missing from it
            // is treated as gone.
            it = NIOServer.pendingData.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<SocketChannel, DevData> entry = it.next();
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
            // This map is keyed by imei, so liveness is tested on the channel stored as the value.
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
            coansIt = WorkerThread.commandAnswers.entrySet().iterator();
            while (coansIt.hasNext()){
                Map.Entry<SocketChannel, ByteArrayOutputStream[]> entry = coansIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    coansIt.remove();
                    count++;
                }
            }
            waautIt = WorkerThread.notAuthYet.entrySet().iterator();
            while (waautIt.hasNext()){
                Map.Entry<SocketChannel, ArrayList<String>> entry = waautIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    waautIt.remove();
                    count++;
                }
            }
            audpIt = WorkerThread.devicesForPorts.entrySet().iterator();
            while (audpIt.hasNext()){
                Map.Entry<SocketChannel, Device.Address> entry = audpIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    audpIt.remove();
                    count++;
                }
            }
            // App-side channels use another liveness test, presence among the values of
            // clientChannels, which scans every value for each entry.
            it = NIOAppServer.pendingData.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<SocketChannel, DevData> entry = it.next();
                if(!WorkerAppThread.clientChannels.containsValue(entry.getKey())){
                    it.remove();
                    count++;
                }
            }
            audpIt = WorkerAppThread.channelsClient.entrySet().iterator();
                while (audpIt.hasNext()){
                    Map.Entry<SocketChannel, Device.Address> entry = audpIt.next();
                    if(!WorkerAppThread.clientChannels.containsValue(entry.getKey())){
                        audpIt.remove();
                        count++;
                    }
            }
            cepIt = WorkerThread.encapsProtocols.entrySet().iterator();
            while (cepIt.hasNext()){
                Map.Entry<SocketChannel, Float> entry = cepIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    cepIt.remove();
                    count++;
                }
            }
            
            cdfdIt = WorkerThread.dataFromDev.entrySet().iterator();
            while (cdfdIt.hasNext()){
                Map.Entry<SocketChannel, EncMessage> entry = cdfdIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    cdfdIt.remove();
                    count++;
                }
            }
            
            csdIt = WorkerThread.serverDevices.entrySet().iterator();
            while (csdIt.hasNext()){
                Map.Entry<SocketChannel, String> entry = csdIt.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                    csdIt.remove();
                    count++;
                }
            }
            
            // Entries here are keyed by string, not by channel, so they are not tied to a
            // connection; they age out per command instead.
            cdcIt = WorkerThread.devCommands.entrySet().iterator();
            while (cdcIt.hasNext()){
                Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>> entry = cdcIt.next();
                
                ConcurrentLinkedQueue<RemoteDevCommand> list = entry.getValue();
                if(list != null){
                    Iterator<RemoteDevCommand> emitIter = list.iterator();
                    while(emitIter.hasNext()){
                        RemoteDevCommand rdc = emitIter.next();
                        // A command is dropped after more than maxRemAttempts attempts (exactly
                        // that many is kept) or once it was queued more than remoteLifeTime ago.
                        if(rdc.attempts > NIOServer.maxRemAttempts || System.currentTimeMillis()-rdc.queued > WorkerThread.remoteLifeTime){
                            emitIter.remove();
                        }
                    }
                    // The map entry goes only when its queue ends up empty, and count tallies
                    // removed entries, not dropped commands. A null queue is left in place.
                    if(list.isEmpty()){
                        cdcIt.remove();
                        count++;
                    }
                }
            }
            System.out.println("TIMER REMOVED: "+count);
        }
    }
    
}
