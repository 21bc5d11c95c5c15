// Stand-in for the host platform: calls a method by name on a service that an app registered.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves only services that register put in a static map, and calls the first public method
 * matching the name and argument count, whatever its parameter types.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<String, Object>();

    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName + " in app " + appId);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("service " + serviceName + "." + methodName + " failed", e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on service " + serviceName);
    }
}
