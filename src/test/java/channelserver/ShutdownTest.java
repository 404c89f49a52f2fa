package channelserver;

import static channelserver.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * What the shutdown hook runs on SIGTERM. Ordered last, since it stops the server.
 */
@Order(Integer.MAX_VALUE)
class ShutdownTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void shutdownFlushesStatsSetsDevicesOfflineAndClosesSockets() throws Exception {
        String imei = "361000000000001";
        Device.Address a = addDevice(imei, "5492", false);
        try (Socket dev = online(imei, "5492", "")) {
            waitFor("SELECT state FROM devices WHERE imei=?", "1", 5000, imei);
            NIOServer.finishAppCorrectly();
            assertEquals(-1, dev.getInputStream().read());
        }
        assertEquals(0, count("SELECT * FROM devices WHERE state<>0"));
        assertEquals(0, count("SELECT * FROM gprs WHERE imei=? AND (traffic IS NULL OR disdate IS NULL)", imei));
        for (int port : new int[]{devicePort, clientPort, a.port}) {
            // a listener registered with a selector is released on that selector's next pass
            waitFor(() -> !accepts(port), 2000);
        }
    }
}
