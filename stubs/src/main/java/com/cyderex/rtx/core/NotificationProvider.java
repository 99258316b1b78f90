// Stand-in for the platform class com.cyderex.rtx.core.NotificationProvider.
package com.cyderex.rtx.core;

import java.util.Map;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

/**
 * A push notification provider of the model: a ServiceDataProvider of type NotificationProvider
 * with the attributes platform (iOS or Android), certificateFilePath, sandbox,
 * certificatePassPhrase (iOS) and apiKey (Android).
 */
public class NotificationProvider {

	private final Map<String, String> settings;

	private NotificationProvider(Map<String, String> settings) {
		this.settings = settings;
	}

	public static NotificationProvider createNew(String providerId, Service owner) throws RTXException {
		for (Map<String, String> info : owner.getManager().getModelService()
				.getServiceDataProviderInfosByType("NotificationProvider")) {
			if (providerId != null && providerId.equals(info.get("id"))) {
				return new NotificationProvider(info);
			}
		}
		throw new RTXException("No notification provider with id '" + providerId + "'");
	}

	public String getPlatform() {
		return settings.get("platform");
	}

	public String getCertificateFilePath() {
		return settings.get("certificateFilePath");
	}

	public boolean isSandbox() {
		return "true".equalsIgnoreCase(settings.get("sandbox"));
	}

	public String getCertificatePassPhrase() {
		return settings.get("certificatePassPhrase");
	}

	public String getApiKey() {
		return settings.get("apiKey");
	}
}
