// Stand-in for the host platform: an open form page, as its plug-ins see it.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    Control getControl(String key);

    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrMessage(String message, String detail);

    void activate();

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void close();
}
