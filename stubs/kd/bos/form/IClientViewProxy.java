// Stand-in for the host platform: sends control method calls to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... params);
}
