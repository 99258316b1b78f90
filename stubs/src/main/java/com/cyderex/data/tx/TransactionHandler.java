// Stand-in for the platform class com.cyderex.data.tx.TransactionHandler.
package com.cyderex.data.tx;

/** What a data source needs to know about the transaction a session joins: here, only its owner. */
public class TransactionHandler {
	private final Object owner;

	public TransactionHandler(Object owner) {
		this.owner = owner;
	}

	public Object getOwner() {
		return owner;
	}
}
