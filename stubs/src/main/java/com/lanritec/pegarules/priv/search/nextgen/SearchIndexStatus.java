// Stand-in for the engine's health of a class's index mapping (pzIndexMappingStatus).
package com.lanritec.pegarules.priv.search.nextgen;

public final class SearchIndexStatus {
    private final IndexStatus.State state;

    /** The status of an index in the given health. */
    public SearchIndexStatus(IndexStatus.State aState) {
        state = aState;
    }

    public IndexStatus.State getState() {
        return state;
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
