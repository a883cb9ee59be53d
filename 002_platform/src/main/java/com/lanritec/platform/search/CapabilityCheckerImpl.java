package com.lanritec.platform.search;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityAction;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.pegarules.priv.search.nextgen.ExecutionResult;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * Responsible for checking capability activation, toggling capabilities and executing capability actions.
 */
public class CapabilityCheckerImpl implements CapabilityChecker
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(CapabilityCheckerImpl.class);

  /**
   * EnumMap rejects null keys on put, so a null capability from any provider also makes
   * construction fail, with a NullPointerException.
   */
  private final EnumMap<SearchCapability, CapabilityAction> capabilityActions = new EnumMap<>(SearchCapability.class);
  private final EnumMap<SearchCapability, CapabilityActivator> capabilityActivators = new EnumMap<>(SearchCapability.class);
  private final EnumMap<SearchCapability, CapabilityToggler.Toggler> capabilityToggler = new EnumMap<>(SearchCapability.class);

  /**
   * Initialize checker with a list of actions and activators
   * <p>
   * The action will be launched if the activation rule is matched.
   * </p>
   *
   * @param capabilityActivators a set of capability activators. There must be one and only one activator per capability
   * @param capabilityActions    number of actions, each action is responsible for handling the one enum value. There must be one and only one action per capability
   * @param capabilityTogglers   a set of capability togglers. There must be one and only one toggler per capability
   */
  @Inject
  public CapabilityCheckerImpl(Set<CapabilityActivator> capabilityActivators, Set<CapabilityAction> capabilityActions, Set<CapabilityToggler> capabilityTogglers)
  {
    // Any duplicate activator, action or toggler throws IllegalArgumentException here, so
    // misconfigured bindings fail when the object is injected rather than on first use. Empty sets
    // are accepted, and then no capability is ever activated.
    initCapabilityActivatorMap(Objects.requireNonNull(capabilityActivators));
    initCapabilityActionMap(Objects.requireNonNull(capabilityActions));
    initCapabilityTogglerMap(Objects.requireNonNull(capabilityTogglers));

  }

  private void initCapabilityActivatorMap(Set<CapabilityActivator> capabilityActivators)
  {
    for (CapabilityActivator activator : capabilityActivators)
    {
      // The activator is registered under every capability its rule map names. The checker values
      // are not kept; the rule is fetched again on each isActivated call.
      Map<SearchCapability, CapabilityActivator.Checker> map = activator.provideCapabilityActivationRules();
      map.forEach((capability, checker) ->
      {
        // Duplicates can only come from two different activators, since one map cannot hold the
        // same key twice.
        if (this.capabilityActivators.containsKey(capability))
        {
          throw new IllegalArgumentException("Duplicate activator for capability '" + capability + "'");
        }
        this.capabilityActivators.put(capability, activator);
      });
    }
  }

  private void initCapabilityActionMap(Set<CapabilityAction> capabilityActions)
  {
    for (CapabilityAction capabilityAction : capabilityActions)
    {
      SearchCapability capability = capabilityAction.getCapability();
      // The exception names the class of the second action added for the capability; which one is
      // second depends on the set's iteration order.
      if (this.capabilityActions.containsKey(capability))
      {
        throw new IllegalArgumentException("Duplicate action for capability '" + capability
            + "': trying to add " + capabilityAction.getClass().getCanonicalName());
      }
      this.capabilityActions.put(capability, capabilityAction);
    }
  }

  private void initCapabilityTogglerMap(Set<CapabilityToggler> togglers)
  {
    for (CapabilityToggler capabilityToggler : togglers)
    {
      Map<SearchCapability, CapabilityToggler.Toggler> map = capabilityToggler.provideTogglers();
      map.forEach((capability, toggler) ->
      {
        if (this.capabilityToggler.containsKey(capability))
        {
          throw new IllegalArgumentException("Duplicate toggler for capability '" + capability + "'");
        }
        this.capabilityToggler.put(capability, toggler);
      });
    }
  }

  /**
   * Checks if a given capability is activated
   *
   * @param capabilityEnum a capability for which the activation rule is checked
   * @return true if a capability action is activated
   */
  @Override
  public boolean isActivated(SearchCapability capabilityEnum)
  {
    // A capability with no activator, or whose activator returns no rule for it, counts as not
    // activated and only logs a warning.
    CapabilityActivator activator = capabilityActivators.get(capabilityEnum);
    CapabilityActivator.Checker checker = null == activator ? null : activator.provideCapabilityActivationRule(capabilityEnum);
    if (Objects.isNull(checker))
    {
      if (oLog.isWarnEnabled())
      {
        oLog.warn("[Search][%s] Can't find a capability activator for the given capability.", new Object[]{capabilityEnum});
      }
      return false;
    }
    final boolean activated = checker.accepts();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("[Search][%s] Capability activated: " + activated, new Object[]{capabilityEnum});
    }
    return activated;
  }

  /**
   * Executes the action for the given capability if the capability is activated.
   *
   * @param capabilityEnum a capability for which the action is executed
   * @return the result of the action, or success if the capability is not activated
   */
  @Override
  public ExecutionResult execute(SearchCapability capabilityEnum)
  {
    // An inactive capability is skipped and reported as success, so the result alone does not show
    // whether the action ran.
    if (!isActivated(capabilityEnum))
    {
      return ExecutionResult.success();
    }
    // An activated capability with no action is a configuration error. It is thrown to the caller
    // because this check sits outside the try block.
    CapabilityAction action = this.capabilityActions.get(capabilityEnum);
    if (Objects.isNull(action))
    {
      throw new IllegalArgumentException("There is no action associated with the capability '" + capabilityEnum + "'");
    }
    // Any exception from the action, or from logging its result, becomes a failure result carrying
    // the exception message instead of propagating.
    try
    {
      oLog.infoForced("[Search][%s] Executing action '%s'", new Object[]{action.getCapability(), action.getName()});
      ExecutionResult executionResult = action.execute();
      logIssues(action, executionResult);
      return executionResult;
    }
    catch (Exception e)
    {
      oLog.error(e, "[Search][%s] Unable to complete the action '%s' capability due to an exception%s",
          new Object[]{action.getCapability(), action.getName(),
              prepareAdditionalInstruction(action.describeOnFailure())});
      return ExecutionResult.failure(e.getMessage());
    }
  }

  /**
   * Toggles a capability represented by the given capabilityEnum value
   *
   * @param capabilityEnum capability to toggle
   * @return true if the capability was switched successfully, otherwise false is returned
   */
  public boolean toggle(SearchCapability capabilityEnum)
  {
    // A missing toggler returns false rather than throwing, unlike a missing action in execute.
    CapabilityToggler.Toggler capabilityToggler = this.capabilityToggler.get(capabilityEnum);

    if (null != capabilityToggler)
    {
      capabilityToggler.toggle();
      return true;
    }
    else
    {
      oLog.warnForced("[Search][%s] Can't find capability toggler for the given activity.", new Object[]{capabilityEnum});
      return false;
    }
  }

  /**
   * On success, the optional success description is appended. On failure, each issue gets its own
   * warning, followed by the failure description when there is one.
   */
  private void logIssues(CapabilityAction action, ExecutionResult executionResult)
  {
    if (executionResult.isSuccessful())
    {
      oLog.infoForced("[Search][%s] Action '%s' completes successfully%s", new Object[]{action.getCapability(), action.getName(), prepareAdditionalInstruction(action.describeOnSuccess())});
    }
    else
    {
      final String capabilityName = action.getCapability().name();
      for (String issue : executionResult.getIssues())
      {
        oLog.warnForced("[Search][%s] Issue: %s", new Object[]{capabilityName, issue});
      }
      if (null != action.describeOnFailure())
      {
        oLog.warnForced("[Search][%s] %s", new Object[]{action.getCapability(), action.describeOnFailure()});
      }
    }
  }

  /**
   * For example, "reindex required" becomes ", reindex required." and null becomes just ".".
   */
  private String prepareAdditionalInstruction(String description)
  {
    return null != description ? ", " + description + "." : ".";
  }
}
