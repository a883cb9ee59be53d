/*
 * Queues one operator record with its profile, work assignment and password. shouldPrepareObject
 * checks only that the identity and placement parameters are non-blank. It does not look for an
 * existing operator. prepare first resolves the primary access group and appends a page to the
 * users queue. It then passes this object to profile and work-assignment configuration sets built
 * by the transaction. Last, it sets check-out permission, the one-way encrypted password and the
 * description fields.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareUser extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String id;
  private final String name;
  private final String email;
  /**
   * Never blank after construction. A blank or null argument is replaced in the constructor by a
   * fixed default password.
   */
  private final String pw;
  /**
   * Used as the index into the configuration page's access-group-types list. It picks the access
   * group for this kind of operator when no explicit first access group is given.
   */
  private final String typeOfUser;
  private final String firstAG;
  private final String secondAG;
  private final String org;
  private final String div;
  private final String unit;
  private final String workGroup;
  private final String rs;

  public PrepareUser(final INewApplicationTransaction transaction,
                     final String id,
                     final String name,
                     final String email,
                     final String pw,
                     final String typeOfUser,
                     final String firstAG,
                     final String secondAG,
                     final String org,
                     final String div,
                     final String unit,
                     final String workGroup,
                     final String rs)
  {
    super(transaction);
    this.id = id;
    this.name = name;
    this.email = email;
    this.pw = StringUtils.isBlank(pw) ? "rules" : pw;
    this.typeOfUser = typeOfUser;
    this.firstAG = firstAG;
    this.secondAG = secondAG;
    this.org = org;
    this.div = div;
    this.unit = unit;
    this.workGroup = workGroup;
    this.rs = rs;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return String.format("Preparing user: %s", id);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareUser";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getKey()
   */
  @Override
  public String getKey()
  {
    return id;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getType()
   */
  @Override
  public String getType()
  {
    return "Data-Admin-Operator-ID";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    final Queues queues = transaction.getQueues();

    // The type is spliced into the property reference. A type of Admin reads
    // .pyAccessGroupTypes(Admin).pyAccessGroup.
    final String agForType = configPage.getString(".pyAccessGroupTypes(" + typeOfUser + ").pyAccessGroup");

    // Resolution order is firstAG, then the group for the user type, then entry 1 of the access
    // group queue. Example: firstAG "" and an empty type lookup leave primAG empty, so queue entry
    // 1 is used. Only exact empty strings fall through, so a null firstAG is kept.
    String primAG = "".equals(firstAG) ? agForType : firstAG;
    primAG = "".equals(primAG) ? queues.getAccessgroups().get(1).getString(".pyAccessGroup") : primAG;

    // preparedPage is assigned here, before the two configuration sets below receive this object.
    preparedPage = queues.getUsers().append(aTools);

    preparedPage.putString("pyRuleSetName", rs);
    preparedPage.putString(".pyUserIdentifier", id);
    preparedPage.putString("pyLabel", id);

    // Profile values carry the resolved primAG, not the raw firstAG, alongside the secondary group
    // as given.
    transaction.getConfigurationSetFactory().getOperatorProfileConfig(this,
        name,
        email,
        primAG,
        secondAG).setValuesForConfiguration();

    transaction.getConfigurationSetFactory().getOperatorWorkConfig(this,
        org,
        div,
        unit,
        workGroup).setValuesForConfiguration();

    preparedPage.putString(".pyAllowRuleCheckOut", "true");
    // The page holds only the one-way encrypted form of the password, never the plain value.
    preparedPage.putString(".pyPwdCurrent", aTools.getPRCrypto().encryptOneWay(pw));
    // The description and usage name the resolved primary access group. For example, primAG
    // MyApp:Authors gives "Operator for MyApp:Authors".
    preparedPage.putString("pyDescription", "Operator for " + primAG);
    preparedPage.putString("pyUsage", "Operator for " + primAG);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#shouldPrepareObject()
   */
  @Override
  public boolean shouldPrepareObject()
  {
    // The six checks run in order and report only the first blank value. The ruleset, type and
    // access groups are not checked.
    String msg = "";

    if (StringUtils.isBlank(id))
    {
      msg = "pyNewAppAPI-ParamBlank\tUserID\tpxPrepareUser";
    }
    else if (StringUtils.isBlank(name))
    {
      msg = "pyNewAppAPI-ParamBlank\tUserName\tpxPrepareUser";
    }
    else if (StringUtils.isBlank(email))
    {
      msg = "pyNewAppAPI-ParamBlank\tUserEmail\tpxPrepareUser";
    }
    else if (StringUtils.isBlank(org))
    {
      msg = "pyNewAppAPI-ParamBlank\tOrgName\tpxPrepareUser";
    }
    else if (StringUtils.isBlank(div))
    {
      msg = "pyNewAppAPI-ParamBlank\tDivName\tpxPrepareUser";
    }
    else if (StringUtils.isBlank(unit))
    {
      msg = "pyNewAppAPI-ParamBlank\tUnitName\tpxPrepareUser";
    }

    if (!"".equals(msg))
    {
      configPage.addMessage(msg);
      return false;
    }
    // Valid input always proceeds. Duplicate operator IDs are not screened here.
    return true;
  }
}
