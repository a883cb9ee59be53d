// Stand-in for the engine's sub-report of a report query: its content.
package com.lanritec.pegarules.data.external.rd.model;

public interface SubReport {
    Object getContent();
}
