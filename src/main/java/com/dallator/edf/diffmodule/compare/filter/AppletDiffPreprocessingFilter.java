/*
 * Rewrites a diff document so that an element named in a set of complex elements, or a table whose
 * thead, tbody, tfoot, col or colgroup carries a change attribute, appears as a deleted old copy
 * plus an inserted new copy instead of fine-grained changes inside it. The complex set is the five
 * defaults (applet, iframe, map, object, script) plus any extras the caller passes. process walks
 * the tree once with DiffHelper.TreeWalker and uses one-element Node arrays, registered as exit
 * monitors, to track the body element and the element currently being replaced. Matches are
 * collected in document order, and an earlier entry that lies inside a later match is dropped. The
 * matches are then handled from last to first: comments, CDATA sections, processing instructions
 * and untracked diff elements are integrated in place, while each replaced element is cloned, the
 * clone is resolved to the old version, and both halves get indexes and a shared group.
 */
package com.dallator.edf.diffmodule.compare.filter;

import com.dallator.edf.diffmodule.compare.DiffHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Replaces changes inside complex elements (applets, objects, scripts, ...)
 * and inside changed table parts by a deletion of the old and an insertion of
 * the new element as a whole.
 */
public class AppletDiffPreprocessingFilter implements DiffPreprocessingFilter {

    /**
     * Tag names compared against getNodeName; the constructor always fills it with the five
     * defaults plus any extras.
     */
    private final Collection complexElements;

    static final boolean bAcceptUnrenderedNode = true;
    private static final boolean bBetterCaption = true;

    public AppletDiffPreprocessingFilter(Collection complexElements) {
        this.complexElements = getComplexElements(complexElements);
    }

    public void process(Document diffDocument, String id) {
        // One-slot holder for the element to be replaced; it is handed to the walker as an exit
        // monitor and tested through removed[0].
        Node[] removed = null;
        Node[] body = null;
        // Created on the first match only, so it stays null when nothing matches and the second
        // phase is skipped.
        ArrayList diffNodes = null;
        // Nodes that are integrated in place rather than replaced by a delete/insert pair; the
        // final loop checks membership to choose the treatment.
        HashSet known = new HashSet();
        DiffHelper.TreeWalker walker = new DiffHelper.TreeWalker(diffDocument.getDocumentElement());
        Node node;
        while (null != (node = walker.getNext())) {
            boolean acceptTextContent = false;
            boolean diff = false;
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                String name = node.getNodeName();
                boolean colElement = false;
                // Only the first body element is tracked, and its slot is registered with the
                // walker.
                if (null == body && BODY.equals(name)) {
                    walker.addExitMonitor(body = new Node[] {node});
                }
                // By precedence this reads (body slot set and holding a node) || (not a diff
                // element), so a diff element met while no body node is held skips this block and
                // is integrated whole.
                if (null != body && null != body[0] || null == DiffHelper.isDiffElement((Element) node)) {
                    // While removed[0] holds a node its descendants are not examined; a diff
                    // element among them sets diff, so the walk climbs back out to the replaced
                    // element. A slot that has been emptied ends the tracking.
                    if (null != removed) {
                        if (null != removed[0]) {
                            diff = null != DiffHelper.isDiffElement((Element) node);
                            break;
                        }
                        removed = null;
                    }

                    // changed table parts: the whole table is replaced
                    NamedNodeMap map;
                    int count;
                    // The chained assignments fill map, count and colElement only as far as
                    // evaluation gets, and colElement is true only for col and colgroup.
                    if (node.hasAttributes()
                            && 0 < (count = (map = ((Element) node).getAttributes()).getLength())
                            && (THEAD.equals(name)
                            || (colElement = COL.equals(name) || COLGROUP.equals(name))
                            || TBODY.equals(name) || TFOOT.equals(name))) {
                        // Attributes are scanned from last to first. Any that is not a diff
                        // attribute, or whose kind is not delete, insert or new-container (nor
                        // old-attributes or new-attributes on col or colgroup), is skipped.
                        while (0 < count--) {
                            String diffAttr;
                            if (null == (diffAttr = DiffHelper.isDiffAttr((Attr) map.item(count)))
                                    || !"delete".equals(diffAttr) && (!colElement
                                    || !"old-attributes".equals(diffAttr) && !"new-attributes".equals(diffAttr))
                                    && !"insert".equals(diffAttr) && !"new-container".equals(diffAttr)) {
                                continue;
                            }
                            Node table;
                            // Climbs from the table part to its nearest table ancestor, and diff
                            // ends true only if one is found. Example: a tbody with a delete
                            // attribute inside table T gives removed = {T}.
                            for (table = node; null != table && !(diff = TABLE.equals(table.getNodeName())); table = table.getParentNode()) {
                            }
                            if (diff) {
                                removed = new Node[] {table};
                            }
                        }
                        break;
                    }

                    boolean complex = false;
                    if (!complex && !complexElements.contains(name)) {
                        break;
                    }
                    // An element whose name is in complexElements becomes the tracked replaced
                    // element and is registered with the walker.
                    removed = new Node[] {node};
                    if (complex && (diff = null != DiffHelper.isDiffElement((Element) node))) {
                        break;
                    }
                    walker.addExitMonitor(removed);
                    break;
                }
                // Reached only for a diff element that is not in the tracked body; it is
                // integrated as a whole.
                acceptTextContent = true;
                break;
            }
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
                acceptTextContent = true;
                break;
            default:
                break;
            }

            if (diff) {
                // climb back to the element that is replaced as a whole
                for (; Node.ELEMENT_NODE != node.getNodeType(); node = walker.getParent()) {
                }
                String elementName = removed[0].getNodeName();
                for (; !elementName.equals(node.getNodeName()); node = walker.getParent()) {
                }
                Node ancestor = node;
                while (null != ancestor) {
                    if (ancestor != removed[0]) {
                        ancestor = ancestor.getParentNode();
                        continue;
                    }
                    for (; ancestor != node; node = walker.getParent()) {
                    }
                    break;
                }
                // One more getParent call moves the walker above the replaced element, and
                // clearing removed ends its tracking.
                walker.getParent();
                removed = null;
            } else if (acceptTextContent) {
                diff = true;
                known.add(node);
            }

            if (diff) {
                if (null != diffNodes) {
                    // drop the collected nodes that lie inside this node
                    int size = diffNodes.size();
                    while (0 < size--) {
                        Node ancestor;
                        for (ancestor = (Node) diffNodes.get(size); null != ancestor && ancestor != node; ancestor = ancestor.getParentNode()) {
                        }
                        if (null == ancestor) {
                            break;
                        }
                        diffNodes.remove(size);
                    }
                } else {
                    diffNodes = new ArrayList();
                }
                diffNodes.add(node);
            }
        }

        if (null != diffNodes) {
            int size = diffNodes.size();
            while (0 < size--) {
                Node diffNode;
                // In-place nodes get their new version through integrate or integrateAll with the
                // flag true, the same flag used for the inserted half below.
                if (known.contains(diffNode = (Node) diffNodes.get(size))) {
                    switch (diffNode.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        DiffHelper.integrateAll((Element) diffNode, true, null);
                        continue;
                    case Node.CDATA_SECTION_NODE:
                    case Node.PROCESSING_INSTRUCTION_NODE:
                    case Node.COMMENT_NODE:
                        DiffHelper.integrate(diffNode, true, null);
                        continue;
                    default:
                        continue;
                    }
                }

                // the old version is kept as a deleted copy, the new one as inserted
                Element element = (Element) diffNodes.get(size);
                // The deep clone goes before the original. The clone becomes the old version
                // through integrateAll with false, which also fills currentLocation, and the
                // original becomes the new version.
                Element firstElement = (Element) element.cloneNode(true);
                element.getParentNode().insertBefore(firstElement, element);
                // the deletion of the old and the insertion of the new version are one change
                boolean grouped = true;
                long[] currentLocation = {-1L, -1L};
                String diffAttr = null;
                Element deletedElement;
                if (null != (deletedElement = DiffHelper.integrateAll(firstElement, false, currentLocation))) {
                    DiffHelper.setDiffAttr(deletedElement, "delete", "true");
                    DiffHelper.setDiffAttr(deletedElement, "index", diffAttr = String.valueOf(currentLocation[0]));
                }
                Element insertedElement;
                if (null != (insertedElement = DiffHelper.integrateAll(element, true, null))) {
                    DiffHelper.setDiffAttr(insertedElement, "insert", "true");
                    // Without a deleted half, the insertion takes currentLocation[0] itself as its
                    // index.
                    if (null == deletedElement) {
                        diffAttr = String.valueOf(currentLocation[0]);
                    } else if (!grouped) {
                        diffAttr = String.valueOf(1L + currentLocation[0]);
                    } else {
                        // Both halves share the deleted half's index as group, and the insertion
                        // takes the next index. Example: with currentLocation[0] = 7 the deletion
                        // gets index 7 and group 7, and the insertion gets index 8 and group 7.
                        DiffHelper.setDiffAttr(deletedElement, "group", diffAttr);
                        DiffHelper.setDiffAttr(insertedElement, "group", diffAttr);
                        diffAttr = String.valueOf(1L + currentLocation[0]);
                    }
                    DiffHelper.setDiffAttr(insertedElement, "index", diffAttr);
                }
            }
        }
    }

    /**
     * Returns the union of the given Collection and the default complex
     * elements collection.
     * 
     * @param extras Additional tags considered complex
     * @return The union of the given elements with the default complex elements
     */
    static Collection getComplexElements(Collection extras) {
        // A new set is built on each call, so the caller's collection is not modified; null or
        // empty extras add nothing.
        Collection illegalElements = new HashSet();
        illegalElements.add(APPLET);
        illegalElements.add(IFRAME);
        illegalElements.add(MAP);
        illegalElements.add(OBJECT);
        illegalElements.add(SCRIPT);
        if (null != extras && !extras.isEmpty()) {
            illegalElements.addAll(extras);
        }
        return illegalElements;
    }
}
