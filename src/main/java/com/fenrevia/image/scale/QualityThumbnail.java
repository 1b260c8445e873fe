/*
 * Produces a shrunken copy of a BufferedImage with a round Lanczos filter of radius 3, and falls
 * back to Java2D bicubic interpolation otherwise. getScaledImage picks the path. Equal sizes
 * return the source itself. Enlarging, an indexed colour model, a custom type, or 16-bit samples
 * go to getCubicScaled. On the filter path, getPixels packs each pixel into one int.
 * getLanczosPixels filters those ints with a weight block that generateWeightsBox builds once per
 * call. getImageFromPixels then unpacks the result into a new image of the source's type, so both
 * ends must agree on the packed layout per type.
 */
package com.fenrevia.image.scale;

import com.fenrevia.image.JDeliImage;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Scales an image down using a Lanczos filter, falling back to bicubic
 * scaling where the filter cannot be applied.
 */
public class QualityThumbnail extends JDeliImage{       
    
    /**
     * Get an thumbnail Image from a source Image by a Lanczos filter
     * 
     * @param sourceImage the image from to generate a thumbnail
     * @param expectedWidth the width of the thumbnail
     * @param expectedHeight the height of the thumbnail
     * @return the image of the given thumbnail
     */
    public static BufferedImage getScaledImage(final BufferedImage sourceImage, final int expectedWidth, final int expectedHeight) {        
        
        final int sw = sourceImage.getWidth();
        final int sh = sourceImage.getHeight();
        final ColorModel cm = sourceImage.getColorModel();
        // nComp selects the channel branch in getLanczosPixels: 1 for gray, 3 for RGB or BGR
        // without alpha, and 4 when alpha is present.
        final int nComp = cm.getNumComponents();
        
        if (expectedWidth == sw && expectedHeight == sh) {
            return sourceImage;
        }
                
        // Enlarging in either axis goes to bicubic, even when the other axis shrinks, so the
        // Lanczos path only ever runs with both scale factors at most 1.
        if (expectedWidth > sw || expectedHeight > sh) {
            return getCubicScaled(sourceImage, expectedWidth, expectedHeight);
        }

        // 16-bit samples (gray, 565 and 555 RGB) have no case in getPixels
        if (cm instanceof IndexColorModel || sourceImage.getType() == BufferedImage.TYPE_CUSTOM
                || sourceImage.getRaster().getDataBuffer() instanceof DataBufferUShort) {
            return getCubicScaled(sourceImage, expectedWidth, expectedHeight);
        }     
        
        // For the int image types this is the raster's own data array, which the filter only reads
        // and never writes.
        int[] pixels = getPixels(sourceImage);   
        // Channels are filtered independently inside the packed int, so a type such as
        // TYPE_INT_BGR comes back with its byte order unchanged.
        pixels = getLanczosPixels(pixels, sw, sh, expectedWidth, expectedHeight, nComp);
          
        // The thumbnail keeps the source type, which is what lets getImageFromPixels unpack with
        // the same layout getPixels packed.
        return getImageFromPixels(pixels, expectedWidth, expectedHeight, sourceImage.getType());         
    }
    
    /**
     * Writes packed ints into a new image of the given type. Int types are copied straight in.
     * Byte types are split back into their interleaved samples in the raster's own order. A type
     * with no case is returned with no pixels written.
     */
    private static BufferedImage getImageFromPixels(final int[] pixels, final int dw, final int dh, final int type) {

        final BufferedImage thumb = new BufferedImage(dw, dh, type);
        final int dim = dw * dh;
        int t;
        int p = 0;

        switch (type) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_BGR:
                final int[] results = ((DataBufferInt) thumb.getRaster().getDataBuffer()).getData();                
                System.arraycopy(pixels, 0, results, 0, dim);
                break;
            case BufferedImage.TYPE_3BYTE_BGR:    // b,g,r as 0,1,2
                final byte[] dataRGB = ((DataBufferByte) thumb.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dim; i++) {
                    t = pixels[i];
                    dataRGB[p++] = (byte) (t&0xFF);
                    dataRGB[p++] = (byte) ((t>>8)&0xFF);
                    // The byte cast keeps only the low 8 bits of the shifted value, which is the
                    // red channel here.
                    dataRGB[p++] = (byte) (t>>16);
                }
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:    // a,b,g,r as 0,1,2,3
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                final byte[] dataABGR = ((DataBufferByte) thumb.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dim; i++) {
                    t = pixels[i];
                    dataABGR[p++] = (byte) (t>>24);
                    dataABGR[p++] = (byte) (t&0xFF);
                    dataABGR[p++] = (byte) ((t>>8)&0xFF);
                    dataABGR[p++] = (byte) ((t>>16)&0xFF);
                }
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                final byte[] dataG = ((DataBufferByte) thumb.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dim; i++) {
                    // Gray values sit in the low byte of each int, as getPixels stored them and
                    // the 1-channel filter wrote them.
                    dataG[i] = (byte) pixels[i];
                }
                break;
            default:
                break;
        }
        
        return thumb;
        
    }
        
    /**
     * Packs each source pixel into one int. Byte images become A,R,G,B from high to low byte, with
     * alpha 0 for 3-byte BGR. Gray is the plain value, and int images need no packing.
     */
    private static int[] getPixels(final BufferedImage source){
        final int iw = source.getWidth();
        final int ih = source.getHeight();
        final int dim = iw * ih;
        final int[] results = new int[dim];

        int p = 0;
        int a, r, g, b;
        switch (source.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_BGR:
                return ((DataBufferInt) source.getRaster().getDataBuffer()).getData();

            case BufferedImage.TYPE_3BYTE_BGR:    // b,g,r as 0,1,2
                final byte[] dataRGB = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dim; i++) {
                    b = dataRGB[p++]&0xFF;
                    g = dataRGB[p++]&0xFF;
                    r = dataRGB[p++]&0xFF;
                    results[i] = (r << 16) | (g << 8) | b;
                }
                
                break;

            case BufferedImage.TYPE_4BYTE_ABGR:    // a,b,g,r as 0,1,2,3
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                final byte[] dataABGR = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dim; i++) {
                    a = dataABGR[p++]&0xFF;
                    b = dataABGR[p++]&0xFF;
                    g = dataABGR[p++]&0xFF;
                    r = dataABGR[p++]&0xFF;
                    results[i] = (a << 24) | (r << 16) | (g << 8) | b;                   
                }
                break;

            case BufferedImage.TYPE_BYTE_GRAY:
                final byte[] dataG = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dim; i++) {
                    results[i] = (dataG[i])&0xFF;
                }
            break;

            default:
                break;
        }

        return results;
    }
       
    /**
     * For destination pixel (dx, dy), centres on source pixel (dx/scaleX, dy/scaleY), truncated.
     * It then sums the weighted neighbours around it, per channel. Example: shrinking 400 to 100
     * wide gives scaleX 0.25, so dx 10 centres on source column 40.
     */
    private static int[] getLanczosPixels(final int[] pixels, final int sw, final int sh, final int dw, final int dh, final int nComp){
        int sby, sbx;
        final double scaleX = dw * 1.0 / sw;
        final double scaleY = dh * 1.0 / sh;        
        int pos = 0;       
        
        // One block serves both axes and is sized by the stronger reduction. Shrinking 400x300 to
        // 100x150 gives scales 0.25 and 0.5, so the block is built for 0.25.
        final WeightsBox wBox = generateWeightsBox(Math.min(scaleX, scaleY));
        final float sumW = wBox.sum;   
        // These are 2w-1 and 2h-1, the constants getMirroredPixel uses to fold coordinates back
        // from the far edges.
        final int sw2m = (sw<<1) -1;
        final int sh2m = (sh<<1) -1;  
       
        final int[] output = new int[dw * dh];
        
        switch (nComp) {
            case 1:
                for (int dy = 0; dy < dh; dy++) {
                    sby = (int) (dy / scaleY);
                    for (int dx = 0; dx < dw; dx++) {
                        
                        int rgb;
                        float db = 0;
                        sbx = (int) (dx / scaleX);
                        
                        for (Weight weight : wBox.weights) {
                            rgb = getMirroredPixel(pixels, sbx + weight.x, sby + weight.y, sw, sh, sw2m, sh2m);                            
                            db += (rgb & 0xFF) * weight.g;
                        }
                        // Each channel sum is divided by the total weight and clamped before it is
                        // stored.
                        output[pos++] = normalizeAndClamp(db, sumW);                        
                    }
                }
                break;
                
            case 3:
                for (int dy = 0; dy < dh; dy++) {
                    sby = (int) (dy / scaleY);
                    for (int dx = 0; dx < dw; dx++) {
                        
                        int rgb;  
                        float db, dr, dg;
                        db = dr = dg = 0;
                        sbx = (int) (dx / scaleX);
                        
                        for (Weight weight : wBox.weights) {
                            rgb = getMirroredPixel(pixels, sbx + weight.x, sby + weight.y, sw, sh, sw2m, sh2m);                            
                            dr += ((rgb >> 16) & 0xFF) * weight.g; // an INT_RGB raster may hold 0xFF in the top byte
                            dg += ((rgb >> 8) & 0xFF) * weight.g;
                            db += (rgb & 0xFF) * weight.g;
                        }
                        output[pos++] = (normalizeAndClamp(dr, sumW) << 16) | (normalizeAndClamp(dg, sumW) << 8) | normalizeAndClamp(db, sumW);                        
                    }
                }
                break;
                
            case 4:
                for (int dy = 0; dy < dh; dy++) {
                    sby = (int) (dy / scaleY);
                    for (int dx = 0; dx < dw; dx++) {
                        
                        int rgb;  
                        float da, db, dr, dg;                        
                        db = dr = dg = da = 0;
                        sbx = (int) (dx / scaleX);
                        
                        for (Weight weight : wBox.weights) {
                            rgb = getMirroredPixel(pixels, sbx + weight.x, sby + weight.y, sw, sh, sw2m, sh2m);                            
                            // The unsigned shift makes alpha values of 0x80 and above read as
                            // 128..255 instead of negative.
                            da += (rgb >>> 24) * weight.g;
                            dr += ((rgb >> 16) & 0xFF) * weight.g;
                            dg += ((rgb >> 8) & 0xFF) * weight.g;
                            db += (rgb & 0xFF) * weight.g;
                        }
                        output[pos++] = (normalizeAndClamp(da, sumW) << 24) | (normalizeAndClamp(dr, sumW) << 16) | (normalizeAndClamp(dg, sumW) << 8) | normalizeAndClamp(db, sumW);                        
                    }
                }
                break;                
            
            // A component count other than 1, 3 or 4 leaves every output pixel at 0.
            default:
                break;
        }

        return output;
    }
    
    /**
     * Scales with a bicubic AffineTransformOp into a new width-by-height image. The x and y
     * factors are separate, so the aspect ratio may change.
     */
    private static BufferedImage getCubicScaled(final BufferedImage image, final int width, final int height) {
        
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        
        final double scaleX = (double) width / imageWidth;
        final double scaleY = (double) height / imageHeight;
        
        final AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
        final AffineTransformOp scaleOP = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BICUBIC);

        // a custom image type cannot be used to create the destination image
        final int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();

        return scaleOP.filter(image, new BufferedImage(width, height, type));
    }         
    
    /**
     * Lanczos kernel with a = 3, computed as sin(πx)/(πx) times 3·sin(πx/3)/(πx), which equals
     * sinc(x)·sinc(x/3). For x = 0.5 this is 0.6366 × 0.9549 ≈ 0.608. The x = 0 case is returned
     * directly to avoid dividing by zero.
     */
    private static double filterLanczos(final double x) {

        if (x == 0.0) {//zero
            return 1.0;
        } 
        
        if (Math.abs(x) >= 3.0) {//outside the range -a <= x = a
            return 0;
        }
        final double piX = Math.PI * x;
        return (Math.sin(piX) / Math.PI / x) * (Math.sin(piX / 3.0) / Math.PI / x * 3.0);
        
    }
    
    // mirrors coordinates that fall outside the image back inside it
    private static int getMirroredPixel(final int[] image, int x, int y, final int w, final int h, final  int w2, final  int h2) {
        
        // Negative coordinates reflect about 0, so x = -2 reads column 2.
        if(x<0){ 
            x=-x;
        } 
        
        if (y<0) {
            y=-y;
        }
        
        // Past the far edge, x becomes |2w-1-x|. With w = 10, x = 10 reads 9 and x = 12 reads 7,
        // while x = 40 gives 21 and then 2 on the second pass.
        while (x >= w) { // a kernel wider than the image mirrors again at the other edge
            x=Math.abs(w2-x);
        }
        while (y >= h) {
            y=Math.abs(h2-y);
        }
        return image[y * w + x];
    }
    
    /**
     * Dividing by the weight sum keeps flat areas at their original level. The result is then
     * truncated and clamped to 0..255, because negative lobes can undershoot and overshoot.
     * Example: val 300 with sum 1.2 gives 250. A zero sum skips the division.
     */
    private static int normalizeAndClamp(final float val, final float sumw){
        final float dd;
        if (sumw != 0) {
            dd = val / sumw;
        } else {
            dd = val;
        }
        
        if (dd < 0.0) return 0;
        else return (dd>255.0) ? 255 : (int) dd;
    }

    // get the lanczos filter weights in a minimal block
    private static QualityThumbnail.WeightsBox generateWeightsBox(final double scale) {
        final double aa = 3.0f;//in this case, a=3
        final double bdx0 = 0.5;
        final double bdy0 = 0.5;
        // The offset range covers radius a in destination pixels, converted to source pixels by
        // dividing by scale. At scale 0.25 it runs from (int)(-10) = -10 to (int)(14) = 14.
        final int ss = (int) ((-aa + 0.5) / scale);
        final int se = (int) ((aa + 0.5) / scale);
        float d;
        float sumw = 0;
        float weight;
        double xl, y1, y2;

        final int gap = se - ss;

        // The capacity is only a starting size; the list grows as weights are added.
        final java.util.List<QualityThumbnail.Weight> weightList=new ArrayList<>(gap*gap);

        for (int sy = ss; sy <= se; sy++) {

            // Offsets are measured back in destination-pixel units and shifted by half a pixel. At
            // scale 0.25, sy = 0 gives 0.125 - 0.5 = -0.375.
            y1 = ((sy + 0.5) * scale) - bdy0;
            y2 = y1 * y1;
            for (int sx = ss; sx <= se; sx++) {
                xl = ((sx + 0.5) * scale) - bdx0;
                // The distance is radial, so the kernel is round instead of a product of two
                // one-dimensional kernels.
                d = (float) Math.sqrt(xl * xl + y2);

                weight = (float) filterLanczos(d);

                // Zero weights, including every offset at distance 3 or more, are dropped so the
                // per-pixel loops never visit them.
                if (weight != 0.0f) {
                    weightList.add(new QualityThumbnail.Weight(sx, sy, weight));
                    sumw += weight;
                }
            }
        }

        return new QualityThumbnail.WeightsBox(sumw, weightList.toArray(new QualityThumbnail.Weight[0]));
    }

    
    //for each calculated weight, value.
    static  class Weight {
        /**
         * Offsets in source pixels from the centre pixel chosen in getLanczosPixels.
         */
        final int x;
        final int y;
        final float g;

        Weight(final int x, final int y, final float w) {
            this.x = x;
            this.y = y;
            g = w;
        }
    }

    /**
     * Holds the kept weights with their precomputed sum. It is built once per getLanczosPixels
     * call and shared by every destination pixel.
     */
    static class WeightsBox {

        final float sum;
        final QualityThumbnail.Weight[] weights;

        WeightsBox(final float sum, final QualityThumbnail.Weight[] weights) {
            this.sum = sum;
            this.weights = weights;
        }
    }
    
}
