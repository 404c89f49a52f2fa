/*
 * Serves one service-client connection on its own thread. The first message is either handed, with
 * the open socket, to a ForeignService thread when it is FOREIGNAUTH, or checked as
 * "name@@@password" credentials through DBHelper. After a successful login, run loops forever: it
 * reads one message, dispatches on its type and writes the response to the socket. Handlers update
 * static state held by ServiceThread, WorkerThread, ModemThread, FirmUpdate and NIOServer. This
 * class sets the public need flags, but only reads and clears the ready flags and settingsReady.
 * close() releases the streams and removes the thread from ServiceThread.singleThreads.
 */
package service;

import channelserver.Command;
import channelserver.DBHelper;
import channelserver.Device;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.ServiceMessageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.Com0Com;
import utils.ParseFiles;
import utils.Report;

/**
 * Serves one connected service client: authenticates it and then
 * handles its requests and report polls.
 */
public class SingleService extends Thread{
    /**
     * Owned by this thread until close(), except on FOREIGNAUTH, where it passes still open to
     * ForeignService.
     */
    private Socket socket;
    InputStream is;
    OutputStream os;
    /**
     * Idle limit for readMessage, which polls every 500 ms and gives up once its idle counter
     * exceeds seconds*2. With 200 that is 401 empty polls, about 200.5 s.
     */
    int seconds = 200;
    /**
     * When true, the next NEW poll gathers the imeiSettings entries whose second slot has been
     * filled.
     */
    public boolean settingsReady = false;
    /**
     * Each need flag is set by the request handler that starts the matching job and is never read
     * here. Each ready flag is checked by NEW in a fixed priority and cleared after its single
     * notification.
     */
    public boolean needCallReport = false, callReportReady = false;
    public boolean needUpdReport = false, updReportReady = false;
    public boolean needSettingsReport = false, settingsReportReady = false;
    public boolean needSMSReport = false, SMSReportReady = false;
    public boolean needRawSmsReport = false, rawSmsReportReady = false;
    /**
     * Keyed by imei, with the value [password, loaded settings]. GETDEVSETTINGS stores [pass,
     * null], and NEW removes an entry only once slot 1 is non-null. While an entry exists, repeat
     * requests for that imei queue no further command.
     */
    public HashMap<String, String[]> imeiSettings = new HashMap<>();
    /**
     * Initial value put in FirmUpdate.attempts for firmware targets, whereas remote-settings
     * targets start at 0.
     */
    public static int ATTEMPTSUNKNOWN = -9999;
    /**
     * Sent as raw bytes, not as a serialized ServiceMessage, whenever a message cannot be read or
     * deserialized.
     */
    private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();
    
    /**
     * Only stores the socket; the streams are obtained when run starts.
     */
    public SingleService(Socket socket){
      this.socket=socket;
    }

    @Override
    public void run(){
        // Outer handler: an IOException anywhere closes silently, while SQLException or
        // ClassNotFoundException sends a best-effort reject first.
        try {
            is = socket.getInputStream();
            os = socket.getOutputStream();
            ServiceMessage sm = null;
            try{
                // readMessage returns null after the idle limit; the catch around Deserialize also
                // covers NullPointerException.
                byte[] r = readMessage();
                sm = ServiceMessage.Deserialize(r);
            }catch (IOException | ClassNotFoundException | NullPointerException e) {   
                os.write(VERSIONERROR);
                close();
                return;
            }
            if (sm == null){
                close();
                return;
            }
            // The socket and streams are deliberately not closed here, because ForeignService now
            // uses them; calling close() would shut that connection too.
            if (sm.getType() == ServiceMessageType.FOREIGNAUTH){
                //foreign service requested: hand the connection over to a ForeignService thread and exit SingleService
                Thread t = (new ForeignService(socket, is, os, sm));
                ServiceThread.foreignThreads.add(t);       
                t.start();
                ServiceThread.singleThreads.remove(this);
                return;
            }
            // Ends the session without writing any response.
            if (sm.getData() == null){
                close();
                return;
            }
            String data = new String(sm.getData());
            // Exactly two parts are required: "bob@@@pw" gives 2. "bob@@@" gives 1, because split
            // drops trailing empty strings, and "a@@@b@@@c" gives 3, so both are rejected.
            if (data.split("@@@").length != 2){
                os.write(ServiceMessage.getRejectResponse().serialize()); 
                close();
                return;
            }
            String name = data.split("@@@")[0];
            String password = data.split("@@@")[1];
            // On success, the reply carries the user's access level. On failure, control falls
            // through to the reject and close after this block.
            if (DBHelper.checkUser(name, password)) {
                os.write(ServiceMessage.getAccessMessage(DBHelper.getUserAccess(name)).serialize());
                // Leaves only by return or an exception; each pass handles one request and writes
                // its response.
                while(true){
                    try{
                        byte[] r = readMessage();
                        sm = ServiceMessage.Deserialize(r);
                    }catch (IOException | ClassNotFoundException | NullPointerException e) {
                        os.write(VERSIONERROR);
                        close();
                        return;
                    }
                    LinkedList<Object> devices;
                    switch (sm.getType()) {
                        case UNREGISTERDEVICE:
                            // OK is written before the payload is parsed. IMEIs are then announced
                            // to ForeignService before WorkerThread is told about the removed
                            // devices.
                            os.write(ServiceMessage.getOKResponse().serialize());
                            ArrayList<Device> devs = Device.deserializeDevices(sm.getData());
                            String[] ims = new String[devs.size()];
                            for (int i = 0; i < ims.length; i ++){
                                ims[i] = devs.get(i).getImei();
                            }
                            ForeignService.addDevGone(ims);
                            WorkerThread.devicesRemoved(devs);
                            break;
                        case EDITDEVICE:
                            try{
                                // The payload must hold exactly [new, old]; a null old device
                                // marks a newly added device.
                                ArrayList<Device> devvs = Device.deserializeDevices(sm.getData());
                                if (devvs.size() != 2){
                                    throw new IOException("invalid arraylist");
                                }
                                // OK is sent only after the size check. Any IOException in this
                                // block, including from deserialization, produces a reject instead
                                // and the session continues.
                                os.write(ServiceMessage.getOKResponse().serialize());
                                Device newDev = devvs.get(0);
                                Device oldDev = devvs.get(1);
                                WorkerThread.deviceEdited(newDev, oldDev);
                                // Reloads the device after WorkerThread.deviceEdited, so the
                                // comparisons below use the stored state.
                                newDev = DBHelper.getDevice(newDev.getImei());
                                // Decides what ForeignService hears. No old device: ADD report and
                                // changed. IP to non-IP: gone. Non-IP to IP: changed. IP on both
                                // sides: changed only if IP or port differs. Non-IP on both sides:
                                // nothing.
                                if (oldDev == null){
                                    DBHelper.addDeviceReportEntry(Report.ADD, newDev);
                                    ForeignService.addDevChanged(newDev);
                                }else if(!newDev.isIp() && oldDev.isIp()){
                                    ForeignService.addDevGone(newDev.getImei());
                                }else if (newDev.isIp() && !oldDev.isIp()){
                                    ForeignService.addDevChanged(newDev);
                                }else if (newDev.isIp() && oldDev.isIp()){
                                    if (!newDev.getIP().equals(oldDev.getIP()) || !newDev.getPort().equals(oldDev.getPort())){
                                        ForeignService.addDevChanged(newDev);
                                    }
                                }
                                // Logs an edit only for an existing device that isEqual says has
                                // changed. An SQLException here is printed and does not end the
                                // session.
                                if (oldDev!= null && !oldDev.isEqual(newDev)){
                                    try {
                                        DBHelper.editDeviceReportEntry(newDev, oldDev);
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                String imei = newDev.getImei();
                                // Approves the device when its stored password equals the one
                                // pending in ServiceThread.newDevices. An imei that is not pending
                                // yields null, so equals is false.
                                if (newDev.getPassword().equals(ServiceThread.newDevices.get(imei))){
                                    WorkerThread.deviceApproved(imei);
                                }
                                // Turning delivery off drops the imei's state in ModemThread.
                                if (!newDev.getDelivery()) ModemThread.removeDevState(newDev.getImei());
                            }catch(IOException ex){
                                os.write(ServiceMessage.getRejectResponse().serialize()); 
                            } 
                            break;
                        case NEW:
                            // Each NEW poll answers with one thing only, in this priority: call,
                            // update, settings, SMS, raw SMS report, loaded device settings, then
                            // the new-device list. A lower item waits until earlier polls have
                            // cleared the higher ones.
                            if (callReportReady){
                               os.write(ServiceMessage.getCallReportReady().serialize()); 
                               callReportReady = false;
                            }else if(updReportReady){
                                os.write(ServiceMessage.getUpdReportReady().serialize()); 
                                updReportReady = false;
                            }else if(settingsReportReady){
                                os.write(ServiceMessage.getSettingsReportReady().serialize()); 
                                settingsReportReady = false;
                            }else if(SMSReportReady){
                                os.write(ServiceMessage.getSMSReportReady().serialize()); 
                                SMSReportReady = false;
                            }else if(rawSmsReportReady){
                                os.write(ServiceMessage.getRawSmsReportReady().serialize());
                                rawSmsReportReady = false;
                            }else if (settingsReady){
                                // Builds "imei;length;settings;" per ready entry. For example,
                                // imei 123 with settings "abc" gives "123;3;abc;". Entries still
                                // null stay in the map.
                                String mes = "";
                                Iterator<Map.Entry<String, String[]>> it = imeiSettings.entrySet().iterator();
                                while (it.hasNext()){
                                    Map.Entry<String, String[]> entry = it.next();
                                    if (entry.getValue()[1] != null){
                                        mes = mes.concat(entry.getKey().concat(";").concat(entry.getValue()[1].length() + "").concat(";").concat(entry.getValue()[1]).concat(";"));
                                        it.remove();
                                    }
                                }
                                if (!mes.isEmpty()){
                                    // Sent only if at least one entry was ready. settingsReady is
                                    // cleared either way, even if entries remain pending.
                                    os.write((new ServiceMessage(ServiceMessageType.DEVSETTINGSLOADED, mes.length(), mes.getBytes("UTF-8"))).serialize()); 
                                } 
                                settingsReady = false;
                            }else{
                                // One line per pending imei:
                                // "imei;pass;description;iptype;address;tc65;\n". An imei unknown
                                // to the DB gets empty fields and a type flag from newTypes. For
                                // example, 111 with pass p and type TC65 becomes "111;p;;;;+;\n".
                                String newDevs = "";
                                for (Map.Entry<String, String> entry : ServiceThread.newDevices.entrySet()){
                                    Device devv = DBHelper.getDevice(entry.getKey());
                                    newDevs += (entry.getKey() + ";" + entry.getValue() + ";");
                                    if (devv == null){
                                       newDevs = newDevs.concat(";;;");
                                       if (ServiceThread.newTypes.get(entry.getKey()).equals(WorkerThread.TC65)){
                                           newDevs = newDevs + "+;" + "\n";
                                       }else if (ServiceThread.newTypes.get(entry.getKey()).equals(WorkerThread.ATM2)){
                                           newDevs = newDevs + "-;" + "\n";
                                       }
                                       continue;
                                    }
                                    String iptype = "+";
                                    // An IP device shows "h:5000"; a non-IP device shows "h
                                    // (5000)". The address is empty when the IP is null or empty.
                                    String address = devv.getIP()==null || devv.getIP().isEmpty()?"":devv.getIP() + ":" + devv.getPort();
                                    String tc65 = "-";
                                    if (devv.isTC65()) tc65 = "+";
                                    if (!devv.isIp())  {
                                        iptype = "-";
                                        address = devv.getIP()==null || devv.getIP().isEmpty()?"":devv.getIP() + " (" + devv.getPort() + ")";
                                    }
                                    newDevs = newDevs + devv.getDescription() + ";" + iptype + ";" + address + ";" + tc65 + ";" + "\n";
                                }
                                // With no pending devices, the reply is NoData. Otherwise the list
                                // goes out as raw bytes in the platform charset, not wrapped in a
                                // ServiceMessage.
                                if (newDevs.isEmpty()) {
                                    os.write(ServiceMessage.getNoDataResponse().serialize()); 
                                    break;
                                }    
                                os.write(newDevs.getBytes()); 
                            }
                            break;
                        case REJECTNEW:
                            os.write(ServiceMessage.getOKResponse().serialize());
                            // The payload is the imei itself. Removing it from both maps stops it
                            // appearing in later NEW listings.
                            String imei = new String(sm.getData());
                            ServiceThread.newDevices.remove(imei);
                            ServiceThread.newTypes.remove(imei);
                            break;
                        case CALLDEVICES:
                            // Without a live modem, the reply is NoModem and nothing is queued.
                            // Otherwise the payload "imei;imei;..." is queued for calling.
                            if (!ModemThread.isAlive()){
                                os.write(ServiceMessage.getNoModemResponse().serialize()); 
                            }else{
                                os.write(ServiceMessage.getOKResponse().serialize());
                                data = new String(sm.getData());
                                String[] imeis = data.split(";");
                                devices = new LinkedList<>( Arrays.asList(imeis));
                                ModemThread.addCall(devices);
                                needCallReport = true;
                            } 
                            break;
                        case PDUSMSDEVICES:
                            if (!ModemThread.isAlive()){
                                os.write(ServiceMessage.getNoModemResponse().serialize()); 
                            }else{
                                os.write(ServiceMessage.getOKResponse().serialize());
                                data = new String(sm.getData());
                                // PDUs are separated by "%%%".
                                String[] pdus = data.split("%%%");
                                ModemThread.addPDUSMS(new LinkedList<>(Arrays.asList(pdus)));
                                needUpdReport = true;
                            } 
                            break;
                        case SMSDEVICES:
                            if (!ModemThread.isAlive()){
                                os.write(ServiceMessage.getNoModemResponse().serialize()); 
                            }else{
                                os.write(ServiceMessage.getOKResponse().serialize());
                                data = new String(sm.getData());
                                // The expected payload is "text^^^num%%%num". OK has already been
                                // written, so a payload without "^^^" gets OK followed by a
                                // reject.
                                if (!data.contains("^^^")){
                                    os.write(ServiceMessage.getRejectResponse().serialize());
                                    break;
                                }
                                String sms = data.substring(0, data.indexOf("^^^"));
                                // For example, "Hi^^^111%%%222" yields sms "Hi" and numbers [111,
                                // 222]; the separator is escaped because split takes a regex.
                                String[] numbers = data.split("\\^\\^\\^")[1].split("%%%");
                                ModemThread.addSMS(sms, numbers);
                                needSMSReport = true;
                                needRawSmsReport = true;
                            } 
                            break;
                        case REMOTESETTINGS:    
                            {
                                // Set before validation, so a rejected request still raises it.
                                needSettingsReport = true;
                                // The layout is "imei=pass;imei=pass@@@flag@@@settings". Limit 4
                                // keeps a fourth part separate, so extra "@@@" gives length 4 and
                                // a reject. Trailing empties are kept, so "x@@@1@@@" passes with
                                // empty settings.
                                String[] ddata = new String(sm.getData()).split("@@@", 4);
                                if (ddata.length != 3) {
                                    os.write(ServiceMessage.getRejectResponse().serialize());
                                    break;
                                }
                                String[] imsPass = ddata[0].split(";");
                                boolean tc65 = false;
                                // Only "1" selects the TC65 path; any other flag takes the ATM
                                // path.
                                if (ddata[1].equals("1")) {
                                    tc65 = true;
                                }
                                // Built once from the settings bytes, even on the ATM path, and
                                // shared by every TC65 target.
                                WorkerThread.RemoteSettingsTC65 rem = new WorkerThread.RemoteSettingsTC65(ddata[2].getBytes());
                                if (tc65) {
                                    for (int i = 0; i < imsPass.length; i++) {
                                        // For each target: reset attempts to 0, store its
                                        // password, map the settings and break its NIOServer
                                        // connection.
                                        WorkerThread.RemoteSettingsTC65.attempts.put(imsPass[i].split("=")[0], 0);
                                        WorkerThread.RemoteSettingsTC65.servicePass.put(imsPass[i].split("=")[0], imsPass[i].split("=")[1]);
                                        WorkerThread.tc65Settings.put(imsPass[i].split("=")[0], rem);
                                        NIOServer.breakConnection(imsPass[i].split("=")[0]);
                                    }
                                    os.write(ServiceMessage.getOKResponse().serialize());
                                } else {
                                    WorkerThread.RemoteSettingsATM remo;
                                    try {
                                        for (int i = 0; i < imsPass.length; i++) {
                                            WorkerThread.RemoteSettingsATM.attempts.put(imsPass[i].split("=")[0], 0);
                                            WorkerThread.RemoteSettingsATM.servicePass.put(imsPass[i].split("=")[0], imsPass[i].split("=")[1]);
                                            // The commands are parsed again for each target, so
                                            // each target gets its own RemoteSettingsATM. A format
                                            // error on a target comes after its attempts and
                                            // password are already stored.
                                            remo = new WorkerThread.RemoteSettingsATM(ATMCommand.getCommandsFromString(ddata[2]));
                                            WorkerThread.atmSettings.put(imsPass[i].split("=")[0], remo);
                                            NIOServer.breakConnection(imsPass[i].split("=")[0]);
                                        }
                                        os.write(ServiceMessage.getOKResponse().serialize());
                                    } catch (IOException e) {
                                        // A format error becomes the file-format response and the
                                        // session continues; any other IOException is rethrown,
                                        // which closes the session.
                                        if (e.getMessage().contains("ATMCommand: wrong format")) {
                                            os.write(ServiceMessage.getErrorFileFormatResponse().serialize());
                                        } else {
                                            throw e;
                                        }
                                    }
                                }
                                break;
                            }
                        case FIRMWAREUPDATE:  
                            // Layout: bytes [0, length-4) hold "imei=pass;..." text, the four
                            // bytes before length are not used here, and bytes from length to the
                            // end are firmware. For example, 110 bytes with length 30 gives a
                            // 26-byte header and 80 bytes of firmware.
                            if (sm.getData() == null || sm.getLength() < 4 || sm.getLength() > sm.getData().length){
                                os.write(ServiceMessage.getRejectResponse().serialize());
                                break;
                            }
                            needUpdReport = true;
                            byte[] start = new byte[sm.getLength()-4];
                            System.arraycopy(sm.getData(), 0, start, 0, start.length);
                            String imeis = new String(start);
                            os.write(ServiceMessage.getOKResponse().serialize());
                            ims = imeis.split(";", 0);
                            int binLength = sm.getData().length-sm.getLength();
                            byte[] firmware = new byte[binLength];
                            System.arraycopy(sm.getData(), sm.getLength(), firmware, 0, binLength);
                            // One paged FirmUpdate is shared by all targets in this request.
                            FirmUpdate fu = new FirmUpdate(FirmUpdate.cutToPages(firmware));
                            for (int i = 0; i < ims.length; i ++){
                                // Each target starts at ATTEMPTSUNKNOWN, and its connection is
                                // broken through NIOServer.
                                FirmUpdate.attempts.put(ims[i].split("=")[0], ATTEMPTSUNKNOWN);
                                FirmUpdate.servicePass.put(ims[i].split("=")[0], ims[i].split("=")[1]);
                                WorkerThread.updateFirmware.put(ims[i].split("=")[0], fu);
                                NIOServer.breakConnection(ims[i].split("=")[0]);
                            }
                            break;
                        case GETDELSET:
                            LinkedList<String> res = ParseFiles.getDeliverySettings();
                            if (res == null || res.isEmpty()){
                               os.write(ServiceMessage.getNoDataResponse().serialize());
                            }else{
                               os.write(ServiceMessage.getDelSet(res).serialize());
                            }
                            break;
                        case SETDELSET:
                            // Limit -1 keeps trailing empty fields, so "a;;" gives three entries.
                            // The list is written to both ParseFiles and ModemThread.
                            String[] set = new String(sm.getData()).split(";", -1);
                            os.write(ServiceMessage.getOKResponse().serialize());
                            LinkedList<String> resset = new LinkedList<>();
                            resset.addAll(Arrays.asList(set));
                            ParseFiles.setDeliverySettings(resset);
                            ModemThread.setDeliverySettings(resset);
                            break;
                        case GETSMSPROGRESS:
                            os.write(ServiceMessage.getProgressMessage(ModemThread.getSMSDevLeft()).serialize());
                            break;
                        case RAWSMSREPORT:
                            // Writes plain text lines with no envelope, so nothing at all is
                            // written when the report is empty. The shared map is cleared
                            // afterwards.
                            writeRawSMSReport(ModemThread.rawSmsReport, os);
                            ModemThread.rawSmsReport.clear();
                            break;
                        case CSQUPDATETASK:
                            // The fixed byte sequence is written unchanged to every online
                            // channel. The service client gets no response for this request.
                            byte[] csq = new byte[]{(byte)0xc8,(byte)0xca,(byte)0xcb,(byte)0xcc,(byte)0xcd,0x0c,0x00,0x03,0x00,0x40,0x01,0x0d,0x0a};
                            for (Map.Entry<String, SocketChannel> entry : NIOServer.onlineImei.entrySet()){
                                SocketChannel socketChannel = entry.getValue();
                                System.out.println(entry.getKey());
                                if (socketChannel != null){
                                    ByteBuffer buf = ByteBuffer.wrap(csq);
                                    socketChannel.write(buf);
                                    buf.clear();
                                }
                            }
                            break;
                        case SENDCOMMANDS:
                            os.write(ServiceMessage.getOKResponse().serialize());
                            // OK comes first. Each new command is appended to its imei's queue and
                            // sent at once if the device is online; otherwise it waits in
                            // WorkerThread.devCommands.
                            HashMap<String, RemoteDevCommand> coms = DBHelper.getNewCommands();
                            for (Map.Entry<String, RemoteDevCommand> entry : coms.entrySet()){
                                SocketChannel sc = NIOServer.onlineImei.get(entry.getKey());
                                ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(entry.getKey());
                                if (list == null) list = new ConcurrentLinkedQueue<>();
                                list.add(entry.getValue());
                                System.out.println(list);
                                WorkerThread.devCommands.put(entry.getKey(), list);
                                if (sc != null){
                                    WorkerThread.sendCommands(sc, entry.getKey());
                                }
                            }
                            break;
                        case GETDEVSETTINGS:
                            // The payload is "imei,pass!imei,pass". Every pair is validated before
                            // anything is queued, so "1,a!2" is rejected whole.
                            String[] dp = new String(sm.getData(), "UTF-8").split("!");
                            boolean failed = false;
                            for (String imP: dp){
                                String[] imeiPass = imP.split(",");
                                if (imeiPass.length != 2) {
                                    os.write(ServiceMessage.getRejectResponse().serialize());
                                    failed = true;
                                    break;
                                }
                            }
                            if (failed) break;
                            os.write(ServiceMessage.getOKResponse().serialize());
                            for (String imP: dp){
                                String[] imeiPass = imP.split(",");
                                // An imei with a pending entry is skipped, so only one settings
                                // request is outstanding per imei.
                                if (imeiSettings.get(imeiPass[0]) == null){
                                    imeiSettings.put(imeiPass[0], new String[]{imeiPass[1], null});
                                    ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(imeiPass[0]);
                                    if (list == null) {
                                        list = new ConcurrentLinkedQueue<>();
                                    }
                                    byte[] pass;
                                    try{
                                        pass = imeiPass[1].getBytes("UTF-8");
                                    }catch (UnsupportedEncodingException  ex){
                                        pass = imeiPass[1].getBytes();
                                    }
                                    // The command is the password bytes followed by
                                    // GETALLSETTINGS; a 2-byte password makes it
                                    // GETALLSETTINGS.length + 2 bytes.
                                    byte[] command = new byte[pass.length + Command.GETALLSETTINGS.length];
                                    System.arraycopy(pass, 0, command, 0, pass.length);
                                    System.arraycopy(Command.GETALLSETTINGS, 0, command, pass.length, Command.GETALLSETTINGS.length);
                                    RemoteDevCommand rdc = new RemoteDevCommand(command, 0, false, System.currentTimeMillis(), 0L, "1.0");
                                    list.add(rdc);
                                    WorkerThread.devCommands.put(imeiPass[0], list);
                                    SocketChannel sc = NIOServer.onlineImei.get(imeiPass[0]);
                                    if (sc != null){
                                        WorkerThread.sendCommands(sc, imeiPass[0]);
                                    }
                                }
                            }
                            break; 
                        case GETAVAILCOMS:
                            // The registered pairs come as [a, b]. The busy list is flattened as
                            // a0, b0, a1, b1. A pair is free only if its first port matches no
                            // busy first and its second matches no busy second. For example, [3,
                            // 4] against busy [3, 9] is not free.
                            ArrayList<int[]> regComs = Com0Com.getComs();
                            Integer[] dbComs = DBHelper.getBusyComs();
                            ArrayList<Integer> free = new ArrayList<>();
                            for (int[] rc: regComs){
                                boolean isFree = true;
                                // Steps by two over the flattened pairs and reads j+1, so it
                                // relies on an even-length array.
                                for (int j = 0; j < dbComs.length; j+=2){
                                    if (rc[0] == dbComs[j] || rc[1] == dbComs[j+1]) {
                                        isFree = false;
                                        break;
                                    }
                                }
                                if (isFree){
                                    free.add(rc[0]);
                                    free.add(rc[1]);
                                }
                            }
                            ServiceMessage ssm;
                            if (free.size() > 0){
                                // The free pairs are sent flattened in the same first, second
                                // order.
                                ssm = ServiceMessage.getAvailComs(free.toArray(new Integer[free.size()]));
                            }else{
                                ssm = ServiceMessage.getNoDataResponse();
                            }
                            os.write(ssm.serialize());
                            break;
                        default:
                            break;
                    }
                }
            }
            // Reached only when the credential check fails.
            os.write(ServiceMessage.getRejectResponse().serialize());
            close();
        } catch (IOException e) {
            close();
        } catch (SQLException | ClassNotFoundException e){
            // Best effort only: a failing write is ignored so that close() still runs.
            try {
                os.write(ServiceMessage.getRejectResponse().serialize());
            } catch (IOException ex) {
            }
            close();
        }
    }
    
    /**
     * Writes one UTF-8 line per entry, "date;key;;res\n"; for example, key 111 gives "d;111;;r\n".
     * The map is not modified here, and the caller clears it.
     */
    public static void writeRawSMSReport(HashMap<String, ModemThread.DateRes> map, OutputStream os) throws IOException{
        for (Iterator<Map.Entry<String, ModemThread.DateRes>> it = map.entrySet().iterator(); it.hasNext();){
            Map.Entry<String, ModemThread.DateRes> entry = it.next();
            os.write((entry.getValue().date + ";" + entry.getKey() + ";;" + entry.getValue().res + "\n").getBytes("UTF-8"));
        }
    }
    /**
     * Waits for data on the socket, then reads it until no more bytes are
     * available after a 30ms pause, and combines the chunks into one.
     * @return chunk, or null if nothing was received
     * @throws IOException on any network or socket error
     */
    private byte[] readMessage() throws IOException{
        // Chunks are stored in arrival order and concatenated at the end.
        LinkedList<byte[]> temp = new LinkedList<>();
        byte[] buf;
        int count = 0;
        // The loop stops through the idle counter (401 polls) or after the first burst of data;
        // the seconds*7 bound is never the one reached.
        for (int i = 0; i < seconds*7; i++){
            if (is.available() >= 1){
                count = 0;
                while (is.available() > 0){
                    // Each chunk is sized to whatever is available at that moment.
                    buf = new byte[is.available()];
                    is.read(buf);
                    temp.add(buf);
                    try {
                        // The 30 ms pause gives the rest of a message time to arrive. The message
                        // is considered complete once nothing is available after a pause.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        //nothing to handle
                    }
                }
                break;
            }
            try {
                //Thread sleeps for 0.5s
                Thread.sleep(500);
            } catch (InterruptedException e) {
                //nothing to handle
            }
            count++;
            if (count > seconds*2){
                //no data arrived for about 200 seconds
                break;
            }
        }
        // Null tells the callers that nothing arrived within the idle limit.
        if (temp.isEmpty()) return null;
        count = 0;
        for (int i = 0; i < temp.size(); i++){
            count+=temp.get(i).length;
        }
        buf = new byte[count];
        int copied = 0;
        for (int i = 0; i < temp.size(); i++){
            //append the chunk to the combined buffer
            System.arraycopy(temp.get(i), 0, buf, copied, temp.get(i).length);
            copied+=temp.get(i).length;
        }
        return buf;
    }
    
    /**
     * Each close is attempted on its own, so a failing stream still lets the socket close. Leaving
     * singleThreads keeps ServiceThread's list to live sessions.
     */
    void close(){
        try { 
            is.close();
        } catch (IOException ex) {
            //Nothing to handle here
        }
        try { 
            os.close();
        } catch (IOException ex) {
            //Nothing to handle here
        }
        try {
            socket.close();
        }catch (IOException e){
            //Nothing to handle here
        }
        ServiceThread.singleThreads.remove(this);
    }
}
