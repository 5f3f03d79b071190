/*
 * Renumbers the change markers of a diff document so they run in list order, and repairs the group
 * attributes that tie changes together. process collects diff nodes into a list whose slot 0 is a
 * placeholder and, when configured, drops comments marked unchanged. collectsGrouppedNode then
 * maps each node to its parsed index, to a sentinel, or to a GroupMap shared by elements that had
 * the same index or group. reIndex walks the list from last to first, writes position iStart + (k
 * << interleave) into the node in slot k, and reports the positions to the GroupMaps. Each element
 * still in the map then gets its group's tracked index as group attribute, or loses a stale one.
 */
package com.dallator.edf.diffmodule.compare.filter;

import com.dallator.edf.diffmodule.compare.DiffHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Renumbers the diff indexes of a diff Document and repairs its groups.
 */
public class DiffIndexValidationPreProcessingFilter implements DiffPreprocessingFilter {

    static final boolean bCleanCommentInsideComplex = true;
    static final long keepUnmarked = 4L;
    /**
     * Map value for a node whose index attribute or marker yields no number, so reIndex always
     * rewrites it.
     */
    final private static Object notDiffIndexed = Boolean.TRUE;
    /**
     * Map value for a comment, CDATA section or instruction that has no known marker prefix or an
     * unparsable number; reIndex rewrites it with the unchanged marker and keeps its old text as
     * payload.
     */
    final private static Object notDiffMarked = Boolean.FALSE;
    /**
     * Flag bit: when set, nodes marked unchanged also lose their marker text, not just their place
     * in the numbering.
     */
    public static final long removeMarker = 2L;

    private Collection complexElements;
    private long flags;
    /**
     * Left shift applied to list slots; only the int constructor sets it, so with the other
     * constructors positions are consecutive.
     */
    private int interleave;
    /**
     * Optional one-slot in/out value: slot 0 gives the first index and is overwritten with the
     * position of the last node.
     */
    private int[] bestDiffIndex;

    /**
     * No Arg Constructor.
     */
    public DiffIndexValidationPreProcessingFilter() {
    }

    /**
     * Constructor.
     * 
     * @param elements
     * @param flags
     */
    public DiffIndexValidationPreProcessingFilter(Collection elements, long flags) {
        this(elements, null, flags);
    }

    /**
     * Constructor.
     * 
     * @param complexElements
     * @param bestId
     * @param flags
     */
    public DiffIndexValidationPreProcessingFilter(Collection complexElements, int[] bestId, long flags) {
        this.bestDiffIndex = bestId;
        this.flags = flags;
        this.complexElements = complexElements;
        // Adds to the caller's collection itself, so that collection must be non-null and
        // modifiable.
        complexElements.add(CAPTION);
        complexElements.add("title");
    }

    /**
     * Constructor.
     * 
     * @param iElements
     */
    public DiffIndexValidationPreProcessingFilter(int iElements) {
        // Leaves complexElements and bestDiffIndex null and flags 0, so process only renumbers,
        // starting at 0.
        this.interleave = iElements;
    }

    public void process(Document diffDocument, String id) {
        ArrayList elements = new ArrayList();
        // index 0 is a placeholder, the loops below stop before it
        elements.add(null);
        DiffHelper.collectsDiffNodes(diffDocument.getDocumentElement(), elements, null);

        // Marker cleanup removes nodes from the list before numbering, so they take no position.
        if (0L < flags && null != complexElements) {
            processCommentsInsideComplex(elements, complexElements, flags);
        }

        if (elements.isEmpty()) {
            return;
        }

        Map indexedMap;
        // A null map means no node in the list was recognised, and nothing is renumbered.
        if (null != (indexedMap = collectsGrouppedNode(elements))) {
            if (null != bestDiffIndex) {
                bestDiffIndex[0] = reIndex(elements, indexedMap, bestDiffIndex[0]);
            } else {
                reIndex(elements, indexedMap, 0);
            }
        }
    }

    /**
     * Slot k receives iStart + (k << interleave), and the value returned is the position of the
     * last slot. Example: iStart 10, interleave 1 and three nodes give positions 12, 14 and 16,
     * and 16 is returned.
     */
    private int reIndex(ArrayList elements, Map indexedMap, int iStart) {
        // A negative start, or one at 2^30 or above whose doubling reaches the sign bit, falls
        // back to 0.
        if (0 > iStart || 0 > iStart << 1) {
            iStart = 0;
        }
        int iDiffIndex = iStart + ((elements.size() - 1) << interleave);

        Element newElementTITLE = null;
        int itemIndex = elements.size();
        while (0 < --itemIndex) {
            GroupMap groupMap = null;
            long position = (itemIndex << interleave) + iStart;
            String index = String.valueOf(position);
            Node node = (Node) elements.get(itemIndex);
            Object oIndex = null;
            if (null != indexedMap
                    && null != (oIndex = indexedMap.get(node)) && oIndex instanceof GroupMap) {
                // For a grouped node the shared GroupMap is kept, and the node's own original
                // value is read back from it.
                groupMap = (GroupMap) oIndex;
                oIndex = groupMap.get(node);
            }

            // bSameIndex is true only when the old number already equals the new position, and
            // then the text is left as is. Both sentinels force a rewrite, and notDiffMarked also
            // forces the unchanged marker.
            boolean bSameIndex, bNotDiffMarked;
            if (oIndex == notDiffIndexed) {
                bSameIndex = bNotDiffMarked = false;
            } else if (bNotDiffMarked = oIndex == notDiffMarked) {
                bSameIndex = false;
            } else {
                bSameIndex = position == ((Number) oIndex).longValue();
            }

            StringBuffer buffer = null;
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                Element element = (Element) node;
                if (!bSameIndex) {
                    Attr attribute;
                    // An existing index attribute, even an unparsable one, is simply overwritten;
                    // only elements without one get the title handling below.
                    if (null != (attribute = DiffHelper.getDiffAttr(element, "index"))) {
                        attribute.setNodeValue(index);
                    } else {
                        boolean bTITLE = false;
                        Element previousTITLE = null;
                        // The first title encountered is grouped with each later one, all under
                        // the index of the second title encountered.
                        if ("title".equals(element.getNodeName())) {
                            bTITLE = true;
                            previousTITLE = newElementTITLE;
                            if (null == newElementTITLE) {
                                newElementTITLE = element;
                            }
                        }
                        if (bTITLE) {
                            if (null != (attribute = DiffHelper.getDiffAttr(element, "group"))) {
                                element.removeAttributeNode(attribute);
                            }
                            // A title without an index attribute leaves the map and its group, so
                            // the repair pass after the loop never touches its group attribute.
                            indexedMap.remove(node);
                            if (null != groupMap) {
                                groupMap.remove(node);
                                groupMap = null;
                            }
                        }
                        DiffHelper.setDiffAttr(element, "index", index);

                        // titles are grouped with the first title
                        if (null != previousTITLE) {
                            if (null == DiffHelper.getDiffAttr(previousTITLE, "group")) {
                                DiffHelper.setDiffAttr(previousTITLE, "group", index);
                            }
                            DiffHelper.setDiffAttr(element, "group", DiffHelper.getDiffAttr(previousTITLE, "group").getValue());
                        }
                    }
                }
                if (null != groupMap) {
                    // Element reports are non-inserted: they widen the group's range until a
                    // marked comment or instruction closes it.
                    groupMap.updateNewIndex(position, false);
                }
                continue;
            }
            case Node.COMMENT_NODE:
            case Node.CDATA_SECTION_NODE:
                break;

            case Node.PROCESSING_INSTRUCTION_NODE: {
                String target = ((ProcessingInstruction) node).getTarget();
                // For an instruction the marker and number live in the target, so the buffer
                // starts with it.
                buffer = new StringBuffer();
                if (null != target && 0 < target.length()) {
                    buffer.append(target);
                }
                break;
            }
            default:
                continue;
            }

            String nodeValue = node.getNodeValue();
            String startIndex;
            String marker;
            // An unmarked node keeps all its old text as payload: the comment value, or the target
            // and data joined by a space for an instruction.
            if (bNotDiffMarked) {
                if (!bSameIndex) {
                    if (null == buffer) {
                        startIndex = nodeValue;
                    } else {
                        if (null != nodeValue && 0 < nodeValue.length()) {
                            buffer.append(' ').append(nodeValue);
                        }
                        startIndex = buffer.toString();
                    }
                } else {
                    startIndex = null;
                }
                marker = "unchanged";
            } else {
                if (null != buffer) {
                    // For an instruction, the data becomes the payload and the target is tested
                    // for the marker.
                    startIndex = nodeValue;
                    nodeValue = buffer.toString();
                } else if (!bSameIndex) {
                    // The payload is the text after the first space, or empty when there is none;
                    // the post-increment skips the space. Example: "insert5 foo bar" at position 3
                    // gives payload "foo bar" and new value "insert3 foo bar".
                    int space = nodeValue.indexOf(' ');
                    startIndex = 0 > space++ ? "" : nodeValue.substring(space);
                } else {
                    startIndex = null;
                }

                // Prefixes are tried in this order, and anything else defaults to unchanged.
                if (nodeValue.startsWith("unchanged")) {
                    marker = "unchanged";
                } else if (nodeValue.startsWith("insert")) {
                    marker = "insert";
                } else if (nodeValue.startsWith("delete")) {
                    marker = "delete";
                } else {
                    marker = "unchanged";
                }
            }
            if (!bSameIndex) {
                if (null == buffer) {
                    StringBuffer indexBuffer = new StringBuffer(
                            marker.length() + index.length() + startIndex.length() + 2);
                    indexBuffer.append(marker).append(index).append(' ').append(startIndex);
                    node.setNodeValue(indexBuffer.toString());
                } else {
                    buffer.setLength(0);
                    buffer.append(marker).append(index);
                    // A DOM instruction's target cannot be changed in place, so a new instruction
                    // with target marker+index and the payload replaces the old node.
                    ProcessingInstruction processingInstruction = node.getOwnerDocument()
                            .createProcessingInstruction(buffer.toString(), startIndex);
                    Node parentNode;
                    (parentNode = node.getParentNode()).insertBefore(processingInstruction, node);
                    parentNode.removeChild(node);
                }
            }

            // Ungrouped and unchanged nodes leave the map so the repair pass skips them. A marked
            // grouped node reports its position as inserted, which fixes the group index.
            if (null == groupMap) {
                indexedMap.remove(node);
            } else if (marker == "unchanged") {
                groupMap.remove(node);
                indexedMap.remove(node);
            } else {
                groupMap.updateNewIndex(position, true);
            }
        }

        if (!indexedMap.isEmpty()) {
            // Members of one GroupMap are handled only once, since the group is cleared after its
            // first visit.
            for (Iterator nodeEntries = indexedMap.entrySet().iterator(); nodeEntries.hasNext(); ) {
                Map.Entry nodeEntry = (Map.Entry) nodeEntries.next();
                Node node = (Node) nodeEntry.getKey();
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Attr attribute;
                Object oIndex;
                if ((oIndex = nodeEntry.getValue()) instanceof GroupMap) {
                    GroupMap groupMap = (GroupMap) oIndex;
                    if (!groupMap.isEmpty()) {
                        // A group of two or more writes its tracked index as group attribute on
                        // each element member, or removes the attribute if no position was
                        // reported (BADINDEX). A group left with one member drops its group
                        // attribute.
                        if (1 < groupMap.size()) {
                            long iIndex = groupMap.getGroupIndex();
                            String group = Long.MIN_VALUE == iIndex ? null : String.valueOf(iIndex);

                            for (Iterator iter = groupMap.keySet().iterator(); iter.hasNext(); ) {
                                Object member = iter.next();
                                if (!(member instanceof Element)) {
                                    continue;
                                }
                                Element element = (Element) member;
                                if (null != group) {
                                    DiffHelper.setDiffAttr(element, "group", group);
                                } else if (null != (attribute = DiffHelper.getDiffAttr(element, "group"))) {
                                    element.removeAttributeNode(attribute);
                                }
                            }
                        } else if (null != (attribute = DiffHelper.getDiffAttr((Element) node, "group"))) {
                            ((Element) node).removeAttributeNode(attribute);
                        }
                        groupMap.clear();
                    }
                    continue;
                }
                // An ungrouped element loses any group attribute.
                if (null != (attribute = DiffHelper.getDiffAttr((Element) node, "group"))) {
                    ((Element) node).removeAttributeNode(attribute);
                }
            }
            indexedMap.clear();
        }

        return iDiffIndex;
    }

    /**
     * Maps each member to its original value (a Long or a sentinel) and tracks the group index
     * derived from the new positions.
     */
    private static class GroupMap extends HashMap {
        public static final long BADINDEX = Long.MIN_VALUE;

        private long smallestIndex = BADINDEX;
        private long largestIndex = BADINDEX;

        long getGroupIndex() {
            return smallestIndex;
        }

        /**
         * Calls arrive in falling position order. Element updates take the minimum while the range
         * is open; the first inserted update sets smallestIndex and closes the range by setting
         * largestIndex to BADINDEX, after which calls change nothing. Example: elements at 9 and
         * 7, a comment at 5, then an element at 3 leave 5; a first call from a comment at 6 leaves
         * 6.
         */
        void updateNewIndex(long newIndex, boolean bWasInserted) {
            if (BADINDEX == smallestIndex) {
                smallestIndex = newIndex;
                if (!bWasInserted) {
                    largestIndex = newIndex;
                }
            } else if (BADINDEX != largestIndex) {
                if (bWasInserted) {
                    largestIndex = BADINDEX;
                    smallestIndex = newIndex;
                } else if (smallestIndex > newIndex) {
                    smallestIndex = newIndex;
                } else if (largestIndex < newIndex) {
                    largestIndex = newIndex;
                }
            }
        }
    }

    /**
     * Elements sharing a grouping key (the group attribute if numeric, otherwise the index) are
     * moved into one shared GroupMap. sortedGroupMap, keyed by that number, holds the first node
     * for a key until a second one arrives.
     */
    private static final Map collectsGrouppedNode(ArrayList elements) {
        Map groupMap = new HashMap(elements.size() << 1);
        Map sortedGroupMap = new HashMap(elements.size() << 1);
        for (int position = elements.size(); 0 < --position; ) {
            Node node = (Node) elements.get(position);
            String data = null;
            Long currIndex = null;
            int iStart = -1;
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                Attr attribute;
                String newIndex;
                if (null != (attribute = DiffHelper.getDiffAttr((Element) node, "index"))
                        && null != (newIndex = attribute.getNodeValue())
                        && 0 < newIndex.length()) {
                    try {
                        currIndex = new Long(Long.parseLong(newIndex));
                        groupMap.put(node, currIndex);
                    } catch (NumberFormatException e) {
                        groupMap.put(node, notDiffIndexed);
                    }
                } else {
                    groupMap.put(node, notDiffIndexed);
                }
                // an explicit group overrides the index as grouping key
                if (null != (attribute = DiffHelper.getDiffAttr((Element) node, "group"))
                        && null != (newIndex = attribute.getNodeValue())
                        && 0 < newIndex.length()) {
                    try {
                        currIndex = new Long(Long.parseLong(newIndex));
                    } catch (NumberFormatException e) {
                    }
                }
                break;
            }
            case Node.PROCESSING_INSTRUCTION_NODE:
                // Falls through: for an instruction the whole target is marker plus number, so
                // iStart is its length and data keeps the target.
                data = ((ProcessingInstruction) node).getTarget();
                iStart = data.length();
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE: {
                if (0 > iStart) {
                    data = node.getNodeValue();
                }

                int removeId = -1;
                // removeId becomes the marker length, or stays -1 without a known prefix.
                if (null != data && 0 < data.length()) {
                    if (data.startsWith("unchanged")) {
                        removeId = "unchanged".length();
                    } else if (data.startsWith("insert")) {
                        removeId = "insert".length();
                    } else if (data.startsWith("delete")) {
                        removeId = "delete".length();
                    }
                }

                if (0 > removeId) {
                    groupMap.put(node, notDiffMarked);
                } else {
                    // For comments and CDATA sections the number ends at the first space after the
                    // marker, or at the end of the text. Example: "delete12 text" gives removeId
                    // 6, iStart 8 and index 12, and a target "insert4" gives 4.
                    if (0 > iStart && 0 > (iStart = data.indexOf(' ', removeId))) {
                        iStart = data.length();
                    }
                    // A marker with no digits after it counts as unindexed.
                    if (removeId >= iStart) {
                        groupMap.put(node, notDiffIndexed);
                    } else {
                        try {
                            currIndex = new Long(Long.parseLong(data.substring(removeId, iStart)));
                            groupMap.put(node, currIndex);
                            // Reset so that only elements take part in grouping.
                            currIndex = null;
                        } catch (NumberFormatException e) {
                            groupMap.put(node, notDiffMarked);
                        }
                    }
                }
                break;
            }
            default:
                break;
            }

            if (null == currIndex) {
                continue;
            }

            Object oldGroup = sortedGroupMap.get(currIndex);
            if (null == oldGroup) {
                sortedGroupMap.put(currIndex, node);
            } else if (oldGroup instanceof GroupMap) {
                GroupMap group = (GroupMap) oldGroup;
                // put returns the node's previous plain value, which is kept inside the group
                // while the node's own entry now points at the group.
                group.put(node, groupMap.put(node, group));
            } else {
                GroupMap group = new GroupMap();
                sortedGroupMap.put(currIndex, group);
                group.put(oldGroup, groupMap.put(oldGroup, group));
                group.put(node, groupMap.put(node, group));
            }
        }
        sortedGroupMap.clear();
        return groupMap.isEmpty() ? null : groupMap;
    }

    /**
     * Acts on each comment, CDATA section or instruction that has a parent and whose value or
     * target starts with unchanged. With the removeMarker bit set the marker is stripped; the node
     * is then taken out of the list so it receives no position.
     */
    private static final void processCommentsInsideComplex(
            ArrayList elements, Collection complexElements, long flags) {
        // Runs from the end so that removing slot id does not shift slots still to be visited;
        // slot 0 is never reached.
        for (int id = elements.size(); 0 < --id; ) {
            Node node = (Node) elements.get(id);
            ProcessingInstruction processingInstruction = null;
            switch (node.getNodeType()) {
            case Node.PROCESSING_INSTRUCTION_NODE:
                processingInstruction = (ProcessingInstruction) node;
                break;

            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
                break;

            default:
                continue;
            }

            String data = null == processingInstruction
                    ? node.getNodeValue() : processingInstruction.getTarget();

            if (!data.startsWith("unchanged")) {
                continue;
            }

            if (null != node.getParentNode()) {
                if (0L < (flags & removeMarker)) {
                    if (null != processingInstruction) {
                        // The first word of the instruction's data becomes the new target and the
                        // rest its data, so the unchanged target is dropped. An empty first word
                        // means the old instruction is removed and none replaces it.
                        String str = processingInstruction.getNodeValue();
                        int h = str.indexOf(' ');
                        String newTarget, newData;
                        if (0 > h) {
                            newTarget = str;
                            newData = "";
                        } else {
                            newTarget = str.substring(0, h);
                            newData = str.substring(h + 1, str.length());
                        }
                        Node parentNode = processingInstruction.getParentNode();
                        // a marker without data leaves no target, and so no instruction
                        if (0 < newTarget.length()) {
                            ProcessingInstruction processingInstructionNew = processingInstruction
                                    .getOwnerDocument()
                                    .createProcessingInstruction(newTarget, newData);
                            parentNode.insertBefore(processingInstructionNew, processingInstruction);
                        }
                        parentNode.removeChild(processingInstruction);
                    } else {
                        // Example: the comment "unchanged3 keep me" becomes "keep me", and one
                        // without a space becomes empty.
                        int h = data.indexOf(' ');
                        String str;
                        if (0 > h) {
                            str = "";
                        } else {
                            str = data.substring(h + 1, data.length());
                        }
                        node.setNodeValue(str);
                    }
                }
                elements.remove(id);
            }
        }
    }
}
