// Stand-in for the ACRCloud SDK (not served by any registry): the settings RecordSearchFragment gives.
package com.acrcloud.rec.sdk;

import android.content.Context;

public class ACRCloudConfig {
    public enum ACRCloudNetworkProtocol { PROTOCOL_HTTP }

    public enum ACRCloudRecMode { REC_MODE_REMOTE }

    public IACRCloudListener acrcloudListener;
    public Context context;
    public String host;
    public String dbPath;
    public String accessKey;
    public String accessSecret;
    public ACRCloudNetworkProtocol protocol;
    public ACRCloudRecMode reqMode;
}
