package com.ebay.ecsp.tools;

import java.util.Objects;

/**
 * A schema type keyed by its name and the namespace it is defined in. The namespace may be null.
 */
public class XmlTypeVo {
	private String name;
	private String namespace;

	public XmlTypeVo(String name, String namespace) {
		this.name = name;
		this.namespace = namespace;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof XmlTypeVo)) {
			return false;
		}
		XmlTypeVo other = (XmlTypeVo) obj;
		// A null namespace matches only another null namespace, so two unqualified types are equal
		// by name alone.
		return Objects.equals(this.name, other.name) && Objects.equals(this.namespace, other.namespace);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, as hash-based sets and maps require.
		return Objects.hash(this.name, this.namespace);
	}
}
