// Part of the stand-in for the ERP platform (stubs/), used by its classes; not a class of the platform.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDictionary;

import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The DynamicVO that EntityFacade hands out, a map of column
 * values. An entity's columns come from its table; other names are transient properties, kept but
 * never written, and accepted only after setAceptTransientProperties(true). An update writes the
 * columns set since the record was read or last written, not the ones only read.
 */
public class DynamicVOImpl implements DynamicVO {

	private final EntityDictionary.Entity entity;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, DynamicVO> references = new HashMap<>();
	/** The names set by setProperty or setPrimaryKey since the record was read or last written. */
	private final Set<String> changed = new HashSet<>();
	private boolean transientAccepted;
	/** The key the record had when read from the database; updates address the row by it. */
	private Object[] storedKey;

	public DynamicVOImpl(EntityDictionary.Entity entity) {
		this.entity = entity;
	}

	public EntityDictionary.Entity getEntity() {
		return entity;
	}

	public Map<String, Object> values() {
		return values;
	}

	public Set<String> changed() {
		return changed;
	}

	public Object[] getStoredKey() {
		return storedKey;
	}

	public void setStoredKey(Object[] storedKey) {
		this.storedKey = storedKey;
	}

	/** This value object as its callers see it: through the dictionary's VO interface when it names one. */
	public DynamicVO exposed() {
		Class<?> type = entity == null ? null : entity.getVoType();
		return type == null ? this : (DynamicVO) wrapInterface(type);
	}

	/** The DynamicVOImpl behind a value object, whether wrapped in an interface or not. */
	public static DynamicVOImpl unwrap(Object vo) {
		if (vo instanceof Proxy && Proxy.getInvocationHandler(vo) instanceof Handler) {
			return ((Handler) Proxy.getInvocationHandler(vo)).target;
		}
		return (DynamicVOImpl) vo;
	}

	@Override
	public Object getProperty(String name) {
		int dot = name.indexOf('.');
		if (dot > 0) {
			DynamicVO ref = asDymamicVO(name.substring(0, dot));
			return ref == null ? null : ref.getProperty(name.substring(dot + 1));
		}
		return values.get(name.toUpperCase());
	}

	@Override
	public void setProperty(String name, Object value) {
		String key = name.toUpperCase();
		if (!transientAccepted && entity != null && !values.containsKey(key) && !entity.hasColumn(key)) {
			throw new IllegalArgumentException("Propriedade '" + name + "' não existe na entidade " + entity.getFullName());
		}
		values.put(key, value);
		changed.add(key);
		references.clear();
	}

	@Override
	public boolean containsProperty(String name) {
		String key = name.toUpperCase();
		return values.containsKey(key) || entity != null && entity.hasColumn(key);
	}

	@Override
	public void setAceptTransientProperties(boolean accept) {
		transientAccepted = accept;
	}

	@Override
	public void setPrimaryKey(Object key) {
		Object[] parts = key instanceof Object[] ? (Object[]) key : new Object[] { key };
		int i = 0;
		for (String column : entity.getKeys()) {
			values.put(column, key == null ? null : parts[i++]);
			changed.add(column);
		}
	}

	@Override
	public String asString(String name) {
		return (String) convert(getProperty(name), String.class);
	}

	@Override
	public BigDecimal asBigDecimal(String name) {
		return (BigDecimal) convert(getProperty(name), BigDecimal.class);
	}

	@Override
	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? BigDecimal.ZERO : value;
	}

	@Override
	public int asInt(String name) {
		return (Integer) convert(getProperty(name), int.class);
	}

	@Override
	public double asDouble(String name) {
		return (Double) convert(getProperty(name), double.class);
	}

	@Override
	public Timestamp asTimestamp(String name) {
		return (Timestamp) convert(getProperty(name), Timestamp.class);
	}

	@Override
	public char[] asClob(String name) {
		return (char[]) convert(getProperty(name), char[].class);
	}

	@Override
	public DynamicVO asDymamicVO(String reference) {
		int dot = reference.indexOf('.');
		if (dot > 0) {
			DynamicVO first = asDymamicVO(reference.substring(0, dot));
			return first == null ? null : first.asDymamicVO(reference.substring(dot + 1));
		}
		if (!references.containsKey(reference)) {
			references.put(reference, entity.follow(reference, this));
		}
		return references.get(reference);
	}

	@Override
	public void clearReferences() {
		references.clear();
	}

	@Override
	public DynamicVO buildClone() {
		DynamicVOImpl clone = new DynamicVOImpl(entity);
		clone.values.putAll(values);
		clone.changed.addAll(changed);
		clone.transientAccepted = transientAccepted;
		clone.storedKey = storedKey;
		return clone.exposed();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T wrapInterface(Class<T> type) {
		Class<?>[] types = DynamicVO.class.isAssignableFrom(type) ? new Class<?>[] { type } : new Class<?>[] { type, DynamicVO.class };
		return (T) Proxy.newProxyInstance(type.getClassLoader(), types, new Handler(this));
	}

	@Override
	public String toString() {
		return (entity == null ? "DynamicVO" : entity.getFullName()) + values;
	}

	/** Converts a stored value to the type a getter returns; null reads as zero for primitives. */
	public static Object convert(Object value, Class<?> type) {
		if (value instanceof Clob) {
			try (Reader reader = ((Clob) value).getCharacterStream()) {
				StringBuilder text = new StringBuilder();
				for (int c; (c = reader.read()) >= 0;) {
					text.append((char) c);
				}
				value = text.toString();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		if (value instanceof char[]) {
			value = new String((char[]) value);
		}
		if (type == int.class || type == Integer.class) {
			return value == null ? (type == int.class ? 0 : null) : toBigDecimal(value).intValue();
		}
		if (type == long.class || type == Long.class) {
			return value == null ? (type == long.class ? 0L : null) : toBigDecimal(value).longValue();
		}
		if (type == double.class || type == Double.class) {
			return value == null ? (type == double.class ? 0d : null) : toBigDecimal(value).doubleValue();
		}
		if (value == null) {
			return null;
		}
		if (type == BigDecimal.class) {
			return toBigDecimal(value);
		}
		if (type == String.class) {
			return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		}
		if (type == char[].class) {
			return value.toString().toCharArray();
		}
		if (type == Timestamp.class || type == java.util.Date.class) {
			return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : Timestamp.valueOf(value.toString());
		}
		if (type == boolean.class || type == Boolean.class) {
			return value instanceof Boolean ? value : "S".equals(value);
		}
		return value;
	}

	private static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		return new BigDecimal(value.toString().trim());
	}

	/** Maps getX()/setX(v) of a VO interface to the property X; DynamicVO's own methods pass through. */
	private static final class Handler implements InvocationHandler {

		private final DynamicVOImpl target;

		Handler(DynamicVOImpl target) {
			this.target = target;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(target, args);
			}
			try {
				return DynamicVO.class.getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
			} catch (NoSuchMethodException notDynamicVO) {
				// a getter or setter of the VO interface
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			String name = method.getName();
			if (name.startsWith("set") && args != null && args.length == 1) {
				target.setProperty(name.substring(3), args[0]);
				return null;
			}
			if (name.startsWith("get") && args == null) {
				Class<?> type = method.getReturnType();
				if (type.isInterface() && DynamicVO.class.isAssignableFrom(type)) {
					DynamicVO ref = target.asDymamicVO(name.substring(3));
					return ref == null || type.isInstance(ref) ? ref : ref.wrapInterface(type);
				}
				return convert(target.getProperty(name.substring(3)), type);
			}
			throw new UnsupportedOperationException(method.toString());
		}
	}
}
