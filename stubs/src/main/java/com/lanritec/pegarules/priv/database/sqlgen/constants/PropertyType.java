// Stand-in for the engine's SQL generation property type: the kind of a property a query refers to
// (named by PropertyReference; nothing reads its values).
package com.lanritec.pegarules.priv.database.sqlgen.constants;

public enum PropertyType {
}
