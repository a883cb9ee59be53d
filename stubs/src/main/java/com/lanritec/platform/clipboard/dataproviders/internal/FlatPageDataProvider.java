// Stand-in for the page layer's FlatPageDataProvider: map-backed like MapProvider.
package com.lanritec.platform.clipboard.dataproviders.internal;

public class FlatPageDataProvider extends MapProvider {
    private static final long serialVersionUID = 1L;
}
