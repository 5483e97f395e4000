// Stand-in for the host platform's TraceSpan: a traced section; closing it ends the span.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
	@Override
	public void close() {
	}
}
