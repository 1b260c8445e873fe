// Stand-in for the PDF content-stream text decoder: shows the string literals of a text stream.
package org.jpedal.parser.text;

import java.nio.charset.Charset;

import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.TextState;
import org.jpedal.render.DynamicVectorRenderer;

/**
 * Shows text through a renderer.
 */
public class Tj {

    private final DynamicVectorRenderer dvr;
    private GraphicsState gs;

    public Tj(final DynamicVectorRenderer dvr) {
        this.dvr = dvr;
    }

    /**
     * Sets the state whose non-stroke colour the text is shown in.
     */
    public void setGS(final GraphicsState gs) {
        this.gs = gs;
    }

    /**
     * Shows the characters of every string literal in stream[start..end) (Cp1252 bytes) with
     * its baseline at Tm's origin, at size Tm[0][0], in the non-stroke colour. Every other
     * operator (Td, rg, Tf, TFS ...) is ignored.
     */
    public void TJ(final TextState textState, final PdfFont font, final byte[] stream, final int start, final int end, final boolean multipleTJs) {

        final Charset cp1252 = Charset.forName("Cp1252");
        final StringBuilder text = new StringBuilder();
        boolean inLiteral = false;
        for (int i = start; i < end; i++) {
            final byte b = stream[i];
            if (!inLiteral) {
                inLiteral = b == '(';
            } else if (b == ')') {
                inLiteral = false;
            } else {
                if (b == '\\' && i + 1 < end) {
                    i++;
                }
                text.append(new String(stream, i, 1, cp1252));
            }
        }

        final float[][] tm = textState.Tm;
        dvr.drawText(text.toString(), tm[2][0], tm[2][1], font.getFont().deriveFont(tm[0][0]), gs.getNonstrokeColor());
    }
}
