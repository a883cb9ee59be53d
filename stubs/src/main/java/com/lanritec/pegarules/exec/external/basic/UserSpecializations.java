// Stand-in for the engine's specializations of an operator.
package com.lanritec.pegarules.exec.external.basic;

public class UserSpecializations {
}
