package org.openscience.cdk.io.cml;

import org.openscience.cdk.interfaces.IChemFile;
import org.xml.sax.Attributes;

/**
 * Bridge to CDK 2.9, whose element stack (CMLStack) is package-private: com.talleto.cml.RGEConvention
 * extends this module and receives the reader's events with the public view CMLStack below.
 */
public class RGECoreModule extends CMLCoreModule {

	/** Public view of the reader's element stack, with the calls RGEConvention makes. */
	public static final class CMLStack {
		private final org.openscience.cdk.io.cml.CMLStack stack;

		CMLStack(org.openscience.cdk.io.cml.CMLStack stack) {
			this.stack = stack;
		}

		public boolean endsWith(String last) {
			return stack.endsWith(last);
		}

		public boolean endsWith(String oneButLast, String last) {
			return stack.endsWith(oneButLast, last);
		}

		public String toString() {
			return stack.toString();
		}
	}

	public RGECoreModule(IChemFile chemFile) {
		super(chemFile);
	}

	public RGECoreModule(ICMLModule parent) {
		super(parent);
	}

	public void startElement(org.openscience.cdk.io.cml.CMLStack xpath, String uri,
			String local, String raw, Attributes atts) {
		startElement(new CMLStack(xpath), uri, local, raw, atts);
	}

	public void startElement(CMLStack xpath, String uri, String local,
			String raw, Attributes atts) {
		super.startElement(xpath.stack, uri, local, raw, atts);
	}

	public void endElement(org.openscience.cdk.io.cml.CMLStack xpath, String uri,
			String local, String raw) {
		endElement(new CMLStack(xpath), uri, local, raw);
	}

	public void endElement(CMLStack xpath, String uri, String local, String raw) {
		super.endElement(xpath.stack, uri, local, raw);
	}

	public void characterData(org.openscience.cdk.io.cml.CMLStack xpath,
			char[] ch, int start, int length) {
		characterData(new CMLStack(xpath), ch, start, length);
	}

	public void characterData(CMLStack xpath, char[] ch, int start, int length) {
		super.characterData(xpath.stack, ch, start, length);
	}
}
