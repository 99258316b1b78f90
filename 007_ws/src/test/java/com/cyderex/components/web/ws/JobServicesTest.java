/*
 * Schedules the w_report job with a cron policy, then waits for the scheduler to run it and checks
 * the input its chain received. Next it reads the job's status, cancels it and checks that the
 * status list is empty. A job listener on the first scheduler of the job manager service collects
 * each run's result, which lets the test wait on real executions.
 */
package com.cyderex.components.web.ws;

import static com.cyderex.components.web.ws.WsTestSupport.descr;
import static com.cyderex.components.web.ws.WsTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.jobs.QuartzJobManagerService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;

/** Schedule a job by cron policy, let its chain start with InitJobService, read its status, cancel it. */
public class JobServicesTest {

	@Test
	public void schedulesRunsListsAndCancelsAJob() throws Exception {
		RTXManager manager = WsTestSupport.manager();
		// The listener runs on scheduler threads while the test thread reads the list, so a
		// thread-safe list is used.
		final List<Object> runs = new CopyOnWriteArrayList<Object>();
		QuartzJobManagerService jobs = (QuartzJobManagerService) manager.getService("_job.manager");
		jobs.getSchedulers().iterator().next().getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "w_runs";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				runs.add(context.getResult());
			}
		});

		// ${second} is filled from the request parameter sched.second. With "0/1" the policy
		// becomes "0/1 * * * * ?", which fires every second. Only customer is given below, so
		// format reaches the job without a value.
		ScheduleJobService schedule = new ScheduleJobService("sched", manager, descr("<Operation>"
				+ "<SchedulePolicy>${second} * * * * ?</SchedulePolicy><Job>w_report</Job>"
				+ "<JobInputParameter>customer</JobInputParameter><JobInputParameter>format</JobInputParameter></Operation>"));
		DefaultOperationBean scheduled = (DefaultOperationBean) schedule.execute(request(manager, "sched.second", "0/1",
				"sched.customer", "ACME"));
		assertEquals("success", scheduled.getResultCode());
		String instanceId = (String) scheduled.get("jobInstanceId");
		// a policy parameter left out gives no cron expression
		assertEquals("error", ((DefaultOperationBean) schedule.execute(request(manager))).getResultCode());

		// Polls every 100 ms, for at most 60 polls (about 6 seconds), until one run is recorded.
		for (int i = 0; i < 60 && runs.isEmpty(); i++) {
			Thread.sleep(100);
		}
		// The job's result is a map, and its "init" entry holds the input parameters the chain
		// started with.
		Map<?, ?> init = (Map<?, ?>) ((Map<?, ?>) runs.get(0)).get("init");
		assertEquals("ACME", init.get("customer"));
		// A declared input parameter that was never given still appears as a key.
		assertTrue(init.containsKey("format"));

		JobStatusService status = new JobStatusService("status", manager, descr("<Operation/>"));
		// Looked up by its instance id, the job shows as one entry with one trigger that has a
		// next fire time.
		HybridComponentBean one = (HybridComponentBean) status.execute(request(manager, "status.jobInstanceId", instanceId));
		assertEquals(1, one.get("dataSize"));
		assertEquals("w_report", one.get("description"));
		assertEquals(1, one.get("triggersSize"));
		assertNotNull(((Object[]) one.get("triggerNextFireTimestamps"))[0]);
		// Without an instance id, the status lists every job of the group.
		HybridComponentBean group = (HybridComponentBean) status.execute(request(manager));
		assertEquals(1, group.get("dataSize"));

		CancelJobService cancel = new CancelJobService("cancel", manager, descr("<Operation/>"));
		// The cancel service needs the id qualified with the default group name.
		String qualified = jobs.getDefaultGroupName() + "." + instanceId;
		assertEquals("success", ((DefaultOperationBean) cancel.execute(request(manager, "cancel.jobInstanceId", qualified))).getResultCode());
		// The bare instance id, tried after the successful cancel, reports an error, and the group
		// is left empty.
		assertEquals("error", ((DefaultOperationBean) cancel.execute(request(manager, "cancel.jobInstanceId", instanceId))).getResultCode());
		assertEquals(0, ((HybridComponentBean) status.execute(request(manager))).get("dataSize"));
	}
}
