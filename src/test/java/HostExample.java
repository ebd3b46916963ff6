/*
 * Plays the host's part on the in-memory server: builds a Design policy of three states, a
 * released and reserved Bike product, and a Wheel product tied to a 3DShape, then links Bike to
 * Wheel by one XCADComposition relationship. It runs mxMain and then each onConnect trigger on
 * that relationship id, printing Wheel (and its shape) after each call. The Context shares the
 * server, so print reads the very Bus objects the triggers changed. Last it moves Bike to C.1 and
 * fires the batch trigger with a revise map.
 */
import matrix.db.Context;
import matrix.db.InMemoryServer;

/**
 * Does the host server's part on the in-memory stand-in: makes a policy, a parent product and a
 * child with a 3DShape, creates the JPO, calls mxMain, fires each trigger and prints what changed.
 */
public class HostExample
{
    public static void main(final String[] args)
                    throws Exception
    {
        InMemoryServer server = new InMemoryServer();
        server.addPolicy("Design", "IN_WORK", "FROZEN", "RELEASED");
        // IN_WORK leads to FROZEN by ToFrozen and FROZEN to RELEASED by ToReleased; as in the
        // chgCurrent test, onConnectChgCurrent approves these in turn to bring Wheel up to Bike's
        // RELEASED.
        server.addSignature("Design", "IN_WORK", "ToFrozen", "FROZEN");
        server.addSignature("Design", "FROZEN", "ToReleased", "RELEASED");
        String parent = server.create("Product", "Bike", "B.1", "Design");
        String child = server.create("Product", "Wheel", "A.3", "Design");
        String shape = server.create("3DShape", "Wheel", "A.3", "Design");
        server.bus(shape).attributes.put("V_usage", "3DPart");
        server.connect("VPMRepInstance", child, shape);
        InMemoryServer.Bus bike = server.bus(parent);
        bike.project = "Bikes";
        bike.organization = "Design Office";
        bike.reservedBy = "alice";
        bike.reservedComment = "new frame";
        bike.majorOrder = 1;
        bike.current = "RELEASED";
        // One relationship id is the argument form that each onConnect trigger takes.
        String[] rel = {server.connect("XCADComposition", parent, child)};

        Context context = new Context(server, "alice");
        XCADCompositionConsistency_mxJPO jpo = new XCADCompositionConsistency_mxJPO(context, new String[0]);
        System.out.println("mxMain returned " + jpo.mxMain(context, new String[0]));
        print(server, "before the triggers", child, shape);
        XCADCompositionConsistency_mxJPO.onConnectTransfer(context, rel);
        print(server, "onConnectTransfer", child);
        XCADCompositionConsistency_mxJPO.onConnectReserve(context, rel);
        print(server, "onConnectReserve", child);
        // As in the revise test, Bike at B.1 with major order 1 turns Wheel A.3 and its shape into
        // B.3, major order 1: the parent's major B with the child's own minor 3.
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, rel);
        print(server, "onConnectRevise", child, shape);
        XCADCompositionConsistency_mxJPO.onConnectChgCurrent(context, rel);
        print(server, "onConnectChgCurrent", child);

        // The host revises the parent, then fires the batch trigger with its revise map.
        bike.revision = "C.1";
        bike.majorOrder = 2;
        // The clone map is empty and the revise map has one entry whose second B-prefixed id is
        // Wheel, followed by the event and the type; as in the batch test, Wheel keeps its minor,
        // so B.3 becomes C.3.
        XCADCompositionConsistency_mxJPO.onBatchReviseOrBatchCloneRevise(context, new String[] {"", "B" + child + ",B" + child, "BatchRevise", "Product"});
        print(server, "onBatchReviseOrBatchCloneRevise", child, shape);
    }

    private static void print(final InMemoryServer server, final String step, final String... ids)
                    throws Exception
    {
        for (String id : ids) {
            InMemoryServer.Bus bus = server.bus(id);
            System.out.printf("%s: %s %s %s, state %s, project %s, organization %s, reserved by '%s' (%s), major order %d, approved %s%n", step,
                            bus.type, bus.name, bus.revision, bus.current, bus.project, bus.organization, bus.reservedBy, bus.reservedComment,
                            bus.majorOrder, bus.approved);
        }
    }
}
