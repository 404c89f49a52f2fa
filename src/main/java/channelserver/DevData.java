package channelserver;

import java.util.ArrayList;
import java.util.List;

/*DevData class for storing chunks of data from devices together with the imei and the type of data (isData)
*/
public class DevData {
    public String imei;
    //type of the collected data: data or command answer
    public boolean isData;
    /**
     * Starts empty, so a new instance holds no chunks until callers add them.
     */
    public List<byte[]> data = new ArrayList<>();
    
    //constructor with empty data
    public DevData(String imei, boolean isData){
        this.imei = imei;
        this.isData = isData;
    }
    
    
}
