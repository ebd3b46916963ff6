// Stand-in for the host server's API, not the server.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Transactions on the context's server: an abort puts the objects back as they stood at the start.
 */
public class ContextUtil
{
    public static void startTransaction(final Context context, final boolean update)
    {
        context.getServer().begin();
    }

    public static void commitTransaction(final Context context)
    {
        context.getServer().commit();
    }

    public static void abortTransaction(final Context context)
    {
        context.getServer().abort();
    }
}
