/*
 * Holds string keys for system audit fields and for the properties that describe data page save
 * options, so callers read each name from one static field rather than retyping it. The
 * px-prefixed keys cover creation, update, save and commit; the rest are py-prefixed.
 */
package com.lanritec.platform.newappapi.datamgmt;

public class SystemFieldConstants {
  public static final String COMMIT_DATE_TIME = "pxCommitDateTime";
  public static final String CREATE_DATE_TIME = "pxCreateDateTime";
  /**
   * The create and update keys form matching sets of operator, operator name, system ID and
   * date-time, so a change to one set usually needs the same change in the other.
   */
  public static final String CREATE_OPERATOR = "pxCreateOperator";
  public static final String CREATE_OP_NAME = "pxCreateOpName";
  public static final String CREATE_SYSTEM_ID = "pxCreateSystemID";

  public static final String SAVE_DATE_TIME = "pxSaveDateTime";

  public static final String UPDATE_OPERATOR = "pxUpdateOperator";
  public static final String UPDATE_OP_NAME = "pxUpdateOpName";
  public static final String UPDATE_SYSTEM_ID = "pxUpdateSystemID";
  public static final String UPDATE_DATE_TIME = "pxUpdateDateTime";


  public static final String GLOBAL_UNIQUE_ID = "pyGUID";

  //DataPage save option constants
  public static final String SAVEOPTION_OBJCLASS = "Embed-DeclarePageSaveOption";

  public static final String DEFAULT_MODEL = "pyDefault";
  public static final String SAVE_ACTIVITY_PARAMS = "pySaveActivityParameters";

  public static final String SAVEOPTION_REQUEST_DATATRANSFORM = "pyReqDataTransform";
  public static final String SAVEOPTION_RESPONSE_DATATRANSFORM = "pyResDataTransform";
  public static final String REST_METHOD_SAVEOPTION = "pyRESTMethod";
  public static final String SAVEOPTION_DATACLASS = "pyClassName";
  public static final String SAVEOPTION_INTCLASS = "pySaveOptionClassName";
  public static final String SAVEOPTION_CONNECTOR_CLASS = "pyConnectorClassName";
  public static final String SAVEOPTION_CONNECTOR_NAME = "pyConnectorName";
  public static final String SAVEOPTION_TYPE = "pySaveOptionType";
  public static final String PAGELIST_PROP_CLASS_NAME = "pyPageListPropClassName";
  public static final String CONNECTOR_TYPE = "pyConnectorType";
  public static final String DATAPAGE_STRUCTURE = "pyStructure";
  /**
   * These three flags follow one pattern, one each for the request data transform, the activity
   * and the response data transform.
   */
  public static final String PASS_CURRENTPARAM_REQDT = "pyPassCurrentParamPageForReqDT";
  public static final String PASS_CURRENTPARAM_ACTIVITY = "pyPassCurrentParamPageForActivity";
  public static final String PASS_CURRENTPARAM_RESPDT = "pyPassCurrentParamPageForRespDT";
  public static final String CONNECTOR_RULEOPENER = "pyRuleOpenerKey";

  /**
   * This is a literal value to compare against, not a property key.
   */
  public static final String FALSE_OPTION = "false";
  public static final String SAVE_OPTION_CLASS_LABEL = "pySaveOptionClassLabel";
  public static final String SAVE_OPTION_LIST = "pyDataPageSaveOptionList";
  public static final String ACTIVITY_NAME ="pyActivityName";

  /**
   * The private constructor stops other classes from creating instances.
   */
  private SystemFieldConstants() {}
}
