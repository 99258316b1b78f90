// Stand-in for the platform class com.cyderex.data.tx.TransactionHandler.
package com.cyderex.data.tx;

/** The transaction a session joins; the stand-in's sessions keep their own transaction, so it holds nothing. */
public class TransactionHandler {
	public TransactionHandler(Object owner) {
	}
}
