// Stand-in for the host platform's CheckMessageType: the level of a metadata check message.
package kd.bos.entity.botp;

public enum CheckMessageType {
	Warn, Error
}
