/*
 * Binds an XML data tree to a form template tree: data values are copied into field and exclGroup
 * elements through XBox.addCustomData, and matched elements get the "mapped" attribute.
 * doStandardMapping pairs data children with template elements whose bind name or name attribute
 * equals the data element's name, recursing level by level and cloning a dynamic subform when
 * there are more data records than matches. doRecordRefMapping follows dotted dataRef bind paths
 * into the data, and doGlobalMapping fills global fields from the first data element with the
 * field's name.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class handles the xfa data mapping.
 */
class XFADataMapping {
    
    /**Xml attribute added when a node has been mapped*/
    public static final String MAPPED = "mapped";

    public static void doStandardMapping(final Element dom, final Element som) {
        // Groups the direct element children of dom by trimmed tag name in first-seen order; for
        // children a, b, a the map is a→[a1, a2], b→[b1].
        final LinkedHashMap<String, List<Element>> dHold = new LinkedHashMap<>();
        final NodeList dList = dom.getChildNodes();
        final int ii = dList.getLength();

        for(int i = 0; i < ii; i++){
            final Node it = dList.item(i);
            if(it.getNodeType() == Node.ELEMENT_NODE){
                final Element itEle = (Element) it;
                final String name = it.getNodeName().trim();

                if(!name.isEmpty()){

                    if(dHold.containsKey(name)){
			final List<Element> temp = dHold.get(name);
                        temp.add(itEle);
                    }
                    else{
			final List<Element> temp = new ArrayList<>();
                        temp.add(itEle);
                        dHold.put(name, temp);
                    }
                }
            }
        }

        // Each group takes one of three paths: a single data element, several leaf values, or
        // several containers.
        for(final String dn : dHold.keySet()){
    	    final List<Element> arr = new ArrayList<>();
	    final List<Element> dnList = dHold.get(dn);
	    final int dLen = dnList.size();

            // Only arr.get(0) is used from the search result.
            if(dLen == 1) {
                findDomDownSingle(som, dn, arr);
		final Element toLook = dnList.get(0);

                if(!arr.isEmpty()){
		    final Element found = arr.get(0);

                    toLook.setAttribute(MAPPED, MAPPED);

                    // A leaf value is copied only into a field or exclGroup, and only the data
                    // element is marked; a container marks its match and recurses so its children
                    // are matched inside the found subtree.
                    if(isDataValue(toLook)){
                        if(isField(found) || isExclGroup(found)){
                            XBox.addCustomData(found, toLook.getTextContent());
                        }                

                    }
                    else{
                        found.setAttribute(MAPPED, MAPPED);
                        doStandardMapping(toLook, found);
                    }
                }else {
                    // With no match, the data element's children are searched from the same
                    // template level, so a data level with no template counterpart is passed
                    // through.
                    doStandardMapping(toLook, som);
                }
            }
            else if (dLen > 1 && isDataValue(dnList.get(0))) {
                    findDomDownMulti(som, dn, arr);
		    // Pairs by position up to the shorter list; with three values and two matches the
		    // third value is left unmapped. Each paired data element is marked even if its match
		    // is not a field or exclGroup.
		    final int ii1= Math.min(arr.size(), dnList.size());

                    for(int i = 0; i < ii1; i++){
		        final Element found = arr.get(i);
                        dnList.get(i).setAttribute(MAPPED, MAPPED);
                        if(isField(found)|| isExclGroup(found)) {
                            found.setAttribute(MAPPED, MAPPED);
                            XBox.addCustomData(found, dnList.get(i).getTextContent());
                        }
                    }
            }
            else {
                findDomDownMulti(som, dn, arr);
		final int formLen = arr.size();

                if(formLen > 0){

                    // Extra template matches beyond the data count stay unmapped.
                    if(dLen <= formLen) {
                        for(int i = 0; i < dLen; i++){
                            dnList.get(i).setAttribute(MAPPED, MAPPED);
                            arr.get(i).setAttribute(MAPPED, MAPPED);

                            doStandardMapping(dnList.get(i), arr.get(i));
                        }
                    }
                    else{
			// diff counts data elements with no match; five records and two matches give 3.
			final int diff = dLen - formLen;
                        final Element zeroForm = arr.get(0);
                        

                        if(isForm(zeroForm)){
   			     final XOccur occur = new XOccur(zeroForm);

                            // Only a dynamic subform is deep-cloned, diff times, each clone handed
                            // to XFAFormStream.insertAfterCurrent with the first match; the search
                            // is then rerun so arr reflects the template after insertion.
                            if(occur.isDynamic()){

                                for(int i = 0; i <diff; i++){
                                    final Node clone = zeroForm.cloneNode(true);
                                    XFAFormStream.insertAfterCurrent(clone, zeroForm);
                                }
                            }

                            arr.clear();
                            findDomDownMulti(som, dn, arr);
                            final int mm = Math.min(arr.size(), dnList.size());

                            for(int i = 0; i < mm; i++){
                                dnList.get(i).setAttribute(MAPPED, MAPPED);
                                arr.get(i).setAttribute(MAPPED, MAPPED);

                                doStandardMapping(dnList.get(i), arr.get(i));
                            }

                        }
                        else {

                            // For a first match that is not a subform, only formLen data elements
                            // are paired and only the data side is marked.
                            for(int i = 0; i < formLen; i++){
                                dnList.get(i).setAttribute(MAPPED, MAPPED);
                                doStandardMapping(dnList.get(i), arr.get(i));
                            }
                        }
                    }
                }
                else{

                    // With no match at all, each data element of the group is searched from the
                    // same template level.
                    for (final Element aDnList : dnList) {
                        doStandardMapping(aDnList, som);
                    }
                }

            }
        }
    }

    /**
     * Walks the template depth-first; a field or exclGroup whose first bind child has match
     * dataRef and a dotted bind name is resolved against dom, and every other element is descended
     * into.
     */
    public static void doRecordRefMapping(final Element dom, final Element som){
	final NodeList sList = som.getChildNodes();
	final int ii =  sList.getLength();

        for(int i = 0; i < ii; i++){
            final Node it = sList.item(i);

            if(it.getNodeType() == Node.ELEMENT_NODE){
 		final Element itEle = (Element) it;
                if(isDataRef(itEle)){
       	            final XOccur occur = new XOccur(itEle);
                    final String bindName = occur.getRefBindName();
		    Element searchingDom = dom;

                    if(bindName.contains(".") && (isField(itEle)|| isExclGroup(itEle))){
		        final String[] bindArr = bindName.split("\\.");
        		boolean canLoop = true;

                        // Each part narrows searchingDom, and getElementsByTagName looks at all
                        // descendants, not only children. For "order.item[1].price" the scope
                        // becomes an order element, then the second item under it, and the first
                        // leaf price there is copied into the field; canLoop then stops the
                        // remaining parts.
                        for(final String bn : bindArr) {

                            if(canLoop){

                                if(!bn.endsWith("]")){
		                    final NodeList bList = searchingDom.getElementsByTagName(bn);
                                    final int jj = bList.getLength();

                                    // Non-leaf matches replace the scope one after another, so it
                                    // ends at the last non-leaf match seen before a leaf.
                                    for(int j = 0; j < jj; j++){
                                        final Element tempD = (Element)bList.item(j);

                                        if(isDataValue(tempD)){
                                            XBox.addCustomData(itEle, tempD.getTextContent());
                                            tempD.setAttribute(MAPPED, MAPPED);
                                            canLoop = false;
                                            break;
                                        }
                                        else{
                                            searchingDom = tempD;
                                        }
                                    }

                                }
                                else{
                                    final String bs = bn.substring(0,bn.indexOf('['));
		                    final NodeList bList = searchingDom.getElementsByTagName(bs);
                                    // The text between the last '[' and ']': "*" acts like a plain
                                    // name, anything else is read as a zero-based index.
                                    final String pSearch = bn.substring(bn.lastIndexOf('[')+1, bn.lastIndexOf(']'));

                                    if(pSearch.equals("*")){
		                        final int jj = bList.getLength();

                                        for(int j = 0; j < jj; j++){
		                            final Element tempD = (Element)bList.item(j);

                                            if(isDataValue(tempD)){
                                                XBox.addCustomData(itEle, tempD.getTextContent());
                                                tempD.setAttribute(MAPPED, MAPPED);
                                                canLoop = false;
                                                break;
                                            }
                                            else{
                                                searchingDom = tempD;
                                            }
                                        }

                                    }
                                    else {
	 		        // A non-numeric index throws NumberFormatException; an index at or past the
	 		        // match count leaves the scope unchanged for the next part.
	 		        final int point = Integer.parseInt(pSearch);
                                        final int len = bList.getLength();

                                        if(len > point){
		                            final Element tempD = (Element) bList.item(point);

                                            if(isDataValue(tempD)){
                                                XBox.addCustomData(itEle, tempD.getTextContent());
                                                tempD.setAttribute(MAPPED, MAPPED);
                                                // No inner loop surrounds this break, so it ends the
                                                // loop over the path parts.
                                                break;
                                            }
                                            else{
                                                searchingDom = tempD;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        doRecordRefMapping(dom, itEle);
                    }
                }
                else {
                    doRecordRefMapping(dom, itEle);
                }
            }
        }
    }

    /**
     * Global fields and exclGroups take the whole text content of the first element anywhere under
     * dom whose tag equals their name attribute; that data element is not marked. Other elements
     * are descended into.
     */
    public static void doGlobalMapping(final Element dom, final Element som){
	final NodeList sList = som.getChildNodes();
	final int ii = sList.getLength();

        for(int i = 0; i < ii; i++){
	    final Node it = sList.item(i);
	
            if(it.getNodeType() == Node.ELEMENT_NODE){
 		final Element itEle = (Element) it;

                if(isGlobal(itEle) && (isField(itEle)|| isExclGroup(itEle))){
		    final String search = itEle.getAttribute("name");
		    final NodeList result= dom.getElementsByTagName(search);

                    if(result.getLength() > 0){
                        XBox.addCustomData(itEle, result.item(0).getTextContent());
                    }
                }
                else {
                    doGlobalMapping(dom, itEle);
                }
            }
        }
    }

    /**
     * The bind name is XOccur's ref bind name, else the name attribute. Unnamed or bind-none
     * elements, area elements and exclGroup children never match; a match is added and this level
     * returns without looking inside it or at later siblings.
     */
    private static void findDomDownSingle(final Element nodeObj, final String search, final List<Element> arr) {
        final NodeList nodeList = nodeObj.getChildNodes();
	final int ii = nodeList.getLength();

        for(int i = 0; i < ii; i++){
	    final Node li = nodeList.item(i);

            if(li.getNodeType() == Node.ELEMENT_NODE){

                final Element ele = (Element) li;
		final XOccur occur = new XOccur(ele);
		final String bindName = (occur.getRefBindName() != null) ? occur.getRefBindName() : ele.getAttribute("name");

                if(bindName.equals(search) && !isTransient(ele) && !ele.getNodeName().equals("area") && !ele.getParentNode().getNodeName().equals("exclGroup")){
			arr.add(ele);
			return;
		}else {
			findDomDownSingle(ele, search, arr);
		}
            }
        }
    }
    /**
     * Collects every match in document order and also looks inside matched elements, so nested
     * matches follow their ancestor.
     */
    private static void findDomDownMulti(final Element nodeObj, final String search, final List<Element> arr) {
        final NodeList nodeList = nodeObj.getChildNodes();
	final int ii = nodeList.getLength();

        for(int i = 0; i < ii; i++){
	    final Node li = nodeList.item(i);
            if(li.getNodeType() == Node.ELEMENT_NODE){
                final Element ele= (Element) li;
		final XOccur occur = new XOccur(ele);
		final String bindName =(occur.getRefBindName() != null) ? occur.getRefBindName() : ele.getAttribute("name");

		if(bindName.equals(search) && !isTransient(ele) && !ele.getNodeName().equals("area") && !ele.getParentNode().getNodeName().equals("exclGroup")){
			arr.add(ele);
		}

                findDomDownMulti(ele, search, arr);
            }
        }
    }

    /**
     * Only the first child named bind decides, and no bind child gives false; a missing match
     * attribute reads as an empty string.
     */
    private static boolean isGlobal(final Element ele){
	final int ii =  ele.getChildNodes().getLength() ;
        for(int i = 0; i < ii; i++){
	   final Node temp =  ele.getChildNodes().item(i);
    	   if(temp.getNodeName().equals("bind")){
		final Element tEle = (Element) temp;
        	return tEle.getAttribute("match").equals("global");
    	   }
        }
	return false;
    }

    private static boolean isDataRef(final Element ele){
	final int ii = ele.getChildNodes().getLength() ;
        for(int i = 0; i < ii; i++){
	   final Node temp = ele.getChildNodes().item(i); 
    	   if(temp.getNodeName().equals("bind")){
		final Element tEle = (Element) temp;
        	return tEle.getAttribute("match").equals("dataRef");
    	   }
        }
	return false;
    }

    /**
     * An element with no name attribute counts as transient before its bind child is checked.
     */
    private static boolean isTransient(final Element ele){
        if(ele.getAttribute("name").isEmpty()){
            return true;
        }
	final int ii = ele.getChildNodes().getLength();
        for(int i = 0; i < ii; i++){
	   final Node temp = ele.getChildNodes().item(i); 
    	   if(temp.getNodeName().equals("bind")){
		final Element tEle = (Element) temp;
        	return tEle.getAttribute("match").equals("none");
    	   }
        }
	return false;
    }

    /**
     * True for no children or exactly one text child; an element, comment or CDATA child, or text
     * mixed with elements, makes it a container.
     */
    private static boolean isDataValue(final Element dom){
 final int domChildLen = dom.getChildNodes().getLength();
        return (domChildLen == 0)|| (domChildLen == 1)&& (dom.getChildNodes().item(0).getNodeType() ==
        Node.TEXT_NODE);
    }

    /**
     * Matches any tag starting with "subform", including subformSet.
     */
    private static boolean isForm(final Element node){
        return node.getNodeName().startsWith("subform");
    }

    private static boolean isField(final Element node) {
        return node.getNodeName().equals("field");
    }

    private static boolean isExclGroup(final Element node) {
        return node.getNodeName().equals("exclGroup");
    }

}
