// Stand-in for the platform class com.cyderex.rtx.jobs.QuartzJobManagerService.
package com.cyderex.rtx.jobs;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.OperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.xml.XMLUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The job manager over one real Quartz scheduler (RAM job store) per application. A configured job is
 * the application file jobs/&lt;jobId&gt;.xml: a root element whose children are operation descriptors
 * (attributes id and class). When the trigger fires, each operation is created and executed in order in
 * a fresh request context holding every job parameter p as "&lt;operation id&gt;.p"; the chain stops at the
 * first result code other than "success". The beans (by operation id) become the Quartz job result.
 */
public class QuartzJobManagerService implements JobManagerService {

	private static final Log LOG = LogFactory.getLog(QuartzJobManagerService.class);
	private static final String DEFAULT_GROUP = "RUNTIME_JOBS";
	private static final String JOB_ID = "rtx.jobId";
	private static final String MANAGER = "rtx.manager";
	private static final AtomicLong COUNTER = new AtomicLong();

	private final RTXManager manager;
	private Scheduler scheduler;

	public QuartzJobManagerService(RTXManager manager) {
		this.manager = manager;
	}

	private synchronized Scheduler scheduler() throws SchedulerException {
		if (scheduler == null) {
			Properties props = new Properties();
			props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "rtx-" + COUNTER.incrementAndGet());
			props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
			props.setProperty("org.quartz.threadPool.threadCount", "2");
			props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
			props.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
			props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			Scheduler s = new StdSchedulerFactory(props).getScheduler();
			s.getContext().put(MANAGER, manager);
			s.start();
			scheduler = s;
		}
		return scheduler;
	}

	public Collection<Scheduler> getSchedulers() throws RTXException {
		try {
			return Collections.singletonList(scheduler());
		} catch (SchedulerException e) {
			throw new RTXException("Unable to start the job scheduler", e);
		}
	}

	public String getDefaultGroupName() {
		return DEFAULT_GROUP;
	}

	public String scheduleRuntimeJob(String jobId, String cronExpression, Map<String, Serializable> params)
			throws RTXException {
		// No dots in the instance id: CancelJobService reads the text before the first dot as the group.
		String instanceId = jobId.replace('.', '_') + "-" + COUNTER.incrementAndGet();
		try {
			JobDataMap data = new JobDataMap(params);
			data.put(JOB_ID, jobId);
			JobDetail job = JobBuilder.newJob(ChainJob.class).withIdentity(instanceId, DEFAULT_GROUP)
					.withDescription(jobId).usingJobData(data).build();
			scheduler().scheduleJob(job, TriggerBuilder.newTrigger().withIdentity(instanceId, DEFAULT_GROUP)
					.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build());
			return instanceId;
		} catch (Exception e) {
			throw new RTXException("Unable to schedule the job " + jobId, e);
		}
	}

	public void cancelRuntimeJob(String instanceId, String groupName) throws RTXException {
		boolean deleted;
		try {
			deleted = scheduler().deleteJob(new JobKey(instanceId, groupName));
		} catch (SchedulerException e) {
			throw new RTXException("Unable to cancel the job " + groupName + "." + instanceId, e);
		}
		if (!deleted) {
			throw new RTXException("No runtime job " + instanceId + " in group " + groupName);
		}
	}

	public void cancelRuntimeJob(String instanceId) throws RTXException {
		cancelRuntimeJob(instanceId, DEFAULT_GROUP);
	}

	/** No job of this scheduler is bound to a user session, so there is nothing to end. */
	public void userAboutToLogout(ScopedContext sessionContext) {
	}

	/** Runs the operation chain of a configured job. */
	@DisallowConcurrentExecution
	public static class ChainJob implements Job {

		public void execute(JobExecutionContext ctx) throws JobExecutionException {
			JobDataMap data = ctx.getMergedJobDataMap();
			String jobId = data.getString(JOB_ID);
			InputStream in = null;
			try {
				RTXManager manager = (RTXManager) ctx.getScheduler().getContext().get(MANAGER);
				in = manager.getResourceStream("jobs/" + jobId + ".xml");
				if (in == null) {
					throw new RTXException("No job definition jobs/" + jobId + ".xml");
				}
				Element root = XMLUtils.parse(in).getRootElement();
				Map<String, Object> params = new HashMap<String, Object>();
				for (Object o : root.elements()) {
					String opId = ((Element) o).attributeValue("id");
					for (Map.Entry<String, Object> entry : data.entrySet()) {
						if (!JOB_ID.equals(entry.getKey())) {
							params.put(opId + "." + entry.getKey(), entry.getValue());
						}
					}
				}
				DefaultNavigationContext context = new DefaultNavigationContext(manager, params, new ScopedContext());
				Map<String, Object> results = new LinkedHashMap<String, Object>();
				for (Object o : root.elements()) {
					Element descr = (Element) o;
					String opId = descr.attributeValue("id");
					Object op = manager.getServiceProvider().create(descr.attributeValue("class"), opId, descr);
					Object bean = ((OperationService) op).execute(context);
					results.put(opId, bean);
					LOG.info("Job " + ctx.getJobDetail().getKey() + " ran " + opId + ": " + bean);
					if (bean instanceof OperationBean && !"success".equals(((OperationBean) bean).getResultCode())) {
						break;
					}
				}
				ctx.setResult(results);
			} catch (Exception e) {
				LOG.error("Job " + ctx.getJobDetail().getKey() + " failed", e);
				throw new JobExecutionException(e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}
}
