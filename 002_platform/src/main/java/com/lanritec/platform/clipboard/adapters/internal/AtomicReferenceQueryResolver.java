package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.pegarules.data.external.clipboard.PropertyReferencePool;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a reference as the name of one property of the page: a leading dot is dropped, and
 * nothing else in the name is read as structure.
 */
public class AtomicReferenceQueryResolver extends ComplexQueryResolver {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected List<String[]> nodes(String aReference) {
        List<String[]> nodes = new ArrayList<>();
        nodes.add(new String[] {aReference.startsWith(".") ? aReference.substring(1) : aReference, null});
        return nodes;
    }

    @Override
    public PropertyReferencePool.StaticI getReferencePool() {
        return null;
    }
}
