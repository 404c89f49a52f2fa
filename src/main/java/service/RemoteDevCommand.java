/*
 * Plain holder pairing a device command's bytes with its retry, interrupt and queue bookkeeping.
 * Every field is public and filled by the constructor.
 */
package service;

public class RemoteDevCommand {

    public byte[] command;
    public int attempts;
    public boolean interrupt;
    public long queued;
    public long id;
    public String encVer;
    public RemoteDevCommand(byte[] c, int attempts, boolean interrupt, long queued, long id, String encVer) {
        this.command = c;
        this.attempts = attempts;
        this.interrupt = interrupt;
        this.queued = queued;
        this.id = id;
        this.encVer = encVer;
    }
}
