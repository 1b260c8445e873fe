package com.fenrevia.image;

/**
 * Base class of the library's image readers, writers and scalers.
 */
public class JDeliImage {
}
