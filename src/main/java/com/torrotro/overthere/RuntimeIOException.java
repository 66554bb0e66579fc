package com.torrotro.overthere;

import java.io.IOException;

/** An IOException in unchecked form. */
public class RuntimeIOException extends RuntimeException {
    public RuntimeIOException(IOException cause) {
        super(cause);
    }
}
