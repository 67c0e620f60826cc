package com.talleto.cml;

/**
 * One custom scalar of an RGE-convention CML document: its dictRef, title, dataType and text
 * value, collected by RGEConvention while parsing.
 */
public class CMLCustomScalarProperty {

	private String dictRef;

	private String title;

	private String dataType;

	private String value;

	public CMLCustomScalarProperty(String dictRef, String title,
			String dataType, String value) {
		this.dictRef = dictRef;
		this.title = title;
		this.dataType = dataType;
		this.value = value;
	}

	public String getDictRef() {
		return dictRef;
	}

	public String getTitle() {
		return title;
	}

	public String getDataType() {
		return dataType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return "scalar [" + dictRef + ":" + title + " (" + dataType + ") = "
				+ value + "]";
	}
}
