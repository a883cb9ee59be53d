// Stand-in for the UI engine's generator of semantic URL parts (the engine's UIEngine hands it out).
package com.lanritec.platform.constellationui.generation;

public interface ISemanticURLGenerator {
    /** The URL alias of an application of the label: its letters and digits in lower case, words joined by '-'. */
    String getApplicationURLAlias(String aApplicationLabel) throws Exception;
}
