/*
 * Holds three package-visible int fields and no behaviour.
 */
package com.fenrevia.image.jpeglossless;

/**
 * Sampler.
 */
public class Sampler {

    int h, qt, v;
}
