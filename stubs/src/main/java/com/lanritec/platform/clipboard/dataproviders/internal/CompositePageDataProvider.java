// Stand-in for the page layer's CompositePageDataProvider: map-backed like MapProvider.
package com.lanritec.platform.clipboard.dataproviders.internal;

public class CompositePageDataProvider extends MapProvider {
    private static final long serialVersionUID = 1L;
}
