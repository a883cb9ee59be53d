// Stand-in for the engine's handler of an authentication timeout.
package com.lanritec.pegarules.session.external.mgmt.authentication;

public interface AuthenticationTimeoutHandler {
}
