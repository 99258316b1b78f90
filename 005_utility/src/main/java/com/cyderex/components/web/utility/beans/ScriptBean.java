package com.cyderex.components.web.utility.beans;

import com.cyderex.rtx.beans.DefaultOperationBean;

/**
 * The result of a script run: the property "result" holds the script's outputs map (read as
 * "result.&lt;output&gt;") or its return value. The recompute flag asks for a new run within the
 * same request.
 */
public class ScriptBean extends DefaultOperationBean {

	private static final long serialVersionUID = 1L;

	private boolean recomputeBean;

	public void setResult(Object result) {
		put("result", result);
	}

	public boolean recomputeBean() {
		return recomputeBean;
	}

	public void setRecomputeBean(boolean recomputeBean) {
		this.recomputeBean = recomputeBean;
	}
}
