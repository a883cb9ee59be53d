// Stand-in for the engine's view of a notification subscription.
package com.lanritec.pegarules.session.external.serverpush.monitor;

public interface ISubscription {
}
