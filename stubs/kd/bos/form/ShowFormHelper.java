// Stand-in for the host platform: builds the parameter that shows a bill's list, as a modal picker when looking up.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.getOpenStyle().setShowType(isLookUp ? ShowType.Modal : ShowType.MainNewTabPage);
        return parameter;
    }
}
