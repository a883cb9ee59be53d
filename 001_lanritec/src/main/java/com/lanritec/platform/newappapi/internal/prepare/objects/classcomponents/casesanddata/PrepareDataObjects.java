/*
 * Makes sure a class ends up linked to data objects. It asks the D_pxGetDataObjectForAClass data
 * page for the data objects that already exist for the class. If there are none, one new data
 * object is prepared through the factory. Otherwise a link is prepared for each existing one by
 * its pyPurpose, and nothing new is created. Validation matches PrepareDataObject, including the
 * message text.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Steps for preparing data objects for the application.
 */
public class PrepareDataObjects extends PrepareObject {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private final String refClassName;
	
	/**
	 * Class constructor
	 * @param transaction - transaction object
	 * @param refClassName - class from which the data object will be created
	 */	
	public PrepareDataObjects(INewApplicationTransaction transaction, String refClassName) {
		
		super(transaction);
		this.refClassName = refClassName;
	}

	@Override
	public String getMilestone() {		
		return String.format("Preparing data objects for data type: %s", this.refClassName);
	}

	@Override
	public void prepare() {
		
		ParameterPage params = this.utils.getNewParameterPage();

		params.putString("refClassName", this.refClassName);		
		
		// The class name goes to the data page as its refClassName parameter, and results are read
		// from pxResults.
		ClipboardPage dataObjects = this.aTools.findPage("D_pxGetDataObjectForAClass", params);
		
		ClipboardProperty results = dataObjects.getProperty("pxResults");
		
		// An empty result creates exactly one data object, which links itself when prepared.
		if (results.size() == 0) {
			
			this.transaction.getFactory().getDataObject(this.refClassName).prepareObject();
		}
		else {
			
			// Each existing data object is linked as it is, by its pyPurpose.
			for (ClipboardProperty dataObject : results) {
				
				ClipboardPage dataObjectPage = dataObject.getPageValue();
				
				this.transaction.getFactory().getDataObjectLink(dataObjectPage.getString("pyPurpose")).prepareObject();
			}
		}
	}

	@Override
	public boolean shouldPrepareObject() {
		
		String msg = "";
		
		// A blank name is reported before the class definition lookup, and either failure adds one
		// message and skips the object.
		if (StringUtils.isBlank(this.refClassName)) {
			
			msg = "pyNewAppAPI-ParamBlank\trefClassName\tPrepareDataObject";
		}
		
		else if (this.recordMgmtUtils.getClassDef(this.refClassName) == null) {
			
			msg = "pyRecordAPI-ClassDNE\t" + refClassName;
		}
		
		if (!"".equals(msg)) {
			
			this.configPage.addMessage(msg);
			
			return false;
		}
		
		return true;
	}
}
