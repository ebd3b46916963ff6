// Stand-in for the host server's API, not the server.
package matrix.db;

/**
 * A user, project or organization, known by its name.
 */
public class User
{
    private final String name;

    public User(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
