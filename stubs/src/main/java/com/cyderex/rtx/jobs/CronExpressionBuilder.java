// Stand-in for the platform class com.cyderex.rtx.jobs.CronExpressionBuilder.
package com.cyderex.rtx.jobs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;

/**
 * Turns a schedule policy into a Quartz cron expression. The policy is a cron expression whose fields may
 * hold "${name}" placeholders; each one is answered by getParameterValue(name). A missing parameter or a
 * result that is not a valid cron expression gives null.
 */
public abstract class CronExpressionBuilder {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	protected abstract String getSchedulePolicy();

	protected abstract String getParameterValue(String parameter);

	public String getCronExpression() {
		String policy = getSchedulePolicy();
		if (StringUtils.isBlank(policy)) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(policy);
		StringBuffer cron = new StringBuffer();
		while (m.find()) {
			String value = getParameterValue(m.group(1).trim());
			if (StringUtils.isBlank(value)) {
				return null;
			}
			m.appendReplacement(cron, Matcher.quoteReplacement(value.trim()));
		}
		m.appendTail(cron);
		String expression = StringUtils.normalizeSpace(cron.toString());
		return CronExpression.isValidExpression(expression) ? expression : null;
	}
}
