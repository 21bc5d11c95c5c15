/*
 * Shows the privacy agreement form as a modal dialog. When it closes,
 * OpenGaiPrivacyAgreementClosedCallBack replies to "iframeap" with the page id and whether the
 * dialog returned TRUE, that is whether the user agreed.
 */
package kd.bos.qing.plugin.actionhandler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

public class OpenGaiPrivacyAgreementActionHandler implements IQingActionHandler {

    private static final String FORM_ID = "qing_gai_privacy_agreement";

    @Override
    public String getActionName() {
        return "openGaiPrivacyAgreement";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback is given by class name, with FORM_ID as its action id, instead of as an
        // instance; the reply is then built from the view that the close event carries.
        parameter.setCloseCallBack(new CloseCallBack(OpenGaiPrivacyAgreementClosedCallBack.class.getName(), FORM_ID));
        view.showForm(parameter);
    }

    public static class OpenGaiPrivacyAgreementClosedCallBack implements ICloseCallBack {

        @Override
        public void closedCallBack(ClosedCallBackEvent event) {
            // The reply names the page taken from the close event, so its page id is the one
            // posted back.
            IFormView view = event.getView();
            Map<String, Object> rs = new HashMap<>(4);
            rs.put("pageId", view.getPageId());
            // Only a Boolean TRUE return counts as agreed: null from a dialog closed without data,
            // FALSE, or the string "true" all give false.
            rs.put("agreed", Boolean.TRUE.equals(event.getReturnData()));
            IFrameMessage message = new IFrameMessage();
            message.setType("openGaiPrivacyAgreement");
            message.setContent(rs);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            // The message goes to the "iframeap" control, so the page must have one; HostPages
            // adds it to every page it opens.
            proxy.invokeControlMethod("iframeap", "postMessage", message);
        }
    }
}
