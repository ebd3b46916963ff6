// Stand-in for the host server's API, not the server.
package matrix.db;

import com.matrixone.apps.domain.util.FrameworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small in-memory server: business objects, relationships and policies, the MQL commands that
 * the JPO sends, and one transaction at a time. addPolicy, addSignature, create, connect and bus
 * are its own setup calls, for the example and the tests.
 */
public class InMemoryServer
{
    /** A business object; its id is also its physicalid. */
    public static class Bus implements Cloneable
    {
        public String id, type, name, revision, policy, current, versionId;

        public String project = "", organization = "", reservedBy = "", reservedComment = "";

        public int majorOrder;

        public Map<String, String> attributes = new HashMap<>();

        /** Approved signatures, each as state:signature. */
        public Set<String> approved = new HashSet<>();

        Bus copy()
        {
            try {
                Bus copy = (Bus) clone();
                copy.attributes = new HashMap<>(attributes);
                copy.approved = new HashSet<>(approved);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record Rel(String type, String from, String to) {}

    private record Signature(String policy, String state, String name, String branch) {}

    private static final Pattern NAVIGATION = Pattern.compile("(from|to)\\[([^\\]]+)\\]\\.(to|from)(?:\\[([^\\]]+)\\])?\\.(.+)");

    private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]");

    private final Map<String, List<String>> policies = new HashMap<>();

    private final List<Signature> signatures = new ArrayList<>();

    private final Map<String, Rel> rels = new LinkedHashMap<>();

    Map<String, Bus> objects = new LinkedHashMap<>();

    private Map<String, Bus> saved;

    private int lastId;

    public void addPolicy(final String name, final String... states)
    {
        policies.put(name, List.of(states));
    }

    public void addSignature(final String policy, final String state, final String signature, final String branch)
    {
        signatures.add(new Signature(policy, state, signature, branch));
    }

    /** Creates an object in the first state of its policy, with its own id as version id. */
    public String create(final String type, final String name, final String revision, final String policy)
    {
        Bus bus = new Bus();
        bus.id = bus.versionId = String.valueOf(++lastId);
        bus.type = type;
        bus.name = name;
        bus.revision = revision;
        bus.policy = policy;
        bus.current = policies.get(policy).get(0);
        objects.put(bus.id, bus);
        return bus.id;
    }

    /** @return the new relationship's id */
    public String connect(final String type, final String from, final String to)
    {
        String id = String.valueOf(++lastId);
        rels.put(id, new Rel(type, from, to));
        return id;
    }

    public Bus bus(final String id)
                    throws FrameworkException
    {
        Bus bus = objects.get(id);
        if (null == bus) {
            throw new FrameworkException("business object " + id + " does not exist");
        }
        return bus;
    }

    /** @return the from and to object ids of a relationship */
    public String[] ends(final String id)
                    throws FrameworkException
    {
        Rel rel = rels.get(id);
        if (null == rel) {
            throw new FrameworkException("relationship " + id + " does not exist");
        }
        return new String[] {rel.from(), rel.to()};
    }

    public List<String> states(final String policy)
    {
        return policies.get(policy);
    }

    public void begin()
    {
        // Only business objects are copied, so an abort brings back the objects but keeps any
        // relationships and signatures added since begin, unlike an aborted transaction of the
        // real server.
        saved = new LinkedHashMap<>();
        objects.forEach((id, bus) -> saved.put(id, bus.copy()));
    }

    public void commit()
    {
        saved = null;
    }

    public void abort()
    {
        if (null != saved) {
            objects = saved;
        }
        saved = null;
    }

    /**
     * Runs one MQL command: $1, $2... each stand for one whole argument; keywords in any case.
     *
     * @return its output
     * @throws FrameworkException for a command it does not know, or one that fails
     */
    public String mql(final String command, final String[] args)
                    throws FrameworkException
    {
        List<String> words = new ArrayList<>();
        for (String word : command.trim().replaceAll(";$", "").trim().split("\\s+")) {
            words.add(word.matches("\\$\\d+") ? args[Integer.parseInt(word.substring(1)) - 1] : word);
        }
        int dump = words.size();
        while (dump > 0 && !is(words, dump - 1, "dump")) {
            dump--;
        }
        // Only print bus, modify bus, approve bus, promote bus and print policy, in the word
        // shapes checked below, are understood here; every other MQL command throws.
        switch (words.size() < 3 ? "" : (words.get(0) + " " + words.get(1)).toLowerCase()) {
            case "print bus":
                if (is(words, 3, "select") && dump > 5 && dump >= words.size() - 1) {
                    return printBus(bus(words.get(2)), words.subList(4, dump - 1), dump < words.size() ? words.get(dump) : ",");
                }
                break;
            case "modify bus":
                if (words.size() > 3 && words.size() % 2 == 1) {
                    modify(bus(words.get(2)), words.subList(3, words.size()));
                    return "";
                }
                break;
            case "approve bus":
                if (words.size() == 5 && is(words, 3, "signature")) {
                    approve(bus(words.get(2)), words.get(4));
                    return "";
                }
                break;
            case "promote bus":
                if (words.size() == 3) {
                    promote(bus(words.get(2)));
                    return "";
                }
                break;
            case "print policy":
                if (words.size() == 5 && is(words, 3, "select") && "state.signature.branch.name".equals(words.get(4))) {
                    return printPolicy(words.get(2));
                }
                break;
            default:
                break;
        }
        throw new FrameworkException("unsupported command: " + command);
    }

    private static boolean is(final List<String> words, final int index, final String keyword)
    {
        return index < words.size() && keyword.equalsIgnoreCase(words.get(index));
    }

    /**
     * Lists the values object by object: the first value of each selectable, then the second of
     * each, and so on; a selectable with fewer values leaves empty fields.
     */
    private String printBus(final Bus bus, final List<String> selectables, final String separator)
                    throws FrameworkException
    {
        List<List<String>> values = new ArrayList<>();
        int rows = 1;
        for (String selectable : selectables) {
            List<String> column = select(bus, selectable);
            values.add(column);
            rows = Math.max(rows, column.size());
        }
        List<String> fields = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            for (List<String> column : values) {
                fields.add(row < column.size() ? column.get(row) : "");
            }
        }
        return String.join(separator, fields);
    }

    /** Changes the name and revision; refused when another object of the type already has both. */
    private void modify(final Bus bus, final List<String> changes)
                    throws FrameworkException
    {
        String name = bus.name;
        String revision = bus.revision;
        for (int i = 0; i < changes.size(); i += 2) {
            if (is(changes, i, "name")) {
                name = changes.get(i + 1);
            } else if (is(changes, i, "revision")) {
                revision = changes.get(i + 1);
            } else {
                // Only name and revision can be modified here, and any other modify bus clause is
                // refused.
                throw new FrameworkException("cannot modify " + changes.get(i));
            }
        }
        for (Bus other : objects.values()) {
            if (other != bus && other.type.equals(bus.type) && other.name.equals(name) && other.revision.equals(revision)) {
                throw new FrameworkException("business object " + bus.type + " " + name + " " + revision + " already exists");
            }
        }
        bus.name = name;
        bus.revision = revision;
    }

    private List<Signature> signaturesOfCurrentState(final Bus bus)
    {
        return signatures.stream().filter(s -> s.policy().equals(bus.policy) && s.state().equals(bus.current)).toList();
    }

    private void approve(final Bus bus, final String signature)
                    throws FrameworkException
    {
        if (signaturesOfCurrentState(bus).stream().noneMatch(s -> s.name().equals(signature))) {
            throw new FrameworkException("no signature " + signature + " in state " + bus.current);
        }
        bus.approved.add(bus.current + ":" + signature);
    }

    /** Moves the object to the branch of the first approved signature of its current state. */
    private void promote(final Bus bus)
                    throws FrameworkException
    {
        for (Signature signature : signaturesOfCurrentState(bus)) {
            if (bus.approved.contains(signature.state() + ":" + signature.name())) {
                bus.current = signature.branch();
                return;
            }
        }
        throw new FrameworkException("no approved signature in state " + bus.current);
    }

    private String printPolicy(final String policy)
                    throws FrameworkException
    {
        if (!policies.containsKey(policy)) {
            throw new FrameworkException("policy " + policy + " does not exist");
        }
        List<String> lines = new ArrayList<>();
        for (Signature signature : signatures) {
            if (signature.policy().equals(policy)) {
                lines.add("state[" + signature.state() + "].signature[" + signature.name() + "].branch.name = " + signature.branch());
            }
        }
        return String.join("\n", lines);
    }

    /**
     * @return the values of a selectable on an object; from[REL].to[TYPE].X and to[REL].from.X
     * give X of each object reached
     */
    public List<String> select(final Bus bus, final String selectable)
                    throws FrameworkException
    {
        Matcher navigation = NAVIGATION.matcher(selectable);
        if (navigation.matches() && !navigation.group(1).equals(navigation.group(3))) {
            boolean forward = "from".equals(navigation.group(1));
            List<String> values = new ArrayList<>();
            for (Rel rel : rels.values()) {
                Bus end = objects.get(forward ? rel.to() : rel.from());
                if (rel.type().equals(navigation.group(2)) && bus.id.equals(forward ? rel.from() : rel.to())
                                && (null == navigation.group(4) || navigation.group(4).equals(end.type))) {
                    values.addAll(select(end, navigation.group(5)));
                }
            }
            return values;
        }
        Matcher attribute = ATTRIBUTE.matcher(selectable);
        if (attribute.matches()) {
            return List.of(bus.attributes.getOrDefault(attribute.group(1), ""));
        }
        int dot = bus.revision.lastIndexOf('.');
        return List.of(switch (selectable) {
            case "physicalid" -> bus.id;
            case "name" -> bus.name;
            case "current" -> bus.current;
            case "majorrevision" -> dot < 0 ? bus.revision : bus.revision.substring(0, dot);
            case "minorrevision" -> dot < 0 ? "" : bus.revision.substring(dot + 1);
            case "majororder" -> String.valueOf(bus.majorOrder);
            case "versionid" -> bus.versionId;
            case "reservedby" -> bus.reservedBy;
            case "reservedcomment" -> bus.reservedComment;
            // Only these selectables, attribute[...] and the two navigation forms are known here;
            // any other selectable throws.
            default -> throw new FrameworkException("unknown selectable " + selectable);
        });
    }
}
