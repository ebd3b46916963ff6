import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.User;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The <code> XCADCompositionConsistency </code> class represents the JPO used by various triggers that handles on Structure
 * compliance with consistency rules
 */
public class XCADCompositionConsistency_mxJPO
{
    private final static String S_S_FORMAT = "%s,%s";

    private static final XLogger mlogger = XLoggerFactory.getXLogger(XCADCompositionConsistency_mxJPO.class);

    /**
     * Constructor
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args holds no arguments
     */
    public XCADCompositionConsistency_mxJPO(final Context context, final String[] args)
    {
    }

    /**
     * Main entry point.
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args holds no arguments
     * @return 0
     * @throws matrix.util.MatrixException when operation fails
     */
    public int mxMain(final Context context, final String[] args)
                    throws MatrixException
    {
        // Only a connected context is accepted; the method then does nothing and returns 0.
        if (!context.isConnected()) {
            throw new MatrixException("not supported on desktop client");
        }

        return 0;
    }

    /**
     * Trigger that fired after connect, sets the primary ownership of the target to the project and
     * organization of the source when they differ.
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args holds the relationship Id
     * @throws matrix.util.MatrixException when operation fails
     */
    public static void onConnectTransfer(final Context context, final String[] args)
                    throws MatrixException
    {
        if (args.length < 1) {
            throw new MatrixException(
                            "Error: missing parameter 1 for trigger XCADCompositionConsistency_mxJPO::onConnectTransfer");
        } else {
            DomainRelationship rel = DomainRelationship.newInstance(context, args[0]);
            rel.open(context);

            // The target always ends with the source's project and organization.
            User toProject = rel.getTo().getProjectOwner(context);
            User fromProject = rel.getFrom().getProjectOwner(context);
            User fromOrg = rel.getFrom().getOrganizationOwner(context);
            User toOrg = rel.getTo().getOrganizationOwner(context);

            // Ownership is written only when the project or the organization differs; otherwise
            // the target is left as it is.
            if (!fromProject.getName().equals(toProject.getName()) || !fromOrg.getName().equals(toOrg.getName())) {
                new DomainObject(rel.getFrom()).open(context);
                DomainObject target = new DomainObject(rel.getTo());
                target.open(context);
                String project = toProject.getName();

                String org = toOrg.getName();

                if (!fromProject.getName().equals(toProject.getName())) {
                    project = fromProject.getName();
                }

                if (!fromOrg.getName().equals(toOrg.getName())) {
                    org = fromOrg.getName();
                }

                // Project and organization are always written together, even when only one of them
                // differs.
                target.setPrimaryOwnership(context, project, org);
            }
        }
    }

    /**
     * Trigger that fired after connect of, refuse connect if the source Product is reserved by
     * someone else, reserve the target with the same user and comment.
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args holds the relationship Id
     * @throws matrix.util.MatrixException when operation fails
     */
    public static void onConnectReserve(final Context context, final String[] args)
                    throws MatrixException
    {
        if (args.length < 1) {
            throw new MatrixException(
                            "Error: missing parameter 1 for trigger XCADCompositionConsistency_mxJPO::onConnectReserve");
        } else {
            DomainRelationship rel = DomainRelationship.newInstance(context, args[0]);
            rel.open(context);

            DomainObject parent = new DomainObject(rel.getFrom());
            DomainObject child = new DomainObject(rel.getTo());
            String userName = context.getUser();
            // A missing or empty reservation leaves the child untouched.
            String reservedBy = parent.getInfo(context, "reservedby");
            if (null != reservedBy && !reservedBy.isEmpty()) {
                if (!reservedBy.equals(userName)) {
                    // Throwing from this trigger rejects the connect.
                    throw new MatrixException("Error: cannot connect " + parent + " to " + child + " because it is reserved by another user");
                } else {
                    // reserve the child
                    String reservationComment = parent.getInfo(context, "reservedcomment");
                    // The child is reserved by the current user with the parent's reservation
                    // comment.
                    child.reserve(context, reservationComment);
                }
            }
        }
    }

    /**
     * Align the revisionning on parent and aligned to its 3Shape(s)
     *
     * @param context
     * @param parentId
     * @param childObject
     * @return true if the child revision has been modified
     * @throws MatrixException
     */
    private static boolean alignChildRevisionAndOrderToParent(final Context context, final String parentId, final DomainObject childObject)
                    throws MatrixException
    {
        // Returns true only when the child's revision modify succeeded. The later major order and
        // 3DShape steps do not change the result, and 3DShape failures are only logged.
        boolean isRevisionAligned = false;
        if (null == parentId || parentId.isEmpty() || null == childObject) {
            mlogger.error("[ERROR] Invalid or null parameters for alignRevisionAndOrderofChildToParent");
            return isRevisionAligned;
        }
        mlogger.info("Aligning child revision to parent is called !!! ... ");
        String childId = childObject.getId(context);

        MQLCommand mqlCmd = new MQLCommand();
        String printCmd = "print bus $1 select $2 dump";
        // The same MQLCommand is reused, so each result must be read right after its own command.
        mqlCmd.executeCommand(context, printCmd, new String[]  {parentId, "majorrevision"});
        String parentMajorRevision = mqlCmd.getResult().trim();
        mqlCmd.executeCommand(context, printCmd, new String[] {childId, "majorrevision"});
        String childMajorRevision = mqlCmd.getResult().trim();
        mqlCmd.executeCommand(context, printCmd, new String[] {childId, "minorrevision"});
        String childMinorRevision = mqlCmd.getResult().trim();

        mlogger.debug("parentMajorRev:" + parentMajorRevision);
        mlogger.debug("childMajorRev:" + childMajorRevision);
        mlogger.debug("childMinorRev:" + childMinorRevision);

        // Unexpected case where parent revision is not supposed to use dot
        if (null != childMinorRevision && !childMinorRevision.isEmpty() && parentMajorRevision.contains(".")) {
            // A dot here would clash with the "." put between major and minor revision below:
            // parent "A.1" with child minor "2" gives "A_1.2" rather than "A.1.2".
            parentMajorRevision = parentMajorRevision.replaceAll("\\.", "_");
            mlogger.info("parent major revision seperator . is replaced by _ : {} ", parentMajorRevision);
        }

        // No processing if similar major revisions
        if (!childMajorRevision.equals(parentMajorRevision)) {
            // The comparison uses the parent revision after the dot replacement. When the
            // revisions match, the major order and the 3DShapes are not touched either.
            mlogger.info("parent major revision {} is different from child major revision {} => Revision alignment processing...", parentMajorRevision,
                            childMajorRevision);
            String modifyRevCmd = "modify bus $1 revision $2 name $3;";
            // Parent major "B" with child minor "3" gives "B.3"; with no child minor revision the
            // child takes "B".
            String newRevision = (childMinorRevision != null && !childMinorRevision.isEmpty()) ? parentMajorRevision + "." + childMinorRevision
                            : parentMajorRevision;
            String childName = childObject.getInfo(context, "name");
            mlogger.debug("childName:" + childName);
            // The child's current name is passed back so only its revision changes.
            boolean isCmdOK = mqlCmd.executeCommand(context, modifyRevCmd, new String[]  {childId, newRevision, childName});

            if (isCmdOK) {
                isRevisionAligned = true;
                mlogger.info("child {} revision has been successfully set to {}", childId, newRevision);

                // child revision has been aligned without error, reporting major order if needed
                mqlCmd.executeCommand(context, printCmd, new String[]  {parentId, "majororder"});
                String parentMajorOrder = mqlCmd.getResult().trim();
                mlogger.debug("parent majoroder is {} ", parentMajorOrder);
                mqlCmd.executeCommand(context, printCmd, new String[]  {childId, "majororder"});
                String childMajorOrder = mqlCmd.getResult().trim();
                mlogger.debug("child majoroder is {} ", childMajorOrder);

                String childVersionId = "";

                if (!parentMajorOrder.equals(childMajorOrder)) {
                    // Get major order of the parent to apply on child
                    mqlCmd.executeCommand(context, printCmd, new String[]  {childId, "versionid"});
                    childVersionId = mqlCmd.getResult().trim();
                    mlogger.debug("child versionid is {} ", childVersionId);

                    mlogger.info("setting child major order to {}", parentMajorOrder);
                    // Orders are compared as text but applied as integers; a non-numeric parent
                    // major order throws NumberFormatException, which no catch in this method
                    // handles, so the caller's transaction aborts.
                    childObject.addAsMajorRevision(context, childVersionId, Integer.parseInt(parentMajorOrder));
                } else {
                    mlogger.info("child major order is not modified as it's similar to its parent {}", parentMajorOrder);
                }

                // propagate revision and order to child 3DShape
                mlogger.trace("Propagate revision alignement to 3DShape children");
                try {
                    boolean is3DShapeAlignedOnRevision = false;
                    String printDumpCmd3DShape = "print bus $1 select $2 $3 $4 $5 $6 dump $7;";
                    mlogger.info("Querying 3DShape children for object id {}", childId);
                    // dump separates every value with "|"; newlines are removed from the result
                    // before it is split.
                    mqlCmd.executeCommand(context, printDumpCmd3DShape, new String[]  {childId,
                                    "from[VPMRepInstance].to[3DShape].physicalid", "from[VPMRepInstance].to[3DShape].attribute[V_usage]",
                                    "from[VPMRepInstance].to[3DShape].name", "from[VPMRepInstance].to[3DShape].majororder",
                                    "from[VPMRepInstance].to[3DShape].versionid", "|"});

                    if (null != mqlCmd.getError() && !mqlCmd.getError().isEmpty()) {
                        mlogger.error("## Error while retriving 3DShape of object {}", childId);
                        mlogger.error("Error message :   {}", mqlCmd.getError());
                    } else {
                        String mql3DShapeRet = mqlCmd.getResult().replace("\n", "");
                        mlogger.debug("Querying 3DShape result : {}", mql3DShapeRet);
                        List<String> mql3DShapeRetlst = new ArrayList<>(Arrays.asList(mql3DShapeRet.split("\\|", -1)));
                        mlogger.trace("Looping 3DShape attributes list with size {}", mql3DShapeRetlst.size());
                        for (int attributeIndex = 0; attributeIndex < mql3DShapeRetlst.size(); attributeIndex++) {
                            String attributeValueName = mql3DShapeRetlst.get(attributeIndex);
                            mlogger.trace("Processing attribute {} ", attributeValueName );
                            if (attributeValueName.equalsIgnoreCase("3DPart")) {
                                // Fields are read by position around this V_usage token "3DPart",
                                // following the select order: physical id just before it, then
                                // name, major order and version id after it.
                                String strChild3DShape3DPartId = mql3DShapeRetlst.get(attributeIndex - 1);
                                String strChild3DShape3DPartName = mql3DShapeRetlst.get(attributeIndex + 1);
                                String strChild3DShape3DPartMajorOrder = mql3DShapeRetlst.get(attributeIndex + 2);
                                String strChild3DShape3DPartVersionId = mql3DShapeRetlst.get(attributeIndex + 3);
                                mlogger.debug("Update 3DShape id: {}, name: {} , majorOrder: {}, versionid {} with new revision {}",
                                    strChild3DShape3DPartId,
                                    strChild3DShape3DPartName,
                                    strChild3DShape3DPartMajorOrder,
                                    strChild3DShape3DPartVersionId,
                                    newRevision);
                                boolean isShapeCmdOK = mqlCmd.executeCommand(context, modifyRevCmd, new String[]  {strChild3DShape3DPartId, newRevision, strChild3DShape3DPartName});

                                if (isShapeCmdOK) {
                                    is3DShapeAlignedOnRevision = true;
                                    mlogger.debug("3DShape {} revision has been successfully set to {}", strChild3DShape3DPartId, newRevision);

                                    // child 3DShape revision has been aligned without error
                                    if (!parentMajorOrder.equals(strChild3DShape3DPartMajorOrder) && strChild3DShape3DPartVersionId.length() > 0) {
                                        // The order is changed only when it differs from the
                                        // parent's and a version id came back.
                                        DomainObject child3DShapeObject = DomainObject.newInstance(context, strChild3DShape3DPartId);
                                        mlogger.info("setting child major order to {}", parentMajorOrder);
                                        child3DShapeObject.addAsMajorRevision(context, strChild3DShape3DPartVersionId, Integer.parseInt(parentMajorOrder));
                                    } else {
                                        mlogger.info("3DShape major order {} is not modified as it's similar to its parent {}", strChild3DShape3DPartMajorOrder,
                                                        parentMajorOrder);
                                    }
                                } else {
                                    // Error while modifying 3DShape Revision attribute
                                    mlogger.warn("3DShape revision {} has not been aligned to its parent revision {}", newRevision, parentMajorRevision);
                                }
                            }
                        }
                    }
                    if (!is3DShapeAlignedOnRevision) {
                        mlogger.info("NO 3DShape found to align revision to its parent during connect");
                    } else {
                        mlogger.info("Revision of 3DShape aligned with its parent during connect");
                    }
                } catch (MatrixException mqle) {
                    // MatrixException during 3DShape propagation is logged and not rethrown, so
                    // the child's new revision stands and the method still returns true.
                    mlogger.error("[EXCEPTION] raised during the propagation of revision to 3DShape : {}", mqle.getMessage());
                }
            } else {
                // Error while modifying child revision attribute
                mlogger.warn("child revision {} has not been aligned to its parent revision {}", newRevision, parentMajorRevision);
            }

        }
        return isRevisionAligned;
    }

    /**
     * Trigger that fired after revise of, revision the target as same as the source Product.
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args holds the relationship Id
     * @throws matrix.util.MatrixException when operation fails
     */
    public static void onConnectRevise(final Context context, final String[] args)
                    throws MatrixException
    {
        if (args.length < 1) {
            throw new MatrixException(
                            "Error: missing parameter 1 for trigger XCADCompositionConsistency_mxJPO::onConnectRevise");
        } else {
            mlogger.debug("####### Entering onConnectRevise ########");
            DomainRelationship rel = DomainRelationship.newInstance(context, args[0]);
            rel.open(context);
            // get rel objects
            DomainObject parent = new DomainObject(rel.getFrom());
            DomainObject child = new DomainObject(rel.getTo());

            // Update transaction; any exception aborts it and is rethrown so the trigger fails.
            ContextUtil.startTransaction(context, true);
            try {
                // The boolean result is not used; a failed modify is only logged.
                alignChildRevisionAndOrderToParent(context, parent.getId(context), child);
                ContextUtil.commitTransaction(context);
            } catch (Exception e) {
                ContextUtil.abortTransaction(context);
                throw e;
            }
        }
    }

    /**
     *
     * Trigger that fired after connect, change the target from current state to match parent
     * state
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args holds the relationship Id
     * @throws matrix.util.MatrixException when operation fails
     */
    public static void onConnectChgCurrent(final Context context, final String[] args)
                    throws MatrixException
    {
        // args[0] must hold the relationship id.
        DomainRelationship rel = DomainRelationship.newInstance(context, args[0]);
        rel.open(context);

        // get rel objects
        DomainObject parent = new DomainObject(rel.getFrom());
        DomainObject child = new DomainObject(rel.getTo());

        String leadingState = parent.getInfo(context, "current");
        String followerState = child.getInfo(context, "current");
        // The parent's state leads; nothing is done when both states already match.
        if (!leadingState.equals(followerState)) {
            // If leadingState is a signature, we must approve this signature of follower state and promote

            Hashtable<String, Set<String>> branches = new Hashtable<>();
            Hashtable<String, String> signatures = new Hashtable<>();

            parsePolicy(context, child.getPolicy(context).getName(), branches, signatures);

            List<String> requiredSignatures = new ArrayList<>();

            // Throws when the parent's state is no branch value in the child's policy. When no
            // path is found, no signature is approved.
            boolean found = findSignaturePath(context, branches, signatures, requiredSignatures, leadingState, followerState, new HashSet<>());

            if (found) {
                ContextUtil.startTransaction(context, true);
                try {
                    String id = child.getId(context);
                    for (String signature : requiredSignatures) {
                        // Each step approves one signature and promotes once, in the order the
                        // search produced, so the child moves forward one state at a time.
                        MqlUtil.mqlCommand(context, "Approve bus $1 signature $2", new String[]  {id, signature});
                        MqlUtil.mqlCommand(context, "Promote bus $1", new String[]  {id});
                    }
                    ContextUtil.commitTransaction(context);
                } catch (Exception e) {
                    ContextUtil.abortTransaction(context);
                    throw e;
                }
            }
            // Runs whether or not a path was found, and outside the transaction above.
            child.setState(context, leadingState);
        }
    }

    /**
     *
     * After batch revise triggers or batch cloneRevision Trigger: this trigger is fired after a batch job configured in Batch Setup applet, The clone trigger is fired
     * on To Object if created from a structure expand table; Revision must be aligned to parent revision one level up, Major Order must be aligned to Parent Order
     * one level up
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args Objects to Clone + ";" + Objects to Revise + ";" + eventType + ";" + ObjectType
     * @throws matrix.util.MatrixException when operation fails
     */
    public static void onBatchReviseOrBatchCloneRevise(final Context context, final String[] args)
                    throws MatrixException
    {
        mlogger.debug("##### Entering onBatchReviseOrBatchCloneRevise");

        // Four arguments are required: clone map, revise map, event type and object type. Fewer
        // than four throws below.
        if (args != null && args.length >= 4) {

            String strObjectsForCloneMapId = args[0];
            String strObjectsForRevisionMapId = args[1];
            String eventType = args[2];
            String objType = args[3];

            mlogger.debug("event:" + eventType);
            mlogger.debug("type:" + objType);

            String originalObjectsMapId = "";

            // get the map id according to the performed event
            if ("BatchRevise".equals(eventType)) {
                // Only the map of the performed event is read; any event other than BatchRevise or
                // BatchClone is rejected.
                originalObjectsMapId = strObjectsForRevisionMapId;
            } else if ("BatchClone".equals(eventType)) {
                originalObjectsMapId = strObjectsForCloneMapId;
            } else {
                throw new MatrixException(
                                "Error: unsupported event for trigger XCADCompositionConsistency_mxJPO::onBatchReviseOrBatchCloneRevise");
            }
            mlogger.debug("objectsMap:" + originalObjectsMapId);

            // parse the string map
            String resultPairs[] = originalObjectsMapId.split(";");

            HashSet<String> originalObjects = new HashSet<>();
            // Entries are separated by ";". Only entries starting with "B" are used; the id is
            // their second comma-separated field without its first character, so such an entry
            // must contain a comma. The HashSet drops duplicate ids.
            for (int i = 0; i < resultPairs.length; i++) {

                String result = resultPairs[i];
                if (result != null && !result.equals("") && result.substring(0, 1).equals("B")) {
                    String[] entryFields = result.split(",");
                    String resultOriginal = entryFields[1];
                    originalObjects.add(resultOriginal.substring(1));
                }
            }

            // handle the case of CAD Document only since the original object and the parent object has the same type !!
            if (originalObjects.size() > 0) {
                // One transaction covers all objects, so an exception on any object aborts every
                // alignment done in this call.
                ContextUtil.startTransaction(context, true);
                MQLCommand mqlCmd = new MQLCommand();
                try {
                    for(String objectId : originalObjects) {
                        mlogger.debug("objectId:" + objectId);
                        // get the ID of the parent document
                        // handle the cases of sources and target views for both the XCADItem and XCADComposition relatioships

                        String result = "", parentObjectId = "";

                        // The parent is searched through XCADItem first, then XCADComposition.
                        // With no XCADItem parent the result looks like "|id", so parentIds[0] is
                        // empty and parentIds[1] is taken.
                        final String printCmd = "print bus $1 select $2 $3 dump $4";
                        mqlCmd.executeCommand(
                                        context,
                                        printCmd,
                                        new String[] { objectId, "to[XCADItem].from.physicalid", "to[XCADComposition].from.physicalid", "|"}
                                        );

                        result = mqlCmd.getResult();
                        if (result != null) {
                            String[] parentIds = result.trim().split("\\|", -1);
                            if (!parentIds[0].equals("")) {
                                parentObjectId = parentIds[0];
                            } else if (parentIds.length>1 && !parentIds[1].equals("")) {
                                parentObjectId = parentIds[1];
                            }
                        }
                        boolean isChildAligned = false;

                        mlogger.debug("result:" + result);
                        mlogger.debug("parentId:" + parentObjectId);

                        // Objects with no parent found are skipped.
                        if (!parentObjectId.equals("")) {
                            DomainObject child = DomainObject.newInstance(context, objectId);
                            isChildAligned = alignChildRevisionAndOrderToParent(context, parentObjectId, child);
                            mlogger.info("Child revision isAligned to parent :{}", isChildAligned);
                        }

                    }

                    ContextUtil.commitTransaction(context);
                } catch (Exception e) {
                    ContextUtil.abortTransaction(context);
                    throw e;
                }
            }
        } else {
            throw new MatrixException("Error: missing parameters for trigger XCADCompositionConsistency_mxJPO::onBatchReviseOrBatchCloneRevise");
        }
    }

    // utility method for onConnectchgCurrent

    private static boolean findSignaturePath(final Context context, final Hashtable<String, Set<String>> branches, final Hashtable<String, String> signatures,
                    final List<String> requiredSignatures,
                    final String start, final String goal, final Set<String> visited)
                                    throws MatrixException
    {
        // Walks the branch map backwards, depth first, from start (the parent's state) to goal
        // (the child's state). Signatures are added as the recursion unwinds, so the list runs
        // from the goal side towards start, which is the order the child must be approved and
        // promoted in. Example: A.signature[s1].branch=B and B.signature[s2].branch=C give
        // branches B->{A} and C->{B}; start C with goal A yields [s1, s2]. visited stops loops;
        // start itself is never added to it.
        if (start.equals(goal)) {
            return true;
        } else if (branches.containsKey(start)) {
            MatrixException deadEnd = null;
            for (String nextState : branches.get(start)) {
                if (!visited.contains(nextState)) {
                    visited.add(nextState);
                    boolean result = false;
                    try {
                        result = findSignaturePath(context, branches, signatures, requiredSignatures, nextState, goal, visited);
                    } catch (MatrixException e) {
                        // A state that no signature leads to ends this branch only.
                        deadEnd = e;
                    }
                    if (result) {
                        requiredSignatures.add(signatures.get(nextState + "@" + start));
                        return true;
                    }
                }
            }
            if (null != deadEnd) {
                throw deadEnd;
            }
            return false;
        } else {
            // Reached whenever the state being searched from is no branch value of any signature;
            // met part way through the search, the remaining states are tried before it is thrown.
            throw new MatrixException("XCADCompositionConsistency_mxJPO(could not find any branch leading to  state " + start + ")");
        }
    }

    /**
     * Fills branches with each branch value mapped to the set of states whose signature names it,
     * and signatures with "state@branch" mapped to the signature name. findSignaturePath builds
     * its keys with the same "@" form. Lines not starting with "state", and lines not matching the
     * pattern, are ignored.
     */
    private static void parsePolicy(final Context context, final String policy, final Hashtable<String, Set<String>> branches,
                    final Hashtable<String, String> signatures)
                    throws FrameworkException
    {
        // Each output line is expected as state[X].signature[S].branch.name = Y, one per state and
        // signature pair.
        String[] lines = MqlUtil.mqlCommand(context, "print policy $1 select  $2", new String[]  {policy, "state.signature.branch.name"}).split("\n");
        Pattern signatureDef = Pattern.compile("[ ]*state\\[(.*)\\].signature\\[(.*)\\].branch.name[ ]*=[ ]*(.*)");
        for (String line : lines) {
            String trimmedLine = line.trim();
            if (trimmedLine.startsWith("state")) {
                Matcher match = signatureDef.matcher(trimmedLine);

                if (match.matches() && match.groupCount() == 3) {
                    String state = match.group(1);
                    String signature = match.group(2);
                    String branch = match.group(3);

                    if (!branches.containsKey(branch)) {
                        branches.put(branch, new HashSet<>());
                    }
                    branches.get(branch).add(state);
                    signatures.put(state + "@" + branch, signature);
                }
            }
        }
    }
}
