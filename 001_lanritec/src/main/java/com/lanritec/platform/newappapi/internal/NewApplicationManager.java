package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.newapplication.INewApplicationManager;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationManager;
import com.lanritec.platform.newappapi.internal.prepare.PrepareApplicationManager;

import jakarta.inject.Inject;

/**
 * Facade over the prepare, generate and build managers. It holds no state beyond the three
 * injected instances.
 */
public class NewApplicationManager implements INewApplicationManager {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final PrepareApplicationManager prepare;
    private final GenerateApplicationManager generate;
    private final BuildApplicationManager build;

    /**
     * The build manager is injected as well, and it receives its own GenerateApplicationManager
     * reference.
     */
    @Inject
    public NewApplicationManager(PrepareApplicationManager prepare,
                                 GenerateApplicationManager generate,
                                 BuildApplicationManager build) {
        this.prepare = prepare;
        this.generate = generate;
        this.build = build;
    }

    /**
     * @return instance to the prepare manager through this manager's facade
     */
    @Override
    public PrepareApplicationManager getPrepareApplicationManager() {
        return prepare;
    }

    /**
     * @return instance to the generate manager through this manager's facade
     */
    @Override
    public GenerateApplicationManager getGenerateApplicationManager() {
        return generate;
    }

    /**
     * @return instance to the build manager through this manager's facade
     * @see IBuildApplicationManager#getDataObjectManager()
     */
    @Override
    public BuildApplicationManager getBuildApplicationManager() {
        // Returns the concrete type, so callers reach buildApplication and the data object manager
        // without casting.
        return build;
    }
}
