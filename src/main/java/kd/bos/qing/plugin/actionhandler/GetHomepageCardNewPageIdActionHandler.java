/*
 * Gives a homepage card a fresh page id: replies to "iframeap" with this page id and a new UUID
 * without dashes.
 */
package kd.bos.qing.plugin.actionhandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public class GetHomepageCardNewPageIdActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "getHomepageCardNewPageId";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        Map<String, String> rs = new HashMap<>(4);
        rs.put("pageId", view.getPageId());
        rs.put("newPageId", UUID.randomUUID().toString().replace("-", ""));
        IFrameMessage message = new IFrameMessage();
        message.setType("getHomepageCardNewPageId");
        message.setContent(rs);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.invokeControlMethod("iframeap", "postMessage", message);
    }
}
