// Stand-in for the host platform: the settings of a form, here the F7 list form it picks with.
package kd.bos.form;

public class FormConfig {
    private final String f7ListFormId;

    public FormConfig(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
