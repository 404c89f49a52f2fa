package channelserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Frames of the encapsulated protocol:
 * C8 CA CB CC CD | type (1 byte) | content length (2 bytes, big-endian) | content | 0D 0A.
 * Types: 1 data, 4 firmware pages, 5 ATM settings, 6 TC65 settings, 11 information sent by the
 * device, 12 commands and their answers. A received frame may arrive in pieces of any size, and
 * one read may hold several frames.
 */
public class EncMessage {

    private static final byte[] START = {(byte) 0xC8, (byte) 0xCA, (byte) 0xCB, (byte) 0xCC, (byte) 0xCD};
    private static final byte[] END = {0x0D, 0x0A};
    private static final int HEADER = START.length + 3;
    private static final int MAXCONTENT = 0xFFFF;

    public long initTime = System.currentTimeMillis();
    /**
     * Type of the frame at the head of the buffer, set by isWhole.
     */
    public byte type;
    private byte[] buffer = new byte[0];
    private boolean lastAnswerPacket = true;

    public EncMessage() {
    }

    /**
     * A type-1 (data) frame.
     */
    public EncMessage(byte[] data) throws IOException {
        this((byte) 1, data);
    }

    public EncMessage(byte type, byte[] data) throws IOException {
        if (data == null || data.length > MAXCONTENT) {
            throw new IOException("wrong content for an encapsulated message");
        }
        this.type = type;
        ByteArrayOutputStream frame = new ByteArrayOutputStream(HEADER + data.length + END.length);
        frame.write(START);
        frame.write(type);
        frame.write(data.length >> 8);
        frame.write(data.length);
        frame.write(data);
        frame.write(END);
        buffer = frame.toByteArray();
    }

    /**
     * A type-12 frame: one flag byte (1 to interrupt, else 0), then the command.
     */
    public static EncMessage getCommandMessage(byte[] command, boolean interrupt) throws IOException {
        byte[] content = new byte[command.length + 1];
        content[0] = (byte) (interrupt ? 1 : 0);
        System.arraycopy(command, 0, content, 1, command.length);
        return new EncMessage((byte) 12, content);
    }

    public byte[] getData() {
        return buffer;
    }

    public void addData(byte[] data) {
        byte[] joined = Arrays.copyOf(buffer, buffer.length + data.length);
        System.arraycopy(data, 0, joined, buffer.length, data.length);
        buffer = joined;
    }

    /**
     * True when a complete frame stands at the start of the buffer, or when the buffer does not
     * begin with the start bytes (isValid then refuses it).
     */
    public boolean isWhole() {
        if (!startsRight()) {
            return true;
        }
        if (buffer.length < HEADER) {
            return false;
        }
        type = buffer[START.length];
        return buffer.length >= HEADER + contentLength() + END.length;
    }

    /**
     * Takes the head frame out of the buffer.
     *
     * @return its content, or null when its start or closing bytes are wrong
     */
    public byte[] isValid() {
        if (!startsRight() || buffer.length < HEADER) {
            buffer = new byte[0];
            return null;
        }
        int end = HEADER + contentLength();
        byte[] content = Arrays.copyOfRange(buffer, HEADER, end);
        boolean closed = buffer[end] == END[0] && buffer[end + 1] == END[1];
        buffer = Arrays.copyOfRange(buffer, end + END.length, buffer.length);
        if (!closed) {
            return null;
        }
        // In answers, content byte 0 is 1 on the last packet and 0 when more follow.
        lastAnswerPacket = content.length == 0 || content[0] == 1;
        return content;
    }

    public boolean isEmpty() {
        return buffer.length == 0;
    }

    public boolean isLastAnswerPacket() {
        return lastAnswerPacket;
    }

    private boolean startsRight() {
        for (int i = 0; i < START.length && i < buffer.length; i++) {
            if (buffer[i] != START[i]) {
                return false;
            }
        }
        return true;
    }

    private int contentLength() {
        return ((buffer[START.length + 1] & 0xFF) << 8) | (buffer[START.length + 2] & 0xFF);
    }
}
