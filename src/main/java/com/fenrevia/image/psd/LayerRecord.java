/*
 * Plain holder for one layer record: bounds, channel count, an integer-to-integer channel map,
 * blend, opacity, clipping, flags, extra data length, mask, layerBlend values and a Pascal-string
 * name.
 */
package com.fenrevia.image.psd;

import java.util.HashMap;

class LayerRecord {
    public int[] bbox;
    public int nChannel;
    public final HashMap<Integer, Integer> channelInfo = new HashMap<Integer, Integer>();
    public int blend;
    public int opacity;
    public int clipping;
    public int flags;
    public int filler;
    public int extraDataLen;
    public LayerMask layerMask;
    public int[] layerBlend;
    public String pascalString;

    /**
     * Reads bbox[0] to bbox[3], so bbox must hold four entries before this is called.
     */
    @Override
    public String toString() {
        return "Rect:" + bbox[0] + ',' + bbox[1] + ',' + bbox[2] + ',' + bbox[3] + " nChannel:" + nChannel + " blend:" + blend + " opacity:" + opacity + " clipping:" + clipping + " flags:" + flags + " filler:" + filler + " extraDataLen:" + extraDataLen;
    }
}
