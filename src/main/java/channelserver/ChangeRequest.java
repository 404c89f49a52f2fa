package channelserver;

import java.nio.channels.SocketChannel;

/**
 * A request, queued by another thread, that a selector thread changes a channel's registration.
 * Type 2 changes the interest ops to ops.
 */
public class ChangeRequest {
    public SocketChannel socket;
    public int type;
    public int ops;

    public ChangeRequest(SocketChannel socket, int type, int ops) {
        this.socket = socket;
        this.type = type;
        this.ops = ops;
    }
}
