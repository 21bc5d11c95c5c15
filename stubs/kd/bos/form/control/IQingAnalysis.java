// Stand-in for the host platform: a control that embeds an analysis and can take a linkage.
package kd.bos.form.control;

import java.util.List;

public interface IQingAnalysis {

    void fireLinkageInfo(List<String> pkIds, String pageId, String formId, String appId);
}
