/*
 * Encodes and decodes the binary protocol spoken with devices. Constants give the command prefixes
 * and numeric ids. The classifiers read the sign in a raw message's second byte ('@' request, '$'
 * command, '%' error) and cut out either the command text or the answer body. The parse methods
 * turn GPIO, COM and ADC payloads into lists of timestamped event objects. Each payload starts
 * with one address byte, and each timestamp is a 6-byte big-endian value added to
 * protTimestampDif. Every number conversion goes through bytesToLong, which reuses one static
 * buffer and clears it after each read.
 */
package channelserver;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

public class Command {
    
    public static byte[] GETALLSETTINGS = new byte[]{'$','s','e','t','s','?',0x0D};
    /**
     * Request prefixes are a '@' byte followed by a one-byte code.
     */
    public static byte[] GPIOCHANGE = new byte[]{'@',6};
    public static byte[] ADCPERIODVOLT = new byte[]{'@',7};
    public static byte[] ADCPERIODCUR = new byte[]{'@',8};
    public static byte[] ADCCHANGEVOLT = new byte[]{'@',9};
    public static byte[] ADCCHANGECUR = new byte[]{'@',10};
    public static byte[] COMCHANGE = new byte[]{'@',11};
    
    /**
     * Device timestamps are added to this, so they are read as milliseconds after a fixed base
     * shifted by the default zone's raw offset. A raw offset ignores daylight saving.
     */
    private static long protTimestampDif = 1230768000000L - TimeZone.getDefault().getRawOffset();
    
    /**
     * This is an eight-byte scratch buffer shared by every call of bytesToLong. ByteBuffer
     * defaults to big-endian order.
     */
    private static ByteBuffer longBuffer = ByteBuffer.allocate(Long.BYTES);
    
    /**
     * In a raw message these signs sit at index 1. Index 0 is not inspected by the classifiers
     * below.
     */
    public static final byte REQUESTSIGN = '@';
    public static final byte COMMANDSIGN = '$';
    public static final byte ERRORSIGN = '%';
    
    //GPIO SETTINGS IDs
    public static final int SETGPIOID = 1;
    public static final int SETDCDID = 2;
    public static final int SETDSRID = 3;
    public static final int SETCTSID = 4;
    public static final int SETRIID = 5;
    //REQUEST COMMAND IDS
    public static final int GETGPIOID = 6;
    public static final int GETCOMID = 7;
    public static final int GPIOCHANGEID = 8;
    public static final int ADCPERIODVOLTID = 9;
    public static final int ADCPERIODCURID = 10;
    public static final int ADCCHANGEVOLTID = 11;
    public static final int ADCCHANGECURID = 12;
    public static final int COMCHANGEID = 13;
    public static final int CSQID = 14;
    //id for answers on ussd commands
    public static final int USSDID = 21;
    
    public static final int LBSID = 15;
    public static final int TEMPID = 16;
    public static final int IPRID = 17;
    public static final int SIMID = 18;
    public static final int WAITID = 19;
    public static final int DELCOUNTERID = 20;
    
    
    
    /**
     * The answer matches only when it is exactly '%', then the GETALLSETTINGS bytes including the
     * trailing carriage return, then a 0x04 byte, followed by anything.
     */
    public static boolean isErrorPassSetAns(String ans){
        if(ans.startsWith('%'+new String(GETALLSETTINGS)+(char)0x04))return true;
        return false;
    }
    
    /**
     * Callers must pass a non-empty string, since charAt(0) throws otherwise. The error sign is
     * checked at index 0 here, unlike isErrorAnswer. The result is true when the last UTF-8 byte
     * is 0x03.
     */
    public static boolean isUnknownCommandError(String ans){
        byte[] b;
        if(ans.charAt(0) != '%')return false;
        try{
            b = ans.getBytes("UTF-8");
        }catch(UnsupportedEncodingException ex){
            b = ans.getBytes();
        }
        return b[b.length-1] == (byte)0x03;
    }
    
    /**
     * Layout: byte 0 is the GPIO address, then each record is one state byte plus six time bytes,
     * with records eight bytes apart. For length 16 the records are state 1 with time 2–7, and
     * state 9 with time 10–15. A state other than 0 or 1 discards the whole list and returns null.
     */
    public static LinkedList<GpioChange> parseGpioChange(byte[] mesContent){
        if(mesContent.length%8 != 0 || mesContent.length < 8)return null;
        
        byte gpio = mesContent[0];
        byte state;
        LinkedList<GpioChange> res = new LinkedList<>();
        long lastTime = 0;
        long time;
        for(int ind = 1; mesContent.length >= ind+7; ind += 8){

            state = mesContent[ind]; //state
            if(!(state == 0 || state == 1))return null;
            time = protTimestampDif+bytesToLong(mesContent, ind+1, 6); //timestamp
            // A time equal to the one just before it is bumped by one millisecond, so raw times T,
            // T come out as T and T+1. Only the immediately preceding record is compared.
            if(time == lastTime)time++;
            lastTime = time;
            res.add(new GpioChange(gpio, state, lastTime));
        }
        return res;
    }
    
    /**
     * Layout: byte 0 is the COM address, then seven-byte records of one state byte and six time
     * bytes. For length 15 the records are at 1–7 and 8–14. Unlike the GPIO parser, state values
     * are not validated.
     */
    public static LinkedList<ComChange> parseComChange(byte[] answer){
        if(answer.length%7 != 1 || answer.length < 8)return null;
        
        byte com = answer[0];
        byte state;
        LinkedList<ComChange> res = new LinkedList<>();
        long time;
        long lastTime = 0;
        for(int ind = 1; answer.length > ind+6; ind+=7){
            state = answer[ind];
            time = protTimestampDif+bytesToLong(answer, ind+1, 6);
            if(time == lastTime)time++;
            lastTime = time;
            res.add(new ComChange(com, time, state));
        }
        return res;
    }
    
    /**
     * Layout: byte 0 is the GPIO address, 1–6 the start time and 7–10 a four-byte period, then
     * two-byte samples from index 11. An odd length of at least 15 guarantees two or more samples.
     * For length 15, samples 11–12 and 13–14 are stamped start and start+period.
     */
    public static LinkedList<AdcPeriod> parseAdcPeriod(byte[] mesContent){
        if(mesContent.length%2 != 1 || mesContent.length < 15)return null;
        long period = bytesToLong(mesContent, 7, 4);
        long startTime = protTimestampDif+bytesToLong(mesContent, 1, 6);
        byte gpio = mesContent[0];
        int ind = 11; // 1 byte for gpio address, 6 for time, 4 for period
        LinkedList<AdcPeriod> res = new LinkedList<>();
        while(mesContent.length > ind+1){            
            res.add(new AdcPeriod(gpio, startTime, new byte[]{mesContent[ind], mesContent[ind+1]}));
            ind+=2;
            startTime += period;
        }
        return res;
    }
    
    /**
     * Layout: byte 0 is the GPIO address, then eight-byte records of six time bytes followed by
     * two value bytes. For length 17 the records are time 1–6 with value 7–8, and time 9–14 with
     * value 15–16.
     */
    public static LinkedList<AdcChange> parseAdcChange(byte[] answer){
        if(answer.length%8 != 1 || answer.length < 9)return null;
        byte gpio = answer[0];
        long time;
        long lastTime = 0;
        LinkedList<AdcChange> res = new LinkedList<>();
        for(int ind = 1; answer.length > ind+7; ind+=8){
            time = protTimestampDif+bytesToLong(answer, ind, 6);
            if(time == lastTime)time++;
            lastTime = time;
            res.add(new AdcChange(gpio, lastTime, new byte[]{answer[ind+6], answer[ind+7]}));
        }
        return res;
    }
    
    /**
     * This needs at least two bytes. Only the sign position is checked.
     */
    public static boolean isErrorAnswer(byte[] content){
        return content[1] == ERRORSIGN;
    }

    public static boolean isErrorAnswer(String mes){
        return mes.charAt(1) == ERRORSIGN;
    }    
    
    /**
     * For '@' the answer is everything after the sign and the id byte, so {x,'@',7,a,b} gives
     * {a,b}. For '$' or no sign it is the bytes after the first carriage return, or the whole
     * content if there is none. For '%' it is the last byte alone, or a single 0 when the content
     * is four bytes or shorter.
     */
    public static byte[] getCommandAnswer(byte[] content){
        switch(content[1]){
            case REQUESTSIGN:{
                System.out.println("REQUEST Answer "+Arrays.toString(content));
                if(content.length > 3) return Arrays.copyOfRange(content, 3, content.length); //cmd id = 2 bytes
                else return new byte[0];
            }case COMMANDSIGN:{
                System.out.println("GECA 1");
                int ind = findIndex(content, (byte)0x0D); 
                if(ind > -1) return Arrays.copyOfRange(content, ind+1, content.length); //skipping command name until \r 
                else return content;
            }case ERRORSIGN:{
                if(content.length > 4)return new byte[]{content[content.length-1]};
                else return new byte[]{0};
            }default:{ //without flags
                System.out.println("GECA 1");
                int ind = findIndex(content, (byte)0x0D); 
                if(ind > -1) return Arrays.copyOfRange(content, ind+1, content.length); //skipping command name until \r
                else return content;
            }
        }
    }
    /**
     * Returns the position of the first match, or -1 when the byte is absent.
     */
    private static int findIndex(byte[] ar, byte el){
        for(int i = 0; i < ar.length; i++){if(ar[i] == el)return i;}
        return -1;
    }
    
    /**
     * True when index 1 holds no sign but index 4 holds one of the three signs. Content of four
     * bytes or fewer is always false.
     */
    public static boolean hasPassword(byte[] content){
        return (content.length > 4 && content[1] != REQUESTSIGN && content[1] != ERRORSIGN && content[1] != COMMANDSIGN && (content[4] == REQUESTSIGN || content[4] == ERRORSIGN || content[4] == COMMANDSIGN));
    }
    
    /**
     * For '@' the result is the sign and the id byte. For '$' it runs from the sign through the
     * first carriage return, inclusive. For '%' it is every byte from index 2 up to, but not
     * including, the last byte. Otherwise the text is cut through the first carriage return. It
     * returns null when that carriage return is missing or the content is two bytes or fewer.
     */
    public static byte[] getCommandText(byte[] content){        
        if(content.length > 2){
            if(content[1] == REQUESTSIGN){
                return new byte[]{content[1], content[2]};
            }else if(content[1] == COMMANDSIGN){
                System.out.println("GECT 1");
                int ind = findIndex(content, (byte)0x0D); 
                if(ind > -1) return Arrays.copyOfRange(content, 1, ind+1);
                else return null;
            }else if(content[1] == ERRORSIGN){
                return Arrays.copyOfRange(content, 2, content.length-1);
            }else{
                // A four-byte password puts the sign at index 5; shorter content has none.
                if(content.length > 5 && content[5] == COMMANDSIGN){ //WITH POSSIBLE PASSWORD            
                    System.out.println("GECT 2");
                    int ind = findIndex(content, (byte)0x0D); 
                    if(ind > -1) return Arrays.copyOfRange(content, 5, ind+1);
                    else return null;
                }else{
                    int ind = findIndex(content, (byte)0x0D); 
                    if(ind > -1) return Arrays.copyOfRange(content, 1, ind+1);
                    else return null;
                } 
            }
        }
        return null;
    }
    
    /**
     * Pairs a COM address and state with its event time. Both toByte and toString drop the time.
     * toString decodes the two bytes as UTF-8, so invalid sequences become replacement characters.
     */
    public static class ComChange{
        byte com;
        long time;
        byte state;
        public ComChange(byte com, long time, byte state){
            this.com = com;
            this.time = time;
            this.state = state;
        }
        
        public byte[] toByte(){
            return new byte[]{com, state};
        }
        
        @Override
        public String toString(){
            try {
                return new String(new byte[]{com, state}, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return new String(new byte[]{com, state});
            }            
        }
    }
    
    /**
     * Holds a two-byte ADC value for one GPIO address. toByte and toString read state[0] and
     * state[1], so state needs at least two bytes.
     */
    public static class AdcChange{
        byte gpio;
        long time;
        byte [] state;
        public AdcChange(byte gpio, long time, byte[] state){
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }
        
        public byte[] toByte(){
            return new byte[]{gpio, state[0], state[1]};
        }
        
        @Override
        public String toString(){
            try {
                return new String(new byte[]{gpio, state[0], state[1]}, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return new String(new byte[]{gpio, state[0], state[1]});
            }            
        }
    }
    
    /**
     * Same shape as AdcChange, except that time is computed as the start time plus one period per
     * earlier sample.
     */
    public static class AdcPeriod{
        byte gpio;
        long time;
        byte [] state;
        public AdcPeriod(byte gpio, long time, byte[] state){
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }
        
        public byte[] toByte(){
            return new byte[]{gpio, state[0], state[1]};
        }
        
        @Override
        public String toString(){
            try {
                return new String(new byte[]{gpio, state[0], state[1]}, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return new String(new byte[]{gpio, state[0], state[1]});
            }            
        }
    }
    
    /**
     * One GPIO edge; the parser only creates it with state 0 or 1. toByte returns the address
     * followed by the state.
     */
    public static class GpioChange{
        byte state;
        long time;
        byte gpio;
        public GpioChange(byte gpio, byte state, long time){
            this.gpio = gpio;
            this.state = state;
            this.time = time;
        }
        
        public byte[] toByte(){
            return new byte[]{gpio, state};
        }
        
        @Override
        public String toString(){
            try {
                return new String(new byte[]{gpio, state}, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return new String(new byte[]{gpio, state});
            }            
        }
    }
    /**
     * Pads 8 minus length zero bytes ahead of the slice, which yields the unsigned big-endian
     * value. Six bytes {0,0,0,0,1,0} read as 256. A length above 8 overflows the buffer with
     * BufferOverflowException.
     */
    private static long bytesToLong(byte[] bytes, int startInd, int length) {
        for(int i = 0; i < Long.BYTES-length; i++)longBuffer.put((byte)0);
        longBuffer.put(bytes, startInd, length); // byte[] to long
        longBuffer.flip();
        long l = longBuffer.getLong();
        // Clearing resets the position, so the next call starts from an empty buffer again.
        longBuffer.clear();
        return l;
    }
}
