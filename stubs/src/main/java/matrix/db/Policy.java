// Stand-in for the host server's API, not the server.
package matrix.db;

/**
 * The policy of a business object, known by its name.
 */
public class Policy
{
    private final String name;

    public Policy(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
