package standin;

import channelserver.Device;
import enums.ServiceMessageType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import service.ServiceMessage;

/**
 * Stand-in for the management client, a separate program that is not here. It logs in on the
 * client port with AUTHORIZATION and then, in that one session, sends one ServiceMessage per line
 * of standard input, "TYPE text" with the text as the message's data, and prints each answer: the
 * type and data of a ServiceMessage, or the bytes as text where the answer is not one.
 * Three messages take another form, as the real client builds them:
 * - "EDITDEVICE new [old]" and "UNREGISTERDEVICE dev [dev ...]": a serialized list of devices, each
 *   given as "imei,ip,port,TCP or COM,password,callback,delivery" (callback and delivery 1 or 0, the
 *   rest as an empty row holds it); EDITDEVICE without an old device sends null for it (a device just
 *   added). The devices row is written with SQL first, as the real client does.
 * - "FIRMWAREUPDATE imei=pass;... file": ServiceMessage.getFirmwareUpdate with that file's bytes.
 * Usage: ManagementClient host port user password
 */
public class ManagementClient {

    public static void main(String[] args) throws Exception {
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            InputStream in = socket.getInputStream();
            send(socket, ServiceMessageType.AUTHORIZATION, args[2] + "@@@" + args[3]);
            print(read(in));
            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] parts = line.trim().split(" ", 2);
                ServiceMessageType type = ServiceMessageType.valueOf(parts[0]);
                String text = parts.length > 1 ? parts[1] : null;
                if (type == ServiceMessageType.EDITDEVICE || type == ServiceMessageType.UNREGISTERDEVICE) {
                    ArrayList<Device> devices = new ArrayList<>();
                    for (String fields : text.split(" +")) {
                        devices.add(device(fields));
                    }
                    if (type == ServiceMessageType.EDITDEVICE && devices.size() == 1) {
                        devices.add(null);
                    }
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    try (ObjectOutputStream out = new ObjectOutputStream(data)) {
                        out.writeObject(devices);
                    }
                    send(socket, new ServiceMessage(type, data.size(), data.toByteArray()));
                } else if (type == ServiceMessageType.FIRMWAREUPDATE) {
                    String[] pairsAndFile = text.split(" +", 2);
                    String[] pairs = pairsAndFile[0].split(";");
                    String[] imeis = new String[pairs.length], passwords = new String[pairs.length];
                    for (int i = 0; i < pairs.length; i++) {
                        imeis[i] = pairs[i].split("=", 2)[0];
                        passwords[i] = pairs[i].split("=", 2)[1];
                    }
                    send(socket, ServiceMessage.getFirmwareUpdate(imeis, passwords, Files.readAllBytes(Paths.get(pairsAndFile[1]))));
                } else {
                    send(socket, type, text);
                }
                print(read(in));
            }
        }
    }

    private static void send(Socket socket, ServiceMessageType type, String text) throws IOException {
        byte[] data = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
        send(socket, new ServiceMessage(type, data == null ? 0 : data.length, data));
    }

    private static void send(Socket socket, ServiceMessage message) throws IOException {
        socket.getOutputStream().write(message.serialize());
        socket.getOutputStream().flush();
    }

    /** A device from "imei,ip,port,TCP or COM,password,callback,delivery". */
    private static Device device(String fields) {
        String[] f = fields.split(",", -1);
        return new Device(f[0], f[1], null, 0, Integer.parseInt(f[2]), f[3].equals("TCP"), 0, true, null, "", "", null,
                f[4], false, false, null, f[6].equals("1"), 0, null, null, null, null, f[5].equals("1"));
    }

    /** What the server sends until it pauses for half a second; waits up to 20 s for the first byte. */
    private static byte[] read(InputStream in) throws IOException, InterruptedException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int i = 0; i < 200 && in.available() == 0; i++) {
            Thread.sleep(100);
        }
        while (in.available() > 0) {
            byte[] b = new byte[in.available()];
            answer.write(b, 0, in.read(b));
            Thread.sleep(500);
        }
        return answer.toByteArray();
    }

    private static void print(byte[] answer) {
        if (answer.length == 0) {
            System.out.println("(no answer)");
            return;
        }
        try {
            ServiceMessage m = ServiceMessage.Deserialize(answer);
            System.out.println(m.getType() + (m.getData() == null ? "" : " " + new String(m.getData(), StandardCharsets.UTF_8)));
        } catch (IOException | ClassNotFoundException ex) {
            System.out.println(new String(answer, StandardCharsets.UTF_8));
        }
    }
}
