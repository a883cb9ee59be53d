package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

public enum CreateMode {

    /**
     * Data Objects will be generated immediately
     */
    NOW,

    /**
     * Deferred generation, in contrast to NOW.
     */
    LATER

}
