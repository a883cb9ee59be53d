// Stand-in for the engine's result of a data model publication: successful when it has no issues.
package com.lanritec.pegarules.priv.datamodeling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class PublicationResult {
    private final List<String> issues;

    private PublicationResult(Collection<String> aIssues) {
        issues = Collections.unmodifiableList(new ArrayList<>(aIssues));
    }

    public static PublicationResult success() {
        return new PublicationResult(Collections.emptyList());
    }

    public static PublicationResult failure(String aIssue) {
        return new PublicationResult(Collections.singletonList(String.valueOf(aIssue)));
    }

    public static PublicationResult resultOf(Collection<String> aIssues) {
        return new PublicationResult(aIssues == null ? Collections.emptyList() : aIssues);
    }

    public boolean isSuccessful() {
        return issues.isEmpty();
    }

    public List<String> getIssues() {
        return issues;
    }

    @Override
    public String toString() {
        return issues.isEmpty() ? "PublicationResult{success}" : "PublicationResult" + issues;
    }
}
