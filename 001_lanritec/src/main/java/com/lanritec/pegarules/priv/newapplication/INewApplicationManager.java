package com.lanritec.pegarules.priv.newapplication;

/** The new application API: its prepare, generate and build managers. */
public interface INewApplicationManager {

    public IPrepareApplicationManager getPrepareApplicationManager();

    public IGenerateApplicationManager getGenerateApplicationManager();

    public IBuildApplicationManager getBuildApplicationManager();

}
