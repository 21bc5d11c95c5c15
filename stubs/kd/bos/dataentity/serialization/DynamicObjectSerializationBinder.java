// Stand-in for the host platform: says which properties of a type a serializer writes.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    private final DynamicObjectType type;
    // The stand-in's properties are all plain values, so whether only database ones are written changes nothing.
    private boolean onlyDbProperty = true;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }
}
