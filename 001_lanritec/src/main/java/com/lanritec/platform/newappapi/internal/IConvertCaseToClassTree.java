package com.lanritec.platform.newappapi.internal;

/**
 * Two steps for placing blueprint case types into the Implementation class tree.
 */
public interface IConvertCaseToClassTree {
    /**
     * Create a class tree
     */
    void createClassTree();

    /**
     * Add the case types to the Implementation class tree
     */
    void addBlueprintCaseTypesToClassTree();
}
