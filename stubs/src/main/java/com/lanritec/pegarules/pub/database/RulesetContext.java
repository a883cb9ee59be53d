// Stand-in for the engine's ruleset context.
package com.lanritec.pegarules.pub.database;

public interface RulesetContext {
}
