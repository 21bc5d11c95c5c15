// Stand-in for the host platform: builds the dimension member selector of a multidimensional cube.
package kd.bos.mservice.qing.data.domain.mdd;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Copies its arguments, nulls included, into custom params of a modal form without looking up any
 * cube or dimension.
 */
public class ERPCloudMDDSourceDomain {

    public FormShowParameter openMDDCubeDimensionMemberSelector(String appId, String databaseId, String databaseNumber,
            String cubeId, String cubeNumber, String dimensionNumber, Boolean multiSelect, String selected) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qing_mdd_member_selector");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("appId", appId);
        parameter.setCustomParam("databaseId", databaseId);
        parameter.setCustomParam("databaseNumber", databaseNumber);
        parameter.setCustomParam("cubeId", cubeId);
        parameter.setCustomParam("cubeNumber", cubeNumber);
        parameter.setCustomParam("dimensionNumber", dimensionNumber);
        parameter.setCustomParam("multiSelect", multiSelect);
        parameter.setCustomParam("selected", selected);
        return parameter;
    }
}
