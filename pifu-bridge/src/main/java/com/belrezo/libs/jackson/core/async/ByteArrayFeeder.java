package com.belrezo.libs.jackson.core.async;

import java.io.IOException;

/**
 * Extension of {@link NonBlockingInputFeeder} for non-blocking
 * parsers that input chunked data in byte arrays.
 */
public interface ByteArrayFeeder extends NonBlockingInputFeeder
{
    /**
     * Method called to feed input into parser.
     *
     * @param input Byte array that contains input to process
     * @param offset Pointer in {@code input} to the first byte to process
     * @param length Number of bytes to process in {@code input}
     */
    public void feedInput(byte[] input, int offset, int length) throws IOException;
}
