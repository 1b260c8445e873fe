package com.fenrevia.pdf.acroforms.xfa;

/**
 * The content of an XFA page, passed to the field builder.
 */
public class XFAPageContent {
}
