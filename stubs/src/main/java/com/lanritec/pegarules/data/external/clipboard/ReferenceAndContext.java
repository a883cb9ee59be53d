// Stand-in for the engine's reference with the context it was made in.
package com.lanritec.pegarules.data.external.clipboard;

public class ReferenceAndContext {
}
