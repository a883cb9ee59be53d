// Stand-in for the engine's parameter page: named string parameters.
package com.lanritec.pegarules.pub.runtime;

import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.HashStringMap;

import java.util.HashMap;
import java.util.Map;

public class ParameterPage extends HashStringMap {
    private static final long serialVersionUID = 1L;

    /** Properties passed as parameters (page lists and such), by name. */
    private final Map<String, ClipboardProperty> properties = new HashMap<>();

    public void putParamValue(String aName, String aValue) {
        putString(aName, aValue);
    }

    /** A parameter of the type (S string, T text, ...), kept as its text. */
    public void putParamValue(String aName, char aType, String aValue) {
        putString(aName, aValue);
    }

    public void putParamValue(String aName, char aType, boolean aValue) {
        putString(aName, Boolean.toString(aValue));
    }

    /** A property parameter (such as a page list, type L). */
    public void putParamValue(String aName, char aType, ClipboardProperty aValue) {
        properties.put(aName, aValue);
    }

    /** The property parameter of the name, or null. */
    public ClipboardProperty getProperty(String aName) {
        return properties.get(aName);
    }

    /** A copy of the parameters (plain, property and object ones) as they are now. */
    public ParameterPage copy() {
        ParameterPage copy = new ParameterPage();
        copy.putAll(this);
        copy.properties.putAll(properties);
        copy.objects.putAll(objects);
        return copy;
    }

    /** The parameter as a boolean: true for "true" (any case), false otherwise or when not set. */
    public boolean getAsBoolean(String aName) {
        return Boolean.parseBoolean(getString(aName));
    }

    /** Parameters that are objects, not text (a list, a mode, a helper), by name. */
    private final Map<String, Object> objects = new HashMap<>();

    /** A parameter that is an object, not text. */
    public Object put(String aName, Object aValue) {
        if (aValue instanceof String) {
            return put(aName, (String) aValue);
        }
        return objects.put(aName, aValue);
    }

    /** The parameter of the name: the object given, else its text (null when it is not set). */
    public Object getParameterValue(String aName) {
        return objects.containsKey(aName) ? objects.get(aName) : get(aName);
    }
}
