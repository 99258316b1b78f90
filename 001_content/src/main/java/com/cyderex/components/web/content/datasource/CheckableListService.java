/*
 * Serves a list whose items can be checked in a form. createResultBean runs the list query and
 * keys each row by a composite id built from the class's key attribute values. It can also run a
 * preselection query whose rows give the initially checked ids. Those ids go into the bean and,
 * when the request asks for a form refresh that concerns this component, into the page form bean's
 * property named after the service id plus "Checked". As a FormAwareService it offers one
 * checked-object field, and getFieldValue turns the checked composite ids back into the values of
 * one key attribute.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.components.web.content.beans.CheckableListBean;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ViewComponentDataSourceService;
import com.cyderex.rtx.validation.CheckedObjectField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * <p>
 * A data source service for the 'checkable list' component.
 * </p>
 */
public class CheckableListService extends ViewComponentDataSourceService
        implements FormAwareService {

    /**
     * Joins key attribute values into one id. For key attributes id=7 and lang="en", the composite
     * id is "7|en".
     */
    protected static final String OID_SEPARATOR = "|";

    /**
     * Appended to the service id to name the form bean property that holds the checked composite
     * ids, and to field names that ask for checked values.
     */
    protected static final String CHECKED_SUFFIX = "Checked";

    /**
     * Optional. When absent, no item is preselected and the checked array stays null.
     */
    private final Query preselQuery;

    protected List<FormField> fields;

    public CheckableListService(String id, RTXManager rtx, Element descr)
            throws RTXException {
        super(id, rtx, descr);
        Element pqDescr = DescriptorHelper.getChild(descr, "PreselectionQuery",
                false, this);
        this.preselQuery = pqDescr == null ? null
                : QueryBuilder.configure(pqDescr).build();
        this.fields = new ArrayList<FormField>();
        this.fields.add(new CheckedObjectField(this));
    }

    /**
     * @see Service#computeParameterValue(String, NavigationContext)
     */
    public Object computeParameterValue(String outputParamName,
            NavigationContext context) throws RTXException {

        return null;

    }

    @Override
    public CheckableListBean createResultBean(NavigationContext context)
            throws RTXException {
        CheckableListBean bean = new CheckableListBean();
        DataSourceSession dataSourceSession = null;
        try {
            QueryContext queryContext = createQueryContext(context);
            if (Queries.isEmptyPolicyApplicable(query, queryContext,
                    domainModel)) {
                bean.setDataSize(0);
                return bean;
            }

            dataSourceSession = getDataSource().openSession();
            List<Map<Object, Object>> data = new ArrayList<Map<Object, Object>>();
            // keys is filled in step with data, so keys[i] is the composite id of row i.
            List<String> keys = new ArrayList<String>(data.size());
            for (ResultIterator<Object> i = dataSourceSession.iterate(this
                    .getQuery(context), queryContext); i.hasNext();) {
                Map<Object, Object> row = ResultAdapter.toMap(i.getHeaders(), i.next());
                data.add(row);
                keys.add(this.getCompositeOid(row));
            }

            String[] preCheck = null;
            // The preselection query runs only when the list itself has rows.
            if (this.preselQuery != null && !data.isEmpty()) {
                List<String> preCheckList = new ArrayList<String>();
                // If the preselection empty policy applies, preCheck becomes an empty array rather
                // than null.
                if (!Queries.isEmptyPolicyApplicable(preselQuery, queryContext,
                        domainModel)) {
                    for (ResultIterator<Object> i = dataSourceSession
                            .iterate(preselQuery, queryContext); i.hasNext();) {
                        preCheckList.add(this.getCompositeOid(ResultAdapter.toMap(i.getHeaders(), i.next())));
                    }
                }
                preCheck = preCheckList.toArray(new String[0]);
            }

            logKeys("", data, classModel, context);

            bean.setData(data);
            bean.setDataSize(data.size());
            bean.setChecked(preCheck);
            bean.setKey(keys.toArray(ArrayUtils.EMPTY_STRING_ARRAY));

            // Without a refresh request the form property is not written, so the checked values
            // already in the form stay as they are.
            Object formBean = context.get("com.cyderex.rtx.PAGE_FORM_BEAN",
                    Scope.REQUEST);
            if (formBean != null && this.refreshCheckedObjects(context)) {
                BeanHelper.setBeanProperty(formBean, this.getId()
                        + CHECKED_SUFFIX, preCheck, this);
            }

        } catch (Throwable t) {
            this.logError("Could not execute checkable-list list component service", t);
            throw new RTXException("Could not execute checkable-list list component service", t);
        } finally {
            closeSession(dataSourceSession);
        }
        return bean;
    }

    /**
     * True when the request carries refresh-form-all for this component, or a refresh-form naming an
     * input of the preselection query.
     */
    private boolean refreshCheckedObjects(NavigationContext context) {
        ScopedContext requestContext = context.getRequestContext();
        // Any non-null value under "<id>.refresh-form-all" is enough to return true.
        if (requestContext.get(getId() + ".refresh-form-all") != null) {
            return true;
        } else {
            if (this.preselQuery != null) {
                Set<?> renewedInputs = (Set<?>) requestContext
                        .get(this.getId() + ".refresh-form");
                if (renewedInputs != null) {
                    // Returns on the first preselection query parameter named in the request's
                    // refresh-form set.
                    Iterator<?> iterator = Queries.getAllParameters(preselQuery, domainModel).iterator();
                    while (iterator.hasNext()) {
                        String parameter = (String) iterator.next();
                        if (renewedInputs.contains(parameter))
                            return true;
                    }
                }
            }
            return false;
        }
    }

    public Object getFieldValue(FormBean formBean, String fieldName,
            NavigationContext context) throws RTXException {
        // "langChecked" and "lang" both resolve to the key attribute id "lang". The suffix only
        // decides whether it had to be removed.
        boolean getChecked = fieldName.endsWith(CHECKED_SUFFIX);
        String attrId = getChecked ? StringUtils.removeEnd(fieldName,
                CHECKED_SUFFIX) : fieldName;

        // The position among the key attribute ids is also the position of that value inside each
        // composite id.
        int index = this.classModel.getKeyAttributeIds().indexOf(attrId);
        if (index != -1) {
            String[] checkedObjs = BeanHelper.asStringArray(BeanHelper
                    .getBeanProperty(formBean, getId() + CHECKED_SUFFIX, this));
            String[] result = new String[checkedObjs.length];
            for (int i = 0; i < checkedObjs.length; i++) {
                // With key ids [id, lang] and checked ["7|en", "9|de"], the field "langChecked"
                // yields ["en", "de"].
                result[i] = this.splitCompositeOid(checkedObjs[i])[index];
            }

            return result;
        }

        // Names that are not key attributes have no value here.
        return null;

    }

    public void localizeFields(FormBean formBean, Locale locale,
            NavigationContext context) throws RTXException {
    }

    /**
     * Values are taken in the class model's key attribute order; splitCompositeOid relies on that
     * same order when getFieldValue looks up a value by position.
     */
    private String getCompositeOid(Map<Object, Object> row) {
        List<Object> keyValues = new ArrayList<Object>();
        for (AttributeModel keyAttribute : this.classModel.getKeyAttributes()) {
            keyValues.add(row.get(keyAttribute.getId()));
        }
        return StringUtils.join(keyValues, OID_SEPARATOR);
    }

    private String[] splitCompositeOid(String compositeOid) {
        return StringUtils.split(compositeOid, OID_SEPARATOR);
    }

    public List<FormField> getFields() {
        // Returns a read-only view, so callers cannot add or remove fields.
        return ListUtils.unmodifiableList(this.fields);
    }

    public FormField getFieldById(String fieldId) {
        // Returns the first registered field whatever id is asked for; the constructor registers
        // only the checked-object field.
        return this.fields.get(0);
    }

}
