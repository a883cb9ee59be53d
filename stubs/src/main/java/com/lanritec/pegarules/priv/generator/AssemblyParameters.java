// Stand-in for the engine's parameters of a rule assembly; the virtual table only hands them on.
package com.lanritec.pegarules.priv.generator;

public class AssemblyParameters {
}
