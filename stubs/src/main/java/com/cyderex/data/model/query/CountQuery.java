// Stand-in for the platform class com.cyderex.data.model.query.CountQuery.
package com.cyderex.data.model.query;

import com.cyderex.data.model.DomainModel;

/** The count of the rows a query selects (one row, one Long column). */
public class CountQuery extends Query {

	public static Query of(Query query, DomainModel domainModel) {
		CountQuery q = new CountQuery();
		q.dataBinding = query.dataBinding;
		q.selector = query.selector;
		q.emptyPolicy = query.emptyPolicy;
		q.count = true;
		return q;
	}
}
