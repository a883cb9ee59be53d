// Stand-in for the page layer's ancestor link: the name of a property under its parent (a page, a
// list for an element, whose name is then its 0-based index, or the thread's page directory).
package com.lanritec.platform.clipboard.feature.internal;

public class AncestorLinkInfo {
    private final String name;
    private final Object parent;

    public AncestorLinkInfo(String aName, Object aParent) {
        name = aName;
        parent = aParent;
    }

    public String getName() {
        return name;
    }

    public Object getParent() {
        return parent;
    }
}
