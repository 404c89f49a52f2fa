/*
 * Drives one AT-command modem on a serial port from a worker loop that drains static queues filled
 * by other threads: delivery PDUs, call batches, prebuilt PDU SMS batches and text SMS batches.
 * Each handler opens the port, probes line settings once if they are unknown, switches text or PDU
 * mode, sends ATD or AT+CMGS, reads the reply after polling and records the outcome through
 * DBHelper before closing the port. A separate Delivery thread checks every minute the
 * online/offline changes gathered in smsDevOffline, builds one notice text and queues it as
 * per-number entries for the worker loop. The serial port, its streams and its settings are static
 * and shared.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.NIOServer;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

import utils.ParseFiles;
import utils.Report;

//работает только с RS232 модемом!
public class ModemThread implements Runnable {

	/**
	 * Each inner list is one batch of IMEI strings or Device.Address objects; makeCalls works on
	 * the head batch and moves what is left to the tail.
	 */
	private final static LinkedList<LinkedList<Object>> callRequests = new LinkedList<>();
	/**
	 * Each inner list holds ready hex PDU strings; sendPDUSmses consumes the head batch in one
	 * pass and does not requeue it.
	 */
	private final static LinkedList<LinkedList<String>> pduSmsRequests = new LinkedList<>();
	/**
	 * Element 0 of each list is the message text, the rest are recipient numbers; getSMSDevLeft
	 * relies on that layout.
	 */
	private final static LinkedList<ArrayList<String>> smsRequests = new LinkedList<>();
	private String com;
	/**
	 * In seconds; makeCalls polls five times a second, so 10 gives 50 polls of 200 ms.
	 */
	private final int callTimeout = 10;
	/**
	 * Holds phone numbers from SMS sends and IMEIs from calls that failed once; a second failure
	 * makes the result final, so each target gets two tries.
	 */
	private static LinkedList<String> alreadyFailed = new LinkedList<>();
	/**
	 * Latest state per IMEI, written by addDevStateChanged and read and acknowledged by the
	 * Delivery thread.
	 */
	private static ConcurrentHashMap<String, DelEntry> smsDevOffline = new ConcurrentHashMap<>();
	//настройки доставки уведомлений
	public static boolean deliveryOn = false;
	public static ArrayList<String> deliveryNumbers = new ArrayList<>();
	public static final int descrDelLimit = 1;
	public static boolean onlineDInform = false;
	public static boolean delTtEnabled = false;
	/**
	 * From hour, from minute, till hour, till minute, set by setDeliverySettings and read by
	 * maySendNow.
	 */
	public static int[] fromTillDelivery = new int[4];
	/**
	 * Minutes a device must stay offline before formSMS reports it.
	 */
	public static int waitTillDeliver = 2;
	/**
	 * Device descriptions longer than this are cut to this many characters in single-device
	 * notices.
	 */
	public static final int descrSymbolsDelivery = 40;
	private static Thread deliveryThread;
	/**
	 * Entries have the form "number@text"; its own monitor guards it against the Delivery thread
	 * and the retry threads.
	 */
	private final static LinkedList<String> pduDeliverySMS = new LinkedList<>();
	/**
	 * Entries that failed once and were requeued after the pause; a second failure drops them.
	 */
	private final static List<String> failedPduDelivery = Collections.synchronizedList(new LinkedList<>());
	/**
	 * create_pdu_mem writes hex characters here and sendAllDeliveryPDU reads them straight after,
	 * so the two calls must stay in that order on one thread; each message character takes four
	 * bytes.
	 */
	private byte[] sbuf = new byte[512];
	/**
	 * 300000 ms is five minutes between a failed delivery PDU and its requeue.
	 */
	private static final int sendRepeatTimeout = 300000;
	/**
	 * Phone number to time and Report code of the last final text SMS result.
	 */
	public final static HashMap<String, DateRes> rawSmsReport = new HashMap<>();
	private static boolean alive = true;

	static DateFormat localDF = DateFormat.getTimeInstance();
	CommPortIdentifier portIdentifier;
	static SerialPort serialPort;
	static OutputStream out;
	static InputStream in;
	/**
	 * Each setting stays -1 until search succeeds; openComPort probes while any of them is -1.
	 */
	static int databits = -1;
	static int parity = -1;
	static int stopbits = -1;
	static int baudrate = -1;
	/**
	 * Refreshed on each successful open; run drops all queues once it is older than timeout.
	 */
	private static long lastComOpened = System.currentTimeMillis();
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day.
	 */
	private static long timeout = 24 * 3600 * 1000;

	/**
	 * Polls every 400 ms up to sec * 3 times, so 3 gives nine polls, about 3.6 s. It returns early
	 * once a poll has already seen bytes and the count has grown since; a reply that lands in one
	 * burst waits the full time. Callers then read whatever in.available() reports.
	 */
	private void waitSec(int sec) throws IOException {
		int avPrev = 0;
		for (int i = 0; (avPrev <= 0 || in.available() <= avPrev) && i < sec * 3; i++) {
			avPrev = in.available();
			try {
				Thread.sleep(400);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Adds up the recipients of every queued text SMS, one less than each list size for the text
	 * slot: lists of sizes 4 and 3 give 3 + 2 = 5.
	 */
	public static int getSMSDevLeft() {
		int all = 0;
		for (int i = 0; i < smsRequests.size(); i++) {
			all += smsRequests.get(i).size() - 1;
		}
		return all;
	}

	public static void removeDevState(String imei) {
		smsDevOffline.remove(imei);
	}

	/**
	 * Records a change only while delivery is on and DBHelper marks the device for delivery; an
	 * SQL error drops the event. Reusing the stored entry keeps its last acknowledged state, so
	 * several changes between Delivery runs collapse into the newest one.
	 */
	public static void addDevStateChanged(String imei, long date, boolean online) {
		if (deliveryOn) {
			try {
				if (!DBHelper.isDevDeliver(imei)) {
					return;
				}
			} catch (SQLException ex) {
				return;
			}
			DelEntry last = smsDevOffline.get(imei);
			if (last == null) {
				last = new DelEntry();
			}
			last.setCurState(online, date);
			smsDevOffline.put(imei, last);
		}
	}

	/**
	 * The batch may mix IMEI strings and Device.Address objects; makeCalls resolves each by its
	 * type.
	 */
	public static void addCall(LinkedList<Object> imeis) {
		synchronized (callRequests) {
			callRequests.add(imeis);
		}
	}

	public static void addCall(Device.Address address) {
		LinkedList<Object> ll = new LinkedList<>();
		ll.add(address);
		synchronized (callRequests) {
			callRequests.add(ll);
		}
	}

	public static void addPDUSMS(LinkedList<String> pdus) {
		synchronized (pduSmsRequests) {
			pduSmsRequests.add(pdus);
		}
	}

	/**
	 * Stores the text first and the numbers after it, the layout sendSmsesToDevices reads.
	 */
	public static void addSMS(String sms, String[] numbers) {
		ArrayList<String> toAdd = new ArrayList<>(numbers.length + 1);
		toAdd.add(sms);
		toAdd.addAll(Arrays.asList(numbers));
		synchronized (smsRequests) {
			smsRequests.add(toAdd);
		}
	}

	@Override
	public void run() {
		// Without a port name the worker ends at once, Delivery is never started and isAlive turns
		// false.
		try {
			loadCom();
		} catch (IOException ex) {
			alive = false;
			if (ParseFiles.showComWarn()) {
				DBHelper.addEventMessage(DBHelper.language[42], Level.WARN);
			}
			return;
		}

		// also while delivery is off, so that turning it on later takes effect
		deliveryThread = new Thread(new Delivery());
		deliveryThread.start();

		// Each pass serves delivery PDUs, then calls, then PDU batches, then text SMS; each
		// handler opens and closes the port itself. The isEmpty checks read the queues without
		// their locks.
		while (true) {
			if (!pduDeliverySMS.isEmpty()) {
				sendAllDeliveryPDU();
			}
			if (!callRequests.isEmpty()) {
				makeCalls();
			}
			if (!pduSmsRequests.isEmpty()) {
				sendPDUSmses();
			}
			if (!smsRequests.isEmpty()) {
				sendSmsesToDevices();
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException ex) {
			}
			// lastComOpened changes only on a successful open, so if the port cannot be opened for
			// a day every queued request is discarded.
			if (System.currentTimeMillis() - lastComOpened > timeout) {
				pduDeliverySMS.clear();
				callRequests.clear();
				pduSmsRequests.clear();
				smsRequests.clear();
				lastComOpened = System.currentTimeMillis();
			}
		}
	}

	/**
	 * ATE0 turns echo off and its reply is skipped; after a 2 s pause AT+CMGF=0 selects PDU mode
	 * and AT+CSCS="UCS2" the character set. It returns true only when both replies contain OK; no
	 * reply or an I/O error gives false.
	 */
	private boolean setModemPDU() {
		try {
			out.write("ATE0\r".getBytes());
			waitSec(3);
			in.skip(in.available());
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
			}
			out.write("AT+CMGF=0\r".getBytes());
			waitSec(3);
			if (in.available() < 1) {
				return false;
			}
			byte[] ans = new byte[in.available()];
			in.read(ans);
			if (!new String(ans).contains("OK")) {
				return false;
			}
			out.write("AT+CSCS=\"UCS2\"\r".getBytes());
			waitSec(3);
			if (in.available() < 1) {
				return false;
			}
			ans = new byte[in.available()];
			in.read(ans);
			if (new String(ans).contains("OK")) {
				return true;
			}
			return false;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Same sequence as setModemPDU but with AT+CMGF=1 for text mode and the GSM character set; the
	 * last reply is read without first checking that bytes arrived.
	 */
	private boolean setModemText() {
		try {
			out.write("ATE0\r".getBytes());
			waitSec(3);
			in.skip(in.available());
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
			}
			out.write("AT+CMGF=1\r".getBytes());
			waitSec(3);
			if (in.available() < 1) {
				return false;
			}
			byte[] ans = new byte[in.available()];
			in.read(ans);
			if (!new String(ans).contains("OK")) {
				return false;
			}
			out.write("AT+CSCS=\"GSM\"\r".getBytes());
			waitSec(3);
			ans = new byte[in.available()];
			in.read(ans);
			if (new String(ans).contains("OK")) {
				return true;
			}
			return false;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Builds an SMS-SUBMIT PDU as ASCII hex in sbuf. num holds digits, an optional leading '+' and
	 * must end in a non-digit byte; msg must end in a zero char; callers pad both arrays by ten
	 * entries for this. Returns the PDU length in octets without the SMSC octet, the value AT+CMGS
	 * expects.
	 */
	private int create_pdu_mem(byte[] num, char[] msg) {
		int i, j;
		short u;
		byte n;
		// пакет SMS-Submit в UCS2

		for (i = 0; i < 7; i++) {
			sbuf[i] = '0';	// SMSC Information - берется автоматически
		}

		// Positions 0-1 give "00" for the SMSC length, 2-3 "01" for the first octet, 4-5 "00" for
		// the message reference; 6-7 get the digit count later.
		sbuf[3] = '1'; // First byte - SMS Submit only
		sbuf[9] = '1'; // type of address
		j = 0;
		// записываем номер получателя
		if (num[0] == '+') {
			sbuf[8] = '9';
			j++;
		} else {
			sbuf[8] = '8';
		} // international or national

		// Digits go in swapped pairs from position 10: the first to 11, the second to 10, the
		// third to 13, the fourth to 12, so "1234" becomes "2143". The loop stops at the first
		// non-digit, which the zero padding supplies.
		for (i = 11, n = 0; num[j] <= '9' && num[j] >= '0'; j++) {
			sbuf[i] = num[j];
			++n;
			if ((i & 1) != 0) {
				--i;
			} else {
				i += 3;
			}
		}
		// For "123" the last digit sits at 13 and i is 12, which takes 'F' giving "21F3"; in both
		// branches i ends at the next free position.
		if ((n & 1) != 0) {
			sbuf[i] = 'F';
			i += 2;
		} else {
			--i;
		}
		// The address length is the count of digits, not octets, written as two hex digits.
		sbuf[7] = bin2hex(n);
		sbuf[6] = bin2hex((byte) (n >> 4));
		// записали номер, теперь PID и DCodingScheme
		sbuf[i++] = '0';
		sbuf[i++] = '0';
		sbuf[i++] = '0';
		sbuf[i++] = '8';
		// место под длину текстового сообщения
		n = (byte) i;
		i += 2;
		for (j = 0; (u = (short) msg[j]) != 0; j++) {
			sbuf[i++] = bin2hex((byte) (u >> 12));	// one UCS2 character ->
			sbuf[i++] = bin2hex((byte) (u >> 8));	// four hex digits
			sbuf[i++] = bin2hex((byte) (u >> 4));
			sbuf[i++] = bin2hex((byte) u);
		}
		// Length in octets is two per character: five characters give 10, written "0A".
		j = (j << 1);		// message length in octets
		sbuf[n++] = bin2hex((byte) (j >> 4));
		sbuf[n++] = bin2hex((byte) j);
		// Ctrl-Z, CR and a zero byte follow the hex but are not counted in the returned length.
		sbuf[i] = 0x1A;		// end
		sbuf[i + 1] = 0x0D;		// end
		sbuf[i + 2] = 0;		// ends

		// TPDU length in octets, without the SMSC byte
		return ((i >> 1) - 1);
	}

	/**
	 * Turns the low four bits into an uppercase hex digit: 11 gives 'B', 3 gives '3'.
	 */
	private byte bin2hex(byte n) {
		n &= 0xF;
		if (n > 9) {
			return (byte) (n - 10 + 'A');
		} else {
			return (byte) (n + '0');
		}
	}

	/**
	 * Sends the head batch of prebuilt PDUs. The AT+CMGS length is hex characters / 2 - 1 for a
	 * one-octet SMSC field, so 40 characters give 19. The PDU goes out uppercased with Ctrl-Z only
	 * after the '>' prompt. If the port or PDU mode cannot be set, or an I/O error occurs, the
	 * batch stays at the head for the next pass; otherwise it is removed whatever each result was.
	 */
	private void sendPDUSmses() {
		LinkedList<String> sms = pduSmsRequests.getFirst();
		LinkedList<String> toDelete = new LinkedList<>();
		if (!openComPort()) {
			return;
		}
		if (!setModemPDU()) {
			closeComPort();
			return;
		}
		for (int i = 0; i < sms.size(); i++) {
			try {
				out.write(("AT+CMGS=" + (sms.get(i).length() / 2 - 1) + "\r").getBytes());
				waitSec(3);
				byte[] temp = new byte[in.available()];
				in.read(temp);
				String answ_string = "";
				if (new String(temp).contains(">")) {
					out.write((sms.get(i) + (char) 26).toUpperCase().getBytes());
					waitSec(10);
					temp = new byte[in.available()];
					in.read(temp);
					answ_string = new String(temp);
				}
				String number = "";
				//извлекаем из sms номер получателя
				String tempNumber = sms.get(i).substring(sms.get(i).indexOf("0011000") + 10, sms.get(i).indexOf("7D15AA"));
				for (int k = 0; k < tempNumber.length() - 1; k += 2) {
					number += tempNumber.charAt(k + 1);
					number += tempNumber.charAt(k);
				}
				if (number.endsWith("F")) {
					number = number.substring(0, number.length() - 1);
				}
				Device dev = null;
				try {
					// Looked up first as written, then with a leading '+'; an unknown number only
					// marks the PDU as done.
					dev = DBHelper.getDeviceByPhone(number);
					if (dev == null) {
						if (!number.startsWith("+")) {
							number = "+" + number;
						}
						dev = DBHelper.getDeviceByPhone(number);
						if (dev == null) {
							throw new SQLException("no such device");
						}
					}
					// A reply containing OK records SMS_OK, any other reply SMS_FAILED; either way
					// the PDU is not sent again.
					if (answ_string.contains("OK")) {
						DBHelper.addUpdFirmEntry(dev, Report.SMS_OK);
						toDelete.add(sms.get(i));
					} else {
						DBHelper.addUpdFirmEntry(dev, Report.SMS_FAILED);
						toDelete.add(sms.get(i));
					}
				} catch (SQLException sEx) {
					toDelete.add(sms.get(i));
				}
			} catch (IOException ioEx) {
				closeComPort();
				return;
			}
		}
		closeComPort();
		for (int i = 0; i < toDelete.size(); i++) {
			pduSmsRequests.getFirst().remove(toDelete.get(i));
		}
		// The batch is dropped whole; ServiceThread is told once the queue is empty.
		pduSmsRequests.removeFirst();
		if (pduSmsRequests.isEmpty()) {
			ServiceThread.updReportReady();
		}
	}

	/**
	 * Sends the text of the head batch to each of its numbers in text mode. OK ends a number with
	 * SMS_OK; a first failure puts the number in alreadyFailed and keeps it queued; a second
	 * failure ends it with SMS_FAILED. rawSmsReport gets every final result, the database only
	 * those with a known device. The finally block closes the port on every path, including the
	 * early returns that leave the batch untouched at the head.
	 */
	private void sendSmsesToDevices() {
		ArrayList<String> sms = smsRequests.getFirst();
		LinkedList<String> toDelete = new LinkedList<>();
		if (!openComPort()) {
			return;
		}
		try {
			String answ_string;
			if (!setModemText()) {
				return;
			}
			for (int i = 1; i < sms.size(); i++) {
				try {
					out.write(("AT+CMGS=" + sms.get(i) + "\r").getBytes());
					waitSec(3);
					if (in.available() < 1) {
						return;
					}
					byte[] temp = new byte[in.available()];
					in.read(temp);
					answ_string = "";
					if (new String(temp).contains(">")) {
						out.write((sms.get(0) + (char) 26).getBytes());
						waitSec(10);
						temp = new byte[in.available()];
						in.read(temp);
						answ_string = new String(temp);
					}
					String number = sms.get(i);
					Device dev = null;
					try {
						try {
							dev = DBHelper.getDeviceByPhone(number);
						} catch (SQLException sEx) {
						}
						if (answ_string.contains("OK")) {
							toDelete.add(sms.get(i));
							rawSmsReport.put(number, new DateRes(System.currentTimeMillis(), Report.SMS_OK));
							if (dev != null) {
								DBHelper.addSMSEntry(dev, Report.SMS_OK);
							}
						} else if (alreadyFailed.contains(number)) {
							alreadyFailed.remove(number);
							toDelete.add(number);
							rawSmsReport.put(number, new DateRes(System.currentTimeMillis(), Report.SMS_FAILED));
							if (dev != null) {
								DBHelper.addSMSEntry(dev, Report.SMS_FAILED);
							}
						} else {
							alreadyFailed.add(number);
						}
					} catch (SQLException sEx) {
					}
				} catch (IOException ioEx) {
					return;
				}
			}
			// remove takes out one equal string at a time, so a number listed twice needs two
			// successes or final failures.
			for (int i = 0; i < toDelete.size(); i++) {
				smsRequests.getFirst().remove(toDelete.get(i));
			}
			// A size of 1 means only the text is left; otherwise the batch goes to the tail, so
			// batches take turns.
			sms = smsRequests.removeFirst();
			if (sms.size() != 1) {
				smsRequests.add(sms);
			}
			// With nothing left queued, smsReportReady is called when rawSmsReport is empty and
			// rawSmsReportReady otherwise.
			if (smsRequests.isEmpty() && rawSmsReport.isEmpty()) {
				//состояние отправки нужно вывести в интерфейс
				ServiceThread.smsReportReady();
				return;
			} else if (smsRequests.isEmpty() && !rawSmsReport.isEmpty()) {
				ServiceThread.rawSmsReportReady();
			}
		} finally {
			closeComPort();
		}
	}

	/**
	 * Used by the Delivery thread and the retry threads; the lock it takes is held by
	 * sendAllDeliveryPDU during sending, so new entries wait until a pass ends.
	 */
	private static void addPDUDelivery(LinkedList<String> pdu) {
		synchronized (pduDeliverySMS) {
			pduDeliverySMS.addAll(pdu);
		}
	}

	/**
	 * Sends every queued "number@text" entry as a UCS2 PDU built by create_pdu_mem, holding the
	 * queue lock for the whole pass. Each entry gets at most two tries, five minutes apart.
	 */
	private void sendAllDeliveryPDU() {
		if (!openComPort()) {
			return;
		}
		if (!setModemPDU()) {
			closeComPort();
			return;
		}
		synchronized (pduDeliverySMS) {
			for (final Iterator<String> it = pduDeliverySMS.listIterator(); it.hasNext();) {
				final String all = it.next();
				// Splitting at '@' keeps only the text before a second '@'.
				String anum = all.split("@")[0];
				String asms = all.split("@")[1];
				// Ten extra entries supply the zero byte that ends the digit loop and the zero
				// char that ends the message loop.
				byte[] num = new byte[anum.length() + 10];
				byte[] snum = anum.getBytes();
				char[] smsg = new char[asms.length() + 10];
				asms.getChars(0, asms.length(), smsg, 0);
				System.arraycopy(snum, 0, num, 0, anum.length());
				int len = create_pdu_mem(num, smsg);
				try {
					out.write(("AT+CMGS=" + len + "\r").getBytes());
					waitSec(3);
					byte[] temp = new byte[in.available()];
					in.read(temp);
					String answ_string = "";
					if (new String(temp).contains(">")) {
						// the PDU's hex chars, up to the end marks that create_pdu_mem put after them
						String strAT2 = new String(sbuf, 0, (len + 1) * 2);
						out.write((strAT2 + (char) 26).getBytes());
						waitSec(10);
						temp = new byte[in.available()];
						in.read(temp);
						answ_string = new String(temp);
					}
					// OK removes the entry; a failure of an entry already in failedPduDelivery
					// removes it for good; a first failure removes it now and requeues it later.
					if (answ_string.contains("OK")) {
						it.remove();
					} else if (failedPduDelivery.contains(all)) {
						failedPduDelivery.remove(all);
						it.remove();
					} else {
						// повторная попытка разрешается после паузы
						it.remove();
						// The helper sleeps outside the lock, then marks the entry as failed once
						// and requeues it, waiting for the lock if a pass is running.
						new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(sendRepeatTimeout);
								} catch (InterruptedException ex) {
								}
								failedPduDelivery.add(all);
								addPDUDelivery(new LinkedList<>(Arrays.asList(all)));
							}
						}.start();
					}
				} catch (IOException ioEx) {
					closeComPort();
					return;
				}
			}
		}
		closeComPort();
	}

	/**
	 * Calls each device of the head batch after turning echo off. A device is found by IMEI string
	 * or address and dialled as a voice call (';') on the SIM chosen by useFirstSim, then up to 10
	 * s of polling waits for a reply. BUSY records CALL_OK; OK and NO CARRIER record CALL_ERROR;
	 * NO DIALTONE or ERROR count as failures, final on the second try; no reply hangs up as
	 * CALL_ERROR. A device that DBHelper does not find, or any other reply, leaves the entry
	 * queued with no record.
	 */
	private void makeCalls() {
		LinkedList<Object> devs = callRequests.getFirst();
		LinkedList<Object> toDelete = new LinkedList<>();
		if (!openComPort()) {
			return;
		}
		try {
			out.write("ATE0\r".getBytes());
			waitSec(3);
			in.skip(in.available());
		} catch (IOException ioEx) {
			closeComPort();
			return;
		}
		try {
			Thread.sleep(2000);
		} catch (InterruptedException ex) {
		}
		for (int i = 0; i < devs.size(); i++) {
			try {
				Device dev;
				if (devs.get(i) instanceof String) {
					dev = DBHelper.getDevice(devs.get(i).toString());
				} else {
					dev = DBHelper.getDevice((Device.Address) devs.get(i));
				}
				if (dev != null) {
					String phone = dev.getPhone1();
					if (!dev.useFirstSim()) {
						phone = dev.getPhone2();
					}
					out.write(("ATD" + phone + ";\r").getBytes());
					//try to wait until will be something
					for (int j = 0; j < callTimeout * 5; j++) {
						Thread.sleep(200);
						if (in.available() > 0) {
							break;
						}
					}
					if (in.available() > 0) {
						byte[] b = new byte[in.available()];
						in.read(b);
						String ans = new String(b);
						if (ans.contains("BUSY")) {
							//заносим в БД
							toDelete.add(devs.get(i));
							DBHelper.addCallEntry(dev, Report.CALL_OK);
						} else if (ans.contains("OK")) {
							out.write("ATH\r".getBytes());
							toDelete.add(devs.get(i));
							DBHelper.addCallEntry(dev, Report.CALL_ERROR);
							while (in.available() < 1) {
							}
							//throw out operator's/provider's dummy
							//so, collect it
							//but it may be FATAL here in case of deadlock
						} else if (ans.contains("NO DIALTONE") || ans.contains("ERROR")) {
							if (alreadyFailed.contains(dev.getImei())) {
								DBHelper.addCallEntry(dev, Report.CALL_FAILED);
								alreadyFailed.remove(dev.getImei());
								toDelete.add(devs.get(i));
								//Sometimes after "No dialtone"
								//anymore commands won't be performed
								//But if to wait, for a while, it will be working 
								Thread.sleep(10000);
							} else {
								alreadyFailed.add(dev.getImei());
							}
						} else if (ans.contains("NO CARRIER")) {
							toDelete.add(devs.get(i));
							DBHelper.addCallEntry(dev, Report.CALL_ERROR);
						}
					} else {
						//т.к. время ограничено, завершаем как недозвон
						out.write("ATH\r".getBytes());
						toDelete.add(devs.get(i));
						DBHelper.addCallEntry(dev, Report.CALL_ERROR);
						while (in.available() < 1) {
						}
					}
					// Three seconds between dials, skipped when the device is not found.
					Thread.sleep(3 * 1000);
				}
			} catch (SQLException sEx) {
			} catch (InterruptedException iEx) {
			} catch (IOException ioEx) {
				closeComPort();
				return;
			}
		}
		closeComPort();
		// Removal goes by equals, so IMEI strings and addresses are matched as stored.
		for (int i = 0; i < toDelete.size(); i++) {
			callRequests.getFirst().remove(toDelete.get(i));
		}

		// The lock keeps addCall producers out while the leftover batch moves to the tail;
		// ServiceThread is told once nothing is queued.
		synchronized (callRequests) {
			devs = callRequests.removeFirst();
			if (!devs.isEmpty()) {
				callRequests.add(devs);
			}
			if (callRequests.isEmpty()) {
				ServiceThread.callReportReady();
			}
		}
	}

	/**
	 * Reads the ninth line of config\ports.ini under the application directory as UTF-8 and trims
	 * it to the port name; a missing or blank line throws, which run treats as having no modem.
	 */
	private void loadCom() throws IOException {
		String fileName = NIOServer.getAppDir() + "config\\ports.ini";
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
			for (int i = 0; i < 8; i++) {
				br.readLine();
			}
			String line = br.readLine();
			com = line == null ? null : line.trim();
			if (com == null || com.isEmpty()) {
				com = null;
				throw new IOException("no COM port set");
			}
		}
	}

	/**
	 * with this method set using selected COM port
	 */
	private boolean openComPort() {
		//find port settings if they're not known yet
		try {
			// Settings are probed only while unknown: bauds in the listed order, 115200 and 9600
			// first, each with six frame formats, up to 90 tries. The first pair for which search
			// gets a line-ended reply is kept in the static fields and reused by later opens. Any
			// port or I/O error returns false.
			portIdentifier = CommPortIdentifier.getPortIdentifier(com);
			if (baudrate == -1 || databits == -1 || stopbits == -1 || parity == -1) {
				int[] baudrates = new int[]{115200, 9600, 921600, 460800, 230400,
					57600, 38400, 28800, 19200, 14400, 4800, 2400, 1200, 600, 300};
				String[] formats = new String[]{"8-N-1", "7-E-1", "7-O-1", "8-E-1", "8-O-1", "8-N-2"};
				boolean found = false;
				for (int b = 0; b < baudrates.length; b++) {
					for (int f = 0; f < formats.length; f++) {
						if (search(portIdentifier, baudrates[b], parseFormat(formats[f]))) {
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
				if (!found) {
					return false;
				}
			}

			// Waits up to 2000 ms for another owner to release the port.
			serialPort = (SerialPort) portIdentifier.open("Main", 2000);
			serialPort.setSerialPortParams(baudrate, databits, stopbits, parity);
			out = serialPort.getOutputStream();
			in = serialPort.getInputStream();
			lastComOpened = System.currentTimeMillis();
			return true;
		} catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException ex) {
			//skip
		}
		return false;
	}

	/**
	 * "8-E-1" gives {8, SerialPort.PARITY_EVEN, 1}.
	 */
	private static Integer[] parseFormat(String format) {
		Integer[] temp = new Integer[3];
		temp[0] = Integer.parseInt(format.split("-")[0]);
		temp[2] = Integer.parseInt(format.split("-")[2]);
		switch (format.split("-")[1]) {
			case "N":
				temp[1] = SerialPort.PARITY_NONE;
				break;
			case "E":
				temp[1] = SerialPort.PARITY_EVEN;
				break;
			case "O":
				temp[1] = SerialPort.PARITY_ODD;
				break;
		}
		return temp;
	}

	/**
	 * Splits the wait into five sleeps of ceil(wait / 5) ms, 400 ms for 2000. It reads once a poll
	 * sees the same nonzero count as the poll before, i.e. the line went quiet: 5 bytes at 400 ms
	 * and still 5 at 800 ms. The text is cut at its first NUL and returned only if it holds CR or
	 * LF; otherwise, or when the line never goes quiet, null.
	 */
	public static String wait(InputStream is, int wait) {
		int step = (int) Math.ceil(wait / 5d);
		int avPrev = 0;
		for (int i = 0; i < 5; i++) {
			try {
				Thread.sleep(step);
			} catch (InterruptedException ex) {
				//skip, checking what is received
			}
			try {
				if (is.available() - avPrev == 0 && avPrev > 0) {
					byte[] b = new byte[is.available()];
					is.read(b);
					String ans = new String(b);
					if (ans.contains("\0")) {
						ans = ans.substring(0, ans.indexOf((char) 0x0));
					}
					if (ans.contains("\r") || ans.contains("\n")) {
						return ans;
					} else {
						return null;
					}
				}
				avPrev = is.available();
			} catch (IOException ex) {
				//skip
			}
		}
		return null;
	}

	/**
	 * Opens the port with the candidate settings, no flow control, DTR and RTS raised, and sends
	 * AT+IPR?; any line-ended reply within 2 s counts as a match. The static settings are written
	 * only on a match, and the trial port is closed in the finally block on every path.
	 */
	public static boolean search(CommPortIdentifier portId, Integer baudrate, Integer[] format) {
		String originalFormat = format[0] + "-x-" + format[2];
		if (format[1] == SerialPort.PARITY_NONE) {
			originalFormat = originalFormat.replace("x", "N");
		} else if (format[1] == SerialPort.PARITY_EVEN) {
			originalFormat = originalFormat.replace("x", "E");
		} else if (format[1] == SerialPort.PARITY_ODD) {
			originalFormat = originalFormat.replace("x", "O");
		}
		// A baud of 0 is tried as 115200.
		if (baudrate == 0) {
			baudrate = 115200;
		}


		SerialPort sp = null;
		try {
			sp = (SerialPort) portId.open("Channel server", 2000);
			sp.setSerialPortParams(
					baudrate, format[0], format[2], format[1]);
			sp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			sp.setDTR(true);
			sp.setRTS(true);
			OutputStream os = sp.getOutputStream();
			InputStream is = sp.getInputStream();
			os.write("AT+IPR?\r".getBytes());
			String ipr = wait(is, 2000);
			if (ipr == null) {
				return false;
			}
			// A reply holding ": 0" stores 115200 rather than the candidate baud.
			if (ipr.contains(": 0")) {
				ModemThread.baudrate = 115200;
			} else {
				ModemThread.baudrate = baudrate;
			}
			databits = format[0];
			stopbits = format[2];
			parity = format[1];
			return true;
		} catch (PortInUseException | UnsupportedCommOperationException | IOException ex) {
			return false;
		} finally {
			if (sp != null) {
				sp.close();
			}
		}
	}

	/**
	 * The static references stay set after closing, so a later call closes them again.
	 */
	public static void closeComPort() {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (serialPort != null) {
				serialPort.close();
			}
		} catch (IOException ex) {
			//skip
		}
	}

	/**
	 * False only after loadCom failed in run.
	 */
	public static boolean isAlive() {
		return alive;
	}

	/**
	 * set input settings of sms delivery
	 *
	 * @param delSet
	 */
	public static void setDeliverySettings(LinkedList<String> delSet) {
		// List order: "+" to enable, comma-separated numbers, "HH:MM-HH:MM" (without a '-' the
		// window is off), "+" for online notices, then minutes to wait. The numbers given replace
		// deliveryNumbers.
		Iterator<String> it = delSet.listIterator();
		// Any first value other than "+" turns delivery off and interrupts the thread, which
		// clears the pending states as it ends.
		String on = it.next();
		if (on.equals("+")) {//if on
			deliveryOn = true;
			String numbers = it.next();
			String[] splNumbers = numbers.split(",");
			deliveryNumbers = new ArrayList<>(Arrays.asList(splNumbers));
			String fromTill = it.next();
			String[] splFromTill = fromTill.split("-");
			if (splFromTill.length < 2) {
				delTtEnabled = false;
			} else {
				delTtEnabled = true;
				// "22:30" gives hour 22 and minute 30 by splitting at the colon.
				fromTillDelivery[0] = Integer.parseInt(splFromTill[0].substring(0, splFromTill[0].indexOf(":")));
				fromTillDelivery[1] = Integer.parseInt(splFromTill[0].substring(splFromTill[0].indexOf(":") + 1, splFromTill[0].length()));
				fromTillDelivery[2] = Integer.parseInt(splFromTill[1].substring(0, splFromTill[1].indexOf(":")));
				fromTillDelivery[3] = Integer.parseInt(splFromTill[1].substring(splFromTill[1].indexOf(":") + 1, splFromTill[1].length()));
			}
			onlineDInform = it.next().equals("+");
			waitTillDeliver = Integer.parseInt(it.next());
			// Restarts the thread if it has ended; run starts it even when delivery is off.
			if (deliveryThread != null && !deliveryThread.isAlive()) {
				deliveryThread = new Thread(new Delivery());
				deliveryThread.start();
			}
		} else {
			deliveryOn = false;
			if (deliveryThread != null && deliveryThread.isAlive()) {
				deliveryThread.interrupt();
			}
		}
	}

	/**
	 * Wakes every 60 s; when changes are pending and the time window allows, it builds one notice
	 * and queues it for every delivery number. An interrupt clears all pending states and ends the
	 * thread.
	 */
	private static class Delivery implements Runnable {

		Date lastSMS = null;

		public Delivery() {
		}

		@Override
		public void run() {
			while (true) {
				if (!smsDevOffline.isEmpty()) {
					if (maySendNow()) {
						String sms = formSMS();
						if (sms != null) {
							handleFormedSMS(sms);
						}
					}
				}
				try {
					Thread.sleep(60000);
				} catch (InterruptedException ex) {
					smsDevOffline.clear();
					return;
				}
			}
		}
	}

	/**
	 * Builds one "number@text" entry per delivery number, the form sendAllDeliveryPDU splits at
	 * '@'.
	 */
	private static void handleFormedSMS(String sms) {
		LinkedList<String> pduList = new LinkedList<>();
		for (String number : deliveryNumbers) {
			pduList.add(number + "@" + sms);
		}
		addPDUDelivery(pduList);
	}

	/**
	 * Walks the tracked devices once. A change to online counts at once; a change to offline only
	 * after waitTillDeliver minutes. While at most one change is counted, each one is written as a
	 * device notice and acknowledged; after that, counted entries are only acknowledged and the
	 * result is a summary. Example: A offline for 5 min and B just online with a 2 min wait give
	 * count 2, so A's notice is dropped and the summary reports one offline and, if onlineDInform,
	 * one online. A lone online change with onlineDInform off is acknowledged and returns null.
	 */
	private static String formSMS() {
		String wholeGenSMS = "", wholeIndSMS = "";
		int count = 0, offline = 0, online = 0;
		Date now = new Date();
		Iterator<Map.Entry<String, DelEntry>> it = smsDevOffline.entrySet().iterator();
		Map.Entry<String, DelEntry> me;
		while (it.hasNext()) {
			me = it.next();
			DelEntry ent = me.getValue();
			if (ent.stateChanged()) {
				if (ent.getCurOnline()) {
					++online;
					++count;
				} else {//offline
					// waitTillDeliver 2 means 120,000 ms.
					if (now.getTime() - ent.getDate() > waitTillDeliver * 1000 * 60) {
						++offline;
						++count;
					}
				}
			}
			//единичное собщение обязательно содержит полное описание оборудования
			if (count <= 1) {
				String text = "";
				if (ent.stateChanged()) {
					if (ent.getCurOnline()) {
						if (onlineDInform) {
							text += DBHelper.language[74] + " " + localDF.format(ent.getDate()) + ", ";
						}
						ent.process();
					} else {//offline
						if (now.getTime() - ent.getDate() > waitTillDeliver * 1000 * 60) {
							text += DBHelper.language[73] + " " + localDF.format(ent.getDate()) + ", ";
							ent.process();
						}
					}
				}
				if (!text.isEmpty()) {
					// Replaces the trailing ", " with ". ".
					text = text.substring(0, text.length() - 2);
					text += ". ";
					try {
						Device d = DBHelper.getDevice(me.getKey());
						// The prefix is the IMEI when the description is empty, otherwise the
						// description cut to descrSymbolsDelivery characters.
						if (d.getDescription().isEmpty()) {
							text = d.getImei() + ": " + text;
						} else {
							if (d.getDescription().length() > descrSymbolsDelivery) {
								text = d.getDescription().substring(0, descrSymbolsDelivery) + ": " + text;
							} else {
								text = d.getDescription() + ": " + text;
							}
						}
						wholeIndSMS += text;
					} catch (SQLException sEx) {
					}
				}
			} else if (ent.getCurOnline() || now.getTime() - ent.getDate() > waitTillDeliver * 1000 * 60) {
				//проводим процессинг только тех, что посчитаны
				ent.process();
			}
		}
		if (count <= 1) {
			if (!wholeIndSMS.isEmpty()) {
				// Drops the trailing space left by the last ". ".
				wholeIndSMS = wholeIndSMS.substring(0, wholeIndSMS.length() - 1);
				return wholeIndSMS;
			}
		} else {
			//надо отправить определённое число offline и online							
			if (offline > 0) {
				// "@@" in this text takes the offline count and "@@@" below the online count.
				wholeGenSMS = DBHelper.language[72];
				wholeGenSMS = wholeGenSMS.replace("@@", "" + offline) + ". ";
			}
			//если включена настройка информировать при переходе в онлайн
			if (onlineDInform && online > 0) {
				wholeGenSMS += DBHelper.language[75].replace("@@@", "" + online);
				wholeGenSMS += ".";
			}
			if (!wholeGenSMS.isEmpty()) {
				return wholeGenSMS;
			}
		}
		return null;
	}

	/**
	 * Returns true outside any window setting, else only strictly between the from and till times.
	 * from and till are created just after now and keep its seconds and milliseconds, so with
	 * 08:00-20:00 at 08:00:30 from is already 08:00:30 and the answer stays false until 08:01.
	 */
	private static boolean maySendNow() {
		if (!delTtEnabled) {
			return true;
		}
		Calendar now = Calendar.getInstance();
		Calendar from = Calendar.getInstance();
		Calendar till = Calendar.getInstance();
		// A start hour after the end hour crosses midnight: 22:00-06:00 ends tomorrow at 06:00, or,
		// before the start hour, began yesterday at 22:00. Both bounds are exclusive.
		if (fromTillDelivery[0] > fromTillDelivery[2]) {
			if (now.get(Calendar.HOUR_OF_DAY) < fromTillDelivery[0]) {
				// Moves the start back a day; with 22:00-06:00 at 03:00 the window began yesterday
				// at 22:00.
				from.setTime(new Date(from.getTime().getTime() - 24 * 3600 * 1000));
			} else {
				till.setTime(new Date(till.getTime().getTime() + 24 * 3600 * 1000));
			}
		}
		from.set(Calendar.HOUR_OF_DAY, fromTillDelivery[0]);
		from.set(Calendar.MINUTE, fromTillDelivery[1]);
		till.set(Calendar.HOUR_OF_DAY, fromTillDelivery[2]);
		till.set(Calendar.MINUTE, fromTillDelivery[3]);
		if (now.after(from) && now.before(till)) {
			return true;
		}
		return false;
	}

	/**
	 * lastOnline starts true, so a first offline report counts as a change while a first online
	 * report does not. process acknowledges the current state.
	 */
	private static class DelEntry {

		private long date;
		private boolean lastOnline = true;
		private boolean curOnline;

		public DelEntry() {
		}

		public void setCurState(boolean online, long date) {
			curOnline = online;
			this.date = date;
		}

		public void process() {
			lastOnline = curOnline;
		}

		public boolean stateChanged() {
			return lastOnline != curOnline;
		}

		public boolean getCurOnline() {
			return curOnline;
		}

		public long getDate() {
			return date;
		}
	}

	/**
	 * Time in milliseconds and Report code of one final SMS result.
	 */
	public static class DateRes {

		public long date;
		public int res;

		public DateRes(long date, int res) {
			this.date = date;
			this.res = res;
		}
	}
}
