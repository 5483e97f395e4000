// Stand-in for the host platform's RuntimeMetaCollection: the runtime rows built from one metadata model.
package kd.bos.metadata;

import java.util.ArrayList;

public class RuntimeMetaCollection<T extends RuntimeMeta> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
}
