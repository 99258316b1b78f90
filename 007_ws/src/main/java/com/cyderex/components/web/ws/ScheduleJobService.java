/*
 * Schedules a runtime job through the job manager service, using a cron expression built from a
 * configured schedule policy. The constructor reads the policy, the job ID and an optional list of
 * input parameter names from the XML descriptor, and looks up the job manager. Each call to
 * execute resolves the policy's parameters and the job inputs from request scope under keys of the
 * form "<serviceId>.<name>". It returns an operation bean whose result code is "success" with a
 * "jobInstanceId" entry, or "error".
 */
package com.cyderex.components.web.ws;

import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.jobs.CronExpressionBuilder;
import com.cyderex.rtx.jobs.JobManagerService;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * @see JobManagerService
 * 
 */
public class ScheduleJobService extends AbstractService implements
		OperationService {

	private final String schedulePolicy;
	private final JobManagerService jobManager;
	private final String jobId;
	private final List<String> inputParamNames;

	/**
	 * Class constructor.
	 * 
	 * @param id
	 *            the service ID
	 * @param rtx
	 *            the RTX manager
	 * @param descr
	 *            the XML descriptor of the elements used to add settings to the service
	 * @throws RTXException
	 */
	public ScheduleJobService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);

		schedulePolicy = DescriptorHelper.getChildValue(descr,
				"SchedulePolicy", true, this);
		// The service is looked up by the fixed name "_job.manager", so the cast throws
		// ClassCastException if another kind of service is registered under that name.
		jobManager = (JobManagerService) rtx.getService("_job.manager");
		jobId = DescriptorHelper.getChildValue(descr, "Job", true, this);
		// The list is wrapped as unmodifiable so that every execute call iterates over the same
		// names.
		inputParamNames = Collections.unmodifiableList(DescriptorHelper.getChildValues(descr,"JobInputParameter", false, this));
		
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.components.OperationService#execute(com.cyderex.rtx.context.NavigationContext)
	 */
	public Object execute(final NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		try {
			logDebug("Starting execution of Schedule Job service id=" + getId());
			// Supplies the policy and resolves each of its parameters from request scope, so with
			// service ID "sched" and parameter "hour" the value is read from "sched.hour".
			CronExpressionBuilder cronExpressionBuilder = new CronExpressionBuilder() {
				protected String getSchedulePolicy() {
					return schedulePolicy;
				}
				protected String getParameterValue(String parameter) {
					return BeanHelper.asString(context.get(ScheduleJobService.this.getId() + "." + parameter, Scope.REQUEST));
				}
			};
			// A null result means the policy could not be turned into a cron expression, which the
			// else branch reports as an error.
			String cronExpression = cronExpressionBuilder.getCronExpression();
			if (cronExpression != null) {
				try {
					Map<String, Serializable> jobParams = new HashMap<String, Serializable>();
					// Null values are skipped, so an absent parameter is left out of the map
					// rather than stored as null. A non-serializable value aborts the whole
					// scheduling with an error.
					for(String paramName : inputParamNames) {
						Object value = context.get(getId() + '.' + paramName, Scope.REQUEST);
						if (value != null) {
							if (value instanceof Serializable) {
								jobParams.put(paramName, (Serializable)value);
							} else {
								throw new RTXException("The parameter '" + paramName + "' value  must be serializable");
							}
						}
					}
					// The guard avoids building log strings and walking the map when debug logging
					// is off.
					if(getLog().isDebugEnabled()) {
						logDebug("Scheduling job "+jobId+" with Cron expression="+cronExpression);
						Iterator<?> i = jobParams.entrySet().iterator();
						while(i.hasNext()) {
							Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
							LogUtils.logDebug(entry.getKey() + "=", entry.getValue(), 300, this);
						}
					}
					// This is the only path that returns success. Every failure falls through to
					// the final return with result code "error".
					String jobInstanceId = jobManager.scheduleRuntimeJob(jobId, cronExpression, jobParams);
					logDebug("Job scheduled with name=" + jobInstanceId);
					bean.put("jobInstanceId", jobInstanceId);
					bean.setResultCode("success");
					return bean;
				} catch (RTXException e) {
					logError("Error scheduling job: "+jobId, e);
					bean.setResultCode("error");
				}
			} else {
				logError("Invalid schedule policy: " + schedulePolicy, null);
				bean.setResultCode("error");
			}
		} catch (IllegalArgumentException e) {
			logError("Could not execute service", e);
			bean.setResultCode("error");
		}
		return bean;
	}
}
