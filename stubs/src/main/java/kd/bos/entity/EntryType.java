// Stand-in for the host platform's EntryType: the type of an entry's rows, stored in its own table.
package kd.bos.entity;

public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
	}
}
