/*
 * Creates one data object record for a class and then links it by its generated identifier. The
 * constructor looks up the class label and derives the purpose from that label and the record
 * type. prepare appends a page to the data-object queue, fills it with the purpose, class, label
 * and ruleset, and then prepares a link keyed by the same purpose. shouldPrepareObject requires a
 * non-blank class name that has a class definition.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Steps for preparing data objects for the application.
 */
public class PrepareDataObject extends PrepareObject {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private final String purpose;
	private final String refClassName;
	private final String label;
	
	/**
	 * Class constructor
	 * @param transaction - transaction object
	 * @param refClassName - class from which the data object will be created
	 */	
	public PrepareDataObject(INewApplicationTransaction transaction, String refClassName) {
		
		super(transaction);
		this.refClassName = refClassName;
		this.label = recordMgmtUtils.getLabelOfClass(refClassName);
		// The label is set first because the purpose is generated from it and from getType.
		this.purpose = aTools.getRecordGenerationUtils().getRecordID(aTools, this.label, getType());
	}

	@Override
	public String getMilestone() {		
		return String.format("Preparing data object: %s for data type: %s", this.purpose, this.refClassName);
	}

	@Override
	public String getKey() {
		// The generated purpose doubles as this object's key and as the key of the link prepared
		// later.
		return this.purpose;
	}
	
	@Override
	public String getType() {
		return "Rule-DataObject";
	}

	@Override
	public void prepare() {
				
		// The queued entry becomes preparedPage, and every field below is written onto it.
		this.preparedPage = this.transaction.getQueues().getDataObjects().append(this.aTools);
		
		this.preparedPage.putString("pyPurpose", this.purpose);
		this.preparedPage.putString("pyClassName", this.refClassName);
		this.preparedPage.putString("pyLabel", this.label);
		this.preparedPage.putString("pyDescription", this.label);
		// The ruleset follows the same implementation-versus-framework choice used elsewhere,
		// while the version is always "01-01-01".
		this.preparedPage.putString("pyRuleSet", this.defaults.isBuildingImpl() ? this.defaults.getImplRsName() : this.defaults.getFwRsName());
		this.preparedPage.putString("pyRuleSetVersion", "01-01-01");
				
		// The link is prepared only after the data object page is queued, using the same purpose.
		this.transaction.getFactory().getDataObjectLink(this.purpose).prepareObject();
	}	

	@Override
	public boolean shouldPrepareObject() {
		
		String msg = "";
		
		// A blank name is reported before the class definition lookup, so a missing class is only
		// reported for non-blank names.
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
