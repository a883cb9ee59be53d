package com.lanritec.pegarules.priv.declare;

/**
 * The answer to a declare trigger request.
 */
public interface IDeclareTriggerResponse {
}
