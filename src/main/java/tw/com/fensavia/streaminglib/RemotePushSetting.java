package tw.com.fensavia.streaminglib;

import java.util.LinkedHashMap;

/**
 * The devices registered for push on the RX, in the order of the PUSH_DEVICE_LIST reply: each
 * device's index on the RX mapped to its name.
 */
public class RemotePushSetting {
    private LinkedHashMap<Integer, String> deviceList;

    public RemotePushSetting(LinkedHashMap<Integer, String> deviceList) {
        this.deviceList = deviceList;
    }
}
