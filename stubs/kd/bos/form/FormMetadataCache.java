// Stand-in for the host platform: form settings; every form picks with the generic F7 list form.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getListFormConfig(String formId) {
        return new FormConfig("bos_listf7");
    }
}
