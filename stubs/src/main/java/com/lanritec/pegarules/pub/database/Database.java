// Stand-in for the engine's database API.
package com.lanritec.pegarules.pub.database;

public interface Database {
}
