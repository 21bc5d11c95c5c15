// Stand-in for the host platform: a control of a page; its method calls go to the browser through the page's proxy.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class Control {
    private final String key;
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    protected void invokeMethod(String methodName, Object... params) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, methodName, params);
    }
}
