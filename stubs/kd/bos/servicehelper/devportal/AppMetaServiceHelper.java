// Stand-in for the host platform: loads an app's metadata from the registered app information.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {

    public static AppMetadata loadAppMetadataById(String appId) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            return null;
        }
        AppMetadata metadata = new AppMetadata();
        metadata.setMasterId(app.getMasterId());
        return metadata;
    }
}
