// Stand-in for the PDF file reader's name tree: named embedded data.
package org.jpedal.io;

import java.util.HashMap;

/**
 * Maps a name to its embedded data (for images, the raw image file bytes).
 */
public class NameLookup extends HashMap<String, Object> {
}
