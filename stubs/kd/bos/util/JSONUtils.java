// Stand-in for the host platform: JSON conversion over fastjson that reports bad JSON as IOException.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
