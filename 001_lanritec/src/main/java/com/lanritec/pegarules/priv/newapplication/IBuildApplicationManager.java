/*
 * Contract with two operations: build an application from a ParameterPage of settings, and return
 * an IDataObjectManager.
 */
package com.lanritec.pegarules.priv.newapplication;

import com.lanritec.pegarules.priv.newapplication.datamgmt.IDataObjectManager;
import com.lanritec.pegarules.pub.runtime.ParameterPage;

public interface IBuildApplicationManager {

    public void buildApplication(ParameterPage dawNewAppParms);

    public IDataObjectManager getDataObjectManager();

}
