// Stand-in for the ACRCloud SDK (not served by any registry): the listener RecordSearchFragment implements.
package com.acrcloud.rec.sdk;

public interface IACRCloudListener {
    void onResult(String result);

    void onVolumeChanged(double volume);
}
