/*
 * Routes custom form events to handlers by event name. The static block fills one shared map with
 * a handler per action name. dispatch looks up the incoming event's name and passes the event and
 * the view to the matching handler. Callers use the boolean result to learn whether any handler
 * took the event.
 */
package kd.bos.qing.plugin.actionhandler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public class QingActionDispatcher
{
    /**
     * Keyed by each handler's getActionName() and shared by every view for the life of the class.
     */
    private static final Map<String, IQingActionHandler> handlersmap = new HashMap<String, IQingActionHandler>(32);

    static
    {
        regist(new AddCardToHomepageActionHandler());
        regist(new CloseTabActionHandler());
        regist(new GetHomepageCardNewPageIdActionHandler());
        regist(new LinkageJumpActionHandler());
        regist(new OpenAppChooseFormActionHandler());
        regist(new OpenAppMenuFormActionHandler());
        regist(new OpenERPCloudMDDParildFilterChooseFormActionHandler());
        regist(new OpenRoleFormActionHandler());
        regist(new OpenTabActionHandler());
        regist(new OpenUserFormActionHandler());
        regist(new SelectCloudHubSubscribeCardActionHandler());
        regist(new SelectCustomcardActionHandler());
        regist(new SetTabDirtyStatusActionHandler());
        regist(new OpenGaiPrivacyAgreementActionHandler());
        regist(new ActiveTabActionHandler());
        regist(new OpenTabWithMenuIdActionHandler());
        regist(new OpenTabWithFormIdActionHandler());
        regist(new CloseDataCloudTabActionHandler());
    }

    public static void regist(IQingActionHandler qingActionHandler)
    {
        // A handler whose action name is already present replaces the earlier one, so the last
        // registration for a name wins.
        handlersmap.put(qingActionHandler.getActionName(), qingActionHandler);
    }

    public static boolean dispatch(CustomEventArgs e, IFormView view)
    {
        String eventName = e.getEventName();
        IQingActionHandler actionHandler = handlersmap.get(eventName);
        if (actionHandler != null)
        {
            actionHandler.handle(e, view);
            return true;
        }
        // Event names with no registered handler fall through here, and nothing is invoked.
        return false;
    }
}
