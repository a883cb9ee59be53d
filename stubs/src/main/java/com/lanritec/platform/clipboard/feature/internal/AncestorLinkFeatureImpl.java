// Stand-in helper of the page layer: the ancestor link feature of a property, read from the links of
// the property and its ancestors.
package com.lanritec.platform.clipboard.feature.internal;

import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

@SuppressWarnings("rawtypes")
public class AncestorLinkFeatureImpl implements AncestorLinkFeature {
    private final PropertyInternal property;

    public AncestorLinkFeatureImpl(PropertyInternal aProperty) {
        property = aProperty;
    }

    @Override
    public String getName() {
        return property.getAncestorLinkInfo().getName();
    }

    @Override
    public Object getParent() {
        return property.getAncestorLinkInfo().getParent();
    }

    @Override
    public Property getParentProperty() {
        return getParent() instanceof Property ? (Property) getParent() : null;
    }

    @Override
    public String getReference() {
        return reference(property, null);
    }

    @Override
    public String getReference(PageInternal aRelativeTo) {
        return reference(property, aRelativeTo);
    }

    private static String reference(PropertyInternal aProperty, PageInternal aStop) {
        AncestorLinkInfo link = aProperty.getAncestorLinkInfo();
        if (link == null) {
            return "";
        }
        Object parent = link.getParent();
        if (!(parent instanceof PropertyInternal)) {
            return aStop == null ? link.getName() : "";
        }
        PropertyInternal parentProperty = (PropertyInternal) parent;
        boolean stop = aStop != null && parentProperty.isIdentical(aStop);
        String above = stop ? "" : reference(parentProperty, aStop);
        if (parent instanceof ListInternal) {
            return above + "(" + (Integer.parseInt(link.getName()) + 1) + ")";
        }
        return above + "." + link.getName();
    }

    @Override
    public String getEntryHandle() {
        return getReference();
    }

    @Override
    public Page getTopLevelPage() {
        PropertyInternal current = property;
        while (current.getAncestorLinkInfo() != null && current.getAncestorLinkInfo().getParent() instanceof PropertyInternal) {
            current = (PropertyInternal) current.getAncestorLinkInfo().getParent();
        }
        return current instanceof Page ? (Page) current : null;
    }

    @Override
    public boolean isEmbedded() {
        return getParent() instanceof Property;
    }
}
