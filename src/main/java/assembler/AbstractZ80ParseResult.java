/*
 * Defaults for a parse result: no sections, no exceptions and no bank map, which subclasses
 * override where they have data.
 */
package assembler;

import java.util.Collections;
import java.util.List;

/**
 * Partial implementation of {@link Z80ParseResult}.
 */
public abstract class AbstractZ80ParseResult implements Z80ParseResult {

    @Override
    public List<Section> getSections() {
        // The shared empty list is immutable, so callers can't add to it.
        return Collections.<Section>emptyList();
    }

    @Override
    public List<Exception> getExceptions() {
        return Collections.<Exception>emptyList();
    }

    @Override
    public ROMBankMap getROMBankMap() {
        return null;
    }
}
