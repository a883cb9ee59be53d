// Stand-in for the page layer's design-time tree: the class a page is of, and the property info of
// its nodes where the dictionary gives one.
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.pegarules.data.external.dictionary.ModeInfo;
import com.lanritec.pegarules.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;

public class DesignTimeTreeImpl extends RuntimeTreeImpl {
    private static final long serialVersionUID = 1L;

    private final String className;

    public DesignTimeTreeImpl(String aClassName) {
        super(new FeatureDataImpl(null));
        className = aClassName;
    }

    public String getClassName() {
        return className;
    }

    @Override
    protected FeatureDataTree newChild() {
        return new DesignTimeTreeImpl("");
    }

    /** The property info of a property whose mode is all that is known. */
    public static PropertyInfoAPI.I UNKNOWNINFO(char aMode) {
        return new ModeInfo(aMode, '?', "");
    }
}
