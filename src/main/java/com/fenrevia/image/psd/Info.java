/*
 * Holds the PSD header values, the raw colour mode block and the image resource list, which
 * PsdDecoder fills while parsing and then reads to build the image.
 */
package com.fenrevia.image.psd;

import java.util.ArrayList;
import java.util.List;

class Info {
    public int nComp;
    public int height;
    public int width;
    public int bps;
    public int colorMode;
    public byte[] colorData;
    public final List<ImageResource> imageResources = new ArrayList<ImageResource>();
    public List<LayerRecord> layerRecords = new ArrayList<LayerRecord>();

    @Override
    public String toString() {
        return "nComp:" + nComp + " width:" + width + " height:" + height + " bps:" + bps + " ColorMode:" + colorMode;
    }
}
