// Stand-in for the engine's per-requestor state that a kernel provider may construct.
package com.lanritec.pegarules.session.external.mgmt;

public interface PRRequestorState {
}
