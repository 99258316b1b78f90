/*
 * Loads a single record for a "Details" view. Unless the query's empty policy applies, it runs the
 * query once, stores the result as one row map in a new bean, and closes the data source session
 * afterwards.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.datasource.ViewComponentDataSourceService;

import java.util.Map;

import org.dom4j.Element;

/**
 * <p>A data source service for the 'Details' component.</p>
 * 
 *
 */
public class DetailsService extends ViewComponentDataSourceService {

    public DetailsService(String id, RTXManager rtx, Element descr)
    throws RTXException {
        super(id, rtx, descr);
    }

    @Override
    public DefaultViewComponentBean createResultBean(NavigationContext context)
    throws RTXException {
        DefaultViewComponentBean bean = new DefaultViewComponentBean();
        DataSourceSession dataSourceSession = null;
        try {
            QueryContext queryContext = createQueryContext(context);
            // When the empty policy applies, no session is opened and the bean reports dataSize 0
            // without data.
            if (Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
                bean.setDataSize(0);
                return bean;
            }
            dataSourceSession = this.getDataSource().openSession();
            ResultIterator<Object> resultIterator = dataSourceSession.iterate(query, queryContext);
            // The whole iterator is collapsed into one row map instead of a list.
            Map<Object, Object> data = ResultAdapter.toMap(resultIterator);
            bean.setData(data);
            // dataSize is 1 when a row map came back and 0 when toMap returned null.
            bean.setDataSize(data != null ? 1: 0);
            logKeys("", data, classModel, context);
        }
        catch (Throwable t) {
            this.logError("Could not execute details view component service", t);
            // Any failure, including runtime errors, is logged and rethrown as RTXException with
            // the original as the cause.
            throw new RTXException("Could not execute details view component service", t);
        }
        finally {
            // Also runs after the early return, when the session is still null.
            closeSession(dataSourceSession);
        }
        return bean;
    }
}
