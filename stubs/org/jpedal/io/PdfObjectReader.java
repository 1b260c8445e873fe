// Stand-in for the PDF file reader: only its named embedded data.
package org.jpedal.io;

/**
 * Gives access to the document's named embedded data.
 */
public class PdfObjectReader {

    private final NameLookup namesLookup = new NameLookup();

    public NameLookup getNamesLookup() {
        return namesLookup;
    }
}
