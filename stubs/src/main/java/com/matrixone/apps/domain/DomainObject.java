// Stand-in for the host server's API, not the server.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;

import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.InMemoryServer;
import matrix.db.Policy;

/**
 * A business object with the reads and changes the JPO makes on it.
 */
public class DomainObject extends BusinessObject
{
    public DomainObject(final BusinessObject object)
    {
        super(object);
    }

    public static DomainObject newInstance(final Context context, final String id)
                    throws FrameworkException
    {
        return new DomainObject(new BusinessObject(context.getServer(), id));
    }

    public void open(final Context context)
                    throws FrameworkException
    {
        // open ignores its context in this stub and only looks the object up on the server it was
        // built on, unlike the real API, which runs the call in the given context's session.
        server.bus(id);
    }

    public String getId(final Context context)
    {
        return id;
    }

    /** The first value of the selectable, empty when it has none. */
    public String getInfo(final Context context, final String selectable)
                    throws FrameworkException
    {
        List<String> values = server.select(server.bus(id), selectable);
        return values.isEmpty() ? "" : values.get(0);
    }

    public Policy getPolicy(final Context context)
                    throws FrameworkException
    {
        return new Policy(server.bus(id).policy);
    }

    public void setState(final Context context, final String state)
                    throws FrameworkException
    {
        InMemoryServer.Bus bus = server.bus(id);
        if (!server.states(bus.policy).contains(state)) {
            throw new FrameworkException("no state " + state + " in policy " + bus.policy);
        }
        bus.current = state;
    }

    public void reserve(final Context context, final String comment)
                    throws FrameworkException
    {
        InMemoryServer.Bus bus = server.bus(id);
        bus.reservedBy = context.getUser();
        bus.reservedComment = comment;
    }

    public void setPrimaryOwnership(final Context context, final String project, final String organization)
                    throws FrameworkException
    {
        InMemoryServer.Bus bus = server.bus(id);
        bus.project = project;
        bus.organization = organization;
    }

    public void addAsMajorRevision(final Context context, final String versionId, final int majorOrder)
                    throws FrameworkException
    {
        InMemoryServer.Bus bus = server.bus(id);
        bus.versionId = versionId;
        bus.majorOrder = majorOrder;
    }
}
