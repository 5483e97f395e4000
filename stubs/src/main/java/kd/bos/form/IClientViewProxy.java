// Stand-in for the host platform's IClientViewProxy: actions queued for the client; the stand-in keeps them for reading.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
	void addAction(String action, Object param);

	void removeAction(String action);

	Map<String, Object> getActions();
}
