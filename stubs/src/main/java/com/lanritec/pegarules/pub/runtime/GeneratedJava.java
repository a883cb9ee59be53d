// Stand-in for the engine's type of the classes generated from rules.
package com.lanritec.pegarules.pub.runtime;

public interface GeneratedJava {
}
