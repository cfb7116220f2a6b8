/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The items a FindItem request found.
 */
package com.syterel.exchange;

import java.util.List;

public class FindItemResponse {
	private List<Appointment> items;

	FindItemResponse(List<Appointment> items) {
		this.items = items;
	}

	public List<Appointment> getItems() {
		return items;
	}
}
