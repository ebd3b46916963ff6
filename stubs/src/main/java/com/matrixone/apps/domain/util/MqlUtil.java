// Stand-in for the host server's API, not the server.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Runs an MQL command and throws when it fails.
 */
public class MqlUtil
{
    public static String mqlCommand(final Context context, final String command, final String[] args)
                    throws FrameworkException
    {
        return context.getServer().mql(command, args);
    }
}
