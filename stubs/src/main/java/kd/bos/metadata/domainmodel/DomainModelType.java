// Stand-in for the host platform's DomainModelType: a metadata model type (root class, design row types, DAO plug-in), registered by kdmeta/domainmodels/*.txt files.
package kd.bos.metadata.domainmodel;

import java.util.HashMap;
import kd.bos.db.ClassPathFiles;
import java.util.Map;

public class DomainModelType {
	private static Map<String, DomainModelType> types;
	private final String name;
	private final String rootClass;
	private final String designMetaClass;
	private final String designMetaLClass;
	private final String daoPluginClass;

	private DomainModelType(String[] parts) {
		name = parts[0].trim();
		rootClass = parts[1].trim();
		designMetaClass = parts[2].trim();
		designMetaLClass = parts[3].trim();
		daoPluginClass = parts[4].trim();
	}

	/** Each line: modelType|rootClass|designClass|designLocaleClass|daoPluginClass ("-" for none). */
	private static synchronized Map<String, DomainModelType> types() {
		if (types == null) {
			Map<String, DomainModelType> loaded = new HashMap<>();
			for (String file : ClassPathFiles.list("kdmeta/domainmodels")) {
				for (String line : ClassPathFiles.read(file).split("\\R")) {
					if (!line.isBlank() && !line.startsWith("#")) {
						DomainModelType t = new DomainModelType(line.split("\\|"));
						loaded.put(t.name, t);
					}
				}
			}
			types = loaded;
		}
		return types;
	}

	public static DomainModelType getDomainModelType(String modelType) {
		DomainModelType t = types().get(modelType);
		if (t == null) {
			throw new IllegalArgumentException("unknown model type " + modelType);
		}
		return t;
	}

	public static DomainModelType getDomainModelType(String modelType, boolean includeExt) {
		return getDomainModelType(modelType);
	}

	/** The model type whose design row class is the given one. */
	public static DomainModelType findByDesignMeta(Class<?> designMetaClass) {
		for (DomainModelType t : types().values()) {
			if (designMetaClass.getName().equals(t.designMetaClass)) {
				return t;
			}
		}
		throw new IllegalArgumentException("no model type for " + designMetaClass.getName());
	}

	public String getName() {
		return name;
	}

	public Class<?> getRootClass() {
		return load(rootClass);
	}

	public Class<?> getDesignMetaClass() {
		return load(designMetaClass);
	}

	public Class<?> getDesignMetaLClass() {
		return load(designMetaLClass);
	}

	/** A new instance of the model's DAO plug-in, or null when it has none. */
	public Object createDaoPlugin() {
		try {
			return "-".equals(daoPluginClass) ? null : load(daoPluginClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Class<?> load(String name) {
		try {
			return "-".equals(name) ? null : Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
