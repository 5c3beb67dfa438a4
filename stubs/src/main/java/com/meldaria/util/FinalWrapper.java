// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

/** A mutable holder, so that a final local can carry a value out of an inner class. */
public class FinalWrapper<T> {

	private T wrapperReference;

	public T getWrapperReference() {
		return wrapperReference;
	}

	public void setWrapperReference(T wrapperReference) {
		this.wrapperReference = wrapperReference;
	}
}
