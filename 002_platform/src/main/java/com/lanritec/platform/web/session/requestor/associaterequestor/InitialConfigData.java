/*
 * Holds the settings used to set up an associated requestor for a main session: operator name,
 * access group, main requestor id, CSRF tokens, keys, tenant, authentication state and
 * query-parameter registrar. Instances are made only through the nested Builder. The caller
 * constructs the Builder with a user name and main requestor id, and optionally an access group.
 * Setters may then be called in any order before build(), which validates the three mandatory
 * values and copies every builder field into the private constructor. Getters return the stored
 * references, except getCSRFToken, which substitutes an empty map for null.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor;

import com.lanritec.apache.commons.lang.builder.EqualsBuilder;
import com.lanritec.apache.commons.lang.builder.HashCodeBuilder;
import com.lanritec.pegarules.exec.external.basic.UserSpecializations;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.associaterequestor.ConfigData;
import com.lanritec.pegarules.session.external.mgmt.authentication.AuthenticationTimeoutHandler;
import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.pegarules.session.security.urltamp.PartitionedQueryParamRegistrar;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The three values checked in Builder.validate are non-blank in every instance, because the
 * private constructor is reached only through build().
 */
public class InitialConfigData implements ConfigData
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private final String mUserName;
  private final UserSpecializations mSpecialization;
  private final String mCurrentAG;
  private final String mMainRequestorId;
  /**
   * Keyed tokens exactly as given to the builder; may be null, in which case getCSRFToken reports
   * an empty map instead.
   */
  private final Map<String, String> mCSRFToken;
  private final String mPushServerCSRFToken;
  private final String mObfuscationKey;
  /**
   * Holds the caller's array itself; neither the builder nor the getter copies it, so a write to
   * the array through either side is seen by the other.
   */
  private final byte[] mURLEncryptionRequestorScopeKey;
  private final TenantIdentifier mTenantIdentifier;
  private IAuthenticationState authState;
  private final String mRecoverableRequestorId;
  private Map<String, String> mAuthSchemeInitParams;
  private PartitionedQueryParamRegistrar mQueryParamRegistrar;

  /**
   * Builder For InitialConfigData
   */
  public static class Builder
  {
    /**
     * The main requestor id is likewise set only by the constructors, since the builder has no
     * setter for it.
     */
    final String mUserName;
    UserSpecializations mSpecialization;
    String mCurrentAG;
    String mMainRequestorId;
    String mRecoverableRequestorId;
    Map<String, String> mCSRFToken;
    String mPushServerCSRFToken;
    String mObfuscationKey;
    byte[] mURLEncryptionRequestorScopeKey;
    TenantIdentifier mTenantIdentifier;
    AuthenticationTimeoutHandler mAuthTimeoutHandler;
    IAuthenticationState authState;
    Map<String, String> mAuthSchemeInitParams;
    private PartitionedQueryParamRegistrar mQueryParamRegistrar;
    

    /**
     * Leaves the access group null, so setCurrentAccessGroup must be called with a non-blank value
     * before build(), or validation throws "AccessGroup is mandatory".
     */
    public Builder(String aUserName, String aMainReqId)
    {
      this.mUserName = aUserName;
      this.mMainRequestorId = aMainReqId;
    }
    
    public Builder(String aUserName, String aMainReqId, String aAG)
    {
      this.mUserName = aUserName;
      this.mMainRequestorId = aMainReqId;
      mCurrentAG = aAG;
    }
    
    public Builder setCurrentAccessGroup(String aAG)
    {
      mCurrentAG = aAG;
      return this;
    }

    public Builder setSpecializations(UserSpecializations aSpec)
    {
      mSpecialization = aSpec;
      return this;
    }

    /**
     * Stores the map reference itself; later changes to the caller's map show up in the built
     * object and through its getter.
     */
    public Builder setCSRFToken(Map<String, String> aCSRFToken)
    {
      this.mCSRFToken = aCSRFToken;
      return this;
    }

    public Builder setPushServerCSRFToken(String aPushServerCSRFToken)
    {
      this.mPushServerCSRFToken = aPushServerCSRFToken;
      return this;
    }
   
    public Builder setURLEncryptionRequestorScopeKey(byte[] aURLEncryptionRequestorScopeKey)
    {
      this.mURLEncryptionRequestorScopeKey = aURLEncryptionRequestorScopeKey;
      return this;
    }
    
    public Builder setObfuscationKey(String aObfuscationKey)
    {
      this.mObfuscationKey = aObfuscationKey;
      return this;
    }
    
    public Builder setTenantIdentifier(TenantIdentifier aTenantIdentifier)
    {
      this.mTenantIdentifier = aTenantIdentifier;
      return this;
    }
    
    public Builder setRecoverableRequestorId(String aRecoverableRequestorId)
    {
      this.mRecoverableRequestorId = aRecoverableRequestorId;
      return this;
    }
    
    public Builder setAuthenticationState(IAuthenticationState authState)
    {
      this.authState = authState;
      return this;
    }

    public Builder setAuthSchemeParams(Map<String, String> aAuthSchemeInitParams)
    {
      this.mAuthSchemeInitParams = aAuthSchemeInitParams;
      return this;
    }

    public Builder setQueryParamRegistrar(PartitionedQueryParamRegistrar queryParamRegistrar)
    {
      mQueryParamRegistrar = queryParamRegistrar;
      return this;
    }
    
    /**
     * Validation runs before construction, so a failing check throws IllegalArgumentException and
     * creates no instance. The builder can be corrected and build() called again; each call yields
     * a new instance that shares the same referenced maps and arrays.
     */
    public ConfigData build()
    {
      validate();
      return new InitialConfigData(this);
    }

    private void validate()
    {
      // Checks run in this order and stop at the first failure, so with both user name and access
      // group blank, the message names the user name. StringUtils.isBlank treats null, empty and
      // whitespace-only values as blank, so " " fails too.
      if (StringUtils.isBlank(mUserName))
        throw new IllegalArgumentException("UserName is mandatory");
      if (StringUtils.isBlank(mCurrentAG))
        throw new IllegalArgumentException("AccessGroup is mandatory");
      if (StringUtils.isBlank(mMainRequestorId))
        throw new IllegalArgumentException("MainRequestorId is mandatory");
    }
  }

  /**
   * An instance of this can be constructed only from its builder
   * 
   * @param aBuilder
   */
  private InitialConfigData(Builder aBuilder)
  {
    // Copies references field by field, including any the builder left null; specializations,
    // tokens, keys, tenant and registrar stay null unless their setter was called.
    mUserName = aBuilder.mUserName;
    mSpecialization = aBuilder.mSpecialization;
    mCurrentAG = aBuilder.mCurrentAG;
    mMainRequestorId = aBuilder.mMainRequestorId;
    mCSRFToken = aBuilder.mCSRFToken;
    mPushServerCSRFToken = aBuilder.mPushServerCSRFToken;
    mObfuscationKey = aBuilder.mObfuscationKey;
    mURLEncryptionRequestorScopeKey = aBuilder.mURLEncryptionRequestorScopeKey;
    mTenantIdentifier = aBuilder.mTenantIdentifier;
    authState = aBuilder.authState;
    mRecoverableRequestorId = aBuilder.mRecoverableRequestorId;
    mAuthSchemeInitParams = aBuilder.mAuthSchemeInitParams;
    mQueryParamRegistrar = aBuilder.mQueryParamRegistrar;
  }

  /**
   * Operator name
   * 
   * @return String
   */
  public String getUserName()
  {
    return mUserName;
  }

  /**
   * Specializations of the Operator
   * 
   * @return UserSpecializations
   */
  public UserSpecializations getSpecialization()
  {
    return mSpecialization;
  }

  /**
   * Access Group for associated requestor
   * 
   * @return string
   */
  public String getCurrentAccessGroup()
  {
    return mCurrentAG;
  }
  
  /**
   * Requestor Id of main session
   * 
   * @return string
   */
  public String getMainRequestorId()
  {
    return mMainRequestorId;
  }
  
  /**
   * CSRF token for associated requestor session
   * 
   * @return map of tokens, empty if none was set
   */
  public Map<String, String> getCSRFToken()
  {
    // When setCSRFToken was never called, this returns Collections.emptyMap(), which rejects
    // modification, so callers must not add to it; when a map was set, that same map is returned.
    return mCSRFToken == null ? Collections.emptyMap() : mCSRFToken;
  }
  
  /**
   * CSRF token for associated push server session
   * 
   * @return string
   */
  public String getPushServerCSRFToken()
  {
    return mPushServerCSRFToken;
  }
  
  /**
   * URL Encryption Requestor Scope Key for associated requestor session
   * 
   * @return byte array
   */
  public byte[] getURLEncryptionRequestorScopeKey()
  {
    return mURLEncryptionRequestorScopeKey;
  }
  
  /**
   * Obfuscation Key for associated requestor session
   * 
   * @return string
   */
  public String getObfuscationKey()
  {
    return mObfuscationKey;
  }
  
  /**
   * TenantIdentifier
   * 
   * @return TenantIdentifier Object
   */
  public TenantIdentifier getTenantIdentifier()
  {
    return mTenantIdentifier;
  }
  
  @Override
  public PartitionedQueryParamRegistrar getQueryParamRegistrar()
  {
    return mQueryParamRegistrar;
  }
  
  public IAuthenticationState getAuthenticationState()
  {
    return authState;
  }
  
  /**
   * Hashes only user name and main requestor id, which validation keeps non-null, so these direct
   * hashCode() calls cannot fail. Objects equal under equals() share both values and therefore
   * share a hash.
   */
  public int hashCode()
  {
    HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(31, 67);
    hashCodeBuilder.append(mUserName.hashCode());
    hashCodeBuilder.append(mMainRequestorId.hashCode());
    return hashCodeBuilder.hashCode();
  }
  
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    
    if (obj == null)
      return false;
    
    // Uses an exact class comparison rather than instanceof, so only another InitialConfigData can
    // be equal.
    if (getClass() != obj.getClass())
      return false;
    
    InitialConfigData rhs = (InitialConfigData)obj;
    // Authentication state, the byte-array key, recoverable requestor id and auth scheme
    // parameters take no part in equality. The raw CSRF field is compared, so an instance built
    // with a null map differs from one built with an empty map, even though both getters return
    // empty maps.
    return new EqualsBuilder().append(mUserName, rhs.mUserName)
        .append(mSpecialization, rhs.mSpecialization)
        .append(mCurrentAG, rhs.mCurrentAG)
        .append(mMainRequestorId, rhs.mMainRequestorId)
        .append(mCSRFToken, rhs.mCSRFToken)
        .append(mPushServerCSRFToken, rhs.mPushServerCSRFToken)
        .append(mObfuscationKey, rhs.mObfuscationKey)
        .append(mTenantIdentifier, rhs.mTenantIdentifier)
        .append(mQueryParamRegistrar, rhs.mQueryParamRegistrar)
        .isEquals();
  }

  public String getRecoverableRequestorId()
  {
    return mRecoverableRequestorId;
  }
  
  /**
   * Returns the stored map as given, or null when setAuthSchemeParams was never called; there is
   * no empty-map fallback as in getCSRFToken.
   */
  public Map<String,String> getAuthSchemeInitParams() {
    return mAuthSchemeInitParams;
  }
}
