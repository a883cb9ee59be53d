// Stand-in for the page layer's page data provider adopted from a stream: the page data decoded from
// the bytes, which it keeps (not in its own stream form: a page saved again holds only its data), and
// whether the page changed since.
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class BlobPageDataProvider extends MapProvider {
    private static final long serialVersionUID = 1L;

    private final transient byte[] bytes;
    private final transient String adoptedForm;

    public BlobPageDataProvider(byte[] aBytes) throws IOException, ClassNotFoundException {
        bytes = aBytes;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(aBytes))) {
            ((PageDataProvider) in.readObject()).accept(entries::put);
        }
        adoptedForm = entries.toString();
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean isModifiedSinceAdoption() {
        return !entries.toString().equals(adoptedForm);
    }
}
