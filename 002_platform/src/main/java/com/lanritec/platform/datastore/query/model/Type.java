package com.lanritec.platform.datastore.query.model;

/** The kind of a query model element (PropertyReference.getType; nothing reads its values). */
public enum Type {
}
