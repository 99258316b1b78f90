package com.cyderex.components.web.utility;

import com.google.android.gcm.server.Endpoint;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;
import com.notnoop.apns.PayloadBuilder;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.NotificationProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The operation service that sends a push notification to a given set of
 * devices.
 */
public class SendNotificationService extends AbstractService implements
		OperationService {

	/**
	 * The constant identifying iOS-based platform.
	 */
	private static final String IOS = "iOS";

	/**
	 * The constant identifying Android-based platform.
	 */
	private static final String ANDROID = "Android";

	/**
	 * The notification name parameter attribute.
	 */
	private static final String NOTIFICATION_NAME_ATTR = "wr-name";

	/**
	 * The notification parameter prefix.
	 */
	private static final String PARAMETER_PREFIX = "wr-p-";

	/**
	 * The Android push API <code>delay_while_idle</code> parameter.
	 */
	private static final String ANDROID_DELAY_WHILE_IDLE = "delay_while_idle";

	/**
	 * The Android push API <code>collapse_key</code> parameter.
	 */
	private static final String ANDROID_COLLAPSE_KEY = "collapse_key";

	/**
	 * The Android push API <code>time_to_live</code> parameter.
	 */
	private static final String ANDROID_TIME_TO_LIVE = "time_to_live";

	/**
	 * The APNS API maximum payload size.
	 */
	private static final int APNS_MAXIMUM_PAYLOAD_SIZE = 256;

	/**
	 * The Android error code corresponding to an unregistered device.
	 */
	private static final String NOT_REGISTERED_ERROR = "NotRegistered";

	/**
	 * The Android reserved parameters.
	 */
	private static final Set<String> ANDROID_RESERVED_PARAMETERS = new HashSet<String>();

	static {
		ANDROID_RESERVED_PARAMETERS.add(ANDROID_DELAY_WHILE_IDLE);
		ANDROID_RESERVED_PARAMETERS.add(ANDROID_COLLAPSE_KEY);
		ANDROID_RESERVED_PARAMETERS.add(ANDROID_TIME_TO_LIVE);
	}

	/**
	 * The ids of the notification providers used to send push notifications.
	 */
	private final String[] notificationProviderIds;

	/**
	 * The additional parameters sent to destination devices.
	 */
	private final Map<String, String> parameters;

	/**
	 * The name of notification to be sent.
	 */
	private final String notificationName;

	/**
	 * Creates the service starting from its descriptor and context.
	 * 
	 * @param id
	 *            the service id
	 * @param rtx
	 *            the RTX manager
	 * @param descr
	 *            the service descriptor
	 * @throws RTXException
	 *             if an error occurs
	 */
	public SendNotificationService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		// The superclass constructor runs first, so the descriptor helpers below can report
		// problems against this service.
		super(id, rtx, descr);
		notificationName = DescriptorHelper.getChildValue(descr,
				"NotificationName", false, this);
		// The ids are split on whitespace. An empty value gives an empty array, which makes
		// execute use every configured notification provider.
		notificationProviderIds = StringUtils.split(DescriptorHelper
				.getChildValue(descr, "NotificationProviderIds", false, this));
		Map<String, String> tempParameters = new HashMap<String, String>();
		for (Element parameter : DescriptorHelper.getChildren(descr,
				"Parameter", false, this)) {
			// Parameter names are required but values are not. A repeated name keeps the last
			// value. A null value is a default that only a request value can replace.
			tempParameters.put(
					DescriptorHelper.getAttribute(parameter, "name", true, this),
					DescriptorHelper
							.getAttribute(parameter, "value", false, this));
		}
		// Made read-only because one instance serves every execution.
		parameters = Collections.unmodifiableMap(tempParameters);
	}

	/**
	 * @see OperationService#execute(NavigationContext)
	 */
	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		try {
			List<NotificationProvider> providers = new ArrayList<NotificationProvider>();
			// With explicit ids, only those providers are used, in the given order. Otherwise
			// every NotificationProvider in the model is used.
			if (notificationProviderIds.length > 0) {
				// Extract notification providers via notification provider ids
				for (String providerId : notificationProviderIds) {
					providers.add(NotificationProvider.createNew(providerId,
							this));
				}
			} else {
				// Extract all providers via providers id
				for (Map<String, String> providerProperties : getManager()
						.getModelService()
						.getServiceDataProviderInfosByType(
								"NotificationProvider")) {
					providers
							.add(NotificationProvider.createNew(
									providerProperties.get("id"),
									this));
				}
			}
			// Divide providers for platform
			Map<String, List<NotificationProvider>> providersByPlatform = new HashMap<String, List<NotificationProvider>>();
			providersByPlatform.put(IOS, new ArrayList<NotificationProvider>());
			providersByPlatform.put(ANDROID,
					new ArrayList<NotificationProvider>());
			// Providers whose platform is neither iOS nor Android are dropped without notice.
			for (NotificationProvider provider : providers) {
				if (IOS.equals(provider.getPlatform())) {
					providersByPlatform.get(IOS).add(provider);
				} else if (ANDROID.equals(provider.getPlatform())) {
					providersByPlatform.get(ANDROID).add(provider);
				}
			}
			Set<String> errors = new HashSet<String>();
			errors.addAll(pushMessages(providersByPlatform, context));
			// The RTXException built below is caught by the catch at the end of this method. So
			// collected push errors end up as an "error" result bean with that exception attached,
			// not as a thrown exception.
			if (errors.isEmpty()) {
				bean.setResultCode("success");
				return bean;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("One or more messages were not sent due to the following errors:\n");
				for (String error : errors) {
					sb.append("- ").append(error).append("\n");
				}
				throw new RTXException(sb.toString());
			}
		} catch (Exception e) {
			logError("Unable to push message", e);
			bean.setErrorMessage("Unable to push message");
			bean.setException(e);
			bean.setResultCode("error");
		}
		return bean;
	}

	/**
	 * Groups the requested devices by platform and pushes the notification
	 * through every provider of the matching platform.
	 */
	private Set<String> pushMessages(
			Map<String, List<NotificationProvider>> providersByPlatform,
			NavigationContext context) throws Exception {
		Set<String> errorMessages = new HashSet<String>();
		// Every request input is read under "<service id>.<name>".
		String title = BeanHelper.asString(context.get(getId() + ".title",
				Scope.REQUEST));
		String message = BeanHelper.asString(context.get(getId() + ".message",
				Scope.REQUEST));
		Map<String, Set<String>> deviceIdsByPlatform = new HashMap<String, Set<String>>();
		deviceIdsByPlatform.put(ANDROID, new HashSet<String>());
		deviceIdsByPlatform.put(IOS, new HashSet<String>());
		String[] notificationDeviceIds = BeanHelper
				.asStringArray(context.get(
						getId() + ".notificationDeviceIds", Scope.REQUEST));
		String[] platforms = BeanHelper.asStringArray(context.get(getId()
				+ ".platform", Scope.REQUEST));
		// The two arrays are parallel: platforms[i] is the platform of notificationDeviceIds[i].
		if (platforms.length != notificationDeviceIds.length) {
			throw new IllegalArgumentException(
					"The lenght of the notification device ids and the platforms arrays differ.");
		}
		for (int i = 0; i < notificationDeviceIds.length; i++) {
			// Null ids and unknown platforms are skipped. The sets drop duplicate ids within a
			// platform.
			if (notificationDeviceIds[i] != null) {
				if (getLog().isDebugEnabled()) {
					logDebug("Sending '" + title + "' notification to device: "
							+ notificationDeviceIds[i]);
				}
				if (IOS.equals(platforms[i])) {
					deviceIdsByPlatform.get(IOS).add(notificationDeviceIds[i]);
				} else if (ANDROID.equals(platforms[i])) {
					deviceIdsByPlatform.get(ANDROID)
							.add(notificationDeviceIds[i]);
				}
			}
		}
		if (!deviceIdsByPlatform.get(IOS).isEmpty()) {
			for (NotificationProvider iOSProvider : providersByPlatform
					.get(IOS)) {
				// Each provider is tried on its own, so one failing provider does not stop the
				// others. Because errorMessages is a set, repeated failures collapse into one
				// entry.
				try {
					// Every device of the platform is sent through every provider of that
					// platform. Each call gets its own copy of the ids.
					errorMessages.addAll(pushIOS(iOSProvider, title, message,
							new ArrayList<String>(deviceIdsByPlatform.get(IOS)),
							context));
				} catch (Throwable t) {
					getLog().error(
							"Unable to send one or more iOS push notifications", t);
					errorMessages
							.add("Unable to send one or more iOS push notifications");
				}
			}
		}
		if (!deviceIdsByPlatform.get(ANDROID).isEmpty()) {
			for (NotificationProvider androidProvider : providersByPlatform
					.get(ANDROID)) {
				try {
					errorMessages.addAll(pushAndroid(
							androidProvider,
							title,
							message,
							new ArrayList<String>(deviceIdsByPlatform
									.get(ANDROID)), context));
				} catch (Throwable t) {
					getLog().error(
							"Unable to send one or more Android push notifications",
							t);
					errorMessages
							.add("Unable to send one or more Android push notifications");
				}
			}
		}
		return errorMessages;
	}

	/**
	 * Pushes a list of notifications to the iOS platform.
	 * 
	 * @param provider
	 *            the notification provider
	 * @param title
	 *            the message title
	 * @param message
	 *            the message body
	 * @param notificationDeviceIds
	 *            the device identifiers
	 * @param context
	 *            the navigation context
	 * 
	 * @return the encountered errors
	 * 
	 * @throws RTXException
	 *             if an error occurs
	 */
	private Set<String> pushIOS(NotificationProvider provider, String title,
			String message, List<String> notificationDeviceIds,
			NavigationContext context) throws RTXException {
		ApnsService service = buildApnsService(provider);
		PayloadBuilder builder = APNS.newPayload().alertBody(message)
				.alertTitle(title);
		// Insert notification name and additional parameters
		builder.customField(NOTIFICATION_NAME_ATTR, notificationName);
		// A request value under "<service id>.<key>" overrides the descriptor default. Keys whose
		// value is null both ways are left out.
		for (String key : parameters.keySet()) {
			String parValue = BeanHelper.asString(context.get(
					getId() + '.' + key, Scope.REQUEST));
			// If there's no parameter value from request, grab the
			// default value
			if (parValue == null) {
				parValue = BeanHelper.asString(parameters.get(key));
			}
			// Push parameter if value is not null
			if (parValue != null) {
				builder.customField(PARAMETER_PREFIX + key, parValue);
			}
		}
		String payload = builder.build();
		// The limit counts bytes in the platform default charset. A payload of exactly 256 bytes
		// is rejected too.
		if (payload.getBytes().length >= APNS_MAXIMUM_PAYLOAD_SIZE) {
			throw new IllegalArgumentException(
					"Push notification payload size exceeded (max: "
							+ APNS_MAXIMUM_PAYLOAD_SIZE + " bytes)");
		}
		try {
			service.push(notificationDeviceIds, payload);
		} finally {
			service.stop();
		}
		// No per-device errors are gathered for iOS. Failures reach the caller only as exceptions.
		return new HashSet<String>();
	}

	/**
	 * Builds the APNS service using configured notification provider.
	 * 
	 * @param provider
	 *            the configured notification provider
	 * 
	 * @return the APNS service
	 * 
	 * @throws RTXException
	 *             if an error occurs
	 */
	private ApnsService buildApnsService(NotificationProvider provider)
			throws RTXException {
		ApnsServiceBuilder builder = APNS.newService();
		// A blank certificate path selects the sandbox certificate bundled as a class resource and
		// the sandbox destination.
		if (StringUtils.isBlank(provider.getCertificateFilePath())) {
			// No certificate set in notification provider, sending by means
			// of default app certificate
			builder.withSandboxDestination();
			InputStream input = null;
			try {
				input = getClass().getResourceAsStream(
						"CydeRexMobileDevAppAPNS.p12");
				builder.withCert(input, "<CERTIFICATE_PASSWORD>");
			} catch (Throwable t) {
				throw new RTXException(
						"The embedded sandbox APNS certificate seems to be expired or corrupted",
						t);
			} finally {
				// The stream is closed whether or not withCert succeeds.
				IOUtils.closeQuietly(input);
			}
		} else {
			// The certificate has been defined in the notification
			// provider
			if (provider.isSandbox()) {
				builder.withSandboxDestination();
			} else {
				builder.withProductionDestination();
			}
			// The configured certificate path is resolved against the runtime work directory.
			String certificateFilePath = getManager().getConfiguration()
					.getWorkDirectory()
					+ "/"
					+ provider.getCertificateFilePath();
			try {
				builder.withCert(certificateFilePath,
						provider.getCertificatePassPhrase());
			} catch (Throwable t) {
				throw new RTXException(
						"Unable to set the APNS certificate for iOS push notification, check wheter it is expired or corrupted",
						t);
			}
		}
		return builder.build();
	}

	/**
	 * Pushes a list of notifications to the Android platform.
	 * 
	 * @param provider
	 *            the notification provider
	 * @param title
	 *            the message title
	 * @param message
	 *            the message body
	 * @param notificationDeviceIds
	 *            the device identifiers
	 * @param context
	 *            the navigation context
	 * 
	 * @return the encountered errors
	 * 
	 * @throws Exception
	 *             if an error occurs
	 */
	private Set<String> pushAndroid(NotificationProvider provider,
			String title, String message, List<String> notificationDeviceIds,
			NavigationContext context) throws Exception {
		// Each provider supplies its own API key. Messages go to the FCM endpoint.
		Sender sender = new Sender(provider.getApiKey(), Endpoint.FCM);
		// The default time to live is 30 * 100 = 3000 seconds. A time_to_live parameter handled
		// below replaces it, because the later builder call wins.
		Message.Builder builder = new Message.Builder().addData("title", title)
				.addData("message", message).timeToLive(30 * 100);
		// Insert notification name and additional parameters
		builder.addData(NOTIFICATION_NAME_ATTR, notificationName);
		for (String key : parameters.keySet()) {
			String parValue = BeanHelper.asString(context.get(
					getId() + '.' + key, Scope.REQUEST));
			// If there's no parameter value from request, grab the
			// default value
			if (parValue == null) {
				parValue = BeanHelper.asString(parameters.get(key));
			}
			// Push parameter if value is not null
			if (parValue != null) {
				// Reserved keys configure the message itself and are never sent as prefixed data.
				if (!ANDROID_RESERVED_PARAMETERS.contains(key)) {
					builder.addData(PARAMETER_PREFIX + key, parValue);
				} else {
					addAndroidReservedParameter(builder, key, parValue);
				}
			}
		}
		Set<String> errors = new HashSet<String>();
		// Devices are sent in batches of 1000
		for (int i = 0; i * 1000 < notificationDeviceIds.size(); i++) {
			// The last argument allows one retry per batch.
			MulticastResult results = sender.send(builder.build(),
					notificationDeviceIds.subList(i * 1000,
							Math.min(i * 1000 + 1000,
									notificationDeviceIds.size())), 1);
			for (Result result : results.getResults()) {
				String errorCodeName = result.getErrorCodeName();
				// NotRegistered results are ignored. Any other error code is collected once by its
				// name.
				if (!StringUtils.isEmpty(errorCodeName)
						&& !NOT_REGISTERED_ERROR.equals(errorCodeName)) {
					errors.add(errorCodeName);
				}
			}
		}
		return errors;
	}

	/**
	 * Adds an Android reserved parameter to a push notification
	 * {@link Message.Builder}.
	 * 
	 * @param builder
	 *            the builder
	 * @param key
	 *            the parameter key
	 * @param value
	 *            the parameter value
	 */
	private void addAndroidReservedParameter(Message.Builder builder, String key,
			String value) {
		// Keys other than the three reserved ones are ignored.
		if (ANDROID_COLLAPSE_KEY.equals(key)) {
			builder.collapseKey(value);
			return;
		} else if (ANDROID_DELAY_WHILE_IDLE.equals(key)) {
			// Only the exact string "true" turns the flag on. Any other value, including "TRUE",
			// turns it off.
			builder.delayWhileIdle("true".equals(value));
			return;
		} else if (ANDROID_TIME_TO_LIVE.equals(key)) {
			// A value that is not an integer falls back to 100 * 100 = 10000 seconds.
			builder.timeToLive(NumberUtils.toInt(value, 100 * 100));
			return;
		}
	}

	/**
	 * Standalone manual send using the bundled certificate and fixed test values.
	 */
	public static void main(String[] args) throws Throwable {
		final ApnsServiceBuilder apnsBuilder = APNS.newService();
		apnsBuilder.withProductionDestination();
		InputStream input = null;
		try {
			input = SendNotificationService.class
					.getResourceAsStream("CydeRexMobileDevAppAPNS.p12");
			apnsBuilder.withCert(input, "<CERTIFICATE_PASSWORD>");
		} finally {
			IOUtils.closeQuietly(input);
		}
		// This later call replaces the production destination set above, so the message goes to
		// the sandbox.
		apnsBuilder.withSandboxDestination();
		final ApnsService apnsService = apnsBuilder.build();
		final PayloadBuilder payloadBuilder = APNS.newPayload()
				.alertBody("aaa").alertTitle("bbb");
		payloadBuilder.customField(NOTIFICATION_NAME_ATTR, "notificationEvent");
		String payload = payloadBuilder.build();
		apnsService.push("NOTIFICATION_ID......", payload);
	}
}
