package org.jpedal.utils;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Creates TransformerFactory instances with secure processing on and no access to external DTDs
 * or stylesheets.
 */
public class SecureTransformerFactory {

    /**
     * A new JDK TransformerFactory set up for secure processing.
     */
    public static TransformerFactory newInstance() {
        final TransformerFactory factory = TransformerFactory.newInstance();
        try {
            // A checked failure here becomes unchecked, so callers never get a factory without
            // secure processing.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (final TransformerConfigurationException e) {
            throw new IllegalStateException(e);
        }
        // setAttribute throws IllegalArgumentException if the implementation does not recognise
        // the attribute; that exception is not caught here.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }
}
