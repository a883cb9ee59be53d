// Stand-in for the engine's record of a property definition that takes part in a mapping conflict.
package com.lanritec.pegarules.priv.search.nextgen;

public class ConflictingPropertyInfo {
    private final String propertyName;
    private final String propertyType;
    private final String propertyMode;
    private final String pageClass;
    private final String appliesToClass;
    private boolean typeLess;
    private String propertyPath;

    public ConflictingPropertyInfo(String aPropertyName, String aPropertyType, String aPropertyMode, String aPageClass, String aAppliesToClass) {
        propertyName = aPropertyName;
        propertyType = aPropertyType == null ? "" : aPropertyType;
        propertyMode = aPropertyMode == null ? "" : aPropertyMode;
        pageClass = aPageClass == null ? "" : aPageClass;
        appliesToClass = aAppliesToClass;
    }

    public String getPropertyName() { return propertyName; }
    public String getPropertyType() { return propertyType; }
    public String getPropertyMode() { return propertyMode; }
    public String getPageClass() { return pageClass; }
    public String getAppliesToClass() { return appliesToClass; }
    public boolean isTypeLess() { return typeLess; }
    public void setTypeLess(boolean aTypeLess) { typeLess = aTypeLess; }
    public String getPropertyPath() { return propertyPath; }
    public void setPropertyPath(String aPath) { propertyPath = aPath; }

    @Override
    public String toString() {
        return appliesToClass + "." + propertyName + " (" + propertyMode + " " + propertyType + ")";
    }
}
