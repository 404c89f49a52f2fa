/*
 * Holds one device's table fields as a Serializable value, built either from every column or from
 * "key=value" parameters. It also reads lists of devices that arrive serialized.
 * deserializeDevices limits the classes the stream may create with a filter, then checks the shape
 * of the result before casting it. isEqual compares only part of the fields. getAddress packs ip,
 * port and the TCP/COM flag into an Address, whose equals and hashCode work as a hash key;
 * AddressImei pairs such an address with an imei.
 */
package channelserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A device as the devices table holds it. The management client sends lists of them serialized.
 */
public class Device implements Serializable {

    /**
     * Has no initializer, so a device built from parameters without an imei entry keeps a null
     * imei.
     */
    private String imei;
    private String ip = "";
    private String description = "";
    private int state = 0;
    private int port = 0;
    /**
     * true - TCP, false - COM
     */
    private boolean type = true;
    private int firmware = 0;
    /**
     * true while the first SIM card is in use
     */
    private boolean sim;
    private String phone1 = "";
    private String phone2 = "";
    private String otap = "";
    private String timetable = "";
    private String password = "";
    private boolean tc65;
    private boolean mode;
    private String serveraddress;
    private boolean delivery;
    private int revision;
    private String interf;
    private String hardware;
    private String encapsulation;
    private String devtype = "";
    private boolean callback;

    public Device(String imei, String ip, String description, int state, int port, boolean type, int firmware,
            boolean sim, String phone1, String phone2, String otap, String timetable, String password, boolean tc65,
            boolean mode, String serveraddress, boolean delivery, int revision, String interf, String hardware,
            String encapsulation, String devtype, boolean callback) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.state = state;
        this.port = port;
        this.type = type;
        this.firmware = firmware;
        this.sim = sim;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.otap = otap;
        this.timetable = timetable;
        this.password = password;
        this.tc65 = tc65;
        this.mode = mode;
        this.serveraddress = serveraddress;
        this.delivery = delivery;
        this.revision = revision;
        this.interf = interf;
        this.hardware = hardware;
        this.encapsulation = encapsulation;
        this.devtype = devtype;
        this.callback = callback;
    }

    /**
     * A new TCP device without an address yet; params are "key=value" for imei and description.
     */
    public Device(String[] params) {
        // Each parameter is split at its first '=' only, so "description=a=b" sets description to
        // "a=b". Entries without '=' and unknown keys are skipped, and a repeated key keeps its
        // last value. Every other field keeps its initializer, so type stays true (TCP) and port
        // stays 0.
        for (String param : params) {
            String[] kv = param.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            if (kv[0].equals("imei")) {
                imei = kv[1];
            } else if (kv[0].equals("description")) {
                description = kv[1];
            }
        }
    }

    /**
     * Reads the ArrayList of devices that an ObjectOutputStream wrote.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Device> deserializeDevices(byte[] data) throws IOException, ClassNotFoundException {
        // A missing payload is reported as an IOException, the same kind that stream errors give,
        // rather than failing inside the stream constructor.
        if (data == null) {
            throw new IOException("no devices");
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The filter is installed before readObject so it applies to every class in the
            // stream. Any class outside the three listed names is refused by the trailing "!*",
            // and the read then fails with an InvalidClassException.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.ArrayList;java.lang.Object;channelserver.Device;!*"));
            Object o = ois.readObject();
            // The filter alone would also accept a bare Device as the root object, so the root
            // type is checked here.
            if (!(o instanceof ArrayList)) {
                throw new IOException("not a list of devices");
            }
            // The unchecked cast below holds only because every element is checked first; null
            // elements pass and stay in the returned list.
            for (Object d : (ArrayList<Object>) o) {
                if (d != null && !(d instanceof Device)) {
                    throw new IOException("not a list of devices");
                }
            }
            return (ArrayList<Device>) o;
        }
    }

    /**
     * Compares the fields that a devactions row records.
     */
    public boolean isEqual(Device other) {
        // Only imei, description, tc65, type, ip, port, both phones, timetable, otap and devtype
        // count, so two devices that differ only in state, firmware, sim or password are equal.
        // Objects.equals treats two null strings as equal.
        return other != null && Objects.equals(imei, other.imei) && Objects.equals(description, other.description)
                && tc65 == other.tc65 && type == other.type && Objects.equals(ip, other.ip) && port == other.port
                && Objects.equals(phone1, other.phone1) && Objects.equals(phone2, other.phone2)
                && Objects.equals(timetable, other.timetable) && Objects.equals(otap, other.otap)
                && Objects.equals(devtype, other.devtype);
    }

    /**
     * Builds a new Address from the current values on each call, so a later setIP or setPort does
     * not change an Address that was already returned.
     */
    public Address getAddress() {
        return new Address(ip, port, type);
    }

    public String getImei() {
        return imei;
    }

    public String getIP() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return state;
    }

    public boolean isIp() {
        return type;
    }

    public Integer getFirmware() {
        return firmware;
    }

    /**
     * getFirstSim and useFirstSim both return the same sim field.
     */
    public boolean getFirstSim() {
        return sim;
    }

    public boolean useFirstSim() {
        return sim;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getOTAP() {
        return otap;
    }

    public String getTimetable() {
        return timetable;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isTC65() {
        return tc65;
    }

    public void setTC65(boolean tc65) {
        this.tc65 = tc65;
    }

    public boolean getDelivery() {
        return delivery;
    }

    public String getDevType() {
        return devtype;
    }

    public boolean getCallback() {
        return callback;
    }

    /**
     * Where an application reaches the device: ip and port of its listener, or for a COM device
     * the application's COM number (ip) and the pair that the server opens (port).
     */
    public static class Address {
        public String ip;
        public int port;
        public boolean isIp;

        public Address(String ip, int port, boolean isIp) {
            this.ip = ip;
            this.port = port;
            this.isIp = isIp;
        }

        /**
         * A null argument fails the instanceof test and yields false; ip is compared with
         * Objects.equals, so two null ips match.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Address)) {
                return false;
            }
            Address a = (Address) o;
            return port == a.port && isIp == a.isIp && Objects.equals(ip, a.ip);
        }

        /**
         * Hashes the same three fields that equals compares, so equal addresses always hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(ip, port, isIp);
        }

        /**
         * Leaves out isIp, so a TCP and a COM address with the same ip and port print the same
         * although they are not equal.
         */
        @Override
        public String toString() {
            return ip + ":" + port;
        }
    }

    /**
     * Defines no equals or hashCode, so two instances compare by identity.
     */
    public static class AddressImei {
        public Address address;
        public String imei;

        public AddressImei(Address address, String imei) {
            this.address = address;
            this.imei = imei;
        }
    }
}
