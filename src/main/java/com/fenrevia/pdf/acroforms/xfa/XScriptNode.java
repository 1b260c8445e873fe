/*
 * Wraps a single DOM node, held in a final field set once by the constructor and returned by
 * getCurrent. Beside it sit static methods named after XFA scripting calls; being static they
 * cannot read the wrapped node, and none reads its arguments. Each returns a fixed value: 0 for
 * numeric results, null for nodes, strings, objects and lists, false for booleans except clear,
 * which returns true, while the void methods do nothing.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.util.List;

import org.w3c.dom.Node;

/** XFA scripting node; the script methods are currently stubs */
public class XScriptNode {
    /**
     * The only instance state; within this class it is reached only through getCurrent.
     */
    private final Node current;
    public XScriptNode(Node node) {
        this.current = node;
    }

    public Node getCurrent() {
        return current;
    }

    public static int absPage(Node obj) {return 0; }
    public static int absPageCount() {return 0; }
    public static int absPageCountInBatch() {return 0; }
    public static int absPageInBatch(Node page) {return 0; }
    public static int absPageSpan(Node page) {return 0; }
    /**
     * Node-returning calls such as addInstance, clone and resolveNode give null, so a caller has
     * to check the result before using it.
     */
    public static Node addInstance(boolean bNoBind) {return null; }
    public static void addItem(String[] cSelect) {}
    public static void addNew() {}
    public static void append() {}
    public static String applyXSL(String cXSLPath) {return null; }
    public static Node assignNode(String cDotPath, Object[] bOriginalFormat) {return null; }
    public static void beep(int nType) {}
    public static String boundItem(String saveValue) {return null; }
    public static void cancel() {}
    public static void cancelBatch() {}
    /**
     * The one boolean result that comes back true; every other boolean query in this class answers
     * false.
     */
    public static boolean clear(boolean bDrop) {return true; }
    public static void clearErrorList() {}
    public static void clearItems() {}
    public static Node clone(boolean bNoBind) {return null; }
    public static void close() {}
    public static Node createNode(String[] cNodeKind) {return null; }
    public static void delete() {}
    public static void deleteItem(int index) {}
    public static int documentCountInBatch() {return 0; }
    public static int documentInBatch() {return 0; }
    public static void emit() {}
    public static Node enumerate() {return null; }
    public static List<Node> evaluate() {return null; }
    public static void execCalculate() {}
    public static void execEvent(String cEvent) {}
    public static void execInitialize() {}
    public static void execute(boolean bLogMessage) {}
    public static void execValidate() {}
    public static void exportData(Object[] cTarget) {}
    public static void first() {}
    public static Node formNodes(Node obj) {return null; }
    public static String getAttribute(String name) {return null; }
    public static Object getDelta(String param) {return null; }
    public static String getDisplayItem(int displayItem) {return null; }
    public static Node getElement(String cXFAPath, int nProxyIndex) {return null; }
    public static Node getFocus() {return null; }
    public static boolean getItemState() {return false; }
    public static String getSaveItem() {return null; }
    public static void gotoRecord(int index) {}
    public static void gotoURL(Object[] cURL) {}
    /**
     * h, w, x and y return 0.0 whatever unit or page argument is passed.
     */
    public static double h(String unit, Object[] bCurrentPage) {return 0; }
    public static boolean hasDataChanged() {return false; }
    public static void importData(String secureFilePath) {}
    public static void insert() {}
    public static Node insertInstance(int iIndex, Boolean bNoBind) {return null; }
    public static boolean isBOF() {return false; }
    public static boolean isCompatibleNS(String namespace) {return false; }
    public static boolean isEOF() {return false; }
    public static boolean isPropertySpecified(String property, Object[] bCheckAncestors) {return false; }
    public static boolean isRecordGroup(Node obj) {return false; }
    public static Node item(int iIndex) {return null; }
    public static void last() {}
    public static void loadXML(String xml, boolean[] bIgnoreRoot) {}
    public static int messageBox(String cMsg, Object[] bShowCancel) {return 0; }
    public static String metadata(int nSpecInfo) {return null; }
    public static void moveCurrentRecord(int index) {}
    public static void moveInstance(int fromIndex, int toIndex) {}
    public static Node namedItem(String cName) {return null; }
    public static void next() {}
    public static void open() {}
    public static void openList(Object cURL) {}
    public static int page(Node obj) {return 0; }
    public static List<Node> pageContent(int nPage, Object[] nContent) {return null; }
    public static int pageCount() {return 0; }
    public static void pageDown() {}
    public static int pageSpan(Node page) {return 0; }
    public static void pageUp() {}
    public static void previous() {}
    public static void print(boolean bUI, int nStart, int nEnd, boolean bSilent, boolean bShrinkPage, boolean bAsImage, boolean bReverse, boolean bPrintAnnot) {}
    public static void reCalculate(boolean bForce) {}
    public static Node record(int index) {return null; }
    public static void reLayout() {}
    public static void relayoutPageArea(int pageNumber) {}
    public static void remerge() {}
    public static void remove() {}
    public static void removeAttribute(String name) {}
    public static void removeInstance(int index) {}
    public static void requery() {}
    public static void reset() {}
    public static void resetData(String fullyQualifyName) {}
    public static Node resolveNode(String cDotPathName) {return null; }
    public static List<Node> resolveNodes(String cDotPathNames) {return null; }
    public static String response(String cQuestion, String[] cTitle) {return null; }
    public static void restore() {}
    public static void resync() {}
    public static String saveFilteredXML(Node node, String saveOpEnums) {return null; }
    public static String saveXML() {return null; }
    public static Node selectedMember() {return null; }
    public static Node selectedMember(String exclGroupChildName) {return null; }
    public static void setAttribute(String value, String prefixedUri) {}
    public static void setElement(Node newObject) {}
    public static void setElement(Node newObject, String replaceObjectName) {}
    public static void setFocus() {}
    public static void setFocus(String cXFAPath) {}
    public static void setInstances(int count) {}
    public static void setItemState(int nIndex, boolean bSelect) {}
    public static int sheet(Object pageSpec) {return 0; }
    public static int sheetCount() {return 0; }
    public static int sheetCountInBatch() {return 0; }
    public static void sign(Node obj, String profile, String propAttr) {}
    /**
     * Varargs overloads accept any number of references or comparison values, including none, and
     * ignore them; verify yields 0 either way.
     */
    public static void sign(Node obj, String bindingItem, String nameOrId, String... fileReferences) {}
    public static void update() {}
    public static void updateBatch() {}
    public static int verify(Node obj) {return 0; }
    public static int verify(Node obj, Object... comparison) {return 0; }
    public static double w(){return 0;}
    public static double y(){return 0;}
    public static double x(){return 0;}
}
