// Stand-in for the engine's categories of indexing errors, recorded in an entity's indexing progress.
package com.lanritec.pegarules.priv.biindexing;

public enum ErrorCategory {
    AUTHENTICATION, CONNECTION, STORAGE, INDEXED_DATA, DATABASE, CLASSDEF, QUEUE, INTERNAL
}
