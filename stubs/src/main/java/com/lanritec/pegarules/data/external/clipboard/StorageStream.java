// Stand-in for the engine's stored page stream.
package com.lanritec.pegarules.data.external.clipboard;

public interface StorageStream {
    byte[] getByteArray();
}
