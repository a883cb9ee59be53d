/*
 * Gathers the static names and values used by data-encryption key management: property names,
 * record class names, cache names, cipher defaults, cache and key sizes, and two enums. KMSType
 * turns a stored KMS type string into an enum value through its parse method, and CDKType lists
 * key categories. The class holds no mutable state and needs no call order; other code only reads
 * these values.
 */
package com.lanritec.platform.securitycore.encryption;

import com.lanritec.pegarules.priv.ModuleVersion;

public class KMSConstants {
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: KMSConstants.java 0 2019-10-10 15:03:52Z - $");
    public static final String NAME = "pyName";
    public static final String DATA_ENCRYPTION_CLASS = "System-DataEncryption-Keys";
    public static final String GUID = "pyGUID";
    public static final String DATA_KEY_CLASS = "System-DataEncryption-CDK";
    public static final String SYSTEM_DATA_KEY_CLASS = "System-SysDataEncryption-CDK";
    public static final String SYSTEM_MASTER_KEY_CLASS = "System-SysDataEncryption-CMK";
    public static final String ENCRYPTED_CDK = "pyEncryptedCDK";
    public static final String DATA_ENCRYPTION_KEY = "pzDataEncryption";
    public static final String SYSTEM_DATA_ENCRYPTION_KEY = "pzSystemDataEncryption";
    public static final String KMS_TYPE = "pyKMSType";
    public static final String CDK_ID = "pyCDKID";
    public static final String CDK_VERSION ="pyCDKVersion";
    /**
     * Both version values are plain strings meant to be set under the CDK_VERSION property name;
     * they differ only in their number, so a comparison must use the whole string.
     */
    public static final String CDK_OLD_VERSION_VALUE = "v1.0" ;  
    public static final String CDK_CURRENT_VERSION_VALUE = "v2.0" ;
    public static final String RESULTS = "pxResults";
    public static final String CUSTOM_CIPHER = "CustomCipher";
    public static final String DEFAULT_SYSTEM_CIPHER = "DefaultSystemCipher";
    /**
     * This count is separate from AWS_CDK_CACHE_SIZE and SYSTEM_CDK_CACHE_SIZE further down, so
     * changing one leaves the other limits unchanged.
     */
    public static final int MAX_CDK_RECORDS_TO_BE_CACHED=5;
    public static final String CREATE_DATE_TIME = "pxCreateDateTime";
    public static final String DATA_ENCRYPTION_TYPE = "pyDataEncryptionType";
    public static final String SYSTEM_ENCRYPTION_TYPE = "pySystemDataEncryptionType";
    public static final String OBJ_CLASS = "pxObjClass";
    public static final String KEY_HISTORY_LIST = "pyKeyHistoryList";
    public static final String SYSTEM_KEYS_HISTORY_LIST = "pySystemDataKeysHistory";
    public static final String KEY_ROTATION_INTERVAL = "pyKeyRotationInterval";
    public static final String WARNING_MSG_PROP = "pyDisplayWarningMessage";
    public static final String OLD_CIPHER = "pxOldCipher";
    public static final String PLATFORM_CIPHER = "PlatformCipher";
    public static final String CUSTOM_CIPHER_CLASS_PROP = "pyCustomCipherClass";
    public static final String DEFAULT_SYSTEM_CIPHER_PROP = "pySystemEncryptionCipher";
    public static final String CUSTOM_SYSTEM_CIPHER_PROP = "pySystemEncryptionKeyStore";
    public static final String START_TIME = "pyStartTime";
    public static final String END_TIME = "pyEndTime";
    public static final String EMBED_KEYS_CLASS = "Embed-Security-Keys";
    public static final String OPERATORID = "pyOperatorID";
    public static final String REQUESTOR = "pxRequestor";
    public static final String USER_IDENTIFIER = "pyUserIdentifier";
    public static final String LOCK_CLASS = "System-Locks";
    
    public static final String UPDATE_OPERATOR = "pxUpdateOperator";
    public static final String UPDATED_DATETIME = "pxUpdatedDataTime";
    public static final String CDK_TYPE = "pyCDKType";
    public static final String PRIVILEGE_NAME = "pxCanManageDataEncryption";
    /**
     * EMPTY marks the case where no KMS type is set, and parse returns it for any string it does
     * not recognize instead of failing.
     */
    public static enum KMSType {
        AWS, AZURE, HASHICORP, GCP, KEYSTORE, SITE_SPECIFIC , SYSTEM_DEFAULT, 
        SYSTEM_CUSTOM,
        EMPTY, //this type represents, if no KMSType is set
        CUSTOM_DATAPAGE; //When customer configure it through DataPage
        /**
         * Matching is exact and case-sensitive: "AZURE" gives AZURE, while "Azure" or "azure"
         * gives EMPTY. The string "EMPTY" has no case of its own but still yields EMPTY through
         * the default branch. A switch on a String calls hashCode first, so a null argument throws
         * NullPointerException rather than returning EMPTY.
         */
        public static KMSType parse(String aKmsType) {
            switch(aKmsType) {
                case "AWS":
                    return KMSType.AWS;
                case "AZURE":
                    return KMSType.AZURE;
                case "HASHICORP":
                    return KMSType.HASHICORP  ;
                case "GCP":
                    return KMSType.GCP ;
                case "KEYSTORE":
                    return KMSType.KEYSTORE;
                case "SITE_SPECIFIC":
                    return KMSType.SITE_SPECIFIC;
                case "SYSTEM_DEFAULT":
                    return KMSType.SYSTEM_DEFAULT;
                case "SYSTEM_CUSTOM":
                    return KMSType.SYSTEM_CUSTOM;
                case "CUSTOM_DATAPAGE":
                    return KMSType.CUSTOM_DATAPAGE;
                default: //return empty kms type, when the is no KMS type set
                    return KMSType.EMPTY ;
            }
        }
    }
    public static final String IV ="pyIV";
    
    public static final String EXPIRE_TIME = "pyExpireTime"; 
    
    /**
     * A JCA transformation string in algorithm/mode/padding form; its algorithm part matches
     * DEFAULT_ALGORITHM_SYSTEM_ENCRYPTION on the next line.
     */
    public static final String AES_CIPHER_WITH_MODE = "AES/GCM/NoPadding";
    public static final String DEFAULT_ALGORITHM_SYSTEM_ENCRYPTION = "AES";
    
    public static final int AWS_CDK_CACHE_SIZE = 100;
    public static final int SYSTEM_CDK_CACHE_SIZE = 100;
    /**
     * Each of these four metadata keys has a string value identical to its own constant name.
     */
    public static final String ACTIVE_METADATA_KEY ="ACTIVE_METADATA_KEY";
    public static final String SYSTEM_ACTIVE_METADATA_KEY ="SYSTEM_ACTIVE_METADATA_KEY";
    public static final String KMS_ACTIVE_METADATA_KEY ="KMS_ACTIVE_METADATA_KEY";
    public static final String ACTIVE_CDK_ID ="ACTIVE_CDK_ID";
    public static final int DEFAULT_KEY_SIZE = 32;
    public static final int DEFAULT_IV_SIZE = 16;
    public static final int CDKID_HASH_LENGTH = 4;
    public static final String TEST_KEYSTORE_LP ="JunitTest";
    public static final String CDK_CACHE ="CDKCache";
    public static final String SYSTEM_CDK_CACHE ="SystemCDKCache";
    public static final String KEYSTORE_METADATA_CACHE ="KeyStoreMetaDataCache";
    public static final String SYSTEM_KEYSTORE_METADATA_CACHE ="SystemKeyStoreMetaDataCache";
    public static final String AWS_KMS_CACHE ="AWSKMSCache";

    public static final String ERROR_MSG ="pyErrMsg";
    public static final String STATUS_VALUE_PROP ="pyStatusValue";
    /**
     * Holds the same string as CREATE_DATE_TIME, so either constant names the same property.
     */
    public static final String PX_CREATEDATETIME = "pxCreateDateTime";
    /**
     * These two hold the same strings as PLATFORM_CIPHER and CUSTOM_CIPHER; changing one value
     * without the other would make code that uses different names compare unequal.
     */
    public static final String Encryption_TYPE_PLATFORMCIPHER = "PlatformCipher";
    public static final String Encryption_TYPE_CUSTOMCIPHER = "CustomCipher";
    public static final int DEFAULT_ROTATION_INTERVAL = 90;
    
    /**
     * CDKType has no parse method, so turning text into it through Enum.valueOf throws
     * IllegalArgumentException for an unknown name, unlike KMSType.parse, which falls back to
     * EMPTY.
     */
    public static enum CDKType
    {
     INTERNAL,PLATFORM,APPLICATION;
    }

    public static final String MASTER_KEY_RECORD = "0";
    public static final String AZURE_INVALID_CLIENTID = "Provide valid Client ID";
    public static final String AZURE_INVALID_CLIENTSECRET = "Provide valid Client key";
    
    
}
