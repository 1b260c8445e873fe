/*
 * Blends a source raster onto a backdrop raster pixel by pixel as an AWT CompositeContext, using
 * one of several separable blend modes chosen by an integer key at construction. compose reads one
 * row of packed int pixels from each raster into reused buffers and hands the row to blend. blend
 * dispatches on the key to one mode method, and compose then writes the resulting row into the
 * destination raster. Each mode method runs the same per-pixel steps: unpack ARGB bytes to floats
 * in 0..1, undo premultiplication where the colour model says so, scale source alpha by the fixed
 * alpha, compute the mode's term, mix it with both colours by their alphas, and repack. The
 * instance holds only final primitive settings, so nothing carries over from one compose call to
 * the next.
 */
package com.fenrevia.pdf.color.blends;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Built for one pair of colour models; the flags and key are final, so every compose call on an
 * instance treats pixels the same way.
 */
class Blender implements CompositeContext {

    /**
     * Multiplies each source pixel's alpha after unpremultiplying. At 1 the source alpha is used
     * as read; at 0 the source drops out and a backdrop with nonzero alpha passes through, e.g. rb
     * = 0.4 comes back as 0.4.
     */
    private final float fixedAlpha;
    /**
     * Whether source and backdrop channels are stored multiplied by their alpha; each mode divides
     * the alpha out before blending, and backPA also decides whether the output is multiplied
     * back.
     */
    private final boolean srcPA, backPA;
    /**
     * Key compared against the case labels in blend; no other value selects a mode.
     */
    private final int bm;

    /**
     * Only the premultiplied flags are taken from the colour models. The destination flag says both
     * how the backdrop is read and how the written pixels are packed.
     */
    Blender(final ColorModel srcColorModel, final ColorModel dstColorModel, final int blendMode, final float alpha) {
        // The flags are read once here, so later compose calls treat rasters as laid out for these
        // same models.
        srcPA = srcColorModel.isAlphaPremultiplied();
        backPA = dstColorModel.isAlphaPremultiplied();
        fixedAlpha = alpha;
        this.bm = blendMode;

    }

    /**
     * Nothing to release: the instance owns only primitive fields, and compose allocates its
     * buffers per call.
     */
    @Override
    public void dispose() {
    }

    /**
     * getDataElements with an int[] delivers each pixel as one packed int, as in integer ARGB
     * rasters; the mode methods take alpha from bits 24..31 and red, green, blue from the three
     * lower bytes.
     */
    @Override
    public void compose(final Raster src, final Raster backdrop, final WritableRaster dst) {
        // Only the overlap of source and backdrop is processed, e.g. a 100x50 source on an 80x60
        // backdrop blends 80x50 pixels. Destination pixels outside that area are not written, and
        // setDataElements throws if the destination is smaller than the overlap.
        final int width = Math.min(src.getWidth(), backdrop.getWidth());
        final int height = Math.min(src.getHeight(), backdrop.getHeight());
        // The three row buffers are allocated once per call and reused for every row, so memory
        // stays at three rows whatever the height.
        final int[] srcBuffer = new int[width], backBuffer = new int[width], dstBuffer = new int[width];

        for (int y = 0; y < height; y++) {
            src.getDataElements(0, y, width, 1, srcBuffer);
            backdrop.getDataElements(0, y, width, 1, backBuffer);

            // Work per row stays in static helpers that see only the buffers and flags, never the
            // rasters themselves.
            blend(bm, width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);

            // The row must be written out here, before the next iteration overwrites dstBuffer
            // with the following row.
            dst.setDataElements(0, y, width, 1, dstBuffer);
        }
    }

    /**
     * Picks one mode method for a whole row. Each mode method loops over the width itself, so this
     * switch runs once per row rather than once per pixel.
     */
    private static void blend(final int bm, final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha, final boolean srcPA, final boolean backPA) {
        // each key identifies one blend mode; unknown keys leave the output untouched
        switch (bm) {
            case 1451587725:
                multiply(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 1110792305:
                screen(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 1113290622:
                overlay(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 1786342520:
                hardlight(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 2020441219:
                softlight(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 1111181679:
                darken(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 945843829:
                lighten(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 2071170184:
                colorDodge(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 1367441811:
                colorBurn(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case 1802796208:
                difference(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
                break;
            case -1955824744:
                exclusion(width, srcBuffer, backBuffer, dstBuffer, fixedAlpha, srcPA, backPA);
        }
    }

    /**
     * Multiply mode: the term is the product of backdrop and source channels, so it darkens except
     * where either is 1. For example, rb = 0.5 and rs = 0.5 with both alphas at 1 give 0.25,
     * stored as 63 after 63.75 is truncated.
     */
    private static void multiply(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha, final boolean srcPA, final boolean backPA) {

        // Locals are reused across pixels; each one is reassigned before it is read in every
        // iteration.
        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;

        for (int i = 0; i < width; i++) {

            // src and back are packed ARGB ints. Masking with 0xff after each shift keeps one byte
            // even when a high alpha makes the int negative, and dividing by 255f maps 0..255 onto
            // 0..1.
            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            // Premultiplied input stores colour times alpha, so dividing restores straight colour;
            // e.g. alpha byte 128 and red byte 64 give 0.251 / 0.502 = 0.5. Zero alpha leaves no
            // colour to recover, so the channels become 0 instead of dividing by zero.
            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            // Same unpremultiplication for the backdrop, under its own flag, since the source and
            // destination models may differ.
            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            // At this point as already includes fixedAlpha. It is scaled only after
            // unpremultiplying, because the stored colour was multiplied by the raster's alpha
            // alone. AS and AB are the parts of each layer not covered by the other.
            final float AS = 1 - as;
            final float AB = 1 - ab;
            // Union of the two coverages; e.g. as = 0.5 and ab = 0.5 give 0.5 + 0.25 = 0.75. ao is
            // 0 only when both alphas are 0.
            ao = as + ab * AS; //alpha out

            // A pure white backdrop gives the blend term its value at b = 1, here the source
            // colour. Each mode repeats the check with its own value at b = 1.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = rs;
                go = gs;
                bo = bs;
            } else {
                ro = rb * rs;
                go = gb * gs;
                bo = bb * bs;
            }
            // Each layer's colour counts where only that layer is present, and the blend term
            // counts where both overlap. Dividing by ao turns the weighted sum back into straight
            // colour; e.g. as = 0.5, ab = 1, rb = 0.8, rs = 0.5 give (0.4 + 0 + 0.2) / 1 = 0.6.
            // With both alphas 0, 0f / 0f is NaN, and the int cast during packing turns NaN into
            // 0.
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            // The output is packed as straight colour, or premultiplied by ao when the destination
            // is premultiplied, as the backdrop was read. The cast truncates rather than rounds, so
            // 0.5 * 255 = 127.5 is stored as 127.
            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            // The shifts put alpha in the top byte and red, green, blue below it; each field stays
            // within 0..255 while its float lies in 0..1.
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Screen mode: the term b + s - b*s is one minus the product of the inverses, so it lightens;
     * e.g. b = 0.5 and s = 0.5 give 0.75.
     */
    private static void screen(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                               final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            // Pixels are independent, so each index reads, blends and writes only position i of
            // the three buffers.
            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;

            // At b = 1 the term 1 + s - s is 1 for any s, which the shortcut writes directly.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = go = bo = 1;
            } else {
                ro = rb + rs - rb * rs;
                go = gb + gs - gb * gs;
                bo = bb + bs - bb * bs;
            }
            // The coverage-weighted mix is the same in every mode; only the term computed just
            // above differs.
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Overlay mode: the backdrop value chooses multiply or screen for each channel, and doubling
     * the backdrop makes each half span the full range.
     */
    private static void overlay(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                                final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;


            // A backdrop of 1 falls in the upper branch, where 2b - 1 = 1, and screen with 1 is 1.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = go = bo = 1;
            } else {
                // At or below 0.5 the term is twice the product; e.g. rb = 0.25 and rs = 0.6 give
                // 0.3.
                if (rb <= 0.5) {
                    ro = rs * 2 * rb;
                } else {
                    // Above 0.5 the term is screen with 2b - 1; e.g. rb = 0.75 gives 0.5, and with
                    // rs = 0.6 the result is 0.6 + 0.5 - 0.3 = 0.8.
                    ro = 2 * rb - 1;
                    ro = rs + ro - ro * rs;
                }
                // Green and blue repeat the test on their own backdrop values, so one pixel may
                // mix both branches.
                if (gb <= 0.5) {
                    go = gs * 2 * gb;
                } else {
                    go = 2 * gb - 1;
                    go = gs + go - go * gs;
                }
                if (bb <= 0.5) {
                    bo = bs * 2 * bb;
                } else {
                    bo = 2 * bb - 1;
                    bo = bs + bo - bo * bs;
                }
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Hard light mode: overlay with the roles swapped, so the source value chooses between
     * multiply and screen for each channel.
     */
    private static void hardlight(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                                  final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;


            // With b = 1, multiplying by 2s gives 2s, and the screen branch gives 1 + t - t = 1,
            // so this matches the branches below.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = rs <= 0.5 ? 2 * rs : 1;
                go = gs <= 0.5 ? 2 * gs : 1;
                bo = bs <= 0.5 ? 2 * bs : 1;
            } else {

                if (rs <= 0.5)
                    ro = rb * 2 * rs;
                else {
                    // For example, rs = 0.75 gives 0.5, and rb = 0.4 then yields 0.4 + 0.5 - 0.2 =
                    // 0.7.
                    ro = 2 * rs - 1;
                    ro = rb + ro - ro * rb;
                }
                if (gs <= 0.5)
                    go = gb * 2 * gs;
                else {
                    go = 2 * gs - 1;
                    go = gb + go - go * gb;
                }
                if (bs <= 0.5)
                    bo = bb * 2 * bs;
                else {
                    bo = 2 * bs - 1;
                    bo = bb + bo - bo * bb;
                }
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Soft light mode: a source at or below 0.5 lowers the backdrop by an amount proportional to
     * b(1 - b). A lighter source raises the backdrop toward a curve x that lies above b.
     */
    private static void softlight(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                                  final boolean srcPA, final boolean backPA) {

        // x is scratch space shared by the three channels and set just before each use.
        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo, x;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;


            // At b = 1 the factor b(1 - b) is 0 in the lower branch, and sqrt(1) = 1 in the upper
            // one, so both give 1.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = go = bo = 1;
            } else {

                // For example, rs = 0.25 and rb = 0.5 give 0.5 - 0.5 * 0.25 = 0.375, while rs =
                // 0.5 leaves rb unchanged.
                if (rs <= 0.5)
                    ro = rb - (1 - 2 * rs) * rb * (1 - rb);
                else {
                    // x is a cubic on 0..0.25 and the square root above that. The two pieces meet
                    // at b = 0.25, where ((4 - 12) * 0.25 + 4) * 0.25 = 0.5 = sqrt(0.25).
                    if (rb <= 0.25) x = ((16 * rb - 12) * rb + 4) * rb;
                    else x = (float) Math.sqrt(rb);
                    // For example, rs = 0.75 and rb = 0.64 give x = 0.8, and the result is 0.64 +
                    // 0.5 * 0.16 = 0.72.
                    ro = rb + (2 * rs - 1) * (x - rb);
                }
                if (gs <= 0.5)
                    go = gb - (1 - 2 * gs) * gb * (1 - gb);
                else {
                    if (gb <= 0.25) x = ((16 * gb - 12) * gb + 4) * gb;
                    else x = (float) Math.sqrt(gb);
                    go = gb + (2 * gs - 1) * (x - gb);
                }
                if (bs <= 0.5)
                    bo = bb - (1 - 2 * bs) * bb * (1 - bb);
                else {
                    if (bb <= 0.25) x = ((16 * bb - 12) * bb + 4) * bb;
                    else x = (float) Math.sqrt(bb);
                    bo = bb + (2 * bs - 1) * (x - bb);
                }
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Darken mode: the term is the smaller of source and backdrop in each channel.
     */
    private static void darken(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                               final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;

            // min(s, 1) is s, so a white backdrop passes the source colour through as the term.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = rs;
                go = gs;
                bo = bs;
            } else {
                ro = Math.min(rs, rb);
                go = Math.min(gs, gb);
                bo = Math.min(bs, bb);
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Lighten mode: the term is the larger of the two in each channel; e.g. rs = 0.3 and rb = 0.6
     * give 0.6.
     */
    private static void lighten(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                                final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;

            // max(s, 1) is 1 for any s in range.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = go = bo = 1;
            } else {
                ro = Math.max(rs, rb);
                go = Math.max(gs, gb);
                bo = Math.max(bs, bb);
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Color dodge: brightens the backdrop by dividing it by 1 - s, capped at 1. For example, rb =
     * 0.3 and rs = 0.5 give 0.6, while rb = 0.6 would give 1.2 and is capped to 1.
     */
    private static void colorDodge(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                                   final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;


            // With b = 1 the quotient is at least 1, so the cap gives 1.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = go = bo = 1;
            } else {

                // A source of exactly 1 would divide by zero, so it maps straight to 1.
                ro = rs == 1f ? 1f : Math.min(1f, rb / (1f - rs));
                go = gs == 1f ? 1f : Math.min(1f, gb / (1f - gs));
                bo = bs == 1f ? 1f : Math.min(1f, bb / (1f - bs));
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Color burn: divides the backdrop's distance from 1 by s, caps the quotient at 1, then takes
     * one minus it. For example, rb = 0.8 and rs = 0.5 give 1 - 0.4 = 0.6, and rb = 0.2 with rs =
     * 0.5 give 1 - min(1, 1.6) = 0.
     */
    private static void colorBurn(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                                  final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;


            if (rb == 1 && gb == 1 && bb == 1) {
                ro = go = bo = 1;
            } else {
                // A source of 0 would divide by zero, so its term is set to 0 directly.
                ro = rs == 0f ? 0f : 1 - Math.min(1f, (1f - rb) / rs);
                go = gs == 0f ? 0f : 1 - Math.min(1f, (1f - gb) / gs);
                bo = bs == 0f ? 0f : 1 - Math.min(1f, (1f - bb) / bs);
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Difference mode: the term is the absolute gap between the channels; e.g. rb = 0.2 and rs =
     * 0.7 give 0.5.
     */
    private static void difference(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                                   final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;


            // |1 - s| equals 1 - s for s within 0..1, so the shortcut skips Math.abs.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = 1 - rs;
                go = 1 - gs;
                bo = 1 - bs;
            } else {

                ro = Math.abs(rb - rs);
                go = Math.abs(gb - gs);
                bo = Math.abs(bb - bs);
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

    /**
     * Exclusion mode: the term is b + s - 2bs, like difference but softer in the middle; e.g. b =
     * s = 0.5 give 0.5, where difference gives 0.
     */
    private static void exclusion(final int width, final int[] srcBuffer, final int[] backBuffer, final int[] dstBuffer, final float fixedAlpha,
                                  final boolean srcPA, final boolean backPA) {

        float as, rs, gs, bs, ab, rb, gb, bb, ao, ro, go, bo;
        for (int i = 0; i < width; i++) {

            final int src = srcBuffer[i];
            final int back = backBuffer[i];

            /* SOURCE */
            as = ((src >> 24) & 0xff) / 255f;
            rs = ((src >> 16) & 0xff) / 255f;
            gs = ((src >> 8) & 0xff) / 255f;
            bs = (src & 0xff) / 255f;

            if (srcPA) {
                if (as != 0) {
                    rs /= as;
                    gs /= as;
                    bs /= as;
                } else {
                    rs = gs = bs = 0;
                }
            }

            /* BACKDROP */
            ab = ((back >> 24) & 0xff) / 255f;
            rb = ((back >> 16) & 0xff) / 255f;
            gb = ((back >> 8) & 0xff) / 255f;
            bb = (back & 0xff) / 255f;

            if (backPA) {
                if (ab != 0) {
                    rb /= ab;
                    gb /= ab;
                    bb /= ab;
                } else {
                    rb = gb = bb = 0;
                }
            }

            as *= fixedAlpha;
            final float AS = 1 - as;
            final float AB = 1 - ab;
            ao = as + ab * AS;


            // At b = 1 the term is 1 + s - 2s = 1 - s.
            if (rb == 1 && gb == 1 && bb == 1) {
                ro = 1 - rs;
                go = 1 - gs;
                bo = 1 - bs;
            } else {

                ro = rb + rs - 2 * rb * rs; //Exclusion
                go = gb + gs - 2 * gb * gs;
                bo = bb + bs - 2 * bb * bs;
            }
            ro = (AS * ab * rb + AB * as * rs + ab * as * ro) / ao;
            go = (AS * ab * gb + AB * as * gs + ab * as * go) / ao;
            bo = (AS * ab * bb + AB * as * bs + ab * as * bo) / ao;

            if (backPA) {
                ro *= ao;
                go *= ao;
                bo *= ao;
            }
            // Packed the same way as in the other modes, with each channel truncated rather than
            // rounded.
            dstBuffer[i] = ((int) (ao * 255)) << 24 | ((int) (ro * 255)) << 16 | ((int) (go * 255)) << 8 | ((int) (bo * 255));
        }
    }

}
