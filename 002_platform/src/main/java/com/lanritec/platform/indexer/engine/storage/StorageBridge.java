package com.lanritec.platform.indexer.engine.storage;

import com.google.common.collect.ImmutableMap;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.Map;

import javax.inject.Inject;

/**
 * Finds the storage a record names and whether a storage is configured: the search and reporting
 * service at the setting srs/endpoint, the BI server at Pega-Reporting/PegaBISystemURL.
 */
public class StorageBridge {

  private static final Map<ExternalStorageService, String[]> ENDPOINT_SETTINGS = ImmutableMap.of(
      ExternalStorageServiceImpl.SEARCH_SERVICE, new String[]{"srs", "endpoint"},
      ExternalStorageServiceImpl.PEGA_BI, new String[]{"Pega-Reporting", "PegaBISystemURL"});

  private final SystemSettings settings;

  @Inject
  public StorageBridge(SystemSettings aSettings) {
    settings = aSettings;
  }

  /**
   * @param aProperty the property holding a storage prefix.
   * @param aPage     the record.
   * @return the storage of the prefix, or null when the property names none.
   */
  public ExternalStorageService selectStorage(String aProperty, ClipboardPage aPage) {
    String prefix = aPage.getString(aProperty);
    for (ExternalStorageServiceImpl storage : ExternalStorageServiceImpl.values()) {
      if (storage.getPrefix().equals(prefix)) {
        return storage;
      }
    }
    return null;
  }

  /**
   * @return whether the storage's endpoint is configured.
   */
  public boolean isAvailable(ExternalStorageService aStorage) {
    String[] setting = ENDPOINT_SETTINGS.get(aStorage);
    String endpoint = null == setting ? null : settings.getDynamic(setting[0], setting[1]);
    return null != endpoint && !endpoint.isBlank();
  }
}
