// Stand-in for the host platform: an open page with its plug-ins and controls; it records what would reach the browser.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Keeps open pages in a static map keyed by page id and appends every browser-bound call from any
 * view to one static list that nothing in this class clears, so actions from separate pages and
 * runs pile up in order, while the platform sends them to each page's own client. A page is found
 * by getViewNoPlugin only after open and until close. Closing a child hands its return data and
 * close callback to the parent at once, inside the same call.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> OPEN_VIEWS = new HashMap<String, FormView>();
    private static final List<ClientAction> CLIENT_ACTIONS = new ArrayList<ClientAction>();

    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<AbstractFormPlugin>();
    private final Map<String, Control> controls = new HashMap<String, Control>();
    private final Map<String, String> cache = new HashMap<String, String>();
    private Object returnData;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    private final IClientViewProxy proxy = new IClientViewProxy() {
        @Override
        public void invokeControlMethod(String key, String methodName, Object... params) {
            record("invokeControlMethod", key, methodName, params);
        }
    };

    /** One thing that would reach the browser: the page, what it is, and its data. */
    public static class ClientAction {
        public final String pageId;
        public final String kind;
        public final Object[] args;

        ClientAction(String pageId, String kind, Object[] args) {
            this.pageId = pageId;
            this.kind = kind;
            this.args = args;
        }

        @Override
        public String toString() {
            return pageId + " " + kind + " " + JSON.toJSONString(args);
        }
    }

    /** A page without a parent is the main view. A parameter without a page id gets a new one. */
    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
    }

    public static List<ClientAction> getClientActions() {
        return CLIENT_ACTIONS;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /** Runs preOpenForm, loadCustomControlMetas and beforeBindData on the plug-ins. */
    public void open() {
        OPEN_VIEWS.put(getPageId(), this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(new PreOpenFormEventArgs(parameter));
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
        }
        record("open", parameter, metas.getItems());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(this));
        }
    }

    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.customEvent(e);
        }
    }

    /** Unless a plug-in cancels, releases the page, hands its return data to the parent and runs the close callback there. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.pageRelease(new EventObject(this));
        }
        OPEN_VIEWS.remove(getPageId());
        record("close");
        if (parent == null) {
            return;
        }
        if (returnData != null) {
            parent.record("returnData", returnData);
        }
        CloseCallBack closeCallBack = parameter.getCloseCallBack();
        if (closeCallBack != null) {
            try {
                // This stub builds a fresh instance of the callback class through its no-argument
                // constructor, so the callback carries none of the parent plug-in's state; the
                // platform instead calls the matching plug-in of the parent page.
                ICloseCallBack callBack = (ICloseCallBack) Class.forName(closeCallBack.getClassName()).newInstance();
                callBack.closedCallBack(new ClosedCallBackEvent(parent, closeCallBack.getActionId(), returnData));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("close callback " + closeCallBack.getClassName(), ex);
            }
        }
    }

    private void record(String kind, Object... args) {
        CLIENT_ACTIONS.add(new ClientAction(getPageId(), kind, args));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return OPEN_VIEWS.get(pageId);
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return type.cast(proxy);
        }
        if (type == IPageCache.class) {
            return type.cast(pageCache);
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        record("showForm", parameter);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage", message);
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification", message);
    }

    @Override
    public void showErrMessage(String message, String detail) {
        record("showErrMessage", message, detail);
    }

    @Override
    public void activate() {
        record("activate");
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", view.getPageId());
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }
}
