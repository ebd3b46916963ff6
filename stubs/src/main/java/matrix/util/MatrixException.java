// Stand-in for the host server's API, not the server.
package matrix.util;

/**
 * Error raised by the server or by a JPO.
 */
public class MatrixException extends Exception
{
    public MatrixException(final String message)
    {
        super(message);
    }
}
