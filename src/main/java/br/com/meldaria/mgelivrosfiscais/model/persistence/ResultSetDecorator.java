/*
 * Delegates every ResultSet call to a wrapped cursor and changes only reads by column label plus
 * two index reads. Each label read passes through coluna. coluna moves a scrollable cursor that
 * ran past its end back to its last row, resolves the label to an index, and adds the query name
 * to a not-found error. getBigDecimal and getString then turn SQL NULL into zero and "", while
 * isFieldNull still reports the NULL. Updates by label, and index reads other than those two, go
 * straight to the wrapped set.
 */
package br.com.meldaria.mgelivrosfiscais.model.persistence;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps a ResultSet read by the book generators. A NULL column is read by getBigDecimal as
 * BigDecimal.ZERO and by getString as "", so values can be used without a null check; the other
 * getters keep the JDBC behaviour (getTimestamp and getObject still return null). A cursor that
 * ran past its end is read on its last row, as the generators read it after their loops. The
 * optional name of the query is added to the message when a column is not found in it.
 */
public class ResultSetDecorator implements ResultSet {

	/**
	 * The wrapped cursor. close and every cursor move act on it, so the decorator and the wrapped
	 * set always share one position.
	 */
	private final ResultSet resultSet;

	/**
	 * Name of the query, used only in error messages; null keeps the driver's message unchanged.
	 */
	private final String nome;

	/**
	 * Without a name, a missing column raises the driver's own SQLException as it is.
	 */
	public ResultSetDecorator(ResultSet resultSet) {
		this(resultSet, null);
	}

	/**
	 * resultSet must not be null: nothing checks it here, and every call dereferences it.
	 */
	public ResultSetDecorator(ResultSet resultSet, String nome) {
		this.resultSet = resultSet;
		this.nome = nome;
	}

	/**
	 * True when the column holds SQL NULL on the current row, which getBigDecimal and getString
	 * hide.
	 */
	public boolean isFieldNull(String columnLabel) throws SQLException {
		// Goes through coluna like the other label reads, so past the end of a scrollable cursor
		// it checks the last row. getObject is used because it is the read that gets no default in
		// place of NULL.
		return this.resultSet.getObject(coluna(columnLabel)) == null;
	}

	/**
	 * Resolves a label to its index for every get by label. The index is what the wrapped getter
	 * receives, so each label read costs one findColumn on the wrapped set.
	 */
	private int coluna(String columnLabel) throws SQLException {
		// getType is checked first because last() is allowed only on scrollable cursors, so a
		// forward-only cursor past its end is not moved and the read is left to the driver. An
		// empty scrollable set is not moved either, since isAfterLast is false when there are no
		// rows.
		if (this.resultSet.getType() != TYPE_FORWARD_ONLY && this.resultSet.isAfterLast()) {
			// The move persists after the read. isAfterLast becomes false, getRow reports the last
			// row, and a later next() returns false again, so a while (rs.next()) loop still ends.
			this.resultSet.last();
		}
		try {
			return this.resultSet.findColumn(columnLabel);
		} catch (SQLException e) {
			if (this.nome == null) {
				throw e;
			}
			// Keeps the SQLState, vendor code and cause, and appends only the name. For example, a
			// message "Invalid column name X" from a query named "E110" becomes "Invalid column
			// name X (E110)".
			throw new SQLException(e.getMessage() + " (" + this.nome + ")", e.getSQLState(), e.getErrorCode(), e);
		}
	}

	public boolean absolute(int row) throws SQLException {
		// Moves the shared cursor. A position past the end counts as after the last row, so a
		// label read after absolute(n) is pulled back to the last row just as after next().
		return this.resultSet.absolute(row);
	}

	public void afterLast() throws SQLException {
		// After this call, a label read moves the cursor straight back to the last row, so
		// afterLast followed by getString reads the last row's value.
		this.resultSet.afterLast();
	}

	public void beforeFirst() throws SQLException {
		// Before the first row isAfterLast is false, so a label read here is not moved and is left
		// to the driver.
		this.resultSet.beforeFirst();
	}

	public void cancelRowUpdates() throws SQLException {
		this.resultSet.cancelRowUpdates();
	}

	public void clearWarnings() throws SQLException {
		this.resultSet.clearWarnings();
	}

	public void close() throws SQLException {
		// Closes the wrapped set. PersistenceHelper.closeResultSet can be given the decorator,
		// since it only calls close.
		this.resultSet.close();
	}

	public void deleteRow() throws SQLException {
		this.resultSet.deleteRow();
	}

	/**
	 * Unlike the getters, this goes straight to the wrapped set: there is no move back from after
	 * the end and no query name in the error.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		return this.resultSet.findColumn(columnLabel);
	}

	public boolean first() throws SQLException {
		return this.resultSet.first();
	}

	public Array getArray(String columnLabel) throws SQLException {
		return this.resultSet.getArray(coluna(columnLabel));
	}

	public Array getArray(int columnIndex) throws SQLException {
		// Index getters like this one skip coluna, so past the end they read from wherever the
		// wrapped cursor stands.
		return this.resultSet.getArray(columnIndex);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return this.resultSet.getAsciiStream(coluna(columnLabel));
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return this.resultSet.getAsciiStream(columnIndex);
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		// Takes the label route, so the cursor move and the named error apply. A NULL here still
		// comes back as null: only the one-argument getBigDecimal substitutes zero.
		return this.resultSet.getBigDecimal(coluna(columnLabel), scale);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		// Calls this class's index getter rather than the wrapped one, which is where NULL becomes
		// zero. For example, a NULL VL_ICMS reads as 0 and adds nothing to a running sum.
		return getBigDecimal(coluna(columnLabel));
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		// Passes straight through, so NULL stays null and the cursor is not moved.
		return this.resultSet.getBigDecimal(columnIndex, scale);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// Index reads do not go through coluna, so this one does not move a cursor that ran past
		// its end.
		BigDecimal value = this.resultSet.getBigDecimal(columnIndex);
		// BigDecimal.ZERO has scale 0, so a NULL reads as 0 rather than 0.00. equals(new
		// BigDecimal("0.00")) is false for it while compareTo gives 0, so compare amounts with
		// compareTo.
		return value == null ? BigDecimal.ZERO : value;
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return this.resultSet.getBinaryStream(coluna(columnLabel));
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return this.resultSet.getBinaryStream(columnIndex);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return this.resultSet.getBlob(coluna(columnLabel));
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return this.resultSet.getBlob(columnIndex);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		// Label reads of primitives keep the JDBC defaults: a NULL reads as false here, and as 0
		// in getByte, getShort, getInt, getLong, getFloat and getDouble.
		return this.resultSet.getBoolean(coluna(columnLabel));
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return this.resultSet.getBoolean(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return this.resultSet.getByte(coluna(columnLabel));
	}

	public byte getByte(int columnIndex) throws SQLException {
		return this.resultSet.getByte(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		// Binary and large-object reads by label return null for NULL and share the move back from
		// after the end.
		return this.resultSet.getBytes(coluna(columnLabel));
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return this.resultSet.getBytes(columnIndex);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return this.resultSet.getCharacterStream(coluna(columnLabel));
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return this.resultSet.getCharacterStream(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return this.resultSet.getClob(coluna(columnLabel));
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return this.resultSet.getClob(columnIndex);
	}

	public int getConcurrency() throws SQLException {
		return this.resultSet.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return this.resultSet.getCursorName();
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return this.resultSet.getDate(coluna(columnLabel), cal);
	}

	public Date getDate(String columnLabel) throws SQLException {
		// A NULL date comes back as null, unlike getString.
		return this.resultSet.getDate(coluna(columnLabel));
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return this.resultSet.getDate(columnIndex, cal);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return this.resultSet.getDate(columnIndex);
	}

	public double getDouble(String columnLabel) throws SQLException {
		// The value passes through a binary double, so 0.1 and 0.2 summed from getDouble do not
		// give exactly 0.3, while values from getBigDecimal add exactly.
		return this.resultSet.getDouble(coluna(columnLabel));
	}

	public double getDouble(int columnIndex) throws SQLException {
		return this.resultSet.getDouble(columnIndex);
	}

	public int getFetchDirection() throws SQLException {
		return this.resultSet.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return this.resultSet.getFetchSize();
	}

	public float getFloat(String columnLabel) throws SQLException {
		return this.resultSet.getFloat(coluna(columnLabel));
	}

	public float getFloat(int columnIndex) throws SQLException {
		return this.resultSet.getFloat(columnIndex);
	}

	public int getHoldability() throws SQLException {
		return this.resultSet.getHoldability();
	}

	public int getInt(String columnLabel) throws SQLException {
		return this.resultSet.getInt(coluna(columnLabel));
	}

	public int getInt(int columnIndex) throws SQLException {
		// A NULL reads as 0 through the wrapped driver; call wasNull right after to tell it from a
		// stored 0.
		return this.resultSet.getInt(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return this.resultSet.getLong(coluna(columnLabel));
	}

	public long getLong(int columnIndex) throws SQLException {
		return this.resultSet.getLong(columnIndex);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Comes from the wrapped set: its column labels are the names coluna resolves, and its
		// column count bounds the index getters.
		return this.resultSet.getMetaData();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return this.resultSet.getNCharacterStream(coluna(columnLabel));
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return this.resultSet.getNCharacterStream(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return this.resultSet.getNClob(coluna(columnLabel));
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return this.resultSet.getNClob(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		// getNString gets no "" default and returns null for NULL, so code moving from getString
		// to getNString must add its own check.
		return this.resultSet.getNString(coluna(columnLabel));
	}

	public String getNString(int columnIndex) throws SQLException {
		return this.resultSet.getNString(columnIndex);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return this.resultSet.getObject(coluna(columnLabel), type);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return this.resultSet.getObject(coluna(columnLabel), map);
	}

	public Object getObject(String columnLabel) throws SQLException {
		// Returns null for NULL, which is how isFieldNull tells a NULL apart from the zero and ""
		// defaults.
		return this.resultSet.getObject(coluna(columnLabel));
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return this.resultSet.getObject(columnIndex, type);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return this.resultSet.getObject(columnIndex, map);
	}

	public Object getObject(int columnIndex) throws SQLException {
		// Index form: there is no move back from after the end, and NULL stays null.
		return this.resultSet.getObject(columnIndex);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return this.resultSet.getRef(coluna(columnLabel));
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return this.resultSet.getRef(columnIndex);
	}

	public int getRow() throws SQLException {
		// After a label read past the end, this is the last row number, because coluna moved the
		// cursor there.
		return this.resultSet.getRow();
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return this.resultSet.getRowId(coluna(columnLabel));
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return this.resultSet.getRowId(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return this.resultSet.getSQLXML(coluna(columnLabel));
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return this.resultSet.getSQLXML(columnIndex);
	}

	public short getShort(String columnLabel) throws SQLException {
		return this.resultSet.getShort(coluna(columnLabel));
	}

	public short getShort(int columnIndex) throws SQLException {
		return this.resultSet.getShort(columnIndex);
	}

	public Statement getStatement() throws SQLException {
		return this.resultSet.getStatement();
	}

	public String getString(String columnLabel) throws SQLException {
		// Uses this class's index getter, so a NULL text column reads as "" and can be
		// concatenated or trimmed without a check.
		return getString(coluna(columnLabel));
	}

	public String getString(int columnIndex) throws SQLException {
		// The wrapped getter is asked once, so its wasNull state stays valid for the caller.
		String value = this.resultSet.getString(columnIndex);
		// An empty string in the column and a NULL both read as "", so use isFieldNull to tell
		// them apart.
		return value == null ? "" : value;
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return this.resultSet.getTime(coluna(columnLabel), cal);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return this.resultSet.getTime(coluna(columnLabel));
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return this.resultSet.getTime(columnIndex, cal);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return this.resultSet.getTime(columnIndex);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return this.resultSet.getTimestamp(coluna(columnLabel), cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		// A NULL timestamp comes back as null, so callers must check it before formatting.
		return this.resultSet.getTimestamp(coluna(columnLabel));
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return this.resultSet.getTimestamp(columnIndex, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return this.resultSet.getTimestamp(columnIndex);
	}

	public int getType() throws SQLException {
		// Gives the wrapped set's type, the same value coluna checks before moving the cursor.
		return this.resultSet.getType();
	}

	public URL getURL(String columnLabel) throws SQLException {
		return this.resultSet.getURL(coluna(columnLabel));
	}

	public URL getURL(int columnIndex) throws SQLException {
		return this.resultSet.getURL(columnIndex);
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return this.resultSet.getUnicodeStream(coluna(columnLabel));
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return this.resultSet.getUnicodeStream(columnIndex);
	}

	public SQLWarning getWarnings() throws SQLException {
		return this.resultSet.getWarnings();
	}

	public void insertRow() throws SQLException {
		this.resultSet.insertRow();
	}

	/**
	 * Reports false after any label read has moved the cursor back to its last row.
	 */
	public boolean isAfterLast() throws SQLException {
		return this.resultSet.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return this.resultSet.isBeforeFirst();
	}

	public boolean isClosed() throws SQLException {
		return this.resultSet.isClosed();
	}

	public boolean isFirst() throws SQLException {
		return this.resultSet.isFirst();
	}

	public boolean isLast() throws SQLException {
		return this.resultSet.isLast();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// The answer comes from the wrapped set's class; the decorator's own type is not
		// considered.
		return this.resultSet.isWrapperFor(iface);
	}

	public boolean last() throws SQLException {
		// This is the same move coluna makes itself before a label read past the end.
		return this.resultSet.last();
	}

	public void moveToCurrentRow() throws SQLException {
		this.resultSet.moveToCurrentRow();
	}

	public void moveToInsertRow() throws SQLException {
		this.resultSet.moveToInsertRow();
	}

	public boolean next() throws SQLException {
		// A plain delegate. Reaching the end leaves the wrapped set after its last row, which
		// coluna undoes on the next label read.
		return this.resultSet.next();
	}

	public boolean previous() throws SQLException {
		// Allowed only on scrollable cursors, the same ones coluna may reposition.
		return this.resultSet.previous();
	}

	public void refreshRow() throws SQLException {
		this.resultSet.refreshRow();
	}

	public boolean relative(int rows) throws SQLException {
		return this.resultSet.relative(rows);
	}

	public boolean rowDeleted() throws SQLException {
		return this.resultSet.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return this.resultSet.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return this.resultSet.rowUpdated();
	}

	public void setFetchDirection(int direction) throws SQLException {
		this.resultSet.setFetchDirection(direction);
	}

	public void setFetchSize(int rows) throws SQLException {
		this.resultSet.setFetchSize(rows);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Under the JDBC wrapper contract, unwrap(ResultSet.class) can return the wrapped set
		// itself. That set reads NULL as null again and has no repositioning.
		return this.resultSet.unwrap(iface);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		// Every update by label passes the label straight through: there is no move back from
		// after the end and no query name in a not-found error.
		this.resultSet.updateArray(columnLabel, x);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		this.resultSet.updateArray(columnIndex, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		this.resultSet.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		this.resultSet.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		this.resultSet.updateAsciiStream(columnLabel, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		this.resultSet.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		this.resultSet.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		this.resultSet.updateAsciiStream(columnIndex, x);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		this.resultSet.updateBigDecimal(columnLabel, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		this.resultSet.updateBigDecimal(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		this.resultSet.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		this.resultSet.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		this.resultSet.updateBinaryStream(columnLabel, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		this.resultSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		this.resultSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		this.resultSet.updateBinaryStream(columnIndex, x);
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		this.resultSet.updateBlob(columnLabel, x, length);
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		this.resultSet.updateBlob(columnLabel, x);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		this.resultSet.updateBlob(columnLabel, x);
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		this.resultSet.updateBlob(columnIndex, x, length);
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		this.resultSet.updateBlob(columnIndex, x);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		this.resultSet.updateBlob(columnIndex, x);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		this.resultSet.updateBoolean(columnLabel, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		this.resultSet.updateBoolean(columnIndex, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		this.resultSet.updateByte(columnLabel, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		this.resultSet.updateByte(columnIndex, x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		this.resultSet.updateBytes(columnLabel, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		this.resultSet.updateBytes(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		this.resultSet.updateCharacterStream(columnLabel, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		this.resultSet.updateCharacterStream(columnLabel, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		this.resultSet.updateCharacterStream(columnLabel, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		this.resultSet.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		this.resultSet.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		this.resultSet.updateCharacterStream(columnIndex, x);
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		this.resultSet.updateClob(columnLabel, x, length);
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		this.resultSet.updateClob(columnLabel, x);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		this.resultSet.updateClob(columnLabel, x);
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		this.resultSet.updateClob(columnIndex, x, length);
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		this.resultSet.updateClob(columnIndex, x);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		this.resultSet.updateClob(columnIndex, x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		this.resultSet.updateDate(columnLabel, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		this.resultSet.updateDate(columnIndex, x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		this.resultSet.updateDouble(columnLabel, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		this.resultSet.updateDouble(columnIndex, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		this.resultSet.updateFloat(columnLabel, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		this.resultSet.updateFloat(columnIndex, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		this.resultSet.updateInt(columnLabel, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		this.resultSet.updateInt(columnIndex, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		this.resultSet.updateLong(columnLabel, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		this.resultSet.updateLong(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		this.resultSet.updateNCharacterStream(columnLabel, x, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		this.resultSet.updateNCharacterStream(columnLabel, x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		this.resultSet.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		this.resultSet.updateNCharacterStream(columnIndex, x);
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		this.resultSet.updateNClob(columnLabel, x, length);
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		this.resultSet.updateNClob(columnLabel, x);
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		this.resultSet.updateNClob(columnLabel, x);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		this.resultSet.updateNClob(columnIndex, x, length);
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		this.resultSet.updateNClob(columnIndex, x);
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		this.resultSet.updateNClob(columnIndex, x);
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		this.resultSet.updateNString(columnLabel, x);
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		this.resultSet.updateNString(columnIndex, x);
	}

	public void updateNull(String columnLabel) throws SQLException {
		// Writes SQL NULL, which getBigDecimal and getString of this class then read back as 0 and
		// "".
		this.resultSet.updateNull(columnLabel);
	}

	public void updateNull(int columnIndex) throws SQLException {
		this.resultSet.updateNull(columnIndex);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		this.resultSet.updateObject(columnLabel, x, scaleOrLength);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		this.resultSet.updateObject(columnLabel, x);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		this.resultSet.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		this.resultSet.updateObject(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		this.resultSet.updateRef(columnLabel, x);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		this.resultSet.updateRef(columnIndex, x);
	}

	public void updateRow() throws SQLException {
		// Writes the pending updates of the wrapped set's current row, which is the last row if a
		// label read moved the cursor there.
		this.resultSet.updateRow();
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		this.resultSet.updateRowId(columnLabel, x);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		this.resultSet.updateRowId(columnIndex, x);
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		this.resultSet.updateSQLXML(columnLabel, x);
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		this.resultSet.updateSQLXML(columnIndex, x);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		this.resultSet.updateShort(columnLabel, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		this.resultSet.updateShort(columnIndex, x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		this.resultSet.updateString(columnLabel, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		// There is no "" conversion on write: an empty string is stored as given, and only reading
		// maps NULL to "".
		this.resultSet.updateString(columnIndex, x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		this.resultSet.updateTime(columnLabel, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		this.resultSet.updateTime(columnIndex, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		this.resultSet.updateTimestamp(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		this.resultSet.updateTimestamp(columnIndex, x);
	}

	public boolean wasNull() throws SQLException {
		// Delegates to the wrapped set, so it is still true when the column held NULL, even after
		// getBigDecimal or getString returned a default.
		return this.resultSet.wasNull();
	}
}
