/*
 * Looks up localized message text by key through the current QingContext's language manager. If no
 * context is current, it installs a new one first, and it returns the given default when none can
 * be made.
 */
package kd.bos.qing.plugin.i18n;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.util.LogUtil;

import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;

public class Messages {

    public static enum ProjectName {

        /**
         * Each constant's path is passed to getLangMessage along with the key.
         */
        BOS_QING_PLUGIN_SHARED("resources/bos-qing-plugin-shared"), BOS_QING_PLUGIN(
                "resources/bos-qing-plugin"), BOS_QING_MODELER_PLUGIN("resources/bos-qing-modeler-plugin");

        public final String value;

        private ProjectName(String path) {
            value = path;
        }

        public String getValue() {
            return value;
        }
    }

    public static String getMLS(String key, String defaultInfo, ProjectName pro) {

        QingContext qingContext = QingContext.getCurrent();
        if (qingContext == null) {
            // createContext only logs failures, so the context can still be null here.
            createContext();
            qingContext = QingContext.getCurrent();
        }
        if (qingContext != null) {
            return qingContext.getIi18nContext().getLanManager().getLangMessage(key, pro.getValue(), defaultInfo);
        }
        return defaultInfo;
    }

    private static void createContext() {
        try {
            QingContext qingContext = new QingIntegratedContext();
            // Setting it as current lets later lookups reuse this context.
            QingContext.setCurrent(qingContext);
        } catch (Exception e) {
            LogUtil.warn("plugin create context error: " + e.getMessage());
        }
    }
}
