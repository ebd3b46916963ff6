// Stand-in for the host server's API, not the server.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

/**
 * Error raised by the in-memory server: an unknown object, a refused command.
 */
public class FrameworkException extends MatrixException
{
    public FrameworkException(final String message)
    {
        super(message);
    }
}
