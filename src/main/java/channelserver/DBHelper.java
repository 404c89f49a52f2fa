/*
 * Keeps one static JDBC connection to MySQL (or, for migration, a local SQLite file) and exposes
 * every device, command, GPRS-session, report and user query the server needs as static methods.
 * connectMySqlDb must run first: it creates the schema, applies column migrations and assigns the
 * shared prepared statements. It also stores its parameters in conParams, so most methods can
 * catch SQLNonTransientConnectionException, call reconnect once and repeat their work a single
 * time before rethrowing. Migration runs in three steps: dumpSqlite writes the SQLite tables as
 * one INSERT per line, loadDbFromDump replays that file in one transaction, and the import methods
 * load older semicolon-separated log files. loadLanguage fills the language array, whose entries
 * serve both as messages and as action labels during import.
 */
package channelserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.nt.NTEventLogAppender;

import service.RemoteDevCommand;

import utils.Report;

/**
 * Класс для работы с БД iRZServer. Содержит методы, позволяющие проверить
 * наличие устройства в БД, вносить туда новые устройства, заносить данные
 * GPRS-соединения и tc65.
 *
 */
public class DBHelper {

	// Соединение с БД
	public static Connection cn = null;
	public static ArrayList<Integer[]> comsToRemove = new ArrayList<>();
	/**
	 * Password stored for a new device in addDevice when the device carries an empty one.
	 */
	final static String defaultPass = "5492";

	// Хранение всех слов для того, чтобы сделать возможным языковую локализацию.
	public static String[] language = new String[93];

	private final static int MSG_ERROR = 0; // Error MessageBox
	public final static int MSG_INFO = 1; // Info MessageBox
	public final static int MSG_TRAY = 2; // Tray notification

	// Id последней принятой команды из таблицы commands.
	private static long lastSelectedCommandId = 0;

	// Prepared statements
	private static PreparedStatement authPrep;
	/**
	 * Each of these statements is assigned in connectMySqlDb on the current connection and
	 * replaced on every reconnect. Methods using them therefore need connectMySqlDb to have run,
	 * and a batch queued on the old statement object is not carried over to its replacement.
	 */
	private static PreparedStatement isAuthPrep;
	private static PreparedStatement setState;
	private static PreparedStatement addDevice;
	private static PreparedStatement getDevice;
	private static PreparedStatement getDeviceByAddress;
	private static PreparedStatement getDevices;
	private static PreparedStatement getPortAndIp;
	private static PreparedStatement updCommandAns;
	private static PreparedStatement updCommandAns2;
	private static PreparedStatement insDeviceAns;
	private static PreparedStatement insCommandSms;
	private static PreparedStatement updCommandSent;
	private static PreparedStatement getNewCommands;
	private static PreparedStatement checkUser;
	private static PreparedStatement getUserAccess;
	private static PreparedStatement addGprsConnectEntry;
	private static PreparedStatement addGprsDisconnectEntry;
	private static PreparedStatement editDevAddress;
	private static PreparedStatement getFreePort;
	private static PreparedStatement firstIpPortExist;

	/** The date format. */
	private static DateFormat dt = DateFormat.getDateTimeInstance();

	/**
	 * Host, port, user and password of the last MySQL connection. Every retry hands this array to
	 * reconnect, so until connectMySqlDb or reconnect has run it stays null and reconnect returns
	 * false.
	 */
	private static String[] conParams;

	/**
	 * Загружает файл с языковыми настройками.
	 */
	public static void loadLanguage() {
		// The chosen language name is the first line of lang\selected.ini in the application
		// directory; if that file is missing, the name stays null and the Russian file is loaded
		// instead.
		String selectedLang = null;
		try {
			String fileName = NIOServer.getAppDir() + "lang\\selected.ini";
			InputStream is = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			try (BufferedReader br = new BufferedReader(isr)) {
				selectedLang = br.readLine();
			}
		} catch (IOException ex) {
		}

		File file = new File("lang/");

		File[] list = file.listFiles();

		ArrayList<String> temp = new ArrayList<>();
		for (int i = 0; i < list.length; i++) {
			if (!list[i].getName().split(".ini")[0].equals("selected")) {
				temp.add(list[i].getName().split(".ini")[0]);
			}
		}

		temp.clear();

		// Each language file must have at least 93 lines of the form key, space, text. The text
		// after the first space of each trimmed line becomes the entry, e.g. "12 Hello world"
		// gives "Hello world", and its index is the line's position, not its key. I/O errors are
		// ignored.
		if (selectedLang == null) {
			try {
				try (BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream("lang/русский.ini"), "UTF-8"))) {
					for (int i = 0; i < language.length; i++) {
						language[i] = br2.readLine().trim().split(" ", 2)[1];
					}
				}
			} catch (IOException ex) {
			}
		} else {
			try (BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream("lang\\" + selectedLang + ".ini"), "UTF-8"))) {
				for (int i = 0; i < language.length; i++) {
					language[i] = br2.readLine().trim().split(" ", 2)[1];
				}
			} catch (IOException ex) {
			}
		}
	}// loadLanguage()

	/**
	 * Считывает запросы к sqlite БД из файла dump.sql и объединает их в Batch.
	 *
	 * @return В случае удачной транзакции возвращает true, иначе false.
	 * @throws IOException
	 * @throws SQLException
	 */
	@SuppressWarnings("empty-statement")
	public static boolean loadDbFromDump() throws IOException, SQLException {
		// Expects the file written by dumpSqlite, with exactly one complete statement per line.
		String fileName = NIOServer.getAppDir() + "dump.sql";
		String line;
		try (Statement stat = cn.createStatement();
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
			// All lines run inside one transaction, so a failing line rolls back everything
			// replayed so far and makes the method return false; only a run with no failing line
			// reaches COMMIT.
			stat.execute("BEGIN");
			do {
				line = br.readLine();
				if (line != null) {
					try {
						stat.executeUpdate(line);
					} catch (SQLException ex) {
						stat.execute("ROLLBACK");
						return false;
					}
				}
			} while (line != null);
			stat.execute("COMMIT");
		}
		return true;
	}// loadDbFromDump()

	/**
	 * Получает свободную пару ip + port. Если первый порт диапазона не занят,
	 * возвращает его, иначе порт, следующий за наименьшим портом диапазона,
	 * после которого есть свободный.
	 *
	 * @return Device.Address, содержащий ip, port и значение true, или null,
	 * если свободного порта в диапазоне нет
	 * @throws SQLException
	 */
	public static Device.Address getFreeIpAndPort() throws SQLException {
		// port starts at the first port of the range and is replaced only by the query result;
		// rulesIp, rulesPort1 and rulesPort2 come from WorkerThread and bound the addresses handed
		// to IP devices.
		int port = WorkerThread.rulesPort1;
		for (int i = 0; i < 2; i++) {
			try {
				firstIpPortExist.setString(1, WorkerThread.rulesIp);
				firstIpPortExist.setInt(2, WorkerThread.rulesPort1);
				boolean exist = true;
				// count(*) always yields one row, so next() is called without checking its result.
				try (ResultSet rs = firstIpPortExist.executeQuery()) {
					rs.next();
					if (rs.getInt(1) < 1) {
						exist = false;
					}
				}
				// If no device uses rulesIp with rulesPort1, that port is handed out at once.
				if (!exist) {
					return new Device.Address(WorkerThread.rulesIp, WorkerThread.rulesPort1, true);
				}

				// Otherwise the query takes the lowest used port in [rulesPort1, rulesPort2] on
				// rulesIp whose next port is unused on that ip, and the answer is one above it.
				// Example: with 5000, 5001 and 5003 used in 5000..5010, 5001 is the lowest with a
				// free successor, so 5002 is returned. Since that lowest port can be rulesPort2
				// itself, the answer can lie one past the range.
				getFreePort.setString(1, WorkerThread.rulesIp);
				getFreePort.setInt(2, WorkerThread.rulesPort1);
				getFreePort.setInt(3, WorkerThread.rulesPort2);
				getFreePort.setString(4, WorkerThread.rulesIp);
				try (ResultSet portRs = getFreePort.executeQuery()) {
					// min() without GROUP BY gives one row. A NULL minimum means no used port in
					// range has a free successor: getInt then yields 0, and wasNull makes the
					// method return null.
					if (portRs.next()) {
						port = portRs.getInt(1) + 1;
						if (portRs.wasNull()) {
							return null;
						}
					} else {
						return new Device.Address(WorkerThread.rulesIp, port, true);
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				// Retry pattern used throughout the class: on a lost connection the first pass
				// reconnects with conParams and repeats the loop body once; a second failure, or a
				// failed reconnect, rethrows the exception.
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		return new Device.Address(WorkerThread.rulesIp, port, true);
	}// getFreeIpAndPort()

	/**
	 * Записывает sqlite базу в dump.sql для последующего внесения ее в mysql
	 *
	 * @throws IOException
	 * @throws SQLException
	 */
	@SuppressWarnings("empty-statement")
	public static void dumpSqlite() throws IOException, SQLException {
		// Any old dump is deleted first so the file holds only this run's rows.
		File dump = new File(NIOServer.getAppDir() + "dump.sql");
		if (dump.exists()) {
			dump.delete();
		}
		try (OutputStream os = new FileOutputStream(dump)) {
			try (Statement devicesStat = cn.createStatement()) {
				try (ResultSet devicesRs = devicesStat.executeQuery("SELECT * FROM devices;")) {
					if (devicesRs != null) {
						while (devicesRs.next()) {
							// Each row becomes one INSERT for the MySQL schema. imei is written
							// without quotes, so it enters the statement as a number. Single
							// quotes are stripped from descriptions, other text columns are quoted
							// as they stand, and SQL NULL is kept by checking wasNull after each
							// read.
							String s = "INSERT INTO devices (imei,description,state,ip,type,port,firmware,sim,phone1,phone2,timetable,otap,password,tc65,mode,serveraddress,delivery,revision,interf,hardware) VALUES ("
								+ devicesRs.getString("imei") + ",";

							String text = devicesRs.getString("description");
							if (devicesRs.wasNull()) {
								s += "NULL,";
							} else {
								s += "'" + text.replaceAll("'", "") + "',";
							}

							s += devicesRs.getInt("state") + ",'"
								+ devicesRs.getString("ip") + "',"
								+ devicesRs.getInt("type") + ","
								+ devicesRs.getInt("port") + ","
								+ devicesRs.getInt("firmware") + ","
								+ (devicesRs.getBoolean("sim") ? "TRUE" : "FALSE") + ",";

							text = devicesRs.getString("phone1");
							s += (devicesRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							text = devicesRs.getString("phone2");
							s += (devicesRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							text = devicesRs.getString("timetable");
							s += (devicesRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							text = devicesRs.getString("otap");
							s += (devicesRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							text = devicesRs.getString("password");
							s += (devicesRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							s += (devicesRs.getBoolean("tc65") ? "TRUE" : "FALSE") + ","
								+ (devicesRs.getBoolean("MODE") ? "TRUE" : "FALSE") + ",";

							text = devicesRs.getString("serveraddress");
							s += (devicesRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							s += (devicesRs.getBoolean("delivery") ? "TRUE" : "FALSE") + ",";

							int d = devicesRs.getInt("revision");
							s += (devicesRs.wasNull() ? "NULL" : d) + ",";

							text = devicesRs.getString("interf");
							s += (devicesRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							text = devicesRs.getString("hardware");
							s += (devicesRs.wasNull() ? "NULL)" : "'" + text + "')") + ";";
							// Removing CR and LF inside the statement and ending it with one CR
							// keeps one statement per line; BufferedReader.readLine in
							// loadDbFromDump treats a lone CR as a line end.
							s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
							os.write(s.getBytes("UTF-8"));
						}
					}
				}
			}
			try (Statement devactionsStat = cn.createStatement()) {
				try (ResultSet devactionsRs = devactionsStat.executeQuery("SELECT * FROM devactions;")) {
					if (devactionsRs != null) {
						while (devactionsRs.next()) {
							// Same layout for devactions; here the type column is read as a
							// boolean and written as TRUE or FALSE.
							String s = "INSERT INTO devactions (date,action,imei,description,tc65,type,ip,port,phone1,phone2,timetable,otap) VALUES("
								+ devactionsRs.getLong("date") + ","
								+ devactionsRs.getInt("action") + ","
								+ devactionsRs.getString("imei") + ",";

							String text = devactionsRs.getString("description");
							s += (devactionsRs.wasNull() ? "NULL" : "'" + text.replaceAll("'", "") + "'") + ","
								+ (devactionsRs.getBoolean("tc65") ? "TRUE" : "FALSE") + ","
								+ (devactionsRs.getBoolean("type") ? "TRUE" : "FALSE") + ",'"
								+ devactionsRs.getString("ip") + "',"
								+ devactionsRs.getInt("port") + ",";
							text = devactionsRs.getString("phone1");
							s += (devactionsRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							text = devactionsRs.getString("phone2");
							s += (devactionsRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							text = devactionsRs.getString("timetable");
							s += (devactionsRs.wasNull() ? "NULL" : "'" + text + "'") + ",";

							text = devactionsRs.getString("otap");
							s += (devactionsRs.wasNull() ? "NULL" : "'" + text + "'") + ");";
							s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
							os.write(s.getBytes("UTF-8"));
						}
					}
				}
			}
			try (Statement gprsStat = cn.createStatement()) {
				try (ResultSet gprsRs = gprsStat.executeQuery("SELECT * FROM gprs;")) {
					if (gprsRs != null) {
						while (gprsRs.next()) {
							// signal is back-quoted because SIGNAL is a reserved word in MySQL.
							// Every numeric column goes through wasNull so that missing values
							// stay NULL.
							String s = "INSERT INTO gprs (conndate,`signal`,balance,sim,disdate,traffic,imei,firmware,revision) VALUES (";
							long value = gprsRs.getLong("conndate");
							s += (gprsRs.wasNull() ? "NULL" : value) + ",";

							// value is a long shared by several columns; int results widen into
							// it.
							value = gprsRs.getInt("signal");
							s += (gprsRs.wasNull() ? "NULL" : value) + ",";

							float bal = gprsRs.getFloat("balance");
							s += (gprsRs.wasNull() ? "NULL" : bal) + ","
								+ (gprsRs.getBoolean("sim") ? "TRUE" : "FALSE") + ",";

							value = gprsRs.getLong("disdate");
							s += (gprsRs.wasNull() ? "NULL" : value) + ",";

							value = gprsRs.getInt("traffic");
							s += (gprsRs.wasNull() ? "NULL" : value) + ","
								+ gprsRs.getString("imei") + ",";

							value = gprsRs.getInt("firmware");
							s += (gprsRs.wasNull() ? "NULL" : value) + ",";

							value = gprsRs.getInt("revision");
							s += (gprsRs.wasNull() ? "NULL" : value) + ");";

							s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
							os.write(s.getBytes("UTF-8"));
						}
					}
				}
			}

			// The four report tables share the columns date, imei, description and result, so one
			// loop dumps them all; the table name is back-quoted in the INSERT because SET is a
			// MySQL keyword.
			String tables[] = {"calls", "firm", "set", "sms"};
			for (int i = 0; i < tables.length; i++) {
				try (Statement tableStat = cn.createStatement()) {
					try (ResultSet tableRs = tableStat.executeQuery("SELECT * FROM '" + tables[i] + "';")) {
						if (tableRs != null) {
							while (tableRs.next()) {
								String s = "INSERT INTO `" + tables[i] + "` (date, imei, description, result) VALUES("
									+ tableRs.getLong("date") + ","
									+ tableRs.getString("imei") + ",";

								String descr = tableRs.getString("description");
								s += (tableRs.wasNull() ? "NULL" : "'" + descr.replaceAll("'", "") + "'") + ","
									+ tableRs.getInt("result") + ");";
								s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
								os.write(s.getBytes("UTF-8"));
							}
						}
					}
				}
			}

			try (Statement usersStat = cn.createStatement()) {
				try (ResultSet usersRs = usersStat.executeQuery("SELECT * FROM users;")) {
					if (usersRs != null) {
						while (usersRs.next()) {
							// INSERT IGNORE turns errors such as duplicate keys into warnings, so
							// a user row already present in MySQL does not make loadDbFromDump
							// roll back. The password is copied in its already hashed form.
							String s = "INSERT IGNORE INTO users (name, password, access) VALUES('"
								+ usersRs.getString("name").replaceAll("'", "") + "','"
								+ usersRs.getString("password") + "',"
								+ usersRs.getInt("access") + ");\r";
							os.write(s.getBytes("UTF-8"));
						}
					}
				}
			}
		}
	}//dumpSqlite()

	/**
	 * Пытается восстановить соединение с сервером БД в случае возникновения
	 * ошибки
	 */
	public static boolean reconnect(String[] db) {
		// Needs at least host, port, user and password. The array becomes conParams before
		// connecting, and the old connection is closed first. A failed connect is only printed and
		// reported as false, which makes callers rethrow their original exception.
		if (db != null && db.length >= 4) {
			conParams = db;
			close();
			try {
				connectMySqlDb(db[0], db[1], db[2], db[3]);
				return true;
			} catch (SQLException | IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}// reconnect()

	public static void connectMySqlDb(String host, String port, String user, String password) throws SQLException, IOException {
		// Parameters are saved first so that later retries can reconnect with them.
		conParams = new String[]{host, port, user, password};
		// The first URL names no database, so the schema script can create it. allowMultiQueries
		// lets a single execute carry several semicolon-separated statements, which the migrations
		// below rely on.
		String conn = "jdbc:mysql://" + host + ":" + port + "/"
			+ "?user=" + user + "&password=" + password
			+ "&allowMultiQueries=true";

		cn = DriverManager.getConnection(conn);

		// src/DB/mysqlSchema is read relative to the working directory and must hold one complete
		// statement per line; each line is trimmed and run on its own statement.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("src/DB/mysqlSchema")), "UTF-8"))) {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				try (Statement stat = cn.createStatement()) {
					stat.execute(line.trim());
				}
			}
		}
		cn.close();

		// This second connection points at the irzserver database and is the one the rest of the
		// class uses.
		cn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/irzserver"
			+ "?user=" + user + "&password=" + password
			+ "&allowMultiQueries=true");

		// stt stays open for the life of this connection and is shared with the backfill thread
		// below.
		final Statement stt = cn.createStatement();

		try (Statement answerStmt = cn.createStatement()) {
			// Migrations check INFORMATION_SCHEMA before altering: the commands.answer and
			// commands_list.command columns are switched to varbinary(300) when present, and the
			// group and id columns of commands_list are added when missing, with id becoming the
			// primary key.
			try (ResultSet rs = answerStmt.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands' AND column_name='answer'")) {
				if (rs.next()) {
					answerStmt.executeUpdate("ALTER TABLE `commands` MODIFY `answer` varbinary(300);");
				}
			}
		}

		try (Statement commandsListStmt = cn.createStatement()) {
			try (ResultSet rs = commandsListStmt.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands_list' AND column_name='command'")) {
				if (rs.next()) {
					commandsListStmt.executeUpdate("ALTER TABLE `commands_list` MODIFY `command` varbinary(300);");
				}
			}
		}
		try (Statement groupStmt = cn.createStatement()) {
			try (ResultSet rs = groupStmt.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands_list' AND column_name='group'")) {
				if (!rs.next()) {
					groupStmt.executeUpdate("ALTER TABLE `commands_list` ADD `group` int(11);");
				}
			}
		}

		try (Statement idStmt = cn.createStatement()) {
			try (ResultSet rs = idStmt.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands_list' AND column_name='id'")) {
				if (!rs.next()) {
					idStmt.executeUpdate("ALTER TABLE `commands_list` ADD `id` int(30) NOT NULL AUTO_INCREMENT, ADD PRIMARY KEY (`id`);");
				}
			}
		}

		try {
			// Adding csq only completes when the column is new; a background thread then copies,
			// for each device whose csq is '0', the signal and conndate of its newest gprs row. If
			// this ALTER throws SQLSyntaxErrorException, the exception is swallowed and no thread
			// starts.
			stt.executeUpdate("ALTER TABLE `devices` ADD `csq` varchar(10) DEFAULT 0;");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						try (Statement own = stt.getConnection().createStatement();
								ResultSet rs = own.executeQuery("select * from `devices` where `csq`='0' ORDER BY csq DESC;")) {
							while (rs.next()) {
								String imei = rs.getString("imei");
								try {
									// Newest session by id with a non-empty conndate; its signal
									// becomes csq and its conndate becomes con_time.
									try (PreparedStatement gprsStmt = stt.getConnection().prepareStatement("select * from `gprs` where `imei`=? and `conndate`!='' ORDER BY id DESC LIMIT 1;")) {
										gprsStmt.setString(1, imei);
										try (ResultSet gprsRs = gprsStmt.executeQuery()) {
											if (gprsRs.next()) {
												try (PreparedStatement updStmt = stt.getConnection().prepareStatement("UPDATE `devices` SET `csq`=?, `con_time`=? WHERE `imei`=?;")) {
													updStmt.setString(1, gprsRs.getString("signal"));
													updStmt.setString(2, gprsRs.getString("conndate"));
													updStmt.setString(3, imei);
													updStmt.executeUpdate();
												}
												System.out.println(imei);
											}
										}
									}
								} catch (SQLNonTransientConnectionException ex) {
								}
							}
						}
					} catch (SQLNonTransientConnectionException ex) {
						System.out.println(ex);
					} catch (SQLException ex) {
						Logger.getLogger(DBHelper.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}).start();
		} catch (SQLSyntaxErrorException ex) {
		}

		try {
			// con_time holds the last connection time; isAuthenticated writes it as epoch
			// milliseconds in text form.
			stt.executeUpdate("ALTER TABLE `devices` ADD `con_time` TEXT;");

		} catch (SQLSyntaxErrorException ex) {

		}
		try {

			// The csq table receives one row per AddCSQT call.
			stt.executeUpdate("CREATE TABLE IF NOT EXISTS `csq` (`id` int(30) NOT NULL AUTO_INCREMENT, `csq` varchar(300) NOT NULL, `imei` varchar(300) NOT NULL, `date` varchar(300) NOT NULL, PRIMARY KEY (`id`));");
		} catch (SQLSyntaxErrorException ex) {
			NIOServer.LOG(ex.toString());
		}

		//проверка на наличие колонки devtype
		try (Statement devtypeStmt = cn.createStatement()) {
			try (ResultSet rs = devtypeStmt.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='devices' AND column_name='devtype'")) {
				if (!rs.next()) {
					// Two statements in one call depend on allowMultiQueries.
					devtypeStmt.executeUpdate("ALTER TABLE `devices` ADD `devtype` CHAR(30); ALTER TABLE `devactions` ADD `devtype` CHAR(30);");
				}
			}
		}
		//проверка на наличие колонки с encapsulation version 
		try (Statement encapsStmt = cn.createStatement()) {
			try (ResultSet rs = encapsStmt.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands' AND column_name='encapsulation'")) {
				if (!rs.next()) {
					// Rows already in commands get encapsulation '1.0' when the column is created;
					// getNewCommands passes this value on to RemoteDevCommand.
					encapsStmt.executeUpdate("ALTER TABLE `commands` ADD `encapsulation` CHAR(10); UPDATE `commands` SET `encapsulation` = '1.0';");
				}
			}
		}
		// From here on, the shared prepared statements are bound to the new connection.
		authPrep = cn.prepareStatement("update devices set state=?, firmware=?, sim=?, timetable=?, tc65=?, mode=?, serveraddress=?, revision=?, interf=?, hardware=?, encapsulation=?, devtype = ? where (imei=? AND password=?);");
		isAuthPrep = cn.prepareStatement("SELECT ip, port, type FROM devices WHERE imei=? AND password=?;");
		setState = cn.prepareStatement("update devices set state=? where imei=?;");
		addDevice = cn.prepareStatement("insert into devices (imei, Description, port, state, ip, type, firmware, sim, phone1, phone2, timetable, otap, password, tc65, delivery, devtype, callback) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		getDevice = cn.prepareStatement("select * from devices where imei=?;");
		getDeviceByAddress = cn.prepareStatement("SELECT * FROM devices WHERE ip=? and type=? and port=?;");
		getDevices = cn.prepareStatement("select * from devices;");
		getPortAndIp = cn.prepareStatement("select type, ip, port from devices where imei=?;");
		updCommandSent = cn.prepareStatement("UPDATE commands SET com_date = ?, attempts = attempts+1 WHERE id = ?");
		// maxRemAttempts is built into the SQL text at prepare time, so a change to it takes
		// effect only after the next connect.
		getNewCommands = cn.prepareStatement("SELECT * FROM commands WHERE id > ? AND NOT command is NULL AND answer is NULL AND attempts < " + NIOServer.maxRemAttempts + ";");
		updCommandAns = cn.prepareStatement("UPDATE commands SET answer = ?, error = ?, ans_date = ? WHERE id = ?;");
		// Updates only the newest row (highest id) for that command_id and IMEI; ORDER BY with
		// LIMIT in an UPDATE is MySQL syntax.
		updCommandAns2 = cn.prepareStatement("UPDATE commands SET answer = ?, error = ?, ans_date = ? WHERE command_id = ? and imei = ? ORDER BY id DESC LIMIT 1;");
		// INSERT ... SELECT copies the device's current encapsulation; when no device has that
		// IMEI, no row is inserted.
		insDeviceAns = cn.prepareStatement("INSERT INTO commands (imei, command_id, answer, ans_date, error, encapsulation) SELECT ?, ?, ?, ?, ?, encapsulation FROM devices WHERE devices.imei = ?;");
		insCommandSms = cn.prepareStatement("insert into commands (imei, command_id, answer, ans_date, error, command) values (?, ?, ?, ?, ?, ?);");
		checkUser = cn.prepareStatement("select * from users where name=? AND password=? LIMIT 1;");
		getUserAccess = cn.prepareStatement("select access from users where name=?;");
		addGprsConnectEntry = cn.prepareStatement("insert into gprs (conndate, imei, `signal`, sim, balance, firmware, revision) values (?, ?, ?, ?, ?, ?, ?);");
		// MySQL rejects a subquery that reads the table being updated, so the max(id) lookup goes
		// through the derived table mcd. Only the newest gprs row of the IMEI is closed, and only
		// if its disdate is still null.
		addGprsDisconnectEntry = cn.prepareStatement("UPDATE gprs SET gprs.traffic=?, gprs.disdate=? WHERE gprs.imei=? and gprs.disdate is null and id = (SELECT max(id) FROM (SELECT id FROM gprs where imei=?) AS mcd)");
		editDevAddress = cn.prepareStatement("UPDATE devices SET ip=?, port=? WHERE imei=?;");
		// See getFreeIpAndPort for how this query picks a port.
		getFreePort = cn.prepareStatement("select min(`port`) from irzserver.devices where `port` + 1 not in (select `port` from irzserver.devices where ip = ?) and `port` between ? and ? and ip = ?;");
		firstIpPortExist = cn.prepareStatement("SELECT count(*) FROM irzserver.devices where ip = ? AND port = ?;");

	}// connectMySqlDb()

	/**
	 * Подключается к базе SQLite.
	 *
	 * @return true, если в базе нет таблицы devactions, иначе false.
	 * @throws SQLException При каких-либо ошибках БД.
	 * @throws ClassNotFoundException Если драйвер SQLite не найден.
	 */
	public static boolean connectSQLite() throws SQLException, ClassNotFoundException {
		// Loads the SQLite driver and opens the ChannelServer file in the application directory.
		// The shared prepared statements are not set up here; dumpSqlite prepares its own.
		Class.forName("org.sqlite.JDBC");
		cn = DriverManager.getConnection("jdbc:sqlite:" + NIOServer.getAppDir() + "ChannelServer");
		try (Statement stat = cn.createStatement()) {
			// true means the devactions table is missing.
			try (ResultSet rs = stat.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='devactions';")) {
				return rs.getInt(1) == 0;
			}
		}
	}// connectSQLite()

	/**
	 * Изменяет адрес(интерфейс, ip, port) в базе по IMEI.
	 *
	 * @param imei IMEI прибора
	 * @param newAdress новый адрес
	 */
	public static void updDevAdress(String imei, Device.Address newAdress) throws SQLException {
		// Writes type from isIp together with ip and port; LIMIT 1 caps the update at one row.
		for (int i = 0; i < 2; i++) {
			try {
				try (PreparedStatement prep = cn.prepareStatement("UPDATE devices SET type=?, ip=?, port=? WHERE imei=? LIMIT 1;")) {
					prep.setBoolean(1, newAdress.isIp);
					prep.setString(2, newAdress.ip);
					prep.setInt(3, newAdress.port);
					prep.setString(4, imei);
					prep.executeUpdate();
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// updDevAdress()

	/**
	 * Получает список адресов COM и IP настроенных на callback.
	 *
	 * @return
	 * @throws java.sql.SQLException
	 */
	public static List<Device.Address> getCallbackOn() throws SQLException {
		// Collects the address of every device with callback = 1; the list is empty when there are
		// none.
		List<Device.Address> callbackOn = new LinkedList<>();
		for (int i = 0; i < 2; i++) {
			try {
				try (PreparedStatement prep = cn.prepareStatement("SELECT ip, port, type FROM devices WHERE callback = 1;")) {
					try (ResultSet rs = prep.executeQuery()) {
						while (rs.next()) {
							Device.Address da = new Device.Address(rs.getString("ip"), rs.getInt("port"), rs.getBoolean("type"));
							callbackOn.add(da);
						}
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		return callbackOn;
	}// getCallbackOn()

	/**
	 * Создает в специальных таблицах записи о добавлении или удалении прибора
	 * для создания соответсвующей истории
	 *
	 * @param action 0 - add, 1 - delete, 2 - edit
	 * @param device
	 * @throws SQLException
	 */
	public static void addDeviceReportEntry(int action, Device device) throws SQLException {
		// A null device writes nothing. Each entry gets the current time in milliseconds and a
		// snapshot of the device's fields.
		if (device == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			try {
				try (PreparedStatement prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
					prep.setLong(1, System.currentTimeMillis());
					prep.setInt(2, action);
					prep.setString(3, device.getImei());
					prep.setString(4, device.getDescription());
					prep.setBoolean(5, device.isTC65());
					prep.setBoolean(6, device.isIp());
					prep.setString(7, device.getIP());
					prep.setInt(8, device.getPort());
					prep.setString(9, device.getPhone1());
					prep.setString(10, device.getPhone2());
					prep.setString(11, device.getTimetable());
					prep.setString(12, device.getOTAP());
					prep.setString(13, device.getDevType());
					prep.executeUpdate();
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// addDeviceReportEntry()

	/**
	 * Создает в таблице devactions две записи о редактировании прибора
	 * (старое и новое состояние) для создания соответсвующей истории.
	 *
	 * @param newDev
	 * @param oldDev
	 * @throws SQLException
	 */
	public static void editDeviceReportEntry(Device newDev, Device oldDev) throws SQLException {

		// Nothing is logged when isEqual reports no change. Both rows share one timestamp and the
		// EDIT action, old state first, then new; importAddDeleteReportToDB rebuilds the same
		// pairing when a log line has an empty date. This method makes no reconnect attempt.
		if (newDev.isEqual(oldDev)) {
			return;
		}
		final long now = System.currentTimeMillis();

		try (PreparedStatement reportPrep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
			for (Device device : new Device[]{oldDev, newDev}) {
				reportPrep.setLong(1, now);
				reportPrep.setInt(2, Report.EDIT);
				reportPrep.setString(3, device.getImei());
				reportPrep.setString(4, device.getDescription());
				reportPrep.setBoolean(5, device.isTC65());
				reportPrep.setBoolean(6, device.isIp());
				reportPrep.setString(7, device.getIP());
				reportPrep.setInt(8, device.getPort());
				reportPrep.setString(9, device.getPhone1());
				reportPrep.setString(10, device.getPhone2());
				reportPrep.setString(11, device.getTimetable());
				reportPrep.setString(12, device.getOTAP());
				reportPrep.setString(13, device.getDevType());
				reportPrep.executeUpdate();
			}
		}
	}// editDeviceReportEntry()

	/**
	 * Получает из базы сервера на новые команды, которые надо отправить.
	 *
	 * @return HashMap, каждая запись которого содержит IMEI прибора и соответ-
	 * свующий объект RemoteDevCommand
	 * @throws SQLException
	 */
	public static HashMap<String, RemoteDevCommand> getNewCommands() throws SQLException {
		// Reads only commands with an id above lastSelectedCommandId, a non-null command, no
		// answer, and fewer attempts than maxRemAttempts.
		HashMap<String, RemoteDevCommand> res = new HashMap<>();
		for (int i = 0; i < 2; i++) {
			try {
				getNewCommands.setLong(1, lastSelectedCommandId);
				ResultSet rs = getNewCommands.executeQuery();
				while (rs.next()) {
					// The map is keyed by IMEI, so when one IMEI has several new commands only the
					// last row read stays in the map. lastSelectedCommandId still moves past all
					// of them.
					res.put(rs.getString("imei"), new RemoteDevCommand(rs.getBytes("command"), rs.getInt("attempts"), rs.getBoolean("interrupt"), rs.getLong("queued"), rs.getLong("id"), rs.getString("encapsulation")));
					lastSelectedCommandId = rs.getLong("id");
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		return res;
	}// getNewCommands()

	/**
	 * Увеличивает счетчик отправок конкретной команды с id.
	 *
	 * @param id Идентификационный номер команды.
	 * @throws SQLException
	 */
	public static void updCommandSent(long id) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Stamps com_date with the current time and counts one more attempt; once attempts
				// reaches maxRemAttempts, the filter in getNewCommands excludes the command.
				updCommandSent.setLong(1, System.currentTimeMillis());
				updCommandSent.setLong(2, id);
				updCommandSent.executeUpdate();
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
	}// updCommandSent()

	/**
	 * Приписывает к существующей записи принятую команду.
	 *
	 * @param id Идентификатор команды в базе.
	 * @param answer Ответ от устройства на команду.
	 * @param error Был ли получен ответ или нет - определяется по ошибке
	 * @param ans_date Дата получения ответа.
	 * @throws SQLException
	 */
	public static void updCommandAns(long id, byte[] answer, boolean error, long ans_date) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				System.out.println("ANS 1 " + Arrays.toString(answer));
				// When id is 16 and the first answer byte is negative, the byte is read as
				// unsigned and lowered by 100, then stored as text through updCommandAns2 with
				// command_id 64, e.g. byte -56 gives 200 - 100 = 100. The id string goes into the
				// IMEI position. The normal update below runs in every case.
				if (id == 16 && answer[0] < 0) {
					updCommandAns2(Long.toString(id), Integer.toString(Integer.parseInt(Byte.toString(answer[0])) + 256 - 100), 64, error, ans_date);
				}
				// The raw bytes go into the varbinary answer column; error and ans_date record how
				// and when the reply came.
				updCommandAns.setBytes(1, answer);
				updCommandAns.setBoolean(2, error);
				updCommandAns.setLong(3, ans_date);
				System.out.println("ANS 1 " + Arrays.toString(answer));
				updCommandAns.setLong(4, id);
				updCommandAns.executeUpdate();
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
	}// updCommandAns()

	public static void updCommandAns2(String id, String answer, int command_id, boolean error, long ans_date) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Here the answer is stored as text; the row updated is the newest one whose
				// command_id matches and whose imei column equals the id argument.
				updCommandAns2.setString(1, answer);
				System.out.println("ANS 2" + answer);
				updCommandAns2.setBoolean(2, error);
				updCommandAns2.setLong(3, ans_date);
				updCommandAns2.setInt(4, command_id);
				updCommandAns2.setString(5, id);
				updCommandAns2.executeUpdate();
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
	}// updCommandAns2()

	/**
	 * Приписывает ответ на пришедшую СМС команду.
	 *
	 * @param answer Ответ от устройства.
	 * @param command_id Идентификатор команды
	 * @param imei IMEI устройства.
	 * @param command Текст самой команды.
	 * @param error Была ошибка или нет.
	 * @param ans_date Дата ответа.
	 * @throws SQLException
	 */
	public static void insCommandSms(String imei, String answer, int command_id, String command, boolean error, long ans_date) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Inserts a finished row at once, with command text and answer together; with a
				// non-null answer, getNewCommands never selects it.
				insCommandSms.setString(1, imei);
				insCommandSms.setInt(2, command_id);
				insCommandSms.setString(3, answer);
				insCommandSms.setLong(4, ans_date);
				insCommandSms.setBoolean(5, error);
				insCommandSms.setString(6, command);
				insCommandSms.executeUpdate();
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
	}// insCommandSms()

	/**
	 * Добавляет запись о команде и соответствующем ей ответе от устройства.
	 *
	 * @param imei
	 * @param commandId
	 * @param answer
	 * @param ans_date
	 * @param error
	 * @throws SQLException
	 */
	public static void insDeviceAns(String imei, int commandId, byte[] answer, long ans_date, boolean error) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// The IMEI fills both the inserted imei column and the devices lookup that
				// supplies encapsulation.
				insDeviceAns.setString(1, imei);
				insDeviceAns.setInt(2, commandId);
				insDeviceAns.setBytes(3, answer);
				System.out.println(answer.toString());
				System.out.println(Arrays.toString(answer));
				insDeviceAns.setLong(4, ans_date);
				insDeviceAns.setBoolean(5, error);
				insDeviceAns.setString(6, imei);
				insDeviceAns.executeUpdate();
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
	}// insDeviceAns()

	/**
	 * Добавляет запись о команде и соответствующем ей ответе от устройства,
	 * выполняя затем INSERT через executeBatch
	 *
	 * @param imei
	 * @param id
	 * @param answer
	 * @param ans_date
	 * @param error
	 * @throws SQLException
	 */
	public static void insDeviceAnsBatch(String imei, int id, byte[] answer, long ans_date, boolean error) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Only queues the row; nothing reaches the database until insDeviceAnsBatchCommit
				// runs executeBatch on the same statement object.
				insDeviceAns.setString(1, imei);
				insDeviceAns.setInt(2, id);
				insDeviceAns.setBytes(3, answer);
				insDeviceAns.setLong(4, ans_date);
				insDeviceAns.setBoolean(5, error);
				insDeviceAns.setString(6, imei);
				insDeviceAns.addBatch();
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
	}// insDeviceAnsBatch()

	public static void insCommandSmsBatchCommit() throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Runs whatever batch is queued on insCommandSms.
				insCommandSms.executeBatch();
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
	}// insCommandSmsBatchCommit()

	public static void insDeviceAnsBatchCommit() throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Sends all rows queued by insDeviceAnsBatch; after a reconnect the statement is
				// new and its batch starts empty.
				insDeviceAns.executeBatch();
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
	}// insDeviceAnsBatchCommit()

	/**
	 * Проверяет, принадлежит ли данное устройство к пререченю IMEI, путем поис-
	 * ка их в БД.
	 *
	 * @param imei IMEI устройства.
	 * @param pass пароль устройства.
	 * @return Объект Device.Address, содержащий полученные из БД адрес и порт, или
	 * null, если устройства с таким Imei нет
	 * @throws java.sql.SQLException
	 */
	public static Device.Address isAuthenticated(String imei, String pass) throws SQLException {
		for (int i = 0; i < 2; i++) {
			// Parameters are set inside the loop so that after a reconnect they are bound again on
			// the newly prepared statement.
			isAuthPrep.setString(1, imei);
			isAuthPrep.setString(2, pass);
			try {
				try (ResultSet rs = isAuthPrep.executeQuery()) {
					if (rs.next()) {
						// A match stamps con_time with the current epoch milliseconds as text
						// before the device's ip, port and type are returned.
						try (PreparedStatement conTimeStmt = cn.prepareStatement("UPDATE `devices` SET `con_time`=? WHERE `imei`=?")) {
							conTimeStmt.setString(1, String.valueOf(System.currentTimeMillis()));
							conTimeStmt.setString(2, imei);
							conTimeStmt.executeUpdate();
						}
						return new Device.Address(rs.getString(1), rs.getInt(2), rs.getBoolean(3));
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
		return null;
	}//isAuthenticated()

	public static void addEventMessage(String mes, org.apache.log4j.Level level) {
		// Writes to the Windows event log under this source name. The appender list is rebuilt on
		// every call, so this logger only ever has this one appender.
		org.apache.log4j.Logger myLogger = org.apache.log4j.Logger.getLogger("iRZ Collector server");
		PatternLayout myLayout = new PatternLayout("%m%n");
		NTEventLogAppender eventLogAppender = new NTEventLogAppender("iRZ Collector server", myLayout);
		myLogger.removeAllAppenders();
		myLogger.addAppender(eventLogAppender);
		// The message is always logged at ERROR priority and level only sets the threshold, so a
		// level above ERROR, such as FATAL, suppresses it.
		myLogger.setLevel(level);
		myLogger.error(mes);
	}//addEventMessage()

	/**
	 * Вносит обновления в БД, изменяя состояние устройства.
	 *
	 * @param imei imei устройства.
	 * @param state состояние устройства, которое необходимо изменить.
	 * @param firmware Версия прошивки
	 * @param sim Наличие TC65
	 * @param timetable таймтейбл устройства
	 * @param tc65 наличие TC65
	 * @param server серверное устройство
	 * @param serveraddress адрес серевра
	 * @param revision ревизия OTAP(которую используем в настройках сервера)
	 * @param interf интерфейс
	 * @param hardware хардвер (ревизия устройства)
	 * @param encProt
	 * @param devType
	 * @return
	 * @throws java.sql.SQLException
	 */
	public static Device.Address doAuthentification(String imei, String password, int state, Integer firmware, Boolean sim, String timetable, boolean tc65, boolean server, String serveraddress, Integer revision, String interf, String hardware, String encProt, String devType) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// firmware, sim and revision are unboxed, so none of them may be null. The sim
				// column receives the negation of sim, and server fills the mode column.
				authPrep.setInt(1, state);
				authPrep.setInt(2, firmware);
				authPrep.setBoolean(3, !sim);
				authPrep.setString(4, timetable);
				authPrep.setBoolean(5, tc65);
				authPrep.setBoolean(6, server);

				authPrep.setString(7, serveraddress);
				authPrep.setInt(8, revision);
				authPrep.setString(9, interf);
				authPrep.setString(10, hardware);

				authPrep.setString(11, encProt);
				authPrep.setString(12, devType);
				authPrep.setString(13, imei);
				authPrep.setString(14, password);
				// The UPDATE matches only when both IMEI and password fit, so a wrong password
				// updates nothing and yields null; a match returns the address now stored for the
				// IMEI.
				if (authPrep.executeUpdate() > 0) {
					return getPortAndIP(imei);
				} else {
					return null;
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0) {
					if (reconnect(conParams)) {
						continue;
					}
				}
				throw ex;
			}

		}
		return null;
	}// doAuthentification()

	/**
	 * Вносит изменения в состояние устройство в БД.
	 *
	 * @param imei imei устройства
	 * @param state состояние для установки
	 * @throws java.sql.SQLException
	 */
	public static void setState(String imei, int state) throws SQLException {
                // The loop bound is 3, but only the first pass may reconnect and continue, so
                // there are at most two attempts.
                for (int i = 0; i < 3; i++) {
                    try {
                        try (PreparedStatement SetStatus = cn.prepareStatement("UPDATE `devices` SET `state`=? WHERE `imei`=?;")) {
                            SetStatus.setInt(1, state);
                            SetStatus.setString(2, imei);
                            // rowsAffected is 0 when no device has the IMEI; that case is not
                            // treated as an error.
                            int rowsAffected = SetStatus.executeUpdate();
                            if (rowsAffected > 0){
                                System.out.println("Сменился статус");
                            }
                        }
			break;
                    } catch (SQLNonTransientConnectionException ex) {
                        System.out.println("ОШИБКА");
			if (i == 0){
                            if (reconnect(conParams)){
                                continue;
                            }
                        }
			throw ex;
                    }
		
                }
        }// setState()

	/**
	 * Проверяет, внесено ли устройство в список устройств. Метод принимает
	 * строкое значение IMEI и делает подстановку в prepared statement
	 * getDevice.
	 *
	 * @param imei Номер искомого устройства.
	 * @return Объект класса Device, соответствующий полученным из БД результатам
	 * запроса
	 * @throws java.sql.SQLException при каких-либо ошибках БД
	 */
	public static Device getDevice(String imei) throws SQLException {
		Device device = null;
		for (int i = 0; i < 2; i++) {
			// The parameter is set inside the loop so that a retry binds it on the re-prepared
			// statement.
			getDevice.setString(1, imei);
			try {
				try (ResultSet rs = getDevice.executeQuery()) {
					if (rs != null && rs.next()) {
						// Null phone2 and otap become empty strings; other nullable columns are
						// passed through as read.
						String phone2 = "";
						if (rs.getString("phone2") != null) {
							phone2 = rs.getString("phone2");
						}
						// Column values go to Device in its constructor's order;
						// getBoolean("type") is true for IP devices, matching how updDevAdress
						// writes isIp.
						device = new Device(
							rs.getString("imei"),
							rs.getString("ip"),
							rs.getString("description"),
							rs.getInt("state"),
							rs.getInt("port"),
							rs.getBoolean("type"),
							rs.getInt("firmware"),
							rs.getBoolean("sim"),
							rs.getString("phone1"),
							phone2,
							rs.getString("otap") == null ? "" : rs.getString("otap"),
							rs.getString("timetable"),
							rs.getString("password"),
							rs.getBoolean("tc65"),
							rs.getBoolean("mode"),
							rs.getString("serveraddress"),
							rs.getBoolean("delivery"),
							rs.getInt("revision"),
							rs.getString("interf"),
							rs.getString("hardware"),
							rs.getString("encapsulation"),
							rs.getString("devtype"),
							rs.getBoolean("callback"));
					}
				}
				return device;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 1) {
					throw ex;
				}
				// Unlike most methods here, the loop continues even when reconnect fails, so the
				// second pass runs on whatever connection is left and rethrows if it fails again.
				reconnect(conParams);
			}
		}
		return device;
	}//getDevice()

	/**
	 * Получает устройство из базы по IP интерфейса и номеру порта.
	 *
	 * @param address
	 * @return
	 * @throws SQLException
	 */
	public static Device getDevice(Device.Address address) throws SQLException {
		Device device = null;
		for (int i = 0; i < 2; i++) {
			// A device matches only when ip, type (true for IP) and port all agree; the first row
			// read is returned, or null when none matches.
			getDeviceByAddress.setString(1, address.ip);
			getDeviceByAddress.setBoolean(2, address.isIp);
			getDeviceByAddress.setInt(3, address.port);
			try {
				try (ResultSet rs = getDeviceByAddress.executeQuery()) {
					if (rs != null && rs.next()) {
						String phone2 = "";
						if (rs.getString("phone2") != null) {
							phone2 = rs.getString("phone2");
						}
						device = new Device(
							rs.getString("imei"),
							rs.getString("ip"),
							rs.getString("description"),
							rs.getInt("state"),
							rs.getInt("port"),
							rs.getBoolean("type"),
							rs.getInt("firmware"),
							rs.getBoolean("sim"),
							rs.getString("phone1"),
							phone2,
							rs.getString("otap") == null ? "" : rs.getString("otap"),
							rs.getString("timetable"),
							rs.getString("password"),
							rs.getBoolean("tc65"),
							rs.getBoolean("mode"),
							rs.getString("serveraddress"),
							rs.getBoolean("delivery"),
							rs.getInt("revision"),
							rs.getString("interf"),
							rs.getString("hardware"),
							rs.getString("encapsulation"),
							rs.getString("devtype"),
							rs.getBoolean("callback"));
					}
				}
				return device;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 1) {
					throw ex;
				}
				reconnect(conParams);
			}
		}
		return device;
	}// getDevice()

	/**
	 * Получает из БД значение флага Delivery.
	 *
	 * @param imei Номер искомого устройства.
	 * @return true, если flag Delivery равен true, иначе false
	 * @throws java.sql.SQLException при каких-либо ошибках БД(возможно и с обрушением базы)
	 */
	public static boolean isDevDeliver(String imei) throws SQLException {
		// Returns false when no device has the IMEI.
		boolean deliver = false;
		for (int i = 0; i < 2; i++) {
			try {
				try (PreparedStatement stat = cn.prepareStatement("select delivery from devices where imei=?;")) {
					stat.setString(1, imei);
					try (ResultSet rs = stat.executeQuery()) {
						if (rs != null && rs.next()) {
							deliver = rs.getBoolean("delivery");
						}
						return deliver;
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
		return deliver;
	}// isDevDeliver()

	/**
	 * Получает из базы данные устройства, которому соответствует телефон.
	 *
	 * @param phone Номер телефона устройства
	 * @return Устройство, найденное в БД по телефону
	 * @throws java.sql.SQLException при каких - либо ошибках БД(возможно и с обрушением базы)
	 */
	public static Device getDeviceByPhone(String phone) throws SQLException {
		Device device = null;
		for (int i = 0; i < 2; i++) {
			try {
				// A phone may match phone1 or phone2 of several devices; only the first row read
				// is returned, and null when none matches.
				try (PreparedStatement stat = cn.prepareStatement("select * from devices where phone1=? OR phone2=?;")) {
					stat.setString(1, phone);
					stat.setString(2, phone);
					try (ResultSet rs = stat.executeQuery()) {
						if (rs.next()) {
							String phone2 = "";
							if (rs.getString("phone2") != null) {
								phone2 = rs.getString("phone2");
							}
							device = new Device(
								rs.getString("imei"),
								rs.getString("ip"),
								rs.getString("description"),
								rs.getInt("state"),
								rs.getInt("port"),
								rs.getBoolean("type"),
								rs.getInt("firmware"),
								rs.getBoolean("sim"),
								rs.getString("phone1"),
								phone2,
								rs.getString("otap") == null ? "" : rs.getString("otap"),
								rs.getString("timetable"),
								rs.getString("password"),
								rs.getBoolean("tc65"),
								rs.getBoolean("mode"),
								rs.getString("serveraddress"),
								rs.getBoolean("delivery"),
								rs.getInt("revision"),
								rs.getString("interf"),
								rs.getString("hardware"),
								rs.getString("encapsulation"),
								rs.getString("devtype"),
								rs.getBoolean("callback"));
						}
						return device;
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
		return device;
	}// getDeviceByPhone()

	/**
	 * Получает из базы список IP и номеров портов.
	 *
	 * @return список IP/port устройств
	 * @throws java.sql.SQLException при каких-либо ошибках БД
	 */
	public static Device.AddressImei[] getPortsAndIPs() throws SQLException {
		ArrayList<Device.AddressImei> adresses = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			try {
				try (Statement stat = cn.createStatement()) {
					try (ResultSet rs = stat.executeQuery("select type, ip, port, imei from devices;")) {
						while (rs.next()) {
							// The column order is type, ip, port, imei, so indexes 2, 3 and 1 feed
							// Address(ip, port, isIp).
							adresses.add(new Device.AddressImei(new Device.Address(rs.getString(2), rs.getInt(3), rs.getBoolean(1)), rs.getString(4)));
						}
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		Device.AddressImei[] res = new Device.AddressImei[adresses.size()];
		adresses.toArray(res);
		return res;
	}// getPortsAndIPs()

	/**
	 * Получает из базы список используемых портов из таблицы портов.
	 *
	 * @return список портов
	 * @throws java.sql.SQLException при каких-либо ошибках БД
	 */
	public static Integer[] getBusyComs() throws SQLException {
		ArrayList<Integer> ports = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			try {
				try (Statement stat = cn.createStatement()) {
					// COM devices (type 0) with a non-empty ip are read as pairs of integers, so
					// their ip column must hold a number. The result is flat: ip and port of the
					// first device, then of the next; e.g. rows (3, 9600) and (5, 115200) give [3,
					// 9600, 5, 115200].
					try (ResultSet rs = stat.executeQuery("select ip, port from devices where type=0 AND ip IS NOT null AND ip != '';")) {
						while (rs.next()) {
							ports.add(rs.getInt(1));
							ports.add(rs.getInt(2));
						}
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		Integer[] res = new Integer[ports.size()];
		ports.toArray(res);
		return res;
	}// getBusyComs()

	/**
	 * Получает из базы IP и номер порта соответствующие устройству
	 *
	 * @param imei Номер искомого устройства
	 * @return экземпляр класса Address устройства
	 * @throws java.sql.SQLException
	 */
	public static Device.Address getPortAndIP(String imei) throws SQLException {
		Device.Address address = null;
		for (int i = 0; i < 2; i++) {
			// Returns null when the IMEI is unknown; type, ip and port map to Address(ip, port,
			// isIp).
			getPortAndIp.setString(1, imei);
			try {
				try (ResultSet rs = getPortAndIp.executeQuery()) {
					if (rs.next()) {
						address = new Device.Address(rs.getString(2), rs.getInt(3), rs.getBoolean(1));
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		return address;
	}// getPortAndIP()

	/**
	 * Добавляет указанное устройство в БД.
	 *
	 * @param newDevice устройство, которое необходимо добавить.
	 * @throws java.sql.SQLException при каких-либо ошибках бд
	 */
	public static boolean addDevice(Device newDevice) throws SQLException {
		// A COM device starts its serial worker; an IP device gets an address picked for it when
		// none is given.
		if (!newDevice.isIp()) {
			WorkerThread.startAppCOMThread(newDevice, null);
		} else {
			// A null, empty or "0" IP means a free address must be picked. Without rulesIp, or
			// when the range is full, the device is rejected with false after an event-log
			// message.
			if (newDevice.getIP() == null || newDevice.getIP().isEmpty() || newDevice.getIP().equals("0")) {
				Device.Address da = null;
				if (WorkerThread.rulesIp != null) {
					da = getFreeIpAndPort();
				}
				if (da == null) {
					DBHelper.addEventMessage(DBHelper.language[36], org.apache.log4j.Level.ERROR); //Unable to get free ip
					return false;
				}
				newDevice.setIP(da.ip);
				newDevice.setPort(da.port);
			}
			try {
				// The listening socket is opened before the row is written; an IOException here is
				// ignored and the row is still stored.
				NIOAppServer.addServerSocket(new Device.Address(newDevice.getIP(), newDevice.getPort(), true));
			} catch (IOException ex) {
			}
		}
		// An existing IMEI only gets its ip and port updated; both branches log an ADD report
		// entry.
		Device oldDev = getDevice(newDevice.getImei());
		for (int i = 0; i < 2; i++) {
			try {
				if (oldDev == null) {
					addDevice.setString(1, newDevice.getImei());
					addDevice.setString(2, newDevice.getDescription());
					// Parameter indexes follow the column list, not the call order: 3 is port, 4
					// is state, 5 is ip. Port and firmware are bound as strings.
					addDevice.setString(3, newDevice.getPort().toString());
					addDevice.setString(5, newDevice.getIP());
					addDevice.setInt(4, newDevice.getStatus());
					addDevice.setBoolean(6, newDevice.isIp());
					addDevice.setString(7, newDevice.getFirmware().toString());
					// New devices always store sim as true.
					addDevice.setBoolean(8, true);
					addDevice.setString(9, newDevice.getPhone1());
					addDevice.setString(10, newDevice.getPhone2());
					addDevice.setString(11, newDevice.getTimetable());
					// getOTAP and getPassword must not return null. A blank OTAP is stored as
					// NULL, and an empty password becomes defaultPass.
					addDevice.setString(12, newDevice.getOTAP().trim().isEmpty() ? null : newDevice.getOTAP());
					addDevice.setString(13, newDevice.getPassword().isEmpty() ? defaultPass : newDevice.getPassword());
					addDevice.setBoolean(14, newDevice.isTC65());
					addDevice.setBoolean(15, newDevice.getDelivery());
					addDevice.setString(16, newDevice.getDevType() == null ? "" : newDevice.getDevType());
					addDevice.setBoolean(17, newDevice.getCallback());
					addDevice.executeUpdate();

					addDeviceReportEntry(Report.ADD, newDevice);
				} else {
					editDevAddress.setString(1, newDevice.getIP());
					editDevAddress.setInt(2, newDevice.getPort());
					editDevAddress.setString(3, newDevice.getImei());
					editDevAddress.executeUpdate();

					addDeviceReportEntry(Report.ADD, newDevice);
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		return true;
	}// addDevice()

	/**
	 * Записывает полученную информацию о соединении в базу. Как минимум время,
	 * когда произошло соединение и изначальный уровень сигнала.
	 *
	 * @param imei IMEI устройства
	 * @param signal Значение уровня сигнала на момент установки соединения.
	 * @param sim false, если нет и true, если есть.
	 * @param balance Значение баланса.
	 * @param firm Версия прошивки.
	 * @param revision Версия ревизии
	 * @param connTime
	 * @throws SQLException
	 */
	public static void addGPRSConnectionEntry(String imei, Integer signal, boolean sim, String balance, Integer firm, Integer revision, long connTime) throws SQLException {
		// -1 marks "no value" for b, so text that is not a number, and the number -1 itself, are
		// both stored as NULL. E.g. "12.5" stores 12.5, while "n/a" stores NULL.
		float b = -1;
		try {
			b = Float.parseFloat(balance);
		} catch (NumberFormatException ex) {
		}
		for (int i = 0; i < 2; i++) {
			try {
				addGprsConnectEntry.setLong(1, connTime);
				addGprsConnectEntry.setString(2, imei);
				// signal, firm and revision are unboxed and must not be null.
				addGprsConnectEntry.setInt(3, signal);
				addGprsConnectEntry.setBoolean(4, sim);
				if (b == -1) {
					addGprsConnectEntry.setNull(5, java.sql.Types.FLOAT);
				} else {
					addGprsConnectEntry.setFloat(5, b);
				}
				addGprsConnectEntry.setInt(6, firm);
				addGprsConnectEntry.setInt(7, revision);
				addGprsConnectEntry.execute();
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// addGPRSConnectionEntry()

	/**
	 * Записывает данные о закрытии соединения и объеме использованного трафика
	 * в Базу Данных.
	 *
	 * @param imei imei
	 * @param trafic трафик
	 * @param disdate время закрытия соединения
	 * @param batch вносить ли в базу через batch
	 * @throws SQLException
	 */
	public static void addGPRSDisconnectionEntry(String imei, Integer trafic, long disdate, boolean batch) throws SQLException {
		// A null traffic value writes nothing; this also skips channels that have no traffic entry
		// in flushGPRSStats.
		if (trafic == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			try {
				addGprsDisconnectEntry.setInt(1, trafic);
				addGprsDisconnectEntry.setLong(2, disdate);
				addGprsDisconnectEntry.setString(3, imei);
				addGprsDisconnectEntry.setString(4, imei);
				// In batch mode the update is only queued, and executeBatchDisconnect sends it.
				if (!batch) {
					addGprsDisconnectEntry.executeUpdate();
				} else {
					addGprsDisconnectEntry.addBatch();
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// addGPRSDisconnectionEntry()

	public static void executeBatchDisconnect() throws SQLException {
		try {
			// An ArrayIndexOutOfBoundsException thrown by executeBatch is swallowed; SQLException
			// propagates.
			addGprsDisconnectEntry.executeBatch();
		} catch (ArrayIndexOutOfBoundsException ex) {

		}
	}// executeBatchDisconnect()

	/**
	 * Записывает данные статистики о соединении и потреблении трафика в
	 * реальном времени(по сути, вызов addGPRSDisconnectionEntry для всех
	 * устройств).
	 *
	 * @throws SQLException
	 */
	public static void flushGPRSStats() throws SQLException {
		// One timestamp is used for every online device. Both NIOServer maps must exist; each
		// channel's traffic is looked up by the same SocketChannel key that maps to its IMEI.
		long disdate = System.currentTimeMillis();
		if (NIOServer.imeiOnline != null && NIOServer.traffic != null) {
			for (int i = 0; i < 2; i++) {
				try {
					for (Map.Entry<SocketChannel, String> entry : NIOServer.imeiOnline.entrySet()) {
						String imei = entry.getValue();
						addGPRSDisconnectionEntry(imei, NIOServer.traffic.get(entry.getKey()), disdate, true);
					}
					// All queued updates go out in one batch. A reconnect during the loop replaces
					// the statement, and the second pass queues every entry again.
					executeBatchDisconnect();
					break;
				} catch (SQLNonTransientConnectionException ex) {
					if (i == 0 && reconnect(conParams)) {
						continue;
					}
					throw ex;
				}
			}
		}
	}// flushGPRSStats()

	/**
	 * Записывает в БД информацию об изменении настроек.
	 *
	 * @param dev устройство, которому отправлена по СМС команда об обновлении
	 * по OTAP.
	 * @param result результат обновления.
	 * @throws java.io.IOException
	 * @throws java.sql.SQLException
	 */
	public static void addSettingsEntry(Device dev, int result) throws IOException, SQLException {
		if (dev == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			try {
				// A null device writes nothing. set is back-quoted because SET is a MySQL keyword.
				try (PreparedStatement prep = cn.prepareStatement("insert into `set` (date, imei, description, result) values (?, ?, ?, ?);")) {
					prep.setLong(1, System.currentTimeMillis());
					prep.setString(2, dev.getImei());
					prep.setString(3, dev.getDescription());
					prep.setInt(4, result);
					prep.execute();
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// addSettingsEntry()

	/**
	 * Записывает в БД информацию об отправке СМС-сообщения.
	 *
	 * @param dev устройство, которому отправлена по СМС команда об обновлении
	 * по OTAP.
	 * @param result результат обновления.
	 * @throws java.io.IOException
	 * @throws java.sql.SQLException
	 */
	public static void addSMSEntry(Device dev, int result) throws IOException, SQLException {
		if (dev == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			try {
				try (PreparedStatement prep = cn.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);")) {
					// The date is bound as a decimal string of epoch milliseconds rather than as a
					// long.
					prep.setString(1, "" + System.currentTimeMillis());
					prep.setString(2, dev.getImei());
					prep.setString(3, dev.getDescription());
					prep.setInt(4, result);
					prep.execute();
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// addSMSEntry()

	/**
	 * Записывает в БД информацию об обновлении данных на устройстве, если
	 * последняя такая запись для устройства старше 5 секунд.
	 *
	 * @param dev устройство
	 * @param result результат обновления
	 * @throws java.io.IOException
	 * @throws java.sql.SQLException при ошибках БД
	 */
	public static void addUpdFirmEntry(Device dev, int result) throws IOException, SQLException {
		// dev must not be null. The newest firm entry for the IMEI is read, and a new one is
		// written only when it is more than 5000 ms old; with no entry, last is 0 and the entry is
		// written. E.g. with the last entry at t, a call at t + 3000 writes nothing and a call at
		// t + 6000 writes.
		for (int i = 0; i < 2; i++) {
			try {
				try (PreparedStatement stat = cn.prepareStatement("SELECT date FROM firm WHERE imei=? ORDER BY DATE DESC LIMIT 1")) {
					stat.setString(1, dev.getImei());
					try (ResultSet rs = stat.executeQuery()) {
						long last;
						if (rs != null && rs.next()) {
							// date is parsed from its text form, so it must hold plain epoch
							// milliseconds.
							last = Long.parseLong(rs.getString("date"));
						} else {
							last = 0;
						}
						if (System.currentTimeMillis() - last > 5000) {
							try (PreparedStatement prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);")) {
								prep.setLong(1, System.currentTimeMillis());
								prep.setString(2, dev.getImei());
								prep.setString(3, dev.getDescription());
								prep.setInt(4, result);
								prep.execute();
							}
						}
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// addUpdFirmEntry()

	/**
	 * Записывает в БД информацию об успешности/неуспешности обратного вызова.
	 *
	 * @param dev изделие.
	 * @param result Report.CALL_OK, CALL_ERROR или CALL_FAILED
	 * @throws java.io.IOException
	 * @throws java.sql.SQLException
	 */
	public static void addCallEntry(Device dev, int result) throws IOException, SQLException {
		// A null device writes nothing; result is stored as given.
		if (dev == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			try {
				try (PreparedStatement prep = cn.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);")) {
					prep.setLong(1, System.currentTimeMillis());
					prep.setString(2, dev.getImei());
					prep.setString(3, dev.getDescription());
					prep.setInt(4, result);
					prep.execute();
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// addCallEntry()

	/**
	 * Импортирует в базу данные из лог-файлов отчётов указанного типа.
	 *
	 * @param type Type 0 - Calls 1 - Sms 2 - Upd 3 - Settings
	 * @throws java.io.IOException
	 * @throws java.sql.SQLException
	 */
	@SuppressWarnings("empty-statement")
	private static void importTypicReportToDB(int type) throws IOException, SQLException {
		File file;
		// Maps the report type to its log directory under reports\remotecontrol. An unknown type,
		// a missing directory or an empty one ends the method before any statement is prepared.
		switch (type) {
			case Report.TYPECALL:
				file = new File("reports\\remotecontrol\\calls\\");
				break;
			case Report.TYPESMS:
				file = new File("reports\\remotecontrol\\sms\\");
				break;
			case Report.TYPEUPD:
				file = new File("reports\\remotecontrol\\upd\\");
				break;
			case Report.TYPESET:
				file = new File("reports\\remotecontrol\\settings\\");
				break;
			default:
				return;
		}
		if (!file.exists()) {
			return;
		}
		String dates[] = file.list();
		if (dates == null || dates.length == 0) {
			return;
		}

		byte b[] = new byte[1024];

		PreparedStatement prep = null;
		// The insert for the matching table is prepared with the usual single reconnect retry.
		for (int i = 0; i < 2; i++) {
			try {
				switch (type) {
					case Report.TYPECALL:
						prep = cn.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);");
						break;
					case Report.TYPESMS:
						prep = cn.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);");
						break;
					case Report.TYPEUPD:
						prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);");
						break;
					case Report.TYPESET:
						prep = cn.prepareStatement("insert into `set` (date, imei, description, result) values (?, ?, ?, ?);");
						break;
					default:
						return;
				}
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}

		// Each .log file is read in 1024-byte chunks. begin carries the text after a chunk's last
		// newline into the next chunk, so a line cut between chunks is joined before splitting.
		// Example: a chunk ending in "A\nB" inserts line A and carries "\nB"; at end of file the
		// joined text "\nB…" gets a newline appended and yields an empty entry, which is skipped,
		// and then the full line.
		for (String f : dates) {
			if (f.endsWith(".log")) {
				File date = new File(file.getPath() + "\\" + f);
				String begin = "";
				try (InputStream is = new FileInputStream(date)) {
					do {
						try {
							// q is -1 at end of stream; the piece is then only the carried text.
							int q = is.read(b);
							String piece = q > 0 ? new String(b, 0, q, "UTF-8") : "";
							if (!begin.isEmpty()) {
								piece = begin + piece;
							}
							// the file's last line may have no newline; a piece without one waits for the next
							if (is.available() < 1) {
								piece += "\n";
							}
							// Math.max keeps end at 0 when the piece has no newline, so the whole
							// piece is carried over and nothing is inserted yet.
							int end = Math.max(piece.lastIndexOf("\n"), 0);
							begin = piece.substring(end, piece.length());
							piece = piece.substring(0, end);
							String entries[] = piece.split("\n");
							for (String c : entries) {
								// A line needs exactly four fields: a date in dt's default-locale
								// date-time format, the IMEI, a description and a numeric result;
								// other lines are ignored. A parse or number error stops handling
								// of the remaining lines of the current chunk.
								String params[] = c.split(";", -1);
								if (params.length == 4) {
									prep.setLong(1, dt.parse(params[0]).getTime());
									prep.setString(2, params[1]);
									prep.setString(3, params[2]);
									prep.setInt(4, Integer.parseInt(params[3]));
									prep.addBatch();
								}
							}
						} catch (SQLException | ParseException | NumberFormatException ex) {
						}
					} while (is.available() > 0);
				}
			}
		}
		// All files go out in one batch at the end; an I/O error while opening a file propagates
		// before this point, and then nothing is written.
		prep.executeBatch();
		prep.close();
	}// importTypicReportToDB()

	/**
	 * Импортирует в базу данные по добавлению/удалению устройств из
	 * лог-файлов.
	 *
	 * @throws java.io.FileNotFoundException
	 * @throws java.sql.SQLException
	 */
	private static void importAddDeleteReportToDB() throws FileNotFoundException, IOException, SQLException {
		// Reads device add, delete and edit history from reports\devices_in_system; every SQL or
		// I/O error below ends up in the outer catch and is dropped.
		File file = new File("reports\\devices_in_system\\");
		if (!file.exists()) {
			return;
		}
		String dates[] = file.list();
		if (dates == null || dates.length == 0) {
			return;
		}

		byte b[] = new byte[1024];

		PreparedStatement prep = null;
		try {
			for (int i = 0; i < 2; i++) {
				try {
					// Unlike addDeviceReportEntry, this insert has no devtype column.
					prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
				} catch (SQLNonTransientConnectionException ex) {
					if (i == 0 && reconnect(conParams)) {
						continue;
					}
					throw ex;
				}
				break;
			}
			for (String f : dates) {
				if (f.endsWith(".log")) {
					File date = new File(file.getPath() + "\\" + f);
					String begin = "";
					InputStream is = new FileInputStream(date);
					// prevDate and prevImei start fresh for each file, so both rows of an edit
					// pair must be in the same file.
					long prevDate = 0;
					String prevImei = "";
					do {
						try {
							int q = is.read(b);
							// Chunks are joined as in importTypicReportToDB, but no newline is
							// appended at end of file, so each line must end with one to be read.
							String piece = new String(b, 0, q, "UTF-8");
							if (!begin.isEmpty()) {
								piece = begin + piece;
							}
							begin = piece.substring(piece.lastIndexOf("\n"), piece.length());
							piece = piece.substring(0, piece.lastIndexOf("\n"));
							String entries[] = piece.split("\n");
							for (String c : entries) {
								String params[] = c.split(";", -1);
								// A line needs twelve fields: date, action, IMEI, description,
								// tc65 ("1" for true), interface ("IP" for true), ip, port,
								// phone1, phone2, timetable, OTAP.
								if (params.length == 12) {
									// An empty date marks the second row of an edit pair, as
									// written by editDeviceReportEntry; it reuses the date and
									// IMEI of the last edit row read from this file.
									boolean secondEdit = params[0].trim().isEmpty();
									if (secondEdit) {
										prep.setLong(1, prevDate);
										prep.setInt(2, Report.EDIT);
										prep.setString(3, prevImei);
									} else {
										prep.setLong(1, dt.parse(params[0].trim()).getTime());
										// The action may be a number or a label from language:
										// entry 20 maps to EDIT, 19 to DELETE and 18 to ADD, and
										// any other label skips the line. Only edit rows update
										// prevDate and prevImei.
										if (params[1].equals(String.valueOf(Report.EDIT)) || params[1].equals(DBHelper.language[20])) {
											prevDate = dt.parse(params[0].trim()).getTime();
											prevImei = params[2];
										}
										try {
											prep.setInt(2, Integer.parseInt(params[1]));
										} catch (NumberFormatException ex) {
											if (params[1].equals(DBHelper.language[20])) {
												prep.setInt(2, Report.EDIT);
											} else if (params[1].equals(DBHelper.language[19])) {
												prep.setInt(2, Report.DELETE);
											} else if (params[1].equals(DBHelper.language[18])) {
												prep.setInt(2, Report.ADD);
											} else {
												continue;
											}
										}
										prep.setString(3, params[2]);
									}
									prep.setString(4, params[3]);
									prep.setBoolean(5, params[4].equals("1"));
									prep.setBoolean(6, params[5].equals("IP"));
									// COM addresses are stored without their prefix, e.g. ip
									// "COM3" becomes "3" and port "COM5" becomes 5.
									prep.setString(7, params[6].startsWith("COM") ? params[6].substring(3) : params[6]);
									prep.setInt(8, params[7].startsWith("COM") ? Integer.parseInt(params[7].substring(3)) : Integer.parseInt(params[7]));
									prep.setString(9, params[8]);
									prep.setString(10, params[9]);
									prep.setString(11, params[10]);
									prep.setString(12, params[11]);
									prep.addBatch();
								}
							}
						} catch (SQLException | ParseException | NumberFormatException ex) {
							ex.printStackTrace();
						}
					} while (is.available() > 0);
					// Each file's rows are sent in their own batch.
					prep.executeBatch();
				}
			}
			if (prep != null) {
				prep.close();
			}
		} catch (SQLException | IOException ex) {
		}
	}// importAddDeleteReportToDB()

	/**
	 * Инкапсулирует все методы по импортированию данных в БД из лог-файлов.
	 */
	public static void importRepsToDB() {
		// Each import runs in its own try block, so a failure in one still lets the others run;
		// errors are dropped.
		try {
			importAddDeleteReportToDB();
		} catch (IOException | SQLException ex) {
		}
		try {
			importTypicReportToDB(Report.TYPECALL);
		} catch (IOException | SQLException ex) {
		}
		try {
			importTypicReportToDB(Report.TYPESMS);
		} catch (IOException | SQLException ex) {
		}
		try {
			importTypicReportToDB(Report.TYPEUPD);
		} catch (IOException | SQLException ex) {
		}
		try {
			importTypicReportToDB(Report.TYPESET);
		} catch (IOException | SQLException ex) {
		}
		try {
			importGPRSReportToDB();
		} catch (IOException | SQLException ex) {
		}
	}// importRepsToDB()

	/**
	 * Импортирует в базу данные о соединении и потреблении трафика из
	 * лог-файлов
	 *
	 * @throws java.sql.SQLException
	 * @throws java.io.FileNotFoundException
	 */
	@SuppressWarnings("empty-statement")
	private static void importGPRSReportToDB() throws SQLException, FileNotFoundException, IOException {
		// Logs lie in reports\gprs\<folder>\<IMEI>.log; the file name without .log is the IMEI of
		// every row in the file.
		File file = new File("reports\\gprs\\");
		if (!file.exists()) {
			return;
		}
		String dates[] = file.list();
		if (dates == null || dates.length == 0) {
			return;
		}

		PreparedStatement prep = null;
		for (int i = 0; i < 2; i++) {
			try {
				prep = cn.prepareStatement("insert into gprs (conndate, imei, `signal`, balance, sim, disdate, traffic) values (?, ?, ?, ?, ?, ?, ?);");
				break;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}

		byte b[] = new byte[1024];

		for (String date : dates) {
			// Every entry of reports\gprs is treated as a folder; list returns null for a plain
			// file, which is then skipped.
			File month = new File(file.getPath() + "\\" + date);
			String ims[] = month.list();
			if (ims == null || ims.length == 0) {
				continue;
			}
			for (String imei : ims) {
				if (imei.endsWith(".log")) {
					File im = new File(month.getPath() + "\\" + imei);
					String realImei = imei.substring(0, imei.indexOf(".log"));
					String begin = "";
					try (InputStream is = new FileInputStream(im)) {
						do {
							try {
								int q = is.read(b);
								// Chunking and the end-of-file newline work as in
								// importTypicReportToDB; empty lines are skipped before splitting.
								String piece = q > 0 ? new String(b, 0, q, "UTF-8") : "";
								if (!begin.isEmpty()) {
									piece = begin + piece;
								}
								// the file's last line may have no newline; a piece without one waits for the next
								if (is.available() < 1) {
									piece += "\n";
								}
								int end = Math.max(piece.lastIndexOf("\n"), 0);
								begin = piece.substring(end, piece.length());
								piece = piece.substring(0, end);
								String entries[] = piece.split("\n");
								for (String c : entries) {
									if (!c.isEmpty()) {
										String params[] = c.split(";", -1);
										// Six fields: signal; balance; connect date; sim flag;
										// disconnect date; traffic. The sim column is true when
										// the flag is "0", and an empty balance is stored as NULL.
										// E.g. "17;12.5;<date>;0;<date>;340" stores signal 17,
										// balance 12.5, sim true and traffic 340.
										if (params.length == 6) {
											prep.setLong(1, dt.parse(params[2]).getTime());
											prep.setString(2, realImei);
											prep.setInt(3, Integer.parseInt(params[0]));
											prep.setBoolean(5, params[3].equals("0"));
											if (!params[1].isEmpty()) {
												prep.setDouble(4, Double.parseDouble(params[1]));
											} else {
												prep.setNull(4, java.sql.Types.FLOAT);
											}
											prep.setLong(6, dt.parse(params[4]).getTime());
											prep.setInt(7, Integer.parseInt(params[5]));
											prep.addBatch();
										} else if (params.length == 2) {
											prep.setNull(1, java.sql.Types.INTEGER);
											prep.setString(2, realImei);
											prep.setNull(3, java.sql.Types.INTEGER);
											prep.setNull(4, java.sql.Types.FLOAT);
											prep.setNull(5, java.sql.Types.BOOLEAN);
											prep.setLong(6, dt.parse(params[0]).getTime());
											prep.setInt(7, Integer.parseInt(params[1]));
											prep.addBatch();
										} else if (params.length == 4) {
											prep.setLong(1, dt.parse(params[2]).getTime());
											prep.setString(2, realImei);
											prep.setInt(3, Integer.parseInt(params[0]));
											prep.setBoolean(5, params[3].equals("0"));
											if (!params[1].isEmpty()) {
												prep.setDouble(4, Double.parseDouble(params[1]));
											} else {
												prep.setNull(4, java.sql.Types.FLOAT);
											}
											prep.setNull(6, java.sql.Types.INTEGER);
											prep.setNull(7, java.sql.Types.INTEGER);
											prep.addBatch();
										}
									}
								}
							} catch (SQLException | ParseException | NumberFormatException ex) {
							}
						} while (is.available() > 0);
					}
				}
			}
		}
		// One batch for all files, sent after the last folder.
		prep.executeBatch();
		prep.close();
	}// importGPRSReportToDB()

	/**
	 * Получает уровни баланса.
	 *
	 * @return HashMap, хранящий IMEI и баланс в соответствующем формате.
	 * @throws java.sql.SQLException
	 */
	public static HashMap<String, String> getAllBalance() throws SQLException {
		// One entry per IMEI of IP devices (type 1) that has gprs rows; the balance is returned as
		// text and may be null.
		HashMap<String, String> res = new HashMap<>();
		for (int i = 0; i < 2; i++) {
			try {
				try (Statement stat = cn.createStatement()) {
					try (ResultSet rs = stat.executeQuery("SELECT imei, balance, max(conndate) conndate FROM gprs WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei")) {
						if (rs != null && rs.next()) {
							while (true) {
								res.put(rs.getString("imei"), rs.getString("balance"));
								if (!rs.next()) {
									break;
								}
							}
						}
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		return res;
	}// getAllBalance()

	/**
	 * Получает текущий уровень баланса у конкретного устройства.
	 *
	 * @param imei IMEI устройства.
	 * @return Строка - баланс.
	 * @throws java.sql.SQLException
	 */
	public static String getBalance(String imei) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Uses the newest gprs row by id; returns null when the IMEI has none or that
				// row's balance is NULL.
				try (PreparedStatement stat = cn.prepareStatement("SELECT balance FROM gprs WHERE imei=? ORDER BY id DESC LIMIT 1")) {
					stat.setString(1, imei);
					try (ResultSet rs = stat.executeQuery()) {
						if (rs != null && rs.next()) {
							return rs.getString("balance");
						} else {
							return null;
						}
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
		return null;
	}// getBalance()

	/**
	 * Получает последний уровень сигнала
	 *
	 * @param imei
	 * @return
	 * @throws java.sql.SQLException
	 */
	public static int getSignalLevel(String imei) throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Returns the signal of the newest gprs row, 99 when the IMEI has none, and 0 when
				// that row's signal is NULL, as getInt does.
				try (PreparedStatement stat = cn.prepareStatement("SELECT `signal` FROM gprs WHERE imei=? ORDER BY id DESC LIMIT 1")) {
					stat.setString(1, imei);
					try (ResultSet rs = stat.executeQuery()) {
						if (rs != null && rs.next()) {
							return rs.getInt("signal");
						} else {
							return 99;
						}
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
		return 99;
	}// getSignalLevel()

	/**
	 * Получает данные об уровне сигнала устройств.
	 *
	 * @return HashMap, хранящий IMEI и уровень сигнала в соответствующем формате.
	 * @throws java.sql.SQLException
	 */
	public static HashMap<String, String> getAllSignals() throws SQLException {
		HashMap<String, String> res = new HashMap<>();
		for (int i = 0; i < 2; i++) {
			try {
				try (Statement stat = cn.createStatement()) {
					// Same grouping as getAllBalance, with the signal kept as text.
					try (ResultSet rs = stat.executeQuery("SELECT imei, `signal`, max(conndate) conndate FROM gprs WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei")) {
						if (rs != null && rs.next()) {
							while (true) {
								res.put(rs.getString("imei"), rs.getString("signal"));
								if (!rs.next()) {
									break;
								}
							}
						}
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		return res;
	}// getAllSignals()

	/**
	 * Возвращает список всех устройств в системе.
	 *
	 * @return список всех устройств в сиситеме.
	 * @throws SQLException
	 */
	public static ArrayList<Device> getDevices() throws SQLException {
		ArrayList<Device> devices = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			try {
				// Unlike getDevice, null phone2 and otap are passed to Device as null.
				try (ResultSet rs = getDevices.executeQuery()) {
					while (rs.next()) {
						Device device = new Device(rs.getString("IMEI"),
							rs.getString("IP"),
							rs.getString("Description"),
							rs.getInt("state"),
							rs.getInt("port"),
							rs.getBoolean("type"),
							rs.getInt("firmware"),
							rs.getBoolean("sim"),
							rs.getString("phone1"),
							rs.getString("phone2"),
							rs.getString("otap"),
							rs.getString("timetable"),
							rs.getString("password"),
							rs.getBoolean("tc65"),
							rs.getBoolean("mode"),
							rs.getString("serveraddress"),
							rs.getBoolean("delivery"),
							rs.getInt("revision"),
							rs.getString("interf"),
							rs.getString("hardware"),
							rs.getString("encapsulation"),
							rs.getString("devtype"),
							rs.getBoolean("callback"));
						devices.add(device);
					}
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
		return devices;
	}// getDevices()

	/**
	 * Переводит все устройства в статус offline.
	 *
	 * @throws SQLException
	 */
	public static void setAllOffline() throws SQLException {
		for (int i = 0; i < 2; i++) {
			try {
				// Sets state 0 on every device row.
				try (PreparedStatement prep = cn.prepareStatement("update devices set state=0;")) {
					prep.execute();
				}
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
			break;
		}
	}// setAllOffline()

	public static void SetOnline() throws SQLException {
		// Marks each IMEI in imeiOnline online with state 1, one statement per entry. A lost
		// connection on an entry is ignored with no reconnect, while other SQL errors propagate.
		for (Map.Entry<SocketChannel, String> entry : NIOServer.imeiOnline.entrySet()) {
			try (PreparedStatement prep = cn.prepareStatement("update `devices` set `state`='1' WHERE `imei`=?")) {
				prep.setString(1, entry.getValue());
				prep.execute();
			} catch (SQLNonTransientConnectionException ex) {
			}
		}
	}// SetOnline()

	public static void AddCSQT(String imei, int csq) {
		System.out.println(imei);
		try {
			// Appends a signal reading to the csq table created in connectMySqlDb, dated with the
			// current epoch milliseconds; errors are only printed.
			try (PreparedStatement prep = cn.prepareStatement("insert into csq (imei, csq, date) values (?, ?, ?);")) {
				prep.setString(1, imei);
				prep.setInt(2, csq);
				prep.setLong(3, System.currentTimeMillis());
				prep.executeUpdate();
			}
		} catch (SQLNonTransientConnectionException ex) {
			System.out.println(ex);
		} catch (SQLException ex) {
			System.out.println(ex);
		}
	}// AddCSQT()

	/**
	 * Добавляет пользователя с заданными именем, хэшированным паролем и уровнем
	 * доступа.
	 *
	 * @param name
	 * @param password
	 * @param access
	 * @return
	 * @throws java.sql.SQLException
	 */
	public static boolean addUser(String name, String password, int access) throws SQLException {
		try {
			// The stored password is the MD5 digest decoded as UTF-8 text. checkUser derives the
			// value the same way, so both must change together; if MD5 is unavailable, the plain
			// password is kept.
			MessageDigest md = MessageDigest.getInstance("MD5");
			try {
				password = new String(md.digest(password.getBytes("UTF-8")), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				password = new String(md.digest(password.getBytes()));
			}
		} catch (NoSuchAlgorithmException ex) {
		}

		for (int i = 0; i < 2; i++) {
			try {
				try (PreparedStatement prep = cn.prepareStatement("insert into users (name, password, access) values (?, ?, ?);")) {
					prep.setString(1, name);
					prep.setString(2, password);
					prep.setString(3, access + "");
					prep.executeUpdate();
				}
				// Returns true after the insert; SQL errors other than the retried connection loss
				// propagate.
				return true;
			} catch (SQLNonTransientConnectionException ex) {
				if (i == 0 && reconnect(conParams)) {
					continue;
				}
				throw ex;
			}
		}
		return false;
	}//addUser()

	/**
	 * Проверяет корректность сочетания пользователя и пароля.
	 *
	 * @param name
	 * @param password
	 * @return
	 */
	public static boolean checkUser(String name, String password) {
		try {
			// Hashes as addUser does, then reports whether a row has that name and hashed
			// password. Any SQL error after the single retry gives false.
			MessageDigest md = MessageDigest.getInstance("MD5");
			try {
				password = new String(md.digest(password.getBytes("UTF-8")), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				password = new String(md.digest(password.getBytes()));
			}
		} catch (NoSuchAlgorithmException ex) {
		}

		try {
			for (int i = 0; i < 2; i++) {
				checkUser.setString(1, name);
				checkUser.setString(2, password);
				try {
					try (ResultSet rs = checkUser.executeQuery()) {
						if (rs != null && rs.next()) {
							return true;
						} else {
							return false;
						}
					}
				} catch (SQLNonTransientConnectionException ex) {
					if (i == 0 && reconnect(conParams)) {
						continue;
					}
					throw ex;
				}
			}
			return false;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
	}// checkUser()

	/**
	 * Проверяет, есть ли в базе зарегистрированные пользователи.
	 *
	 * @return true - пользователей нет, иначе false
	 */
	public static boolean isUsersEmpty() {
		// Returns true only when users has no rows; an SQL error gives false.
		try {
			for (int i = 0; i < 2; i++) {
				try {
					try (Statement stat = cn.createStatement()) {
						try (ResultSet rs = stat.executeQuery("select * from users;")) {
							if (rs != null && rs.next()) {
								return false;
							} else {
								return true;
							}
						}
					}
				} catch (SQLNonTransientConnectionException ex) {
					if (i == 0 && reconnect(conParams)) {
						continue;
					}
					throw ex;
				}
			}
		} catch (SQLException ex) {
			return false;
		}
		return false;
	}// isUsersEmpty()

	/**
	 * Returns the access level of the named user, or -1 when the name is unknown or a query fails.
	 */
	public static int getUserAccess(String name) {
		try {
			for (int i = 0; i < 2; i++) {
				getUserAccess.setString(1, name);
				try {
					try (ResultSet rs = getUserAccess.executeQuery()) {
						if (rs != null && rs.next()) {
							return rs.getInt(1);
						} else {
							return -1;
						}
					}
				} catch (SQLNonTransientConnectionException ex) {
					if (i == 0 && reconnect(conParams)) {
						continue;
					}
					throw ex;
				}
			}
			return -1;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return -1;
		}
	}// getUserAccess()

	/**
	 * Closes the shared connection and ignores errors. cn keeps the closed object, and the shared
	 * statements stay unusable until connectMySqlDb runs again.
	 */
	public static void close() {
		try {
			if (cn != null) {
				cn.close();
			}
		} catch (SQLException ex) {
		}
	}// close()

}
