// Stand-in for the engine's authentication state of a session, which associated requestors share
// with their main requestor.
package com.lanritec.pegarules.session.external.mgmt.authentication;

public interface IAuthenticationState {
}
