// Stands in for the ERP platform's class br.com.meldaria.jape.vo.DynamicVO.
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * A record's values by column name. A name such as
 * "Parceiro.NOMEPARC" follows the reference "Parceiro" of the entity dictionary
 * (/erp/entities.properties) and reads NOMEPARC of the referenced record.
 */
public interface DynamicVO extends EntityVO {

	Object getProperty(String name);

	/** An entity's value object takes only its table's columns unless transient properties are accepted. */
	void setProperty(String name, Object value);

	boolean containsProperty(String name);

	void setAceptTransientProperties(boolean accept);

	/** A single value for a one-column key, an Object[] for a composite key, null to clear the key. */
	void setPrimaryKey(Object key);

	String asString(String name);

	BigDecimal asBigDecimal(String name);

	BigDecimal asBigDecimalOrZero(String name);

	int asInt(String name);

	double asDouble(String name);

	Timestamp asTimestamp(String name);

	char[] asClob(String name);

	/** The record that the named reference of the dictionary points at, or null. */
	DynamicVO asDymamicVO(String reference);

	void clearReferences();

	DynamicVO buildClone();

	/** A view of this value object through an interface of getX()/setX(v) methods named after its columns. */
	<T> T wrapInterface(Class<T> type);
}
