// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util.xml;

import org.jdom.Element;
import org.jdom.Verifier;

/**
 * An element whose text may hold characters XML cannot carry (control characters from database
 * text): each such character is written as its numeric reference text, e.g. "&#1;", instead of
 * making jdom refuse the text.
 */
public class EscapedCharsElement extends Element {

	private static final long serialVersionUID = 1L;

	public EscapedCharsElement(String name) {
		super(name);
	}

	@Override
	public Element addContent(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Verifier.isXMLCharacter(c) || Character.isSurrogate(c)) {
				escaped.append(c);
			} else {
				escaped.append("&#").append((int) c).append(';');
			}
		}
		return super.addContent(escaped.toString());
	}
}
