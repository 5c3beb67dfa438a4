// Part of the stand-in for the ERP platform (stubs/), used by its classes; not a class of the platform.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The entity dictionary read from the classpath resource
 * /erp/entities.properties (its format is described at the top of that file), and the rows of an
 * entity's table read and written over the thread's JDBC connection.
 */
public final class EntityDictionary {

	public static final String RESOURCE = "/erp/entities.properties";

	private static final Pattern THIS = Pattern.compile("\\bthis\\.", Pattern.CASE_INSENSITIVE);
	/** The database function nullValue(a, b) of the platform's SQL: COALESCE(a, b) here. */
	public static final Pattern NULL_VALUE = Pattern.compile("\\bnullValue\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static final Pattern REFERENCE = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
	private static volatile Map<String, Entity> entities;

	private EntityDictionary() {
	}

	public static Entity get(String name) {
		Entity entity = load().get(name);
		if (entity == null) {
			throw new IllegalArgumentException("Entidade '" + name + "' não está em " + RESOURCE);
		}
		return entity;
	}

	private static Map<String, Entity> load() {
		if (entities == null) {
			synchronized (EntityDictionary.class) {
				if (entities == null) {
					Properties lines = new Properties();
					try (InputStream in = EntityDictionary.class.getResourceAsStream(RESOURCE)) {
						if (in != null) {
							lines.load(in);
						}
					} catch (Exception e) {
						throw new IllegalStateException("Erro lendo " + RESOURCE, e);
					}
					Map<String, Entity> map = new LinkedHashMap<>();
					for (String name : lines.stringPropertyNames()) {
						map.put(name, new Entity(name, lines.getProperty(name)));
					}
					entities = map;
				}
			}
		}
		return entities;
	}

	/** Binds a value as JDBC takes it: null with setNull, char[] as text, any java.util.Date as a Timestamp. */
	public static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
		if (value == null) {
			ps.setNull(index, Types.NULL);
		} else if (value instanceof char[]) {
			ps.setString(index, new String((char[]) value));
		} else if (value instanceof Character) {
			ps.setString(index, value.toString());
		} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Timestamp)) {
			ps.setTimestamp(index, new java.sql.Timestamp(((java.util.Date) value).getTime()));
		} else {
			ps.setObject(index, value);
		}
	}

	/** A column value as value objects hold it: numbers as BigDecimal, dates as Timestamp, CLOBs as text. */
	public static Object read(ResultSet rs, int column) throws SQLException {
		Object value = rs.getObject(column);
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		}
		if (value instanceof java.sql.Clob) {
			return DynamicVOImpl.convert(value, String.class);
		}
		return value;
	}

	/** The finder forms: "this." names the entity's table, nullValue(a, b) is COALESCE(a, b). */
	static String translate(String expression, String alias) {
		String text = THIS.matcher(expression).replaceAll(alias + ".");
		return NULL_VALUE.matcher(text).replaceAll("COALESCE(");
	}

	/** One entity of the dictionary: its table, key columns, references, finder alias and VO interface. */
	public static final class Entity {

		private final String name;
		private final String table;
		private final List<String> keys;
		private final Map<String, String[]> references = new LinkedHashMap<>();
		private String alias = "this";
		private String voTypeName;
		private Class<?> voType;
		private final Map<String, Integer> columns = new ConcurrentHashMap<>();

		Entity(String name, String definition) {
			this.name = name;
			String[] parts = definition.split(";");
			this.table = parts[0].trim().toUpperCase();
			this.keys = parts.length > 1 ? Arrays.asList(parts[1].trim().toUpperCase().split("\\s*,\\s*")) : Collections.emptyList();
			for (int i = 2; i < parts.length; i++) {
				String[] pair = parts[i].split("=", 2);
				String key = pair[0].trim();
				String value = pair.length > 1 ? pair[1].trim() : "";
				if ("alias".equals(key)) {
					alias = value;
				} else if ("vo".equals(key)) {
					voTypeName = value;
				} else {
					java.util.regex.Matcher m = REFERENCE.matcher(value);
					if (!m.matches()) {
						throw new IllegalArgumentException("Referência inválida em " + name + ": " + parts[i]);
					}
					String[] target = (m.group(1) + "," + m.group(2).trim().toUpperCase()).split("\\s*,\\s*");
					references.put(key, target);
				}
			}
		}

		public String getFullName() {
			return name;
		}

		public List<String> getKeys() {
			return keys;
		}

		public Class<?> getVoType() {
			if (voType == null && voTypeName != null) {
				try {
					voType = Class.forName(voTypeName);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("VO de " + name + " não encontrado: " + voTypeName, e);
				}
			}
			return voType;
		}

		/** The table's columns and their JDBC types, read from the database once. */
		public Map<String, Integer> columns() {
			if (columns.isEmpty()) {
				try (PreparedStatement ps = JapeSession.connection().prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0")) {
					ResultSetMetaData md = ps.getMetaData();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						columns.put(md.getColumnLabel(i).toUpperCase(), md.getColumnType(i));
					}
				} catch (SQLException e) {
					throw new IllegalStateException("Tabela " + table + " da entidade " + name + ": " + e.getMessage(), e);
				}
			}
			return columns;
		}

		public boolean hasColumn(String column) {
			return columns().containsKey(column);
		}

		/** A new value object holding every column of the table, all null. */
		public DynamicVOImpl newVO() {
			DynamicVOImpl vo = new DynamicVOImpl(this);
			for (String column : columns().keySet()) {
				vo.values().put(column, null);
			}
			return vo;
		}

		/**
		 * The records matching a where-expression in the finder forms, with '?' arguments.
		 * maxRows below 1 reads all of them.
		 */
		public List<DynamicVOImpl> select(String where, Object[] args, String orderBy, int maxRows, boolean forUpdate) throws SQLException {
			StringBuilder sql = new StringBuilder("SELECT ").append(alias).append(".* FROM ").append(table).append(' ').append(alias);
			if (where != null && !where.trim().isEmpty()) {
				sql.append(" WHERE ").append(translate(where, alias));
			}
			if (orderBy != null && !orderBy.trim().isEmpty()) {
				sql.append(" ORDER BY ").append(translate(orderBy, alias));
			}
			if (forUpdate) {
				sql.append(" FOR UPDATE");
			}
			List<DynamicVOImpl> result = new ArrayList<>();
			try (PreparedStatement ps = JapeSession.connection().prepareStatement(sql.toString())) {
				bindAll(ps, args);
				if (maxRows > 0) {
					ps.setMaxRows(maxRows);
				}
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						DynamicVOImpl vo = new DynamicVOImpl(this);
						for (int i = 1; i <= md.getColumnCount(); i++) {
							vo.values().put(md.getColumnLabel(i).toUpperCase(), read(rs, i));
						}
						vo.setStoredKey(keyOf(vo));
						result.add(vo);
					}
				}
			}
			return result;
		}

		/** The record with the given key (one value, or an Object[] for a composite key), or null. */
		public DynamicVOImpl byKey(Object key) throws SQLException {
			List<DynamicVOImpl> found = select(keyWhere(), keyArgs(key), null, 1, false);
			return found.isEmpty() ? null : found.get(0);
		}

		/** INSERT of the value object's non-null columns; a single numeric key left null gets MAX + 1. */
		public void insert(DynamicVOImpl vo) throws SQLException {
			Connection conn = JapeSession.connection();
			if (keys.size() == 1 && vo.values().get(keys.get(0)) == null && isNumeric(columns().get(keys.get(0)))) {
				try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(MAX(" + keys.get(0) + "), 0) + 1 FROM " + table);
						ResultSet rs = ps.executeQuery()) {
					rs.next();
					vo.values().put(keys.get(0), rs.getBigDecimal(1));
				}
			}
			List<String> names = new ArrayList<>();
			List<Object> args = new ArrayList<>();
			for (Map.Entry<String, Object> e : vo.values().entrySet()) {
				if (e.getValue() != null && hasColumn(e.getKey())) {
					names.add(e.getKey());
					args.add(e.getValue());
				}
			}
			String marks = String.join(", ", Collections.nCopies(names.size(), "?"));
			execute("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + marks + ")", args.toArray());
			vo.setStoredKey(keyOf(vo));
			vo.changed().clear();
		}

		/** UPDATE of the columns set on the value object, on the row it was read from (or, if new, of its key). */
		public int update(DynamicVOImpl vo) throws SQLException {
			StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(' ').append(alias).append(" SET ");
			List<Object> args = new ArrayList<>();
			for (Map.Entry<String, Object> e : vo.values().entrySet()) {
				if (hasColumn(e.getKey()) && vo.changed().contains(e.getKey())) {
					sql.append(args.isEmpty() ? "" : ", ").append(e.getKey()).append(" = ?");
					args.add(e.getValue());
				}
			}
			if (args.isEmpty()) {
				return 0;
			}
			Object[] key = vo.getStoredKey() != null ? vo.getStoredKey() : keyOf(vo);
			args.addAll(Arrays.asList(key));
			int count = execute(sql.append(" WHERE ").append(keyWhere()).toString(), args.toArray());
			vo.setStoredKey(keyOf(vo));
			vo.changed().clear();
			return count;
		}

		/** DELETE of the rows matching a where-expression in the finder forms. */
		public int delete(String where, Object[] args) throws SQLException {
			String sql = "DELETE FROM " + table + " " + alias;
			if (where != null && !where.trim().isEmpty()) {
				sql += " WHERE " + translate(where, alias);
			}
			return execute(sql, args);
		}

		public String keyWhere() {
			StringBuilder where = new StringBuilder();
			for (String key : keys) {
				where.append(where.length() == 0 ? "" : " AND ").append(alias).append('.').append(key).append(" = ?");
			}
			return where.toString();
		}

		public Object[] keyArgs(Object key) {
			Object[] args = key instanceof Object[] ? (Object[]) key : new Object[] { key };
			if (args.length != keys.size()) {
				throw new IllegalArgumentException("Chave de " + name + " tem " + keys.size() + " colunas " + keys + ": " + Arrays.toString(args));
			}
			return args;
		}

		/** The record that a reference of this entity points at from the given value object, or null. */
		public DynamicVO follow(String reference, DynamicVO from) {
			String[] target = references.get(reference);
			if (target == null) {
				throw new IllegalArgumentException("Entidade " + name + " não tem a referência '" + reference + "' em " + RESOURCE);
			}
			Object[] key = new Object[target.length - 1];
			for (int i = 1; i < target.length; i++) {
				key[i - 1] = from.getProperty(target[i]);
				if (key[i - 1] == null) {
					return null;
				}
			}
			try {
				DynamicVOImpl found = get(target[0]).byKey(key);
				return found == null ? null : found.exposed();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		private Object[] keyOf(DynamicVOImpl vo) {
			Object[] key = new Object[keys.size()];
			for (int i = 0; i < key.length; i++) {
				key[i] = vo.values().get(keys.get(i));
			}
			return key;
		}

		private int execute(String sql, Object[] args) throws SQLException {
			try (PreparedStatement ps = JapeSession.connection().prepareStatement(sql)) {
				bindAll(ps, args);
				return ps.executeUpdate();
			}
		}

		private static void bindAll(PreparedStatement ps, Object[] args) throws SQLException {
			for (int i = 0; args != null && i < args.length; i++) {
				bind(ps, i + 1, args[i]);
			}
		}

		private static boolean isNumeric(Integer type) {
			return type != null && (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT
					|| type == Types.SMALLINT || type == Types.TINYINT || type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL);
		}
	}
}
