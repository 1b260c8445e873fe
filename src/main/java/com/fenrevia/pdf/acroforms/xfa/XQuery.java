/*
 * Reads and annotates XFA template and dataset DOM trees with attributes that later lookups read
 * back. combineDataWithTemp drives the template side: it clones dynamic subforms up to their
 * minimum, runs the XFADataMapping passes when data exists, hides unmapped dynamic min-zero
 * subforms, then has generateTempSom write jSomBind before fillSOM writes jName. getSomBindName
 * and getDataBindName join ancestors' jSomBind values into dotted paths, so they need that naming
 * pass first. The dataset taggers work top-down because getDatasetSomName extends the parent's
 * stored path. Other helpers find elements by tag and print XML.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jpedal.utils.SecureTransformerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides methods to Parse and modify the XFA template and dataset.
 */
public class XQuery {

    public static final String FIELD_STRING = "field";
    public static final String EXCLGROUP_STRING = "exclGroup";
    public static final String DRAW_STRING = "draw";
    public static final String SUBFORM_STRING = "subform";
    public static final String SUBFORMSET_STRING = "subformSet";
    public static final String PROTO_STRING = "proto";
    public static final String EVENT_STRING = "event";
    public static final String XMLNS_String = "xmlns";
    public static final String TEXT_STIRNG = "text";
    public static final String VARIABLES_STRING = "variables";

    private static final String CAPTION_STRING = "caption";

    /**
     * Attribute names written onto elements here: NODATABIND starts the fallback jName, JSOMBIND
     * holds an element's SOM path or segment, JSOMSINGLE its unindexed name, and JDYNAMIC is set
     * to "p" on a dynamic subform and "c" on its clones.
     */
    public static final String NODATABIND = "NoDataBind";
    public static final String JPEDALTHISDATA = "jpedalThisData";
    public static final String JSOMBIND = "jSomBind";
    public static final String JSOMSINGLE = "jSomSingle";
    public static final String JDOMBIND = "jDomBind";
    public static final String JDYNAMIC = "jDynamic";

    public static final String JRENAME = "className";

    /**
     * Returns all draws and fields as nodes
     */
    public static List<Node> findAllFieldsAndDraws(Document root) {
        final List<Node> full = new ArrayList<>();
        NodeList temp = root.getElementsByTagName(FIELD_STRING);

        for (int i = 0; i < temp.getLength(); i++) {
            full.add(temp.item(i));
        }
        // Fields come first, then draws, each in document order; the ArrayList is a copy, so later
        // DOM edits do not change it, unlike the live NodeLists the finders below return.
        temp = root.getElementsByTagName(DRAW_STRING);
        for (int i = 0; i < temp.getLength(); i++) {
            full.add(temp.item(i));
        }
        return full;
    }

    /**
     * Returns the first Node with the given attribute and attribute value.
     */
    public static Node findNodeWithAttrAndValue(Document root, String attrName, String attrValue) {
        // The "*" query yields every element in document order, so the first match in that order
        // wins; null means no element carries that value.
        final NodeList nodeList = root.getElementsByTagName("*");

        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getAttribute(attrName).equals(attrValue)) {
                return node;
            }
        }
        return null;
    }

    /**
     * These finders return the live list from getElementsByTagName: inserting matching elements
     * changes its length and indices, which is why callers that add clones copy it first.
     */
    public static NodeList findAllSubforms(Document root) {
        return root.getElementsByTagName(SUBFORM_STRING);
    }

    public static NodeList findAllExclGroups(Document root) {
        return root.getElementsByTagName(EXCLGROUP_STRING);
    }

    public static NodeList findAllFields(Document root) {
        return root.getElementsByTagName(FIELD_STRING);
    }

    public static NodeList findAllDraws(Document root) {
        return root.getElementsByTagName(DRAW_STRING);
    }

    public static NodeList findAllCaptions(Document root) {
        return root.getElementsByTagName(CAPTION_STRING);
    }

    /** Returns all draws that have an exData child with HTML content */
    public static List<Node> findDrawsContainsHTML(Document root) {
        final List<Node> results = new ArrayList<>();
        final NodeList drawList = root.getElementsByTagName(DRAW_STRING);

        final int size = drawList.getLength();
        for (int i = 0; i < size; i++) {
            boolean hasFound = false;
            final Element draw = (Element) drawList.item(i);

            // getElementsByTagName searches all descendants, so an exData nested anywhere under
            // the draw counts, not just a direct child.
            final NodeList exDataList = draw.getElementsByTagName("exData");
            final int exSize = exDataList.getLength();
            for (int j = 0; j < exSize; j++) {
                final Node exNode = exDataList.item(j);
                final String attrType = ((Element) exNode).getAttribute("contentType");
                // Substring test: a contentType such as text/html matches, and one match is enough
                // to stop the scan.
                if (attrType.contains("html")) {
                    hasFound = true;
                    break;
                }
            }
            if (hasFound) {
                results.add(draw);
            }
        }
        return results;
    }

    /** Returns all draws that do NOT have an exData child with HTML content */
    public static List<Node> findDrawsContainsNormal(Document root) {
        final List<Node> results = new ArrayList<>();
        final NodeList drawList = root.getElementsByTagName(DRAW_STRING);

        final int size = drawList.getLength();
        for (int i = 0; i < size; i++) {
            boolean hasFound = false;
            final Element draw = (Element) drawList.item(i);

            final NodeList exDataList = draw.getElementsByTagName("exData");
            final int exSize = exDataList.getLength();
            for (int j = 0; j < exSize; j++) {
                final Node exNode = exDataList.item(j);
                final String contentType = ((Element) exNode).getAttribute("contentType");
                if (contentType.contains("html")) {
                    hasFound = true;
                    break;
                }
            }
            // The test is the exact negation of findDrawsContainsHTML, so the two lists split
            // every draw between them; a draw with no exData at all lands here.
            if (!hasFound) {
                results.add(draw);
            }
        }
        return results;
    }

    /**
     * Expands each subform to max(min, initial) copies when either exceeds 1, passing deep clones
     * to XFAFormStream.insertAfterCurrent with the original as the anchor; dynamic originals get
     * JDYNAMIC "p" and their clones "c".
     */
    public static void cloneFormsBasedOnOccurence(Document template) {
        final NodeList formList = findAllSubforms(template);
        // Copied first, as in combineDataWithTemp: the NodeList is live and would take in the clones.
        final List<Node> forms = new ArrayList<>();
        for (int i = 0; i < formList.getLength(); i++) {
            forms.add(formList.item(i));
        }
        for (final Node formNode : forms) {

            final XOccur occur = new XOccur(formNode);

            // Example: min 2 and initial 3 give cloneCount 3, so the loop below adds two clones;
            // min 0 and initial 1 leave 1 and add none.
            int cloneCount = 1;
            if (occur.getMin() > 1 || occur.getInitial() > 1) {
                cloneCount = Math.max(occur.getMin(), occur.getInitial());
            }

            for (int z = 1; z < cloneCount; z++) {
                // Each clone is a deep copy of the subform as it stands, attributes and nested
                // subforms included; clones are not in the snapshot, so they are never expanded
                // again.
                final Node clone = formNode.cloneNode(true);
                if (occur.isDynamic()) {
                    final Element cloneEle = (Element) clone;
                    cloneEle.setAttribute(JDYNAMIC, "c");
                }
                XFAFormStream.insertAfterCurrent(clone, formNode);
            }

            if (occur.isDynamic()) {
                final Element formEle = (Element) formNode;
                formEle.setAttribute(JDYNAMIC, "p");
            }
        }
    }

    /** Like datasetToSomBind, but omits the [0] index for children whose name is unique under their parent */
    public static void datasetToSomBindZeroOmit(Node parse, ArrayList<Node> nodeList) {
        if (parse.getNodeType() == Node.ELEMENT_NODE) {
            // Counts direct children by node name, text and comment nodes included; names such as
            // #text find no element in childElement and are skipped below.
            final HashMap<String, Integer> childNameMap = new HashMap<>();
            for (int i = 0; i < parse.getChildNodes().getLength(); i++) {
                final Node node = parse.getChildNodes().item(i);
                final String name = node.getNodeName();
                if (childNameMap.containsKey(name)) {
                    childNameMap.put(name, childNameMap.get(name) + 1);
                } else {
                    childNameMap.put(name, 1);
                }
            }
            // HashMap order is unspecified, but each name is tagged independently of the others,
            // so the order does not change the result.
            for (String key : childNameMap.keySet()) {
                final Element ele = (Element) parse;
                // Unique names get no index, repeated ones get [0], [1] and so on. Example:
                // children a, b, b under a parent tagged x give x.a, x.b[0] and x.b[1].
                if (childNameMap.get(key) == 1) {
                    final Element nodeEle = childElement(ele, key, 0);
                    if (nodeEle != null) {
                        nodeEle.setAttribute(JSOMBIND, getDatasetSomName(nodeEle));
                    }
                } else {
                    for (int z = 0; z < childNameMap.get(key); z++) {
                        // item z is the z-th direct child with this name, in document order.
                        final Element nodeEle = childElement(ele, key, z);
                        if (nodeEle != null) {
                            nodeEle.setAttribute(JSOMBIND, getDatasetSomName(nodeEle)+"["+z+"]");
                        }
                    }
                }
            }
        }

        // Every visited node, text nodes included, is appended in preorder; children recurse only
        // after this node has tagged them, so each child's path can extend its parent's.
        nodeList.add(parse);

        final NodeList setOfNodes = parse.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            datasetToSomBindZeroOmit(setOfNodes.item(i), nodeList);
        }
    }

    /**
     * Same preorder tagging as datasetToSomBindZeroOmit, but every element gets an explicit index,
     * even [0]. Children of an xfa:datasets element are left untagged, so paths below them start
     * fresh: xfa:datasets > xfa:data > form > field yields form[0] and form[0].field[0].
     */
    public static void datasetToSomBind(Node parse, ArrayList<Node> nodeList) {
        if (parse.getNodeType() == Node.ELEMENT_NODE && !parse.getNodeName().equals("xfa:datasets")) {
            final HashMap<String, Integer> childNameMap = new HashMap<>();
            for (int i = 0; i < parse.getChildNodes().getLength(); i++) {
                final Node node = parse.getChildNodes().item(i);
                final String name = node.getNodeName();
                if (childNameMap.containsKey(name)) {
                    childNameMap.put(name, childNameMap.get(name) + 1);
                } else {
                    childNameMap.put(name, 1);
                }
            }
            for (String key : childNameMap.keySet()) {
                final Element ele = (Element) parse;
                for (int z = 0; z < childNameMap.get(key); z++) {
                    final Element nodeEle = childElement(ele, key, z);
                    if (nodeEle != null) {
                        nodeEle.setAttribute(JSOMBIND, getDatasetSomName(nodeEle)+"["+z+"]");
                    }
                }
            }
        }
        nodeList.add(parse);

        final NodeList setOfNodes = parse.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            datasetToSomBind(setOfNodes.item(i), nodeList);
        }
    }

    /** Returns the index-th direct child element of parent named name, or null if there is none */
    private static Element childElement(final Node parent, final String name, final int index) {
        int count = 0;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // count advances only on matching elements and is compared before incrementing; for
            // index 1 the first match fails at 0 and the second one is returned.
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name) && count++ == index) {
                return (Element) child;
            }
        }
        return null;
    }

    /** nodeType is the hash code of the node type name */
    public static void fillSOM(Document template, NodeList nodeList, int nodeType) {
        // The switch turns the code into the tag name used in the fallback jName; a code not
        // listed leaves it null.
        String nodeTypeName = null;
        switch(nodeType) {
            case -1867994364 : nodeTypeName = SUBFORM_STRING; break;
            case 97427706 : nodeTypeName = FIELD_STRING; break;
            case 471239358 : nodeTypeName = SUBFORMSET_STRING; break;
            case 1644111747 : nodeTypeName = EXCLGROUP_STRING; break;
            default : break;
        }

        // A null list returns with nothing changed.
        if (nodeList == null) return;

        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node typeNode = nodeList.item(i);

            final Element typeEle = (Element) typeNode;

            // Every element first gets NoDataBind-<type>-<i>, with i its position in nodeList; the
            // third entry of a list passed with the code the switch maps to FIELD_STRING becomes
            // NoDataBind-field-2.
            typeEle.setAttribute("jName", NODATABIND+"-" + nodeTypeName + "-" + i);

            // A non-empty name attribute replaces that fallback with the dotted jSomBind path from
            // getSomBindName, which is why generateTempSom has to run first.
            String nameAttrValue = typeEle.getAttribute("name");
            if (!nameAttrValue.isEmpty()) {
                typeEle.setAttribute("jName", getSomBindName(typeNode));
            }
        }
    }

    /** Returns a dataset node's fully qualified name */
    public static String getDatasetSomName(Node node) {
        String fullBind = "";
        // Only the parent is consulted: when the taggers run top-down its jSomBind already holds
        // its whole dotted path, so one lookup is enough. A parent without it yields just the node
        // name.
        Node iter = node.getParentNode();
        if (iter.hasAttributes()) {
            final Node somAtr = iter.getAttributes().getNamedItem(JSOMBIND);
            if (somAtr != null) {
                fullBind = (somAtr.getNodeValue() + "." + fullBind);
            }
        }
        // A leading dot remains only when the parent's jSomBind is empty; stripping it keeps the
        // result from starting with a dot.
        fullBind = (fullBind.startsWith(".")) ? fullBind.substring(1) : fullBind;
        return fullBind + node.getNodeName();
    }

    /**
     * Names the template top-down from every subform; ii stays valid because recursiveNaming only
     * sets attributes and never adds elements.
     */
    private static void generateTempSom(Document tempDocument) {
        final NodeList sList = tempDocument.getElementsByTagName(SUBFORM_STRING);
        final int ii = sList.getLength();
        for (int i = 0; i < ii; i++) {
            final Element sf = (Element) sList.item(i);
            recursiveNaming(sf);
        }
    }

    /**
     * Gives e a jSomSingle and a single indexed jSomBind segment unless e already has jSomBind,
     * then recurses into every child element whether or not e was tagged; nested subforms reached
     * again from generateTempSom are therefore not renamed.
     */
    private static void recursiveNaming(Element e) {
        final Node p = e.getParentNode();
        if (p != null && e.getAttribute(JSOMBIND).isEmpty()) {
            final String name = e.getAttribute("name");
            final String cName = e.getNodeName();
            // Named elements are indexed among siblings with the same name attribute, whatever
            // their tag: a field and a subform both named a under one parent become a and a[1].
            if (!name.isEmpty()) {
                e.setAttribute(JSOMSINGLE, name);
                final ArrayList<Element> nameNodes = new ArrayList<>();
                final int ii = p.getChildNodes().getLength();
                for (int i = 0; i < ii; i++) {
                    final Node pc = p.getChildNodes().item(i);
                    if (pc.getNodeType() == Node.ELEMENT_NODE) {
                        final Element pce = (Element) pc;
                        if (pce.getAttribute("name").equals(name)) {
                            nameNodes.add(pce);
                        }
                    }
                }
                int c = 0;
                for (Element iter : nameNodes) {
                    if (iter.isSameNode(e)) {
                        // Index 0 is left out, so only later duplicates carry brackets.
                        if (c == 0) {
                            e.setAttribute(JSOMBIND, name);
                            break;
                        }
                        e.setAttribute(JSOMBIND, name+"["+c+"]");
                        break;
                    }
                    c++;
                }
            } else {
                // Unnamed elements use their tag name and count every sibling of that tag, named
                // or not: after one named draw, two unnamed draws become draw[1] and draw[2].
                e.setAttribute(JSOMSINGLE, cName);
                final ArrayList<Element> nameNodes = new ArrayList<>();
                final int ii = p.getChildNodes().getLength();
                for (int i = 0; i < ii; i++) {
                    final Node pc = p.getChildNodes().item(i);
                    if (pc.getNodeType() == Node.ELEMENT_NODE) {
                        final Element pce = (Element) pc;
                        if (pce.getNodeName().equals(cName)) {
                            nameNodes.add(pce);
                        }
                    }
                }
                int c = 0;
                for (Element iter : nameNodes) {
                    if (iter.isSameNode(e)) {
                        if (c == 0) {
                            e.setAttribute(JSOMBIND, cName);
                            break;
                        }
                        e.setAttribute(JSOMBIND, cName+"["+c+"]");
                        break;
                    }
                    c++;
                }
            }
        }

        final int ii = e.getChildNodes().getLength();
        for (int i = 0; i < ii; i++) {
            final Node ec = e.getChildNodes().item(i);
            if (ec.getNodeType() == Node.ELEMENT_NODE) {
                recursiveNaming((Element) ec);
            }
        }
    }

    /** Combines the data into the template based on the scoping rules */
    public static void combineDataWithTemp(Document tempDocument, Document dataDocument) {
        final NodeList formList = findAllSubforms(tempDocument);
        final NodeList exGroupList = findAllExclGroups(tempDocument);
        final NodeList fieldList = findAllFields(tempDocument);

        // Snapshot of the subforms before cloning; formList itself is live and will include the
        // clones when fillSOM reads it at the end, while tempForms does not.
        final List<Node> tempForms = new ArrayList<>();
        int ii = formList.getLength();
        for (int i = 0; i < ii; i++) {
            tempForms.add(formList.item(i));
        }

        // Handle min occurence
        for (Node tempForm : tempForms) {
            final XOccur occur = new XOccur(tempForm);

            // Only dynamic subforms are cloned here, min - 1 times: min 3 adds two clones, min 0
            // or 1 adds none.
            if (occur.isDynamic()) {
                if (occur.getMin() > 1) {
                    final int diff = occur.getMin() - 1;
                    for (int i = 0; i < diff; i++) {
                        final Node clone = tempForm.cloneNode(true);
                        XFAFormStream.insertAfterCurrent(clone, tempForm);
                    }
                }
            }
        }

        // If no data, we will not fill in the values, but the som will be built
        if (dataDocument != null) {
            XFADataMapping.doStandardMapping(dataDocument.getDocumentElement(), tempDocument.getDocumentElement());
            XFADataMapping.doRecordRefMapping(dataDocument.getDocumentElement(), tempDocument.getDocumentElement());
            XFADataMapping.doGlobalMapping(dataDocument.getDocumentElement(), tempDocument.getDocumentElement());
        }

        for (Node tempForm : tempForms) {
            final Element tempFormEle = (Element) tempForm;

            final XOccur occur = new XOccur(tempForm);

            // Clones made above are not in tempForms, so only original subforms are checked; these
            // have min 0 and so were never cloned.
            if (occur.isDynamic() && occur.getMin() == 0) {
                if (!tempFormEle.getAttribute("mapped").equals("mapped")) {
                    // If min == 0 and nothing was mapped, then set to hidden.
                    tempFormEle.setAttribute("presence", "hidden");
                }
            }
        }

        // Form SOM
        generateTempSom(tempDocument);
        // Order matters: generateTempSom writes the jSomBind values that fillSOM reads through
        // getSomBindName. Each list is numbered separately, so fallback indices restart at 0 for
        // subforms, subformSets, exclGroups and fields.
        fillSOM(tempDocument, formList, -1867994364);
        fillSOM(tempDocument, tempDocument.getElementsByTagName(SUBFORMSET_STRING), 471239358);
        fillSOM(tempDocument, exGroupList, 1644111747);
        fillSOM(tempDocument, fieldList, 97427706);
    }

    public static void printXML(Document xmlDocument) {
        try {
            // Writes the document to System.out as indented UTF-8 XML with a declaration; any
            // exception ends in one line on System.err and is not rethrown.
            final TransformerFactory tf = SecureTransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(xmlDocument), new StreamResult(new OutputStreamWriter(System.out, "UTF-8")));
        } catch (Exception e) {
            System.err.println("XML printing error");
        }
    }

    public static void printXMLtoFile(Document xmlDocument, File file) {
        try {
            // Same settings as printXML but written to the given file; failures are likewise
            // reported only on System.err.
            final TransformerFactory tf = SecureTransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            final StreamResult result = new StreamResult(file);
            transformer.transform(new DOMSource(xmlDocument), result);
        } catch (Exception e) {
            System.err.println("XML printing error");
        }
    }

    public static void printNodeList(NodeList nodeList) {
        // For each node prints its name, then for each direct element child its namespace URI on
        // one line and a tabbed name : text line; text and other non-element children are skipped.
        for (int i = 0; i < nodeList.getLength(); i++) {
            System.out.println(nodeList.item(i).getNodeName());
            for (int j = 0; j < nodeList.item(i).getChildNodes().getLength(); j++) {
                final Node node = nodeList.item(i).getChildNodes().item(j);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    System.out.println(node.getNamespaceURI());
                    System.out.println("\t" + node.getNodeName() + " : " + node.getTextContent());
                }
            }
        }
    }

    /** Returns a data string defining the given nodes full bind name */
    public static String getDataBindName(Node node) {
        // Walks from node up to the document, prepending each qualifying ancestor's segment, so
        // the result reads root first with dots between segments.
        final StringBuilder sb = new StringBuilder();
        Node iter = node;
        while (iter != null) {
            // subformSet elements and nodes without attributes add no segment.
            if (iter.hasAttributes() && !iter.getNodeName().equals(SUBFORMSET_STRING)) {
                final Node somAtr = iter.getAttributes().getNamedItem(JSOMBIND);
                if (somAtr != null) {
                    final XOccur occur = new XOccur(iter);
                    // Ancestors whose data-bind match hashes to this value are left out of the
                    // path entirely.
                    if (occur.getDataBindMatch().hashCode() != 3387192) { // none
                        String somValue = somAtr.getNodeValue();
                        final String refName = occur.getRefBindName();
                        if (refName != null) {
                            // A ref bind name replaces the segment but keeps its trailing index:
                            // item[2] with ref name row becomes row[2], and item becomes row.
                            final String suffix = (somValue.endsWith("]")) ? somValue.substring(somValue.lastIndexOf('[')) : "";
                            somValue = refName + suffix;
                        }
                        if (sb.length() == 0) { // last node
                            sb.append(somValue);
                        } else {
                            sb.insert(0, somValue + ".");
                        }
                    }
                }
            }
            iter = iter.getParentNode(); // go up
        }
        return sb.toString();
    }

    /** Returns a string defining the given nodes full bind name */
    public static String getSomBindName(Node node) {
        // Stops at the first non-element ancestor, the Document for an attached node, and passes
        // over elements without jSomBind. Example: form1 > page[1] > name gives
        // form1.page[1].name.
        final StringBuilder sb = new StringBuilder();
        Node iter = node;

        while (iter != null && iter.getNodeType() == Node.ELEMENT_NODE) {
            final Element iterEle = (Element) iter;
            final String somName = iterEle.getAttribute(JSOMBIND);
            if (!somName.isEmpty()) {
                if (sb.length() == 0) { // last node
                    sb.append(somName);
                } else {
                    sb.insert(0, somName + ".");
                }
            }
            iter = iter.getParentNode();
        }
        return sb.toString();
    }
}
