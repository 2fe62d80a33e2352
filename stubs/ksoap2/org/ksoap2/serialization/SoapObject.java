// Stand-in for ksoap2-android's SoapObject.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;

public class SoapObject {

    final String namespace;
    final String name;
    final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * A repeated name replaces its value here; ksoap2 keeps both.
     */
    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }
}
