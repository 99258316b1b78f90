// Stand-in for the platform class com.cyderex.rtx.blob.VolatileResources.
package com.cyderex.rtx.blob;

import com.cyderex.data.blob.VolatileResource;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Keeps the temporary resources of a session (listed in session key VOLATILE_RESOURCES); files go at JVM exit. */
public final class VolatileResources {
	public static final String KEY = "com.cyderex.rtx.VOLATILE_RESOURCES";

	private VolatileResources() {
	}

	public static VolatileResource register(NavigationContext context, File file) {
		return register(context, new VolatileResource(file));
	}

	@SuppressWarnings("unchecked")
	public static VolatileResource register(NavigationContext context, VolatileResource resource) {
		resource.getFile().deleteOnExit();
		List<VolatileResource> list = (List<VolatileResource>) context.get(KEY, Scope.SESSION);
		if (list == null) {
			list = new ArrayList<VolatileResource>();
			context.set(KEY, list, Scope.SESSION);
		}
		list.add(resource);
		return resource;
	}
}
