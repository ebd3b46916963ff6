// Stand-in for the host server's API, not the server.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.InMemoryServer;

/**
 * A relationship of the in-memory server; open reads its ends.
 */
public class DomainRelationship
{
    private final InMemoryServer server;

    private final String id;

    private String[] ends;

    private DomainRelationship(final InMemoryServer server, final String id)
    {
        this.server = server;
        this.id = id;
    }

    public static DomainRelationship newInstance(final Context context, final String id)
    {
        return new DomainRelationship(context.getServer(), id);
    }

    public void open(final Context context)
                    throws FrameworkException
    {
        // The context is ignored in this stub; the ends come from the server given at newInstance,
        // unlike the real API, which reads them in the context's session.
        ends = server.ends(id);
    }

    public BusinessObject getFrom()
    {
        return new BusinessObject(server, ends[0]);
    }

    public BusinessObject getTo()
    {
        return new BusinessObject(server, ends[1]);
    }
}
