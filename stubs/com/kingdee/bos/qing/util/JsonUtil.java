// Stand-in for the host platform: the analysis service's JSON helper, over fastjson.
package com.kingdee.bos.qing.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String encodeToString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T decodeFromString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
