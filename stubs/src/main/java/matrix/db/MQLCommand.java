// Stand-in for the host server's API, not the server.
package matrix.db;

import com.matrixone.apps.domain.util.FrameworkException;

/**
 * Runs one MQL command at a time and keeps its result or its error until the next one.
 */
public class MQLCommand
{
    private String result = "";

    private String error = "";

    /**
     * @return whether the command worked; its output is then in getResult(), else the message in getError()
     */
    public boolean executeCommand(final Context context, final String command, final String[] args)
    {
        try {
            result = context.getServer().mql(command, args);
            error = "";
            return true;
        } catch (FrameworkException e) {
            result = "";
            error = e.getMessage();
            return false;
        }
    }

    public String getResult()
    {
        return result;
    }

    public String getError()
    {
        return error;
    }
}
