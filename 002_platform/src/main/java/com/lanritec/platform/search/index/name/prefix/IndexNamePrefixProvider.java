package com.lanritec.platform.search.index.name.prefix;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The prefix of the search index names of this system: the setting search/indexNamePrefix (blank: none). */
@Singleton
public class IndexNamePrefixProvider {
	private final SystemSettings settings;

	@Inject
	public IndexNamePrefixProvider(SystemSettings aSettings) {
		settings = aSettings;
	}

	public String get() {
		String prefix = settings.getDynamic("search", "indexNamePrefix");
		return prefix == null ? "" : prefix;
	}
}
