// Stand-in for the engine's wrapper of a Java object attached to a page.
package com.lanritec.pegarules.pub.clipboard;

public interface PRObjectWrapper {
}
