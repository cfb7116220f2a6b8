/*
 * Abstract base storing an id and change key; subclasses set id directly.
 */
package com.syterel.exchange;

public abstract class Id {
	protected String id;
	protected String changeKey;

	public void setChangeKey(String changeKey) {
		this.changeKey = changeKey;
	}

	public String getChangeKey() {
		return changeKey;
	}
}
