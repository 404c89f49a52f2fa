package standin;

import enums.ServiceMessageType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import service.ServiceMessage;

/**
 * Stand-in for the management client, a separate program that is not here. It logs in on the
 * client port with AUTHORIZATION and then, in that one session, sends one ServiceMessage per line
 * of standard input, "TYPE text" with the text as the message's data, and prints each answer: the
 * type and data of a ServiceMessage, or the bytes as text where the answer is not one.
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
                send(socket, ServiceMessageType.valueOf(parts[0]), parts.length > 1 ? parts[1] : null);
                print(read(in));
            }
        }
    }

    private static void send(Socket socket, ServiceMessageType type, String text) throws IOException {
        byte[] data = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(new ServiceMessage(type, data == null ? 0 : data.length, data).serialize());
        socket.getOutputStream().flush();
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
