package com.lanritec.platform.search.dispatcher.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.search.external.dispatcher.ChangeDescription;
import com.lanritec.pegarules.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.pegarules.search.external.dispatcher.RemoteChangeDispatcher;
import com.lanritec.pegarules.search.external.dispatcher.RemoteDispatchedChange;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

/**
 * Default implementation of {@link RemoteChangeConsumer}
 * Parses Remote Change string into a {@link RemoteDispatchedChange} object and furtherly passes it to each of the {@link RemoteChangeDispatcher}s
 * The message is expected to be a String of at least three parts joined by the separator; the third part is the change type,
 * or a delete notation starting with "true".
 */
public class CompoundRemoteChangeConsumer implements RemoteChangeConsumer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final List<RemoteChangeDispatcher> dispatchers;

  @Inject
  public CompoundRemoteChangeConsumer(Set<RemoteChangeDispatcher> individualChangeDispatchers)
  {
    dispatchers = ImmutableList.copyOf(individualChangeDispatchers);
  }

  public void consumeRemoteChange(Object msg, String separator)
  {
    parseChange(msg, separator).ifPresent(change -> dispatchers.forEach(d -> d.dispatchRemoteChange(change)));
  }

  private Optional<RemoteDispatchedChange> parseChange(Object msg, String separator)
  {
    // Optional.of throws on a null message, and the cast throws for a non-String. The separator is
    // used as a regular expression. Parts beyond the third are ignored, and fewer than three drop
    // the message silently.
    return Optional.of(msg)
      .map(String.class::cast)
      .map(s -> s.split(separator))
      .filter(parts -> parts.length >= 3)
      .map(parts -> new RemoteDispatchedChange(
        parts[0],
        parts[1],
        toChangeType(parts[2]),
        true));
  }

  private ChangeDescription.DispatchedChangeType toChangeType(String part)
  {
    // This is checked before name matching, so any part starting with "true", such as "trueX",
    // means DELETE. Other values must match an enum name exactly, case included, or they become
    // UNKNOWN.
    if (isDeleteOnlyNotation(part))
    {
      return ChangeDescription.DispatchedChangeType.DELETE;
    }

    for (ChangeDescription.DispatchedChangeType c : ChangeDescription.DispatchedChangeType.values())
    {
      if (c.name().equals(part))
      {
        return c;
      }
    }

    return ChangeDescription.DispatchedChangeType.UNKNOWN;
  }

  private boolean isDeleteOnlyNotation(String part)
  {
    return part.startsWith("true");
  }
}
