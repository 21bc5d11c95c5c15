/*
 * Contract for handlers that are each selected by action name and process a form view's custom
 * event; it also holds the dirty-client cache key.
 */
package kd.bos.qing.plugin.actionhandler;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public interface IQingActionHandler {
    public static final String QING_DIRTY_CLIENT_ID_LIST = "QingDirtyClientIDList";
	public String getActionName();
	
	public void handle(CustomEventArgs e, IFormView view);
}
