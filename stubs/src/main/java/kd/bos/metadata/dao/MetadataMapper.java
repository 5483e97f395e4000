// Stand-in for the host platform's MetadataMapper: the shared core that turns attribute-annotated metadata objects into maps (full, diff, XML, JSON) and back, and finds their locale strings.
package kd.bos.metadata.dao;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.domainmodel.DomainModelBinder;

/**
 * Only getters carrying a property attribute are walked. A class with no such getter at all (a plain bean
 * such as a condition or formula) is mapped whole by Jackson instead.
 */
public final class MetadataMapper {
	public static final int SIMPLE = 0, COMPLEX = 1, COLLECTION = 2;
	private static final ObjectMapper JSON = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true)
			.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
	private static final Map<Class<?>, List<Prop>> PROPS = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Set<String>> DEFAULTS = new ConcurrentHashMap<>();

	private MetadataMapper() {
	}

	/** One annotated property: its name, getter, one-argument setter (may be null) and kind. */
	public static final class Prop {
		public final String name;
		public final Method getter;
		public final Method setter;
		public final int kind;
		public final Class<?> itemType;
		public final boolean primaryKey;

		Prop(String name, Method getter, Method setter, int kind, Class<?> itemType, boolean primaryKey) {
			this.name = name;
			this.getter = getter;
			this.setter = setter;
			this.kind = kind;
			this.itemType = itemType;
			this.primaryKey = primaryKey;
		}

		public Class<?> type() {
			return getter.getReturnType();
		}

		public boolean isLocale() {
			return kind == SIMPLE && ILocaleValue.class.isAssignableFrom(type());
		}

		public Object get(Object owner) {
			return invoke(getter, owner);
		}

		public void set(Object owner, Object value) {
			if (setter != null && !(value == null && setter.getParameterTypes()[0].isPrimitive())) {
				invoke(setter, owner, value);
			}
		}
	}

	// ---------------------------------------------------------------- properties

	/** Annotated getters, base class first; an overriding getter replaces (or, unannotated, drops) the base one. */
	public static List<Prop> props(Class<?> type) {
		return PROPS.computeIfAbsent(type, MetadataMapper::scan);
	}

	public static Prop prop(Class<?> type, String name) {
		for (Prop p : props(type)) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	private static List<Prop> scan(Class<?> type) {
		List<Class<?>> chain = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		Map<String, Prop> byMethod = new LinkedHashMap<>();
		for (Class<?> c : chain) {
			Method[] ms = c.getDeclaredMethods();
			Arrays.sort(ms, Comparator.comparing(Method::getName));
			for (Method m : ms) {
				String n = m.getName();
				int pre = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
				if (pre == 0 || n.length() == pre || m.getParameterCount() != 0 || m.isBridge() || m.isSynthetic()
						|| Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers())
						|| m.getReturnType() == void.class) {
					continue;
				}
				byMethod.remove(n);
				Prop p = toProp(type, m, n.substring(pre));
				if (p != null) {
					byMethod.put(n, p);
				}
			}
		}
		Set<String> names = new LinkedHashSet<>();
		List<Prop> out = new ArrayList<>();
		for (Prop p : byMethod.values()) {
			if (names.add(p.name)) {
				out.add(p);
			}
		}
		return out;
	}

	private static Prop toProp(Class<?> type, Method m, String base) {
		SimplePropertyAttribute s = m.getAnnotation(SimplePropertyAttribute.class);
		ComplexPropertyAttribute x = m.getAnnotation(ComplexPropertyAttribute.class);
		CollectionPropertyAttribute l = m.getAnnotation(CollectionPropertyAttribute.class);
		String name;
		int kind;
		Class<?> item = null;
		if (l != null) {
			name = l.name();
			kind = COLLECTION;
			item = l.collectionItemPropertyType();
			Type g = m.getGenericReturnType();
			if (item == Object.class && g instanceof ParameterizedType
					&& ((ParameterizedType) g).getActualTypeArguments()[0] instanceof Class) {
				item = (Class<?>) ((ParameterizedType) g).getActualTypeArguments()[0];
			}
		} else if (x != null) {
			name = x.name();
			kind = COMPLEX;
		} else if (s != null) {
			name = s.name();
			kind = SIMPLE;
		} else {
			return null;
		}
		Method setter = null;
		for (Method c : type.getMethods()) {
			if (c.getName().equals("set" + base) && c.getParameterCount() == 1 && !c.isBridge()
					&& (setter == null || c.getParameterTypes()[0] == m.getReturnType())) {
				setter = c;
			}
		}
		trySetAccessible(m);
		if (setter != null) {
			trySetAccessible(setter);
		}
		return new Prop(name == null || name.isBlank() ? base : name, m, setter, kind, item,
				s != null && s.isPrimaryKey());
	}

	// ---------------------------------------------------------------- object -> map

	/**
	 * The full map of a metadata object: simple properties first, then complex and collection ones. Nulls are
	 * left out, except where a new instance would hold a non-null value.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(Object bean) {
		List<Prop> ps = props(bean.getClass());
		if (ps.isEmpty()) {
			return JSON.convertValue(bean, LinkedHashMap.class);
		}
		Map<String, Object> map = new LinkedHashMap<>();
		Map<String, Object> later = new LinkedHashMap<>();
		for (Prop p : ps) {
			Object v = p.get(bean);
			if (v == null && !nonNullDefaults(bean.getClass()).contains(p.name)) {
				continue;
			}
			if (v == null) {
				(p.kind == SIMPLE ? map : later).put(p.name, null);
			} else if (p.kind == SIMPLE) {
				map.put(p.name, plain(v));
			} else if (p.kind == COMPLEX) {
				later.put(p.name, plain(v));
			} else {
				List<Object> list = new ArrayList<>();
				for (Object item : items(v)) {
					list.add(plain(item));
				}
				later.put(p.name, list);
			}
		}
		map.putAll(later);
		return map;
	}

	/** Properties a new instance has non-null; a null there is written as an explicit null so it round-trips. */
	private static Set<String> nonNullDefaults(Class<?> type) {
		return DEFAULTS.computeIfAbsent(type, t -> {
			Set<String> names = new LinkedHashSet<>();
			try {
				Object fresh = newInstance(t);
				for (Prop p : props(t)) {
					if (p.get(fresh) != null) {
						names.add(p.name);
					}
				}
			} catch (RuntimeException e) {
				// no usable no-arg constructor: nulls are simply left out
			}
			return names;
		});
	}

	/** A value as it sits in a map: scalars, strings, maps (locale id -> text) and lists, beans as nested maps. */
	private static Object plain(Object v) {
		if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Long) {
			return v;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof BigInteger || v instanceof Character) {
			return v.toString();
		}
		if (v instanceof Number) {
			return v;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		if (v instanceof Map) {
			Map<String, Object> m = v instanceof LinkedHashMap || v instanceof SortedMap ? new LinkedHashMap<>()
					: new TreeMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				m.put(String.valueOf(e.getKey()), plain(e.getValue()));
			}
			return m;
		}
		if (v instanceof Collection || v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (Object item : items(v)) {
				list.add(plain(item));
			}
			return list;
		}
		return toMap(v);
	}

	private static Collection<?> items(Object v) {
		if (v instanceof Collection) {
			return (Collection<?>) v;
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		return List.of();
	}

	// ---------------------------------------------------------------- map -> object

	/** A new object of the type from its map; complex and collection properties are set before simple ones. */
	public static Object fromMap(Map<?, ?> map, Class<?> type) {
		List<Prop> ps = props(type);
		if (ps.isEmpty()) {
			return JSON.convertValue(map, type);
		}
		Object obj = newInstance(type);
		for (int pass = 0; pass < 2; pass++) {
			for (Prop p : ps) {
				if (map.containsKey(p.name) && (p.kind == SIMPLE) == (pass == 1)) {
					assign(obj, p, map.get(p.name));
				}
			}
		}
		return obj;
	}

	private static void assign(Object obj, Prop p, Object v) {
		try {
			if (p.kind == SIMPLE) {
				p.set(obj, convert(v, p.setter == null ? p.type() : p.setter.getParameterTypes()[0]));
			} else if (p.kind == COMPLEX) {
				p.set(obj, convert(v, p.setter != null && Modifier.isAbstract(p.type().getModifiers())
						? p.setter.getParameterTypes()[0] : p.type()));
			} else {
				setCollection(obj, p, v);
			}
		} catch (RuntimeException e) {
			throw new IllegalStateException("cannot set " + obj.getClass().getSimpleName() + "." + p.name + ": " + e, e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setCollection(Object obj, Prop p, Object v) {
		List<Object> list = null;
		if (v instanceof Collection) {
			list = new ArrayList<>();
			for (Object item : (Collection<?>) v) {
				list.add(convert(item, p.itemType));
			}
		} else if (v != null) {
			list = new ArrayList<>();
		}
		Object current = p.get(obj);
		if (current instanceof Collection) {
			try {
				((Collection) current).clear();
				if (list != null) {
					((Collection) current).addAll(list);
				}
				return;
			} catch (UnsupportedOperationException e) {
				// an unmodifiable list: fall back to the setter
			}
		}
		if (p.setter != null) {
			p.set(obj, list == null ? null : convert(list, p.setter.getParameterTypes()[0]));
		}
	}

	/** Converts a map value (possibly text from XML or a JSON number) to the given type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convert(Object v, Class<?> t) {
		if (v == null || t == Object.class) {
			return v;
		}
		Class<?> w = wrap(t);
		if (w.isInstance(v) && !(v instanceof Map) && !(v instanceof Collection)) {
			return v;
		}
		String s = v instanceof String ? ((String) v).trim() : null;
		boolean blank = s != null && s.isEmpty();
		if (w == String.class) {
			return v.toString();
		}
		if (ILocaleValue.class.isAssignableFrom(w) && w.isAssignableFrom(LocaleString.class)) {
			LocaleString ls = new LocaleString();
			if (v instanceof Map) {
				((Map<?, ?>) v).forEach((k, x) -> ls.put(String.valueOf(k), x == null ? null : x.toString()));
				return ls;
			}
			return blank ? ls : new LocaleString(v.toString());
		}
		if (Number.class.isAssignableFrom(w) || w == Boolean.class || w == Character.class || w == Date.class) {
			if (blank) {
				return null;
			}
			String text = v.toString().trim();
			if (w == Integer.class) {
				return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(text);
			} else if (w == Long.class) {
				return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(text);
			} else if (w == Short.class) {
				return v instanceof Number ? ((Number) v).shortValue() : Short.valueOf(text);
			} else if (w == Byte.class) {
				return v instanceof Number ? ((Number) v).byteValue() : Byte.valueOf(text);
			} else if (w == Double.class) {
				return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(text);
			} else if (w == Float.class) {
				return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(text);
			} else if (w == BigDecimal.class) {
				return new BigDecimal(text);
			} else if (w == BigInteger.class) {
				return new BigInteger(text);
			} else if (w == Boolean.class) {
				return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(text) || "1".equals(text);
			} else if (w == Character.class) {
				return text.charAt(0);
			} else if (w == Date.class) {
				return new Date(v instanceof Number ? ((Number) v).longValue() : Long.parseLong(text));
			}
		}
		if (w.isEnum()) {
			if (blank) {
				return null;
			}
			return v instanceof Number ? w.getEnumConstants()[((Number) v).intValue()] : Enum.valueOf((Class) w, v.toString().trim());
		}
		if (Map.class.isAssignableFrom(w)) {
			Map m = w.isInterface() || Modifier.isAbstract(w.getModifiers()) ? new LinkedHashMap<>()
					: (Map) newInstance(w);
			if (v instanceof Map) {
				m.putAll((Map) v);
			}
			return m;
		}
		if (Collection.class.isAssignableFrom(w)) {
			Collection c = w.isAssignableFrom(ArrayList.class) ? new ArrayList<>()
					: w.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<>() : (Collection) newInstance(w);
			if (v instanceof Collection) {
				c.addAll((Collection) v);
			}
			return c;
		}
		if (v instanceof Map) {
			return fromMap((Map<?, ?>) v, w);
		}
		if (blank) {
			return fromMap(Map.of(), w);
		}
		return v;
	}

	private static Class<?> wrap(Class<?> t) {
		if (!t.isPrimitive()) {
			return t;
		}
		return t == int.class ? Integer.class : t == long.class ? Long.class : t == boolean.class ? Boolean.class
				: t == double.class ? Double.class : t == float.class ? Float.class : t == short.class ? Short.class
						: t == byte.class ? Byte.class : t == char.class ? Character.class : Void.class;
	}

	// ---------------------------------------------------------------- diff, merge, locale filter

	/** The full map (base null) or the diff against the base, optionally cut down to locale values. */
	public static Map<String, Object> writeMap(Object meta, Object base, boolean onlyLocaleValue) {
		Map<String, Object> map = base == null ? toMap(meta) : diff(toMap(meta), toMap(base), meta.getClass());
		return onlyLocaleValue ? localeOnly(map, meta.getClass()) : map;
	}

	/** A new object from a map: with a base, the map is a diff deep-merged into the base's full map. */
	public static Object readMap(Map<String, Object> map, Object base, DomainModelBinder binder) {
		Map<String, Object> m = map == null ? Map.of() : map;
		if (base == null) {
			return fromMap(m, binder.getRootClass());
		}
		return fromMap(merge(toMap(base), m, base.getClass()), base.getClass());
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> diff(Map<String, Object> cur, Map<String, Object> base, Class<?> type) {
		Map<String, Object> d = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : cur.entrySet()) {
			Object c = e.getValue(), b = base.get(e.getKey());
			Prop p = prop(type, e.getKey());
			if (p != null && p.kind == COMPLEX && c instanceof Map && b instanceof Map) {
				Map<String, Object> sub = diff((Map<String, Object>) c, (Map<String, Object>) b, p.type());
				if (!sub.isEmpty()) {
					d.put(e.getKey(), sub);
				}
			} else if (!Objects.equals(c, b)) {
				d.put(e.getKey(), c);
			}
		}
		for (String k : base.keySet()) {
			if (!cur.containsKey(k)) {
				d.put(k, null);
			}
		}
		return d;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> diff, Class<?> type) {
		Map<String, Object> m = new LinkedHashMap<>(base);
		for (Map.Entry<String, Object> e : diff.entrySet()) {
			Object b = m.get(e.getKey()), d = e.getValue();
			Prop p = prop(type, e.getKey());
			if (p != null && p.kind == COMPLEX && b instanceof Map && d instanceof Map) {
				m.put(e.getKey(), merge((Map<String, Object>) b, (Map<String, Object>) d, p.type()));
			} else if (p != null && p.kind == COMPLEX && b instanceof Map && "".equals(d)) {
				continue; // an empty XML element: nothing changed below
			} else {
				m.put(e.getKey(), d);
			}
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> localeOnly(Map<String, Object> map, Class<?> type) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Prop p = prop(type, e.getKey());
			if (p != null && p.isLocale()) {
				m.put(e.getKey(), e.getValue());
			} else if (p != null && p.kind == COMPLEX && e.getValue() instanceof Map) {
				Map<String, Object> sub = localeOnly((Map<String, Object>) e.getValue(), p.type());
				if (!sub.isEmpty()) {
					m.put(e.getKey(), sub);
				}
			}
		}
		return m;
	}

	// ---------------------------------------------------------------- XML and JSON forms

	/** XML of a map: one element per key, lists as list="true" with Item children, explicit nulls as null="true". */
	public static String toXml(Map<String, Object> map, String rootName) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(rootName);
			doc.appendChild(root);
			writeXml(doc, root, map);
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException("cannot write metadata xml: " + e, e);
		}
	}

	private static void writeXml(Document doc, Element el, Object v) {
		if (v == null) {
			el.setAttribute("null", "true");
		} else if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				String key = String.valueOf(e.getKey());
				Element c;
				if (key.matches("[A-Za-z_][A-Za-z0-9_.-]*") && !key.toLowerCase().startsWith("xml")) {
					c = doc.createElement(key);
				} else {
					c = doc.createElement("Entry");
					c.setAttribute("key", key);
				}
				el.appendChild(c);
				writeXml(doc, c, e.getValue());
			}
		} else if (v instanceof Collection) {
			el.setAttribute("list", "true");
			for (Object item : (Collection<?>) v) {
				Element c = doc.createElement("Item");
				el.appendChild(c);
				writeXml(doc, c, item);
			}
		} else {
			el.setTextContent(String.valueOf(v));
		}
	}

	/** The map form of an XML text written by toXml; leaf values come back as strings. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> fromXml(String xml) {
		if (xml == null || xml.isBlank()) {
			return new LinkedHashMap<>();
		}
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Object v = readXml(doc.getDocumentElement());
			return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read metadata xml: " + e, e);
		}
	}

	private static Object readXml(Element el) {
		if ("true".equals(el.getAttribute("null"))) {
			return null;
		}
		List<Element> kids = new ArrayList<>();
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				kids.add((Element) n);
			}
		}
		if ("true".equals(el.getAttribute("list"))) {
			List<Object> list = new ArrayList<>();
			for (Element k : kids) {
				list.add(readXml(k));
			}
			return list;
		}
		if (kids.isEmpty()) {
			return el.getTextContent();
		}
		Map<String, Object> m = new LinkedHashMap<>();
		for (Element k : kids) {
			m.put(k.hasAttribute("key") ? k.getAttribute("key") : k.getTagName(), readXml(k));
		}
		return m;
	}

	public static String toJson(Object value) {
		try {
			return JSON.writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalStateException("cannot write metadata json: " + e, e);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> fromJson(String json) {
		if (json == null || json.isBlank()) {
			return new LinkedHashMap<>();
		}
		try {
			return JSON.readValue(json, LinkedHashMap.class);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read metadata json: " + e, e);
		}
	}

	// ---------------------------------------------------------------- locale strings

	/** Where a locale string property sits: its owner object and property. */
	public static final class LocaleSlot {
		public final Object owner;
		public final Prop prop;

		LocaleSlot(Object owner, Prop prop) {
			this.owner = owner;
			this.prop = prop;
		}

		public LocaleString get() {
			Object v = prop.get(owner);
			return v instanceof LocaleString ? (LocaleString) v : null;
		}

		/** The locale string, set to a new empty one first when the property is null. */
		public LocaleString getOrCreate() {
			LocaleString ls = get();
			if (ls == null && prop.setter != null) {
				prop.set(owner, ls = new LocaleString());
			}
			return ls;
		}
	}

	/**
	 * Every locale string property of the object by key: the property path joined with '.', a collection
	 * item as Name[primary key value] (Name[index] when the item has no primary key value).
	 */
	public static Map<String, LocaleSlot> localeSlots(Object meta) {
		Map<String, LocaleSlot> slots = new LinkedHashMap<>();
		if (meta != null) {
			collect(meta, "", slots);
		}
		return slots;
	}

	private static void collect(Object obj, String prefix, Map<String, LocaleSlot> slots) {
		for (Prop p : props(obj.getClass())) {
			if (p.isLocale()) {
				slots.put(prefix + p.name, new LocaleSlot(obj, p));
			} else if (p.kind == COMPLEX) {
				Object v = p.get(obj);
				if (v != null) {
					collect(v, prefix + p.name + ".", slots);
				}
			} else if (p.kind == COLLECTION) {
				int i = 0;
				for (Object item : items(p.get(obj))) {
					if (item != null && !props(item.getClass()).isEmpty()) {
						Object pk = null;
						for (Prop ip : props(item.getClass())) {
							if (ip.primaryKey) {
								pk = ip.get(item);
								break;
							}
						}
						collect(item, prefix + p.name + "[" + (pk == null ? String.valueOf(i) : pk) + "].", slots);
					}
					i++;
				}
			}
		}
	}

	// ---------------------------------------------------------------- reflection helpers

	private static Object newInstance(Class<?> type) {
		try {
			Constructor<?> c = type.getDeclaredConstructor();
			trySetAccessible(c);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + type.getName() + ": " + e, e);
		}
	}

	private static Object invoke(Method m, Object target, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void trySetAccessible(java.lang.reflect.AccessibleObject o) {
		try {
			o.setAccessible(true);
		} catch (RuntimeException e) {
			// keep default access
		}
	}
}
