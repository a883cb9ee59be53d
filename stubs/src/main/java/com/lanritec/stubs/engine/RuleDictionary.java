// Stand-in for the engine's dictionary over the rule base: class rules (Rule-Obj-Class) and
// property rules (Rule-Obj-Property) as the database holds them. A property is looked up in its
// class, then up the class's pyDerivesFrom chain. Properties with no rule take the default
// definition of their mode (SimpleDictionary).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.data.external.dictionary.ModeInfo;
import com.lanritec.pegarules.data.external.dictionary.SimpleDictionary;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.dictionary.ClassInfo;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;

import java.util.HashSet;
import java.util.Set;

public class RuleDictionary extends SimpleDictionary {
    private final PRThread thread;

    public RuleDictionary(PRThread aThread) {
        thread = aThread;
    }

    private ClipboardPage open(String aClassName, String... aKeys) {
        return EngineRules.open(thread, aClassName, aKeys);
    }

    private ClipboardPage classRule(String aClassName) {
        return aClassName == null || aClassName.isEmpty() ? null : open("Rule-Obj-Class", "pyClassName", aClassName);
    }

    /** The property's rule in the class or its nearest ancestor, or null. */
    private ClipboardPage propertyRule(String aClassName, String aPropertyName) {
        Set<String> seen = new HashSet<>();
        String className = aClassName;
        while (className != null && !className.isEmpty() && seen.add(className)) {
            ClipboardPage rule = open("Rule-Obj-Property", "pyClassName", className, "pyPropertyName", aPropertyName);
            if (rule != null) {
                return rule;
            }
            ClipboardPage classRule = classRule(className);
            className = classRule == null ? null : classRule.getStringIfPresent("pyDerivesFrom");
        }
        return null;
    }

    @Override
    public ClassInfo getClassInfo(String aClassName) {
        ClipboardPage rule = classRule(aClassName);
        if (rule == null) {
            return null;
        }
        return new ClassInfo() {
            /** True when the class derives, directly or through its parents, from this one. */
            @Override
            public boolean isAncestorOf(String aOther) {
                Set<String> seen = new HashSet<>();
                ClipboardPage other = classRule(aOther);
                while (other != null && seen.add(other.getString("pyClassName"))) {
                    String parent = other.getStringIfPresent("pyDerivesFrom");
                    if (aClassName.equals(parent)) {
                        return true;
                    }
                    other = classRule(parent);
                }
                return false;
            }

            @Override
            public String fromDefinition(String aField) {
                String value = rule.getStringIfPresent(aField);
                return value == null ? "" : value;
            }

            /** Concrete unless the class rule says it is abstract (pyClassType Abstract). */
            @Override
            public boolean isConcrete() {
                return !"Abstract".equalsIgnoreCase(fromDefinition("pyClassType"));
            }

            @Override
            public boolean isChildOf(String aOther) {
                if (aClassName.equals(aOther)) {
                    return true;
                }
                ClassInfo other = getClassInfo(aOther);
                return other != null && other.isAncestorOf(aClassName);
            }
        };
    }

    @Override
    public String fromDefinition(String aClassName, String aField) {
        ClassInfo info = getClassInfo(aClassName);
        return info == null ? "" : info.fromDefinition(aField);
    }

    private static char mode(String aMode) {
        switch (aMode == null ? "" : aMode) {
            case "String": return 's';
            case "Page": return 'S';
            case "PageList": return 'L';
            case "PageGroup": return 'G';
            case "StringList": return 'l';
            case "StringGroup": return 'g';
            default: return '?';
        }
    }

    @Override
    public ImmutablePropertyInfo getImmutablePropertyInfo(String aClassName, String aPropertyName) {
        ClipboardPage rule = propertyRule(aClassName, aPropertyName);
        if (rule == null) {
            return null;
        }
        String type = rule.getStringIfPresent("pyStringType");
        return new ModeInfo(mode(rule.getStringIfPresent("pyPropertyMode")), type == null || type.isEmpty() ? '?' : type.charAt(0),
                rule.getStringIfPresent("pyPageClass"));
    }

    @Override
    public String fromDefinition(String aClassName, String aPropertyName, String aField) {
        ClipboardPage rule = propertyRule(aClassName, aPropertyName);
        String value = rule == null ? null : rule.getStringIfPresent(aField);
        return value == null ? "" : value;
    }

    @Override
    public String getPropertyLabel(String aClassName, String aPropertyName) {
        String label = fromDefinition(aClassName, aPropertyName, "pyLabel");
        return label.isEmpty() ? aPropertyName : label;
    }
}
