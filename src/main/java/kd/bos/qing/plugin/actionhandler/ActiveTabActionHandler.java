/*
 * Handles the client's activeTab event by choosing a target page, optionally posting a data
 * message to that page's embedded frame, and then switching the page's sub-main tab. The target
 * page id is activePageId from the event JSON. When that is blank, it is the app id followed by
 * the main view's page id; the app id comes from the event or else from the form's show parameter.
 * The message is sent only when a non-blank data string is present.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.qing.plugin.util.StringUtils;

public class ActiveTabActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "activeTab";
    }

    @Override
    public void handle(CustomEventArgs args, IFormView view) {
        String argsJson = args.getEventArgs();
        JSONObject argsObject = JSONObject.parseObject(argsJson);
        String appId = argsObject.containsKey("appId") ? argsObject.getString("appId")
                : view.getFormShowParameter().getAppId();
        String activePageId = argsObject.containsKey("activePageId") ? argsObject.getString("activePageId") : "";
        String dataObj = argsObject.containsKey("data") ? argsObject.getString("data") : "";
        // 如果activePageId为空，则激活主页面
        if (StringUtils.isBlank(activePageId)) {
            activePageId = appId + view.getMainView().getPageId();
        }

        IFormView activePageView = view.getViewNoPlugin(activePageId);
        if (dataObj != null && !StringUtils.isBlank(dataObj)) {
            // The data string must be a JSON object; its msgType entry becomes the message type,
            // and the whole map, with pageId added, becomes the content.
            Map<String, String> dataMap = (Map<String, String>) JSON.parseObject(dataObj, Map.class);
            //目标页面
            dataMap.put("pageId", activePageId);
            IFrameMessage message = new IFrameMessage();
            IClientViewProxy proxy = activePageView.getService(IClientViewProxy.class);
            //这个是在js脚本中要匹配的type
            message.setType(dataMap.get("msgType"));
            //这个才是传递给子页面的参数，不需要动，保持他原来的方式
            message.setContent(dataMap);
            //请求到子页面的postmessage方法
            proxy.invokeControlMethod("iframeap", "postMessage", message);
        }

        // 激活当前的标签页
        Tab tab = (Tab) activePageView.getControl("_submaintab_");
        if (tab != null) {
            // app_main中默认de大屏创建时的tabKey
            tab.activeTab("appmiantab");
            // The tab switch is made on the target page's view, so that view is passed to the
            // current view to send its actions to the client.
            view.sendFormAction(activePageView);
        }
    }
}
