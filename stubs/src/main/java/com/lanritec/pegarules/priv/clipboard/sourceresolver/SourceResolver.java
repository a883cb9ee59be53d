// Stand-in for the engine's resolver of the sources named in JSON metadata.
package com.lanritec.pegarules.priv.clipboard.sourceresolver;

public interface SourceResolver {
}
