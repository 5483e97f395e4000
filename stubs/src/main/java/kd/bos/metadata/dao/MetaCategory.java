// Stand-in for the host platform's MetaCategory: which kind of metadata is meant.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Entity, Form
}
