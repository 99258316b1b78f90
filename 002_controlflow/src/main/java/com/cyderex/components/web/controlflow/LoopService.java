package com.cyderex.components.web.controlflow;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.LoopSupport;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * This operation implements a loop over an array or a fixed number of
 * iterations. It has the following parameters:
 * <ul>
 * <li><code>IterationSize</code>: If greater than zero, limits the number of
 * iterations that the loop will execute.</li>
 * <li><code>id.breakLoop</code> [OPTIONAL]: If this value is true, the
 * iterations stop and the link <code>success.break</code> is triggered, if
 * present.</li>
 * <li><code>id.array</code>: the array of input objects on which the
 * loop is performed.</li>
 * <li><code>id.iterationCount</code>: the number of iterations used when the
 * array gives none.</li>
 * </ul>
 * The following outgoing links are supported:
 * <ul>
 * <li><code>success.end</code>: Triggered at the end of the loop.</li>
 * <li><code>success.break</code>: Triggered in case the value of the request
 * parameter <code>breakLoop</code> is true</li>
 * <li><code>success.next</code>: Triggered before each loop iteration
 * processing</li>
 * </ul>
 * This operation uses internally a parameter <code>currentIndex</code> as
 * introduced in the request context.
 */
public class LoopService extends AbstractService implements OperationService {

	/**
	 * IterationSize. A value of 0, or one missing or unparseable (toInt gives 0), means no cap.
	 */
	private final int maxSize;

	private final List<String> secondaryArrayIds;

	public LoopService(String id, RTXManager manager, Element descr) throws RTXException {
		super(id, manager, descr);
		this.maxSize = NumberUtils.toInt(descr.valueOf("IterationSize"));

		List<String> tempSecondaryArrayIds = new ArrayList<String>();
		for (Element secondaryArray : DescriptorHelper.getChildren(descr,
				"SecondaryArray", false, this)) {
			tempSecondaryArrayIds.add(secondaryArray.attributeValue("id"));
		}
		secondaryArrayIds = Collections.unmodifiableList(tempSecondaryArrayIds);
	}

	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		boolean breakLoop = context.getBoolean(getId() + ".breakLoop",
				Scope.REQUEST);
		Object[] objs = getArray(context, getId() + ".array");
		// A missing index yields -1, so the first call works on index 0.
		int loopIndex = NumberUtils.toInt(context.getString(getId() + ".currentIndex",
				Scope.REQUEST), -1);
		int length = objs.length;
		if (this.maxSize > 0) {
			length = Math.min(this.maxSize, length);
		}
		
		// iterationCount is used only when the capped array gives no iterations, and IterationSize
		// does not cap it. For example, an empty array with "3" gives indices 0, 1, 2.
		if (length <= 0){
			length = NumberUtils.toInt(context.getString(getId() + ".iterationCount",
					Scope.REQUEST), 0);
		}

		String resultCode;
		Object current = null;
		loopIndex++;

		// With an array of 5 and IterationSize 3, calls return success.next for 0, 1, 2, then
		// success.end on the fourth call.
		if (length > 0 && loopIndex < length && !breakLoop) {
			LoopSupport.get(context).startLoop(getId(), context);
			// Count-only loops produce no "next" value.
			if (!ArrayUtils.isEmpty(objs)) {
				bean.put("next", normalize(objs[loopIndex]));
			}
			
			for (String secondaryArrayId : secondaryArrayIds) {
				Object[] secObjs = getArray(context, secondaryArrayId);
				// A secondary array shorter than the main one just omits its entry from then on.
				if (loopIndex < secObjs.length) {
					bean.put(secondaryArrayId, normalize(secObjs[loopIndex]));
				}
			}
			current = new Integer(loopIndex);
			context.set(getId() + ".currentIndex", current, Scope.REQUEST);
			resultCode = "success.next";
			bean.put("index", current);
		} else {
			resultCode = "success.end";
			if (breakLoop) {
				bean.put("loopBroken", Boolean.TRUE);
				String breakCode = "success.break";
				OperationDecoratorService decorator = getAdapter(OperationDecoratorService.class);
				// Without a success.break link, a break ends through success.end, still flagged
				// loopBroken.
				if (decorator.getPrimaryOutgoingLink(breakCode) != null) {
					resultCode = breakCode;
				}
			}
			LoopSupport.get(context).endLoop(getId());
			// Removing the index makes the next execution start a new loop at 0.
			context.remove(getId() + ".currentIndex");
			bean.put("index", new Integer(loopIndex));
		}
		bean.setResultCode(resultCode);

		return bean;
	}

	/**
	 * A null element is replaced by ObjectUtils.NULL, so the bean entry is still present.
	 */
	private Object normalize(Object object) {
		if (object != null){
			return object;
		} else {
			return ObjectUtils.NULL;
		}
	}

	private Object[] getArray(NavigationContext context,
			String target) {
		Object input = context.get(target, Scope.REQUEST);
		if (input instanceof Object[]) {
			return (Object[]) input;
		}
		return BeanHelper.asObjectArray(input);
	}

}
