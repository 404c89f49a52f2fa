package channelserver;

import enums.MessageType;

import java.nio.channels.SocketChannel;

/**
 * Bytes received on a channel, with the kind of event they form.
 */
public class DeviceMessage {
    public SocketChannel socket;
    private byte[] data;
    private MessageType type;

    public DeviceMessage(SocketChannel socket, byte[] data, MessageType type) {
        this.socket = socket;
        this.data = data;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public MessageType getType() {
        return type;
    }
}
