// Stand-in for the engine's health of a class's index mapping (pzIndexMappingStatus).
package com.lanritec.pegarules.priv.search.nextgen;

public final class SearchIndexStatus {
    private SearchIndexStatus() {
    }

    public enum IndexHealth {
        INDEX_UPTODATE("UpToDate"), INDEX_REQUIRESCHECKFORCONFLICTS("RequiresCheckForConflicts"), INDEX_RECREATE("Recreate");

        private final String text;

        IndexHealth(String aText) {
            text = aText;
        }

        public String asString() {
            return text;
        }
    }
}
