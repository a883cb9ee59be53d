// Stand-in for the engine's factory of readers over encoded page bytes.
package com.lanritec.pegarules.data.external.clipboard;

public interface BlobReaderFactory {
    BlobReader getBlobReader(byte[] aBytes);
}
