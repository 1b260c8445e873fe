/*
 * Holds one parsed element: tag, VR, length and packed value offsets.
 */
package com.fenrevia.image.dicom;

import java.util.ArrayList;
import java.util.List;

class DataElement {
    public int tag, vr;
    public int vl;
	public List<Long> dataOffsets = new ArrayList<>();
}
