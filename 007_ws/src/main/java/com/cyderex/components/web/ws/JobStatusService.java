/*
 * Builds a result bean that describes Quartz jobs and their triggers for a view component. It
 * first gathers the keys of jobs now executing on every scheduler the job manager returns. It then
 * either looks up one job by instance id and group, or, inside an operation with no id, lists the
 * jobs of the requested group across all schedulers, sorted by instance id. Each job becomes a map
 * holding its key, description, RUNNING or SCHEDULED status and trigger details. Any failure gives
 * an "error" result code inside an operation and an RTXException otherwise.
 */
package com.cyderex.components.web.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.jobs.QuartzJobManagerService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;

public class JobStatusService extends AbstractViewComponentService implements OperationService {

    private final QuartzJobManagerService quartzService;

    public JobStatusService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        this.quartzService = (QuartzJobManagerService)rtx.getService("_job.manager");
    }

    @Override
	public HybridComponentBean createResultBean(NavigationContext context) throws RTXException {
        HybridComponentBean bean = new HybridComponentBean();
        try {
        	// Request parameters are prefixed with this component's id, so a component with id
        	// "js" reads "js.jobInstanceId" and "js.jobGroupName".
        	String jobInstanceId = BeanHelper.asString(context.get(getId() + ".jobInstanceId", Scope.REQUEST));
			// An empty or missing group name falls back to the manager's default group name.
			String jobGroupName = StringUtils.defaultIfEmpty(BeanHelper.asString(context.get(getId() + ".jobGroupName", Scope.REQUEST)), quartzService.getDefaultGroupName());

        	List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();

			
			/*
			 * Retrieves the currently running jobs among all schedulers
			 */
			Set<JobKey> runningJobs = new HashSet<JobKey>();
			// The running set is a snapshot taken before any lookup, so a job that starts after
			// this loop is reported as SCHEDULED.
			for (Scheduler scheduler: quartzService.getSchedulers()) {
				for (JobExecutionContext executingJobCtx: scheduler.getCurrentlyExecutingJobs()) {
					runningJobs.add(executingJobCtx.getJobDetail().getKey());
				}
			}
			
			/*
			 * Loads the requested job instance.
			 * If the instance identifier is not provided and the component
			 * runs within an operation, retrieves the jobs of the provided
			 * group name, or of the default group if the group name is missing.
			 */
            if (!StringUtils.isBlank(jobInstanceId)) {
            	for (Scheduler scheduler: quartzService.getSchedulers()) {
            		// The same key is tried on each scheduler in turn. The break keeps only the
            		// first match, so data then holds at most one entry, and that job's fields are
            		// also copied to the top level of the bean.
            		JobKey selectedJobKey = new JobKey(jobInstanceId, jobGroupName);
            		JobDetail jobDetail = scheduler.getJobDetail(selectedJobKey);
            		if (jobDetail != null) {
            			Map<String,Object> jobBean = computeDetails(scheduler, jobDetail, runningJobs);
            			bean.putAll(jobBean);
            			data.add(jobBean);
            			break;
            		}
            	}
			} else if (context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
			    // A null matcher is passed on as is to getJobKeys when the group name is blank.
			    GroupMatcher<JobKey> groupEquals = null;
			    if (!StringUtils.isBlank(jobGroupName)) {
			        groupEquals= GroupMatcher.jobGroupEquals(jobGroupName);
			    }
				for (Scheduler scheduler: quartzService.getSchedulers()) {
					for (JobKey jobKey: scheduler.getJobKeys(groupEquals)) {
						/*
			             * Retrieves job detail
			             */
			            JobDetail jobDetail = scheduler.getJobDetail(jobKey);
			            if (jobDetail != null) {
			            	data.add(computeDetails(scheduler, jobDetail, runningJobs));
			            }						
					}
				}
				// Only the multi-job path is sorted; the single-job path holds at most one entry.
				Collections.sort(data, DATA_COMPARATOR);
			}
            
            // When there is no id and the code is not in an operation, neither branch runs, so
            // data is empty and dataSize is 0.
            bean.put("data", data.toArray());
            bean.put("dataSize", data.size());            
            return bean;            
        } catch (Throwable e) {
            logError("Could not execute Job Status component service", e);
            if (context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
                bean = new HybridComponentBean();
                bean.setResultCode("error");
                return bean;                
            } else {
                throw new RTXException(e);
            }
        }
    }

    /**
     * Compares the instanceId strings in natural String order, which is case-sensitive, so "B"
     * sorts before "a".
     */
    private static final Comparator<Map<String,Object>> DATA_COMPARATOR = new Comparator<Map<String,Object>>() {
        @Override
        public int compare(Map<String,Object> o1, Map<String,Object> o2) {
            String id1 = (String)o1.get("instanceId");
            String id2 = (String)o2.get("instanceId");
            return id1.compareTo(id2);
        }
    };
    
	/**
	 * Collects one property from each map in list order, which gives an array aligned index by
	 * index with the source list. A map without the key contributes null.
	 */
	private Object [] getPropertyArray(List data, String propertyName) {
		List<Object> props = new ArrayList<Object>();
		for (int i = 0; i < data.size(); i++) {
			Map map = (Map)data.get(i);
			props.add(map.get(propertyName));
		}
		return props.toArray();
	}

	/**
	 * Builds one job's map. The trigger list stays empty when jobDetail is null, so the size and
	 * array entries are still present.
	 */
	private Map<String,Object> computeDetails(Scheduler scheduler, JobDetail jobDetail, Set<JobKey> runningJobs) throws Exception {
		Map<String,Object> bean = new HashMap<String,Object>();
		List<Map<String,Object>> triggersData = new ArrayList<Map<String,Object>>();
		if (jobDetail != null) {			
			bean.put("instanceId", jobDetail.getKey().getName());
			bean.put("group", jobDetail.getKey().getGroup());
			bean.put("description", jobDetail.getDescription());				
			bean.put("status", (runningJobs.contains(jobDetail.getKey())? "RUNNING" : "SCHEDULED"));

			/*
			 * Retrieves job triggers
			 */
			for (Trigger trigger: scheduler.getTriggersOfJob(jobDetail.getKey())) {
				Map<String,Object> triggerData = new HashMap<String,Object>();
				triggerData.put("instanceId", trigger.getKey().getName());
				triggerData.put("group", trigger.getKey().getGroup());
				triggerData.put("description", trigger.getDescription());	
                Date date = trigger.getNextFireTime();
				// A trigger with no next fire time stores null instead of a Timestamp.
				triggerData.put("nextFireTimestamp", date != null ? new Timestamp(date.getTime()) : null);				
				triggersData.add(triggerData);
			}
		}						
		bean.put("triggers", triggersData.toArray());
		bean.put("triggersSize", new Integer(triggersData.size()));
		// These three arrays run parallel to "triggers": index 0 of each describes the first
		// trigger.
		bean.put("triggerInstanceIds", getPropertyArray(triggersData, "instanceId"));
		bean.put("triggerGroups", getPropertyArray(triggersData, "group"));
		bean.put("triggerNextFireTimestamps", getPropertyArray(triggersData, "nextFireTimestamp"));
		return bean;
	}
}
