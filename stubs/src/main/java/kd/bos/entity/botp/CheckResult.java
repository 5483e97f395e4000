// Stand-in for the host platform's CheckResult: the messages of a metadata check; it passes when none is an error.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
	private final List<CheckMessage> messages = new ArrayList<>();

	public void addErrorMessage(CheckPoint checkPoint, String message) {
		messages.add(new CheckMessage(checkPoint, CheckMessageType.Error, message));
	}

	public List<CheckMessage> getMessages() {
		return messages;
	}

	public boolean isPass() {
		return messages.stream().noneMatch(m -> m.getMsgType() == CheckMessageType.Error);
	}
}
