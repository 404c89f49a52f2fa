package enums;

/**
 * Kinds of events that the worker threads take from their queues.
 */
public enum MessageType {
    DATA, AUTHENTICATION, PAGEREQUEST, ATMSETTINGS, TC65SETTINGS, DISPCOMMAND, DEVICESENTINFO
}
