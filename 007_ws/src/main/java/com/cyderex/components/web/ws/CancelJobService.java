/*
 * Cancels a runtime job through the job manager service registered as "_job.manager". execute
 * reads the job instance id from request scope under "<id>.jobInstanceId" and reports the outcome
 * only through the bean's result code.
 */
package com.cyderex.components.web.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.jobs.JobManagerService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CancelJobService extends AbstractService implements OperationService {

	private final JobManagerService jobManager;
	
	public CancelJobService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		jobManager = (JobManagerService) rtx.getService("_job.manager");
	}

	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();

		String paramName = new StringBuilder(String.valueOf(getId())).append(".jobInstanceId").toString();
		String jobInstanceId = BeanHelper.asString(context.get(paramName, Scope.REQUEST));
		// A missing or blank id is logged and returned as an error without calling the job
		// manager.
		if (StringUtils.isBlank(jobInstanceId)) {
			logError(new StringBuilder("Could not find the Job Instance Identifier input parameter (").append(paramName).
				append(") in the operation context").toString(), null);
			bean.setResultCode("error");
		} else {
			try {
				// The id is split at the first dot: "reports.42" cancels instance "42" in group
				// "reports", and "a.b.c" uses group "a" and instance "b.c". An id with no dot uses
				// the single-argument cancel.
				int index = jobInstanceId.indexOf('.');
				if (index != -1) {
					String jobGroupName = jobInstanceId.substring(0, index);
					jobInstanceId = jobInstanceId.substring(index + 1);
					jobManager.cancelRuntimeJob(jobInstanceId, jobGroupName);
				} else {
					jobManager.cancelRuntimeJob(jobInstanceId);
				}
				bean.setResultCode("success");
			} catch (RTXException e) {
				logError("Unable to cancel job", e);
				bean.setResultCode("error");
			}
		}

		return bean;
	}

}
