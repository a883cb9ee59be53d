package com.lanritec.platform.datamodeling.bitransform;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.pojo.BIAppModelOverride;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * The Class BITransformerUtility transforms the app data model provided into a
 * JSON string.
 */
public class BITransformerUtility {

  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id: $");

  /** The Constant oLog. */
  private static final LogHelper oLog = new LogHelper("bitransform");

  /** The Constant VERBOSE. */
  private static final LogHelper VERBOSE = new LogHelper("bitransform-verbose");

  /** The Constant DATA. */
  private static final LogHelper DATA = new LogHelper("bitransform-data");

  /** The app model overrides. */
  private BIAppModelOverride appModelOverrides = new BIAppModelOverride();

  /** The app data model. */
  private ClipboardPage appDataModel;

  /**
   * Add the app level model overrides.
   *
   * @param appModelOverrides
   *          the new BI app model overrides
   */
  public void addBIAppModelOverride(BIAppModelOverride appModelOverrides) {
    // A null argument is ignored, so the overrides already set, or the empty default, stay in
    // effect.
    if (null != appModelOverrides) {
      this.appModelOverrides = appModelOverrides;
    }
  }

  /**
   * Transform the app data model to app Level JSON.
   *
   * @param applicationDataModel
   *          the application data model
   * @return the string the app Level JSON
   */
  public String transform(ClipboardPage applicationDataModel) {
    // The single-argument form always uses a max depth of 1.
    return transform(applicationDataModel, 1);
  }

  /**
   * Transform the app data model to app Level JSON.
   *
   * @param applicationDataModel
   *          the application data model
   * @param maxDepth
   *          the max depth
   * @return the string the app Level JSON
   */
  public String transform(ClipboardPage applicationDataModel, int maxDepth) {
    if (applicationDataModel == null) {
      throw new PRRuntimeException("Invalid Parameter for transform");
    }
    // Each call replaces the page kept from the previous call. It is stored before serializing, so
    // getPublishedDataModelPage returns this page even if JSON generation then fails.
    appDataModel = applicationDataModel;
    // The page XML is built only when the data logger has debug on, not on every call.
    if (DATA.isDebugEnabled()) {
      // The page hash code prefixes every log line of one call so the lines can be matched up.
      DATA.debug("%s) Page before transformation: \n%s", applicationDataModel.hashCode(), applicationDataModel.getXML());
    }
    oLog.debug("%s) Transform begin", applicationDataModel.hashCode());
    BITransformWrapper wrapper = new BITransformWrapper(
        appDataModel, maxDepth,
        appModelOverrides.getEntitiesAndProps(),
        appModelOverrides.getTimeStampField(),
        appModelOverrides.getDataTableName(),
        appModelOverrides.getOverrideValues());
    oLog.debug("%s) Transform object constructed", applicationDataModel.hashCode());
    ObjectMapper mapper = new ObjectMapper();
    String json;
    try {
      // Any Jackson failure is rethrown as an unchecked PRRuntimeException, so callers never see a
      // checked exception.
      json = mapper.writeValueAsString(wrapper);
    } catch (JsonProcessingException e) {
      throw new PRRuntimeException(e);
    }
    if (DATA.isDebugEnabled()) {
      DATA.debug("%s) JSON after transformation: \n%s", applicationDataModel.hashCode(), json);
    }
    oLog.debug("%s) Object Transformed to JSON", applicationDataModel.hashCode());
    return json;
  }

  /**
   * Gets the published data model page.
   *
   * @return the published data model page
   */
  public ClipboardPage getPublishedDataModelPage() {
    return appDataModel;
  }

}
