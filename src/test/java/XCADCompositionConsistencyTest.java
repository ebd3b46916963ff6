/*
 * Checks the JPO's triggers on data built in a fresh in-memory server. JUnit makes a new instance
 * per test, so each test starts with an empty server holding only the policy Design, whose state A
 * leads to B by s1 and B to C by s2. A test creates Product objects with product, links them with
 * connect, calls one static trigger as the host would, and asserts on the Bus fields read back
 * through bus. That read sees the trigger's changes because the Context shares the same server.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.matrixone.apps.domain.util.FrameworkException;

import java.util.Set;

import matrix.db.Context;
import matrix.db.InMemoryServer;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/**
 * Fires the JPO's triggers as the host does, on data made in the in-memory stand-in.
 */
class XCADCompositionConsistencyTest
{
    private final InMemoryServer server = new InMemoryServer();

    /**
     * Tests run as alice, which decides whether a parent's reservation is one that the child may
     * follow.
     */
    private final Context context = new Context(server, "alice");

    XCADCompositionConsistencyTest()
    {
        server.addPolicy("Design", "A", "B", "C");
        server.addSignature("Design", "A", "s1", "B");
        server.addSignature("Design", "B", "s2", "C");
    }

    private String product(final String name, final String revision)
    {
        return server.create("Product", name, revision, "Design");
    }

    private String[] connect(final String parent, final String child)
    {
        // A one-element array holding an XCADComposition id is the argument form of every
        // onConnect trigger.
        return new String[] {server.connect("XCADComposition", parent, child)};
    }

    private InMemoryServer.Bus bus(final String id)
                    throws FrameworkException
    {
        return server.bus(id);
    }

    @Test
    void mxMainRefusesAContextThatIsNotConnected()
                    throws Exception
    {
        XCADCompositionConsistency_mxJPO jpo = new XCADCompositionConsistency_mxJPO(context, new String[0]);
        assertEquals(0, jpo.mxMain(context, new String[0]));
        // A Context made without a server reports itself not connected, and mxMain then throws
        // instead of returning 0.
        MatrixException e = assertThrows(MatrixException.class, () -> jpo.mxMain(new Context(null, "alice"), new String[0]));
        assertEquals("not supported on desktop client", e.getMessage());
    }

    @Test
    void transferGivesTheTargetTheSourceProjectAndOrganization()
                    throws Exception
    {
        String parent = product("P", "A");
        String child = product("C", "A");
        bus(parent).project = "Bikes";
        bus(parent).organization = "Office";
        bus(child).project = "Cars";
        bus(child).organization = "Plant";
        XCADCompositionConsistency_mxJPO.onConnectTransfer(context, connect(parent, child));
        assertEquals("Bikes", bus(child).project);
        assertEquals("Office", bus(child).organization);

        // A call with no relationship id at all is refused rather than ignored.
        MatrixException e = assertThrows(MatrixException.class, () -> XCADCompositionConsistency_mxJPO.onConnectTransfer(context, new String[0]));
        assertTrue(e.getMessage().contains("missing parameter 1"), e.getMessage());
    }

    @Test
    void reserveFollowsTheParentReservation()
                    throws Exception
    {
        String parent = product("P", "A");
        String child = product("C", "A");
        String[] rel = connect(parent, child);
        // The parent is not reserved here, so the child stays unreserved.
        XCADCompositionConsistency_mxJPO.onConnectReserve(context, rel);
        assertEquals("", bus(child).reservedBy);

        bus(parent).reservedBy = "bob";
        // A parent reserved by bob while alice runs the trigger is refused, and the child's
        // reservation is left empty.
        MatrixException e = assertThrows(MatrixException.class, () -> XCADCompositionConsistency_mxJPO.onConnectReserve(context, rel));
        assertTrue(e.getMessage().contains("reserved by another user"), e.getMessage());
        assertEquals("", bus(child).reservedBy);

        bus(parent).reservedBy = "alice";
        bus(parent).reservedComment = "rework";
        // The parent is now alice's own, so the child is reserved by the context user and given
        // the parent's comment.
        XCADCompositionConsistency_mxJPO.onConnectReserve(context, rel);
        assertEquals("alice", bus(child).reservedBy);
        assertEquals("rework", bus(child).reservedComment);
    }

    @Test
    void reviseAlignsTheChildAndItsShapeOnTheParent()
                    throws Exception
    {
        String parent = product("P", "B.1");
        String child = product("C", "A.3");
        String shape = server.create("3DShape", "C", "A.3", "Design");
        bus(shape).attributes.put("V_usage", "3DPart");
        server.connect("VPMRepInstance", child, shape);
        String unversioned = server.create("3DShape", "C2", "A.3", "Design");
        bus(unversioned).attributes.put("V_usage", "3DPart");
        bus(unversioned).versionId = "";
        server.connect("VPMRepInstance", child, unversioned);
        // With parent B.1 at major order 2 and child A.3, the child gets the parent's major B and
        // keeps its own minor 3, giving B.3, and it takes major order 2.
        bus(parent).majorOrder = 2;
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, connect(parent, child));
        assertEquals("B.3", bus(child).revision);
        assertEquals(2, bus(child).majorOrder);
        assertEquals("B.3", bus(shape).revision);
        assertEquals(2, bus(shape).majorOrder);
        // The shape with an empty version id still gets B.3, but its major order stays 0.
        assertEquals("B.3", bus(unversioned).revision);
        assertEquals(0, bus(unversioned).majorOrder);
    }

    @Test
    void reviseReplacesTheParentDotOnlyBeforeAMinorRevision()
                    throws Exception
    {
        String parent = product("P", "B.1.2");
        String minor = product("C", "A.3");
        String noMinor = product("D", "A");
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, connect(parent, minor));
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, connect(parent, noMinor));
        // Parent B.1.2 has major revision B.1. Before a minor revision its dot becomes an
        // underscore, giving B_1.3, while child D, which has no minor part, gets B.1 unchanged.
        assertEquals("B_1.3", bus(minor).revision);
        assertEquals("B.1", bus(noMinor).revision);
    }

    @Test
    void reviseLeavesTheChildWhenMajorRevisionsMatchOrTheRevisionIsTaken()
                    throws Exception
    {
        String parent = product("P", "B.1");
        bus(parent).majorOrder = 2;
        String same = product("C", "B.5");
        String child = product("D", "A.3");
        product("D", "B.3");
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, connect(parent, same));
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, connect(parent, child));
        // Child C already has major B, so it is not touched. Child D would become B.3, which D B.3
        // already holds, so neither its revision nor its major order changes.
        assertEquals("B.5", bus(same).revision);
        assertEquals(0, bus(same).majorOrder);
        assertEquals("A.3", bus(child).revision);
        assertEquals(0, bus(child).majorOrder);
    }

    @Test
    void chgCurrentApprovesAndPromotesTheChildToTheParentState()
                    throws Exception
    {
        String parent = product("P", "A");
        String child = product("C", "A");
        bus(parent).current = "C";
        XCADCompositionConsistency_mxJPO.onConnectChgCurrent(context, connect(parent, child));
        // From A the child is walked through both signatures, s1 then s2, and it ends in the
        // parent's state C.
        assertEquals("C", bus(child).current);
        assertEquals(Set.of("A:s1", "B:s2"), bus(child).approved);

        // A signature leading from A straight to C is added; child L, already in B, still approves
        // only B's s2.
        server.addSignature("Design", "A", "skip", "C");
        String late = product("L", "A");
        bus(late).current = "B";
        XCADCompositionConsistency_mxJPO.onConnectChgCurrent(context, connect(parent, late));
        assertEquals(Set.of("B:s2"), bus(late).approved);
    }

    @Test
    void chgCurrentRefusesAStateThatNoSignatureLeadsTo()
                    throws Exception
    {
        String parent = product("P", "A");
        String child = product("C", "A");
        bus(child).current = "B";
        String[] rel = connect(parent, child);
        // With the parent in A and the child in B, no signature has A as its branch, so the
        // trigger throws and the child stays in B.
        MatrixException e = assertThrows(MatrixException.class, () -> XCADCompositionConsistency_mxJPO.onConnectChgCurrent(context, rel));
        assertTrue(e.getMessage().contains("could not find any branch leading to"), e.getMessage());
        assertEquals("B", bus(child).current);
    }

    @Test
    void batchReviseAlignsEachObjectOnItsParentAndSkipsOrphans()
                    throws Exception
    {
        String parent = product("P", "C.1");
        bus(parent).majorOrder = 3;
        String item = product("I", "A.1");
        String composed = product("K", "A.2");
        String orphan = product("O", "A.1");
        server.connect("XCADItem", parent, item);
        server.connect("XCADComposition", parent, composed);
        // The map holds three entries split by ';', each a pair split by ','; the second
        // B-prefixed id of a pair is the object to align. Item hangs from the parent by XCADItem,
        // composed by XCADComposition, and orphan by nothing.
        String map = "B0,B" + item + ";B0,B" + composed + ";B0,B" + orphan;
        XCADCompositionConsistency_mxJPO.onBatchReviseOrBatchCloneRevise(context, new String[] {"", map, "BatchRevise", "Product"});
        // With parent C.1 at major order 3, item A.1 becomes C.1 and composed A.2 becomes C.2,
        // each with major order 3; orphan has no parent and keeps A.1.
        assertEquals("C.1", bus(item).revision);
        assertEquals(3, bus(item).majorOrder);
        assertEquals("C.2", bus(composed).revision);
        assertEquals(3, bus(composed).majorOrder);
        assertEquals("A.1", bus(orphan).revision);
    }

    @Test
    void batchCloneReadsTheCloneMapAndOtherEventsAreRefused()
                    throws Exception
    {
        String parent = product("P", "C.1");
        String child = product("C", "A.1");
        connect(parent, child);
        // For BatchClone the map is read from the first argument instead of the second, and child
        // A.1 becomes C.1.
        XCADCompositionConsistency_mxJPO.onBatchReviseOrBatchCloneRevise(context, new String[] {"B0,B" + child, "", "BatchClone", "Product"});
        assertEquals("C.1", bus(child).revision);

        // The event Revise is refused, and so is a call that has only three arguments.
        assertThrows(MatrixException.class,
                        () -> XCADCompositionConsistency_mxJPO.onBatchReviseOrBatchCloneRevise(context, new String[] {"", "", "Revise", "Product"}));
        assertThrows(MatrixException.class,
                        () -> XCADCompositionConsistency_mxJPO.onBatchReviseOrBatchCloneRevise(context, new String[] {"", "", "BatchRevise"}));
    }
}
