// Stand-in for the platform interface com.cyderex.rtx.components.TransactionAwareService.
package com.cyderex.rtx.components;

/** Marks a component that can take part in the operation chain's transaction. */
public interface TransactionAwareService {
}
