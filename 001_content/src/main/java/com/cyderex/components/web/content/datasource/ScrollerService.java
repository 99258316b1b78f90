/*
 * Builds a paged "scroller" result for a view component. The constructor reads block sizing from
 * the ScrollerSupport child of the descriptor and creates a ScrollerSupport helper.
 * createResultBean opens one data-source session and passes the helper a data query and a count
 * query built from it. The helper returns the current block, which is copied into the bean with
 * the scroller info and one value array per key attribute. The helper then writes the scroller
 * state back into the navigation context.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ScrollerSupport;
import com.cyderex.rtx.datasource.ViewComponentDataSourceService;

import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class ScrollerService extends ViewComponentDataSourceService {
	protected int blockFactor;

	protected int blockWindow;

	protected ScrollerSupport scrollerSupport;

	public ScrollerService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		Element ssDescr = DescriptorHelper.getChild(descr, "ScrollerSupport", true, this);
		// NumberUtils.toInt returns the default -1 when the attribute is absent or not a valid
		// integer, and -1 is passed to ScrollerSupport unchanged.
		blockFactor = NumberUtils.toInt(ssDescr.valueOf("@blockFactor"), -1);
		blockWindow = NumberUtils.toInt(ssDescr.valueOf("@blockWindow"), -1);
		// Must come after both fields are read, because createScrollerSupport hands their current
		// values to the ScrollerSupport constructor.
		scrollerSupport = createScrollerSupport();
	}

	protected ScrollerSupport createScrollerSupport() throws RTXException {
		return new ScrollerSupport(classModel, blockFactor, blockWindow, this) {
			// Each result row becomes a map keyed by the headers, and any conversion failure is
			// rethrown as an RTXException.
			protected Object convertToBean(List<? extends ResultHeader> headers, Object row) throws RTXException {
				try {
					return ResultAdapter.toMap(headers, row);
				} 
				catch (Throwable t) {
					throw new RTXException("Unable to convert result row to bean", t);
				}
			}

			@Override
			public boolean useFirstItemAsCurrent() {
				return true;
			}
		};
	}
	
	@Override
	public DefaultViewComponentBean createResultBean(NavigationContext context) throws RTXException {
		DefaultViewComponentBean bean = new DefaultViewComponentBean();	
		DataSourceSession dataSourceSession = null;
		try {
			QueryContext queryContext = createQueryContext(context);
			// Returns before any session is opened, so the finally block receives a null
			// dataSourceSession, and no scroller info or context update is produced.
			if (Queries.isEmptyPolicyApplicable(query, queryContext, domainModel)) {
				bean.setDataSize(0);
				return bean;
			}			
			Query dataQuery = getQuery(context);
			Query countQuery = CountQuery.of(dataQuery, domainModel);
			dataSourceSession = getDataSource().openSession();
			ScrollerSupport.ScrollerData scrollerData = scrollerSupport.computeBlockData(dataQuery, countQuery, context, dataSourceSession);
			bean.put("scroller", scrollerData.getScrollerInfo());
			// When the block has no data, only "scroller" is set: data, dataSize and the key
			// arrays are left out, and dataSize is not even set to 0.
			if (scrollerData.getData() != null) {
				bean.put("data", scrollerData.getData());
				bean.put("dataSize", scrollerData.getData().length);
				ClassKey blockKeys = scrollerData.getBlockKeys();
				// expose the key values of the current block, one array per key attribute
				for (AttributeModel keyAttribute : blockKeys.getKeyAttributes()) {
					// For example, a key attribute with id "code" is exposed as "codeArray".
					bean.put(keyAttribute.getId() + "Array", blockKeys.getValues(keyAttribute));
				}
			}
			// Runs whether or not the block held data, so the context always reflects the latest
			// computed block.
			scrollerSupport.updateContext(scrollerData, context);
			logKeys("", scrollerData.getData(), classModel, context);
		} 
		catch (Throwable t) {
			logError("Could not execute scroller view component service", t);
			throw new RTXException("Could not execute scroller view component service", t);
		} 
		finally {
			closeSession(dataSourceSession);
		}
		return bean;
	}
}
