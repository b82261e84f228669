package com.belrezo.libs.jackson.core.async;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Counterpart to {@link ByteArrayFeeder} for feeding input contained
 * in {@link ByteBuffer}s.
 */
public interface ByteBufferFeeder extends NonBlockingInputFeeder
{
    /**
     * Method called to feed input into parser.
     *
     * @param buffer Buffer that contains input to process
     */
    public void feedInput(ByteBuffer buffer) throws IOException;
}
