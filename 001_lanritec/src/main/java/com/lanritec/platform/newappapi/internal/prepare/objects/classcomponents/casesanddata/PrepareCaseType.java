/*
 * Clones an existing case type into a new case type class and registers that class with the
 * application. The constructor resolves the target class name and loads the source case type
 * record and class info. It also notes whether the target is already on the work-type queue.
 * Unless the target is already prepared, prepare queues the class group, the class, the case type
 * rule and its metadata, and it then updates the application's work metadata either way. The
 * helpers share the classes and work-type queues and rely on the order in which prepareCaseType
 * calls them.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.dictionary.ClassInfo;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;
import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;

import org.apache.commons.lang.StringUtils;

public class PrepareCaseType extends PrepareObject {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private final ClipboardPage appPage;
	private final String cloneFromClass;
	private final String desiredClass;
	private final String desiredClassGroup;
	private final String label;
	private final String description;
	private final String workTypeName;
	private final String workPrefix;
	private final String workIcon;
	private final boolean showInNewWork;
	private final String rs;
	private final String workPool;
	private final ClassInfo originalClassInfo;
	private final Queue classesToCreate;
	private final Queue workTypeClassesToCreate;
	private final boolean alreadyPrepared;
	private final ClipboardPage originalCtPage;

	public PrepareCaseType(INewApplicationTransaction transaction, ClipboardPage appPage, String cloneFromClass, String desiredClass,
	                       String desiredClassGroup, String label, String description, String workTypeName, String workPrefix,
	                       String workIcon, boolean showInNewWork, String rs, String workPool) {
		super(transaction);
		this.appPage = appPage;
		this.cloneFromClass = cloneFromClass;
		this.workPool = workPool;
		// A blank desired class is generated from the work pool and the source class.
		this.desiredClass = StringUtils.isBlank(desiredClass) ? utils.generateCaseClassname(workPool, cloneFromClass)
		                                                      : desiredClass;
		this.desiredClassGroup = desiredClassGroup;
		originalCtPage = recordMgmtUtils.attemptOpenRecord("Rule-Obj-CaseType", new String[]{cloneFromClass, "pyDefault"});
		// A blank label is replaced by the source case type's pyLabel only when that record was
		// found. Otherwise the blank label is kept.
		this.label = StringUtils.isBlank(label) && originalCtPage != null ? originalCtPage.getString("pyLabel") : label;
		this.description = description;
		this.workTypeName = workTypeName;
		this.workPrefix = workPrefix;
		this.workIcon = workIcon;
		this.showInNewWork = showInNewWork;
		this.rs = rs;
		originalClassInfo = aTools.getDictionary().getClassInfo(cloneFromClass);
		classesToCreate = transaction.getQueues().getClasses();
		workTypeClassesToCreate = transaction.getQueues().getWorkTypeClasses();
		// This is computed once, at construction. Classes queued later by this object do not
		// change what prepare and shouldPrepareObject see.
		alreadyPrepared = workTypeClassesToCreate.isObjectAlreadyPrepared(this.desiredClass, "pyClassName");
	}

  @Override
  public String getMilestone() {
    return String.format("Preparing case type for : %s cloned from : %s", desiredClass, cloneFromClass);
  }

	@Override
	public String getActivityName() {
		return "pxCloneCaseType";
	}

	@Override
	public String getType() { return "Rule-Obj-CaseType"; }

	@Override
	public void prepare() {
		if(!alreadyPrepared){
			prepareCaseType();
    }
		// The work metadata is updated even when the case type was already prepared, so a repeat
		// call can still switch on the New menu entry.
		updateApplicationWorkMetaData();
  }

	@Override
	public boolean shouldPrepareObject() {
		//Validation rules
		String msg = "";
		if (StringUtils.isBlank(cloneFromClass)) {
			msg = "pyNewAppAPI-ParamBlank" + "\t" + "CaseTypeClass" + "\t" + "pxCloneCaseType";
		} else if(StringUtils.isBlank(workTypeName)){
			msg = "pyNewAppAPI-ParamBlank" + "\t" + "WorkTypeName" + "\t" + "pxCloneCaseType";
		} else if (StringUtils.isBlank(rs)) {
			msg = "pyNewAppAPI-ParamBlank" + "\t" + "RuleSetName" + "\t" + "pxCloneCaseType";
		} else if (StringUtils.isBlank(workPool)) {
			msg = "pyNewAppAPI-ParamBlank" + "\t" + "WorkPoolName" + "\t" + "pxCloneCaseType";
		} else if (StringUtils.isNotBlank(desiredClassGroup)){
			// A given class group must begin with the work pool name. For example, pool
			// Org-App-Work accepts Org-App-Work-Claims but rejects Org-Other.
			if(!desiredClassGroup.startsWith(workPool)){
				msg = "pyNewAppAPI-DesiredClassgroupInvalid" + "\t" + desiredClassGroup + "\t" + workPool;
      }
    }
		//If there was a validation error then skip the prepare operation
		if (!"".equals(msg)) {
			configPage.addMessage(msg);
			return false;
		}

		//Skip when the source case type is missing or remote, unless it is already prepared
		if (!alreadyPrepared && (originalCtPage == null || originalCtPage.getBoolean(".pyIsRemote"))) {
			// A missing or remote source record only blocks preparation when nothing is prepared
			// yet, because cloning copies that record.
			return false;
		}
		//Only concrete case types can be cloned
		return originalClassInfo.isConcrete();
	}

	void prepareCaseType(){

		String originalClassGroup = originalClassInfo.fromDefinition("pyClassGroup");
		//For application templates, clone into Work-Cover- as the original class group
		if(defaults.isPegaApplicationTemplate()){
			originalClassGroup = "Work-Cover-";
		}
		// When the source class is itself its class group, the new class becomes its own group
		// (ISCLASSGROUP). Otherwise it joins desiredClassGroup, or the work pool when that is
		// blank (HASCLASSGROUP).
		boolean isClassGroup = cloneFromClass.equals(originalClassGroup);
		String newClassGroup;
		if(isClassGroup){
			newClassGroup = desiredClass;
		} else {
			if(StringUtils.isBlank(desiredClassGroup)){
				newClassGroup = workPool;
			} else {
				newClassGroup = desiredClassGroup;
      }
    }

		if(!isClassGroup){
			prepareClassGroupForClass(originalClassGroup, newClassGroup);
    }

		IPrepareObject classForCaseType = transaction.getFactory().getClass(desiredClass, label, rs, "Concrete", cloneFromClass, isClassGroup ? "ISCLASSGROUP" : "HASCLASSGROUP", newClassGroup, false);
		// If the class fails its own checks, nothing else is queued: there is no work-type move,
		// no case type rule and no metadata.
		if(!classForCaseType.shouldPrepareObject()){
  		return;
    }
		classForCaseType.prepareObject();

		// The class must already be queued, since the move looks it up by name in the classes
		// queue.
		addClassToWorkTypesQueue();
		addCaseTypeToGenerationQueue();

    //Add the metadata of the original class for the new class
		transaction.getFactory().getMetadataForClassInstance(cloneFromClass, desiredClass, rs).prepareObject();
		transaction.getFactory().getPrimaryFieldsView(cloneFromClass, desiredClass, rs).prepareObject();
	}

	/**
	 * The parameter desiredClassGroup is the computed new group, and it shadows the field of the
	 * same name.
	 */
	void prepareClassGroupForClass(String originalClassGroup, String desiredClassGroup){

		//If the class group is already queued, just point it at the original class group
		int indexOfCG = classesToCreate.getIndex(aTools, desiredClassGroup, "pyClassName");
		// A group already queued in either queue only has its pyDerivesFrom pointed at the
		// original group, so no second group is queued.
		if(indexOfCG != -1){
			classesToCreate.get(indexOfCG).putString("pyDerivesFrom", originalClassGroup);
    	return;
    }
		//Now do it for WT as well
		indexOfCG = workTypeClassesToCreate.getIndex(aTools, desiredClassGroup, "pyClassName");
		if(indexOfCG != -1){
			workTypeClassesToCreate.get(indexOfCG).putString("pyDerivesFrom", originalClassGroup);
      return;
		}

		//Otherwise queue a new class group derived from the original one
		String originalCGLabel = aTools.getDictionary().fromDefinition(originalClassGroup, "pyLabel");
		transaction.getFactory().getClass(desiredClassGroup, originalCGLabel, rs, "Concrete", originalClassGroup,
				"ISCLASSGROUP", desiredClassGroup, false).prepareObject();
  }

	void addCaseTypeToGenerationQueue(){
		preparedPage = transaction.getQueues().getCaseTypes().append();
		// The new rule starts as a copy of the source case type, so originalCtPage must be
		// non-null here. shouldPrepareObject checks this on the path that reaches it.
		preparedPage.replace(originalCtPage);
		utils.removePropertiesForSaveAs(preparedPage);
		preparedPage.putString("pyClassName", desiredClass);
		preparedPage.putString(".pyPurpose", "pyDefault");
		// A blank description keeps the copied pyDescription and pyUsage.
		if(!StringUtils.isBlank(description)){
			preparedPage.putString("pyDescription", description);
			preparedPage.putString("pyUsage", description);
    }
		preparedPage.putString("pyLabel", label);
		preparedPage.putString("pyRuleSet", rs);
		String rsv = utils.getRulesetUtils().getRuleSetVersion(aTools, rs, false, true);
		// If no version is returned for the ruleset, the rule is filed under 01-01-01.
		rsv = StringUtils.isBlank(rsv) ? "01-01-01" : rsv;
		preparedPage.putString("pyRuleSetVersion", rsv);

		//Prepare the case type's processes and calculations configuration
		transaction.getConfigurationSetFactory().getCaseTypeProcessesConfig(this, workPool).setValuesForConfiguration();
		// Both configuration sets receive this object after its case type page is filled, with
		// processes set before calculations.
		transaction.getConfigurationSetFactory().getCaseTypeCalculationsConfig(this, workPool).setValuesForConfiguration();
	}

	void addClassToWorkTypesQueue(){
		int idxOfPreparedClass = classesToCreate.getIndex(aTools, desiredClass, "pyClassName");
		// An index of -1 means the class was not queued, and then nothing moves.
		if(idxOfPreparedClass == -1){
  		return;
    }

		String excludeFromFTIndex = aTools.getDictionary().fromDefinition(cloneFromClass, "pyExcludeFromFTIndex");

		ClipboardPage latestPreparedClass = classesToCreate.get(idxOfPreparedClass);
		// The source class's full-text index exclusion is carried to the new class before the
		// copy.
		latestPreparedClass.putString("pyExcludeFromFTIndex", excludeFromFTIndex);

		ClipboardPage newWtPg = workTypeClassesToCreate.append();
		newWtPg.replace(latestPreparedClass);
		newWtPg.putString(".pyIsACaseClass", "true");

		// The page is copied to the work-type queue, marked as a case class, and removed from the
		// classes queue at its index, so it ends up in one queue only.
		classesToCreate.get().remove(idxOfPreparedClass);
  }

	void updateApplicationWorkMetaData(){
		//Register the case type in the application's work metadata, if an application page was given
		if(appPage == null){
  		return;
    }

		ClipboardProperty pyWorkMetaData = appPage.getProperty(".pyWorkMetaData");

		// Entries are matched on pyWorkTypeImplementationClassName, so this method adds at most
		// one entry per class.
		int indexInApp = utils.indexInPageList(desiredClass, "pyWorkTypeImplementationClassName", pyWorkMetaData);
		if(indexInApp == -1){
			// If desiredClass is not already referenced in the Application.pyWorkMetaData list, then add it now.
			ClipboardPage newWork = pyWorkMetaData.getPageValue(-1);
			newWork.putString("pyWorkTypeImplementationClassName", desiredClass);
			newWork.putString("pyWorkTypeName",workTypeName);
			newWork.putString("pyWorkPrefix",workPrefix);
			newWork.putString("pyShowInNewWorkMenu", String.valueOf(showInNewWork));
			newWork.putString("pyWorkIcon",workIcon);
		} else if(showInNewWork){
			//If we found it and user has flagged that they want to show it in new work we need to add that now to the app rule then!
			pyWorkMetaData.getPageValue(indexInApp).putString("pyShowInNewWorkMenu", String.valueOf(true));
    }
  }
}
