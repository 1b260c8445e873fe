// Stand-in for the PDF parser's options: only the operating-system check.
package org.jpedal.parser;

/**
 * Options of the decoder.
 */
public class DecoderOptions {

    /**
     * True when running on Windows.
     */
    public static boolean isRunningOnWindows = System.getProperty("os.name", "").startsWith("Windows");
}
