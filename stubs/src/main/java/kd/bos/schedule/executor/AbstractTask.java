// Stand-in for the host platform's AbstractTask: a scheduled job run with the request context and its parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
	public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
