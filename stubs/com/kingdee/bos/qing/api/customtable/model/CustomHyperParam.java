// Stand-in for the host platform: one named value handed to a custom hyperlink target.
package com.kingdee.bos.qing.api.customtable.model;

public class CustomHyperParam {
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
