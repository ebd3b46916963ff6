// Stand-in for the host server's API, not the server.
package matrix.db;

/**
 * A user's session on the in-memory server. Contexts of several users on one server see the same
 * data; a context made without a server is a desktop client's, not connected.
 */
public class Context
{
    private final InMemoryServer server;

    private final String user;

    public Context(final InMemoryServer server, final String user)
    {
        this.server = server;
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }

    public boolean isConnected()
    {
        return server != null;
    }

    public InMemoryServer getServer()
    {
        return server;
    }
}
