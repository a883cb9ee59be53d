// Stand-in for the engine's result of a capability action: successful when it has no issues.
package com.lanritec.pegarules.priv.search.nextgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ExecutionResult {
    private final List<String> issues;

    private ExecutionResult(Collection<String> aIssues) {
        issues = Collections.unmodifiableList(new ArrayList<>(aIssues));
    }

    public static ExecutionResult success() {
        return new ExecutionResult(Collections.emptyList());
    }

    public static ExecutionResult failure(String aIssue) {
        return new ExecutionResult(Collections.singletonList(String.valueOf(aIssue)));
    }

    public static ExecutionResult resultOf(Collection<String> aIssues) {
        return new ExecutionResult(aIssues == null ? Collections.emptyList() : aIssues);
    }

    public boolean isSuccessful() {
        return issues.isEmpty();
    }

    public List<String> getIssues() {
        return issues;
    }
}
