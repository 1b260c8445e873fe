// Stand-in for the PDF renderer's text state: the text matrix only.
package org.jpedal.objects;

/**
 * The text matrix and its value at the start of the line.
 */
public class TextState {

    /**
     * Text matrix {{size,0,0},{0,size,0},{x,y,1}}.
     */
    public float[][] Tm = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    private float[][] TmAtLineStart;

    /**
     * Keeps a copy of Tm as the line-start matrix.
     */
    public void setTMAtLineStart() {
        TmAtLineStart = new float[3][];
        for (int i = 0; i < 3; i++) {
            TmAtLineStart[i] = Tm[i].clone();
        }
    }
}
