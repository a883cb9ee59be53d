package com.lanritec.pegarules.priv.newapplication;

/** Saves the objects that the preparation queued on the generation page. */
public interface IGenerateApplicationManager {

    public void createObjects() throws Exception;

}
