// Stand-in for the platform class com.cyderex.data.validation.ValidatingClass.
package com.cyderex.data.validation;

import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.tx.TransactionHandler;

/**
 * The object whose attributes are validated before it is stored.
 */
public interface ValidatingClass {

	ClassKey getClassKey();

	TransactionHandler getTransactionHandler();

	PersisterHandler getPersisterHandler();
}
