// Stand-in for the host platform: writes a dynamic object's properties as a JSON object.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    /** Multilingual values are written whole when locale values are full, else as the current text. */
    public String serializeToString(DynamicObject object, Object option) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        for (IDataEntityProperty property : binder.getType().getProperties()) {
            Object value = object.get(property);
            if (value instanceof LocaleString && !localeValueFull) {
                value = ((LocaleString) value).getLocaleValue();
            }
            json.put(property.getName(), value);
        }
        return JSON.toJSONString(json);
    }
}
