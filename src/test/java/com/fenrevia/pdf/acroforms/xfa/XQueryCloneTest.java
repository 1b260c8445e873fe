/*
 * Checks that XQuery.cloneFormsBasedOnOccurence adds exactly one copy of a subform with initial 2
 * and unbounded max, and that the call finishes at all.
 */
package com.fenrevia.pdf.acroforms.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.StringReader;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class XQueryCloneTest {

    /**
     * An open-ended subform with initial 2 gets exactly one clone; the clones inserted into the live
     * list are not cloned again.
     */
    @Test
    void cloneFormsBasedOnOccurenceClonesEachSubformOnce() throws Exception {
        final Document template = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
            "<template><subform name=\"form1\"><subform name=\"item\"><occur min=\"1\" initial=\"2\" max=\"-1\"/>"
                + "<field name=\"qty\"/></subform></subform></template>")));

        // Preemptive timeout, so that a run that keeps cloning its own inserted clones fails after
        // 10 seconds instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> XQuery.cloneFormsBasedOnOccurence(template));

        final NodeList forms = template.getElementsByTagName("subform");
        // form1, the original item and one clone make 3.
        assertEquals(3, forms.getLength());
        assertEquals("p", ((Element) forms.item(1)).getAttribute("jDynamic"));
        // In document order, item(1) is the original, marked "p", and the clone follows it, marked
        // "c".
        assertEquals("c", ((Element) forms.item(2)).getAttribute("jDynamic"));
        // The clone carries its own copy of the qty field.
        assertEquals(2, template.getElementsByTagName("field").getLength());
    }
}
