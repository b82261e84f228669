package com.belrezo.libs.jackson.core.async;

/**
 * Interface for feeding input to parsers that support non-blocking ("asynchronous") parsing.
 */
public interface NonBlockingInputFeeder
{
    /**
     * Accessor called to determine if parser wants
     * more input or not.
     *
     * @return {@code True} if parser needs more input; {@code false} if not
     */
    boolean needMoreInput();

    /**
     * Method called to indicate that no more input will be fed.
     */
    void endOfInput();
}
