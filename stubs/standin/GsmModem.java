package standin;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the GSM modem on the RS232 port that service.ModemThread drives. socat runs it at
 * the far end of a pty pair: it reads what the server writes on standard input, answers the AT
 * commands that ModemThread sends on standard output, and writes each call and SMS that it was
 * asked to make to standard error.
 */
public class GsmModem {

    private static final OutputStream out = new FileOutputStream(FileDescriptor.out);
    private static boolean pduMode = true;
    /** Number (text mode) or length (PDU mode) of the SMS whose text is being read, else null. */
    private static String cmgs;
    private static int sent = 0;

    public static void main(String[] args) throws IOException {
        InputStream in = System.in;
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (cmgs != null) {
                if (c == 0x1A) {
                    String text = line.toString().trim();
                    log(pduMode ? "PDU SMS, length " + cmgs + ": " + text : "SMS to " + cmgs + ": " + text);
                    line.setLength(0);
                    cmgs = null;
                    answer("+CMGS: " + (++sent) + "\r\n\r\nOK");
                } else {
                    line.append((char) c);
                }
            } else if (c == '\r' || c == '\n') {
                if (line.length() > 0) {
                    command(line.toString().trim());
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
    }

    private static void command(String cmd) throws IOException {
        String upper = cmd.toUpperCase();
        if (upper.equals("AT+IPR?")) {
            answer("+IPR: 115200\r\n\r\nOK");
        } else if (upper.startsWith("AT+CMGF=")) {
            pduMode = upper.endsWith("0");
            answer("OK");
        } else if (upper.startsWith("AT+CMGS=")) {
            cmgs = cmd.substring(8);
            answer(">");
        } else if (upper.startsWith("ATD")) {
            log("call " + cmd.substring(3).replace(";", ""));
            answer("OK");
        } else if (upper.equals("ATH")) {
            log("hang up");
            answer("OK");
        } else if (upper.startsWith("AT")) {
            answer("OK");
        } else {
            answer("ERROR");
        }
    }

    private static void answer(String text) throws IOException {
        out.write(("\r\n" + text + (text.equals(">") ? " " : "\r\n")).getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void log(String text) {
        System.err.println(text);
        System.err.flush();
    }
}
