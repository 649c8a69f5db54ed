/*
 * Parses XML with kXML and passes each attribute value read by name through Codec.decode before
 * returning it.
 */
package ru.bravotra.processor;

import ru.bravotra.processor.property.Codec;

/**
 * XML parser that decodes attribute values.
 */
public final class XmlParser extends org.kxml2.io.KXmlParser {
	
	public final String getAttributeValue(String namespace, String name) {
		String value = super.getAttributeValue(namespace, name);

		return Codec.decode(value);
	}
}
