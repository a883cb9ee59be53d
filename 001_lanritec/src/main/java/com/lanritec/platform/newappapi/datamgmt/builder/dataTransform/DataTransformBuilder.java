/*
 * Fills in clipboard pages that define data transform rules, using fluent setters that each write
 * to the inherited definition page and return the builder for chaining. The outer builder fills a
 * Rule-Obj-Model page. StepBuilder fills Embed-ModelParams pages, and MappingModelBuilder fills
 * Rule-Obj-Mapping-JSON pages. withStep and withMappingModel accept ClipboardPage values of the
 * kind these nested builders fill. Some setters also call pegaAPI.applyModel on the definition, so
 * later calls can overwrite what an earlier applied model wrote.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.dataTransform;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

public class DataTransformBuilder extends BaseBuilder<DataTransformBuilder> {


	private static final String OBJECT_CLASS_NAME = "Rule-Obj-Model";

	/**
	 * Name of the model applied to the definition when the data model format is set to JSON.
	 */
	protected static final String CHANGE_DATA_TRANSFORM_TYPE = "pyChangeTransformType";
	private static final String PARAMETERS = "pyParameters";
	private static final String ACTION_NAME = "pyActionName";
	private static final String PROPERTIES = "pyProperties";
	protected static final String DATA_MODEL_FORMAT = "pyDataModelFormat";
	protected static final String JSON = "JSON";
	private static final String MAPPING_MODEL = "pyMappingModel";


	public DataTransformBuilder(PegaAPI pegaAPI) {
		super(pegaAPI);
	}

	@Override
	protected String getClassName() {
		return OBJECT_CLASS_NAME;
	}

	/**
	 * Runs the default data transform first and then empties pyProperties, so any steps it
	 * produced are discarded and only pages added through withStep remain.
	 */
	@Override
	protected void initialize() {
		runDefaultDataTransform();
		definition.getProperty(PROPERTIES).clearValue();
	}

	@Override
	protected DataTransformBuilder self() {
		return this;
	}

	@Override
	public DataTransformBuilder withLabel(String label) {
		definition.putString("pyLabel", label);
		return this;
	}

	public DataTransformBuilder withName(String name) {
		definition.putString("pyModelName", name);
		return this;
	}

	/**
	 * The format is always stored, but the change model runs only for JSON in any letter case (for
	 * example "json"), with an empty parameter page; any other value leaves the rest of the
	 * definition as it was.
	 */
	public DataTransformBuilder withDataModelFormat(String dataModelFormat) {
		definition.putString(DATA_MODEL_FORMAT, dataModelFormat);
		if (JSON.equalsIgnoreCase(dataModelFormat)) {
			pegaAPI.applyModel(definition, new ParameterPage(), CHANGE_DATA_TRANSFORM_TYPE);
		}
		return this;
	}

	/**
	 * Writes the class and page names onto the page that getPageValue(-1) returns from
	 * pyPagesAndClasses, and sets that page's class to Embed-PagesAndClasses.
	 */
	public DataTransformBuilder withPagesAndClasses(String entityClass, String page) {
		ClipboardPage paramList =   definition.getProperty("pyPagesAndClasses").getPageValue(-1);
		paramList.putString("pxObjClass", "Embed-PagesAndClasses");
		paramList.putString("pyPagesAndClassesClass",entityClass);
		paramList.putString("pyPagesAndClassesPage",page);
		return this;

	}

	/**
	 * Uses the same getPageValue(-1) pattern on pyParameters to record a parameter's name, type
	 * and value.
	 */
	public DataTransformBuilder withParameters(String paramName, String paramType, String value) {
		ClipboardPage paramList =   definition.getProperty(PARAMETERS).getPageValue(-1);
		paramList.putString("pyParametersParamName",paramName);
		paramList.putString("pyParametersParamType",paramType);
		paramList.putString("pyParametersParamValue",value);
		return this;
	}

	/**
	 * Appends the given page to pyProperties, so steps keep the order in which they are added.
	 */
	public DataTransformBuilder withStep(ClipboardPage step) {
		definition.getProperty(PROPERTIES).add(step);
		return this;
	}

	public static class StepBuilder extends BaseBuilder<StepBuilder> {

		public StepBuilder(PegaAPI pegaAPI) {
			super(pegaAPI);
		}

		@Override
		protected String getClassName() {
			return "Embed-ModelParams";
		}

		/**
		 * Unlike the outer builder, this does not clear pyProperties after the default data
		 * transform runs.
		 */
		@Override
		protected void initialize() {
			runDefaultDataTransform();
		}

		@Override
		protected StepBuilder self() {
			return this;
		}

		public StepBuilder withModelMapping(String actionName, String propertyName) {
			definition.putString(ACTION_NAME,actionName);
			definition.putString("pyPropertiesName",propertyName);
			return this;
		}

		/**
		 * Same as the two-argument overload, but also sets pyPropertiesValue.
		 */
		public StepBuilder withModelMapping(String actionName, String propertyName, String propertyValue) {
			definition.putString(ACTION_NAME,actionName);
			definition.putString("pyPropertiesName",propertyName);
			definition.putString("pyPropertiesValue",propertyValue);
			return this;
		}

		/**
		 * Stores the literal string "true" rather than a boolean.
		 */
		public StepBuilder withPassCurrentParamPage( ) {
			definition.putString("pyPassCurrentParameterPage","true");
			return this;
		}

		public StepBuilder withParamMapping(String paramName, String paramType, String value) {
			ClipboardPage paramList =   definition.getProperty(PARAMETERS).getPageValue(-1);
			paramList.putString("pyParametersParamName",paramName);
			paramList.putString("pyParametersParamType",paramType);
			paramList.putString("pyParametersParamValue",value);
			return this;
		}
	}

	/**
	 * Passes the next step number to the pzAutoSyntaxErrTemplate model, taken as the current
	 * pyProperties count plus one; with three steps added, stepNumber is "4".
	 */
	public DataTransformBuilder appendErrorDT() {
		ParameterPage  aNewParamPage = new ParameterPage();
		int stepNumber =  definition.getProperty(PROPERTIES).size()+1;
		aNewParamPage.putString("stepNumber", Integer.toString(stepNumber));
		pegaAPI.applyModel(definition, aNewParamPage, "pzAutoSyntaxErrTemplate");
		return this;

	}

	public DataTransformBuilder withAutogeneratedFlag(String autogeneratedFlag) {
		definition.putString("pzIsAutoGenerated",autogeneratedFlag);
		return this;
	}

	public static class MappingModelBuilder extends BaseBuilder<MappingModelBuilder> {

		public MappingModelBuilder(PegaAPI pegaAPI) {
			super(pegaAPI);
		}

		@Override
		protected String getClassName() {
			return "Rule-Obj-Mapping-JSON";
		}

		/**
		 * Only clears pyProperties; no default data transform runs for this rule class.
		 */
		@Override
		protected void initialize() {
			definition.getProperty(PROPERTIES).clearValue();

		}

		@Override
		protected MappingModelBuilder self() {
			return this;
		}

		public MappingModelBuilder withDateFormat(String dateFormat) {
			definition.putString("pyDateFormat",dateFormat);
			return this;
		}

		public MappingModelBuilder withAutomapAll(String automapAll) {
			definition.putString("pyAutomapAll",automapAll);
			return this;
		}

		public MappingModelBuilder withClassName(String className) {
			definition.putString("pyClassName",className);
			return this;
		}

		public MappingModelBuilder withPageClass(String pageClassName) {
			definition.putString("pyPageClass",pageClassName);
			return this;
		}

		public MappingModelBuilder withListProperty(String listProperty) {
			definition.putString("pyListProperty",listProperty);
			return this;
		}

		public MappingModelBuilder withTopLevelElement(String topLevelElement) {
			definition.putString("pyTopLevelElement",topLevelElement);
			return this;
		}

		public MappingModelBuilder withArrayElementsType(String arrayElementsType) {
			definition.putString("pyArrayElements",arrayElementsType);
			return this;
		}

		public MappingModelBuilder withAppendAndMapToOptions(String appendAndMapToOptions) {
			definition.putString("pyAppendAndMapToOptions",appendAndMapToOptions);
			return this;
		}

		public MappingModelBuilder withCreateMultiDimArrays(String createMultiDimArrays) {
			definition.putString("pyCreateMultiDimArrays",createMultiDimArrays);
			return this;
		}
	}

	/**
	 * Sets pyMappingModel to the given page, so a second call replaces the first mapping model
	 * instead of adding another.
	 */
	public DataTransformBuilder withMappingModel(ClipboardPage mappingModel) {
		definition.getProperty(MAPPING_MODEL).setValue(mappingModel);
		return this;
	}
}
