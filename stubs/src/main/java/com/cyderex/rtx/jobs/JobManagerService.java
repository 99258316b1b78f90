// Stand-in for the platform interface com.cyderex.rtx.jobs.JobManagerService.
package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXException;

import java.io.Serializable;
import java.util.Map;

/** The runtime job manager (service "_job.manager"): schedules configured jobs at run time and cancels them. */
public interface JobManagerService {

	/** Schedules the configured job under the cron expression with the given parameters; returns the instance id. */
	String scheduleRuntimeJob(String jobId, String cronExpression, Map<String, Serializable> params) throws RTXException;

	void cancelRuntimeJob(String instanceId, String groupName) throws RTXException;

	void cancelRuntimeJob(String instanceId) throws RTXException;

	/** Told before the user of that session logs out. */
	void userAboutToLogout(com.cyderex.rtx.context.ScopedContext sessionContext) throws RTXException;
}
