// Stand-in for the engine's property encryptor, handed to ClipboardProperty.encrypt.
package com.lanritec.pegarules.data.external.clipboard;

public interface ClipboardPropertyEncryptor {
}
