/*
 * Opens a cube dimension member selector for a multidimensional data source and posts the
 * selection back to the Qing iframe. handle reads the source, cube and dimension keys from the
 * request JSON, defaulting each to an empty string. It then loads ERPCloudMDDSourceDomain by
 * reflection and asks it for the form to show. The returned parameter gets
 * OpenCubeDimensionMemberSelectorClosedCallBack attached before it is shown. On close, the
 * callback turns whatever the selector returned into a JSON string using the static helpers below,
 * and posts it with the page id to the "iframeap" control.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.SystemPropertyUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

public class OpenERPCloudMDDParildFilterChooseFormActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "openERPCloudMDDParildFilterChooseForm";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        String eventArgs = e.getEventArgs();
        JSONObject jsonParamsObject = JSONObject.parseObject(eventArgs);
        String appId = (String) jsonParamsObject.getOrDefault("appId", "");
        String databaseId = (String) jsonParamsObject.getOrDefault("databaseId", "");
        String databaseNumber = (String) jsonParamsObject.getOrDefault("databaseNumber", "");
        String cubeId = (String) jsonParamsObject.getOrDefault("cubeId", "");
        String cubeNumber = (String) jsonParamsObject.getOrDefault("cubeNumber", "");
        String dimensionNumber = (String) jsonParamsObject.getOrDefault("dimensionNumber", "");
        String selected = (String) jsonParamsObject.getOrDefault("selected","");
        // multiSelect is false unless the request carries the key.
        Boolean multiSelect = jsonParamsObject.containsKey("multiSelect") ? jsonParamsObject.getBoolean("multiSelect") : false;
        CloseCallBack callBack = new CloseCallBack(
                OpenCubeDimensionMemberSelectorClosedCallBack.class.getName(), "");
        try {
            // The domain class is looked up by name at run time, so this module has no
            // compile-time link to it; if the class is absent, Class.forName fails and the error
            // is rethrown.
            Class erpCloudMDDSourceDomainClass =
                    Class.forName("kd.bos.mservice.qing.data.domain.mdd.ERPCloudMDDSourceDomain");
            Object erpCloudMDDSourceDomain = erpCloudMDDSourceDomainClass.newInstance();
            // The parameter type list must match the target method exactly: six Strings, a
            // Boolean, then a String. The invoke arguments follow the same order, with selected
            // last.
            Method method = erpCloudMDDSourceDomainClass.getMethod("openMDDCubeDimensionMemberSelector", String.class, String.class, String.class,
                    String.class, String.class, String.class, Boolean.class, String.class);
            Object result = method.invoke(erpCloudMDDSourceDomain, appId, databaseId, databaseNumber, cubeId, cubeNumber, dimensionNumber, multiSelect, selected);
            // Any other result, including null, shows nothing and leaves the page without a reply.
            if (result instanceof FormShowParameter) {
                FormShowParameter parameter = (FormShowParameter) result;
                parameter.setCloseCallBack(callBack);
                view.showForm(parameter);
            }
        } catch (Throwable exception){
            throw new RuntimeException(exception);
        }
    }
    public static class OpenCubeDimensionMemberSelectorClosedCallBack implements ICloseCallBack {
        @Override
        public void closedCallBack(ClosedCallBackEvent event) {
            IFormView view = event.getView();
            String pageId = view.getPageId();

            IFrameMessage message = new IFrameMessage();
            message.setType("openERPCloudMDDParildFilterChooseForm");

            String value;
            Object returnData = event.getReturnData();
            // A null return means the selector closed without a result, and nothing is posted.
            if(event.getReturnData() == null) {
                return;
            }
            // The type of the return decides the encoding: a String passes through, a single
            // DynamicObject goes through handleDynamicReturnObject, a collection becomes a JSON
            // array of property maps, and anything else is JSON-encoded as is.
            if(returnData instanceof String) {
                value = (String) returnData;
            } else if(returnData instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject)returnData;
                 value = handleDynamicReturnObject(dynamicObject);
            } else if(returnData instanceof DynamicObjectCollection) {
                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)returnData;
                value = handleDynamicObjectCollection(dynamicObjectCollection);
                } else {
                value = JsonUtil.encodeToString(event.getReturnData());
            }

            final Map<String, Object> result = new HashMap<>();
            result.put("pageId", pageId);
            result.put("selected", value);
            message.setContent(result);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.invokeControlMethod("iframeap", "postMessage", message);
        }
    }

    /**
     * Builds a flat name-to-value map from every property declared on the object's type; nested
     * values are stored as they are and left to the JSON encoder.
     */
    private static Map<String, Object> handleDynamicObjectToMap(DynamicObject dynamicObject) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            String propertyName = property.getName();
            Object propertyValue = dynamicObject.get(property);
            map.put(propertyName,propertyValue);
        }
        return map;
    }
    /**
     * The system property qing.mdd.query.member.dynamic.obj.handle picks the path and counts as
     * true when unset, which selects the serializer; setting it to false falls back to the flat
     * property map.
     */
    private static String handleDynamicReturnObject(DynamicObject dynamicObject) {
        if (SystemPropertyUtil.getBoolean("qing.mdd.query.member.dynamic.obj.handle",true)) {
           return handleDynamicReturnObject2(dynamicObject);
        } else {
            Map<String, Object> map = handleDynamicObjectToMap(dynamicObject);
            return JsonUtil.encodeToString(map);
        }
    }

    /**
     * Each element is flattened on its own, so a collection of two objects yields a JSON array of
     * two maps, and an empty collection yields an empty array.
     */
    private static String handleDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        List<Map<String,Object>> mapList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Map<String, Object> map = handleDynamicObjectToMap(dynamicObject);
            mapList.add(map);
        }
        return JsonUtil.encodeToString(mapList);
    }

    /**
     * 动态对象序列化
     */
    private static String handleDynamicReturnObject2(DynamicObject dynamicObject) {
        // setOnlyDbProperty(false) keeps properties that are not stored in the database, and full
        // locale values keep every language of multilingual text rather than only the current one.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dynamicObject.getDynamicObjectType());
        DcJsonSerializer jsonSerializer = new DcJsonSerializer(binder);
        jsonSerializer.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);
        return jsonSerializer.serializeToString(dynamicObject,null);
    }

    /**
     * Public helper with the same serializer settings as handleDynamicReturnObject2.
     */
    public static String toSerializedToDynaObj(DynamicObject dynaObj) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dynaObj.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(dynaObj, null);
    }

}
