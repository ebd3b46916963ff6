// Stand-in for the host server's API, not the server.
package matrix.db;

import com.matrixone.apps.domain.util.FrameworkException;

/**
 * A business object of the in-memory server, known by its id.
 */
public class BusinessObject
{
    protected final InMemoryServer server;

    protected final String id;

    public BusinessObject(final InMemoryServer server, final String id)
    {
        this.server = server;
        this.id = id;
    }

    protected BusinessObject(final BusinessObject object)
    {
        this(object.server, object.id);
    }

    public User getProjectOwner(final Context context)
                    throws FrameworkException
    {
        return new User(server.bus(id).project);
    }

    public User getOrganizationOwner(final Context context)
                    throws FrameworkException
    {
        return new User(server.bus(id).organization);
    }

    /** Names the object by its type, name and revision. */
    @Override
    public String toString()
    {
        InMemoryServer.Bus bus = server.objects.get(id);
        return null == bus ? id : bus.type + " " + bus.name + " " + bus.revision;
    }
}
