// Stand-in for the PDF content-stream parser: only its token counter.
package org.jpedal.parser;

/**
 * Counts the tokens (drawing operations) decoded.
 */
public class PdfStreamDecoder {

    private int tokenNumber;

    public void incrementTokenNumber() {
        tokenNumber++;
    }

    public int getTokenNumber() {
        return tokenNumber;
    }
}
