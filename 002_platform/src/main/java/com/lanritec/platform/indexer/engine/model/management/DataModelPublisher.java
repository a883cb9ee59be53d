package com.lanritec.platform.indexer.engine.model.management;

import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Set;

/**
 * Publishes data model records to their storage: sends the model, then keeps the record and
 * updates the node's registry; or removes them.
 */
public interface DataModelPublisher {

  /**
   * Sends the model of the record (System-BI-PublishedDataModel) with the sender of its storage;
   * when the storage takes it, saves the record and updates the registry.
   */
  PublicationOutcome publish(ClipboardPage aModelPage, DataModelSender aSender) throws DatabaseException;

  /**
   * Removes the application's model from the storage; when the storage takes that, deletes its
   * record and updates the registry.
   */
  PublicationOutcome unpublish(ExternalStorageService aStorage, String aAppName, DataModelSender aSender) throws DatabaseException;

  /**
   * The outcome of sending a data model to its storage: success, or the issue codes.
   */
  final class PublicationOutcome {

    private static final PublicationOutcome SUCCESS = new PublicationOutcome(ImmutableSet.of());

    private final Set<String> issues;

    private PublicationOutcome(Collection<String> aIssues) {
      issues = ImmutableSet.copyOf(aIssues);
    }

    public static PublicationOutcome success() {
      return SUCCESS;
    }

    public static PublicationOutcome failure(Set<String> aIssues) {
      return new PublicationOutcome(aIssues);
    }

    public boolean isSuccessful() {
      return issues.isEmpty();
    }

    public Set<String> getIssues() {
      return issues;
    }

    @Override
    public String toString() {
      return issues.isEmpty() ? "PublicationOutcome{success}" : "PublicationOutcome" + issues;
    }
  }
}
