// Stand-in for the host platform: the named properties that a dynamic object holds.
package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.List;

public class DynamicObjectType {
    private final List<IDataEntityProperty> properties = new ArrayList<IDataEntityProperty>();

    public DynamicObjectType(String... propertyNames) {
        for (final String name : propertyNames) {
            properties.add(new IDataEntityProperty() {
                @Override
                public String getName() {
                    return name;
                }
            });
        }
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
