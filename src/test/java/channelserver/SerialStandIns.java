package channelserver;

/**
 * What stubs/serial-standins.sh set up in the working directory before the tests.
 */
final class SerialStandIns {
    static final String DELIVERY_NUMBER = "+79990000001";

    private SerialStandIns() {
    }

    static String modemCom() {
        return "";
    }

    static void configure() {
    }
}
