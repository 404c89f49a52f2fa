/*
 * Bridges one serial port to a device's TCP connection. run opens port "COM"+pair at 9600 baud,
 * 8N1, waits for carrier detect, then polls every 100 ms. Bytes read from the port go to the
 * device's SocketChannel in WorkerThread.portsForDevices, wrapped in EncMessage when the device
 * uses encryption, and arrays queued by addDataToApp are written to the port. With no device
 * channel and callback set, a modem call is requested at most once per
 * WorkerAppThread.callbackTimeout. Port errors close the port, which is then reopened.
 */
package channelserver;

import channelserver.Device.Address;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import service.ModemThread;

//открыват ком порт, получение и отправка данных в com порт
public class SingleVCOMThread extends Thread {

    /**
     * Parsed from the address's ip string by the constructor; together with pair, it rebuilds the
     * address used to look up the device channel.
     */
    private Integer com = null;
    private Integer pair = null;
    /**
     * Cleared at every reopen and whenever the carrier returns, so arrays queued while there is no
     * connection are dropped.
     */
    private final List<byte[]> dataToApp = Collections.synchronizedList(new ArrayList<byte[]>()); //данные от приложения для записи в порт
    private SerialPort pp;
    private boolean callback;
    //пытаемся раз в 5 минут позвонить
    private long lastCallbackStamp = 0; //время последнего звонка
    String imei;
    private TimerTask lastTt = null;

    public SingleVCOMThread(Address adress, String imei, boolean callback) {
        this.com = Integer.parseInt(adress.ip);
        this.pair = adress.port;
        this.imei = imei;
        this.callback = callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    public void addDataToApp(byte[] data) {
        this.dataToApp.add(data);
    }

    @Override
    public void run() {
        OutputStream out = null;
        InputStream in = null;
        try {
            // Waits 2 s before the first attempt to open the port.
            Thread.sleep(2000);
            while (true) {
                final Enumeration ports = CommPortIdentifier.getPortIdentifiers();
                while (ports.hasMoreElements()) {
                    ((CommPortIdentifier) ports.nextElement()).getName();
                }
                dataToApp.clear();
                try {
                    // The port name is built from pair; open waits up to 100 ms when the port is
                    // busy.
                    CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier("COM" + pair);
                    CommPort commPort = portIdentifier.open(this.getClass().getName(), 100);
                    if (commPort instanceof SerialPort) {
                        pp = (SerialPort) commPort;
                        pp.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        // Checks carrier detect once a second until it is present.
                        while (!pp.isCD()) {
                            Thread.sleep(1000);
                        }
                        dataToApp.clear(); //сбрасываем накопленное, пока не было несущей
                        try {
                            in = pp.getInputStream();
                            out = pp.getOutputStream();
                            pp.setRTS(true);
                        } catch (IOException ex) {
                            close(in, out);
                            Thread.sleep(500);
                            continue;
                        }
                        while (true) {
                            try {
                                if (in.available() > 0) {
                                    // The key uses the same com and pair values as the
                                    // constructor's address, with isIp false.
                                    SocketChannel socketChannel = WorkerThread.portsForDevices.get(new Address(com + "", pair, false));
                                    byte[] data = new byte[in.available()];
                                    in.read(data);
                                    if (socketChannel == null) {
                                        // Example: after a call at time t, port data at t+200 s
                                        // starts no call; the first data after t+300 s starts
                                        // another.
                                        if (callback && System.currentTimeMillis() - lastCallbackStamp > WorkerAppThread.callbackTimeout) {
                                            ModemThread.addCall(new Address(com + "", pair, false));
                                            lastCallbackStamp = System.currentTimeMillis();
                                        }
                                    } else if (WorkerThread.devUseEnc(socketChannel)) {
                                        try {
                                            final EncMessage em = new EncMessage(data);
                                            NIOServer.send(socketChannel, em.getData(), true);
                                        } catch (IOException e) {
                                            // If encryption fails, the device connection is
                                            // dropped.
                                            NIOServer.breakConnection(null, socketChannel);
                                        }
                                    } else {
                                        NIOServer.send(socketChannel, data, true);
                                    }
                                }
                            } catch (IOException ex) {
                                // Leaves the polling loop; finally closes the port, and the outer
                                // loop reopens it.
                                break;
                            }
                            //отправляем в порт данные от приложения
                            if (!dataToApp.isEmpty()) {
                                // addDataToApp waits while the queue is written
                                synchronized (dataToApp) {
                                    final Iterator<byte[]> it = dataToApp.iterator();
                                    try {
                                        while (it.hasNext()) {
                                            byte[] b = it.next();
                                            out.write(b);
                                            it.remove();
                                        }
                                    } catch (IOException ex) {
                                        // Also leaves the polling loop; arrays not yet written are
                                        // discarded when the port is reopened.
                                        break;
                                    }
                                }
                                // Same rule as NIOAppServer.write: state 2 on the first write,
                                // then back to 1 15 s after the last write.
                                if (lastTt != null) {
                                    lastTt.cancel();
                                } else {
                                    try {
                                        DBHelper.setState(imei, 2);
                                    } catch (SQLException ex) {
                                    }
                                }
                                lastTt = new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            DBHelper.setState(imei, 1);
                                            // a newer task that the port thread set stays
                                            if (lastTt == this) {
                                                lastTt = null;
                                            }
                                        } catch (SQLException ex) {
                                        }
                                    }
                                };
                                NIOAppServer.dataTimer.schedule(lastTt, 15 * 1000);
                            }
                            Thread.sleep(100);
                            // After the carrier is lost, waits for it to return and drops data
                            // queued in the meantime.
                            if (!pp.isCD()) { //пропала несущая - ждем ее возврата
                                while (!pp.isCD()) {
                                    Thread.sleep(1000);
                                }
                                dataToApp.clear();
                            }
                        }
                    }
                } catch (UnsupportedCommOperationException | NoSuchPortException | PortInUseException ex) {
                    // A missing, busy or unsupported port is retried after 10 s.
                    Thread.sleep(10000);
                } finally {
                    close(in, out);
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            close(in, out);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes both streams and the port, ignoring close errors.
     */
    private void close(InputStream in, OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
            }
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
        if (pp != null) {
            pp.close();
        }
    }

}
