// Stand-in for the engine's UI engine: hands out the semantic URL generator.
package com.lanritec.pegarules.pub.runtime;

import com.lanritec.platform.constellationui.generation.ISemanticURLGenerator;

public class UIEngine {
    /** Aliases of letters and digits in lower case, the words of the label joined by '-'; a label with none fails. */
    public ISemanticURLGenerator getConstellationUISemanticURLGenerator() {
        return aLabel -> {
            String alias = aLabel == null ? "" : aLabel.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
            if (alias.isEmpty()) {
                throw new IllegalArgumentException("No URL alias for the label '" + aLabel + "'");
            }
            return alias;
        };
    }
}
