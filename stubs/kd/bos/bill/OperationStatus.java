// Stand-in for the host platform: whether a form opens for viewing or editing.
package kd.bos.bill;

public enum OperationStatus {
    VIEW, EDIT
}
