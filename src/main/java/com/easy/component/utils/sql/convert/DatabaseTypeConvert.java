/*
 * Binds one value into a JDBC PreparedStatement parameter, with each subclass fixing a
 * java.sql.Types code and a conversion. Create picks the subclass from a VARTYPE, and callers then
 * use the public onSetValue. That method sends null to setNull with the subclass's type code and
 * passes other values to the subclass's typed setter. Subclasses must call setSqlType in their
 * constructor, since the null path reads it.
 */
package com.easy.component.utils.sql.convert;

import com.easy.constant.VARTYPE;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 需要考虑到空值
 */
public abstract class DatabaseTypeConvert {
	private PreparedStatement pStmt;
	private int sqlType;

	protected abstract void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException;

	/**
	 * VARTYPE.Null and any kind without a case fall to StringConvert, and a null colType makes the
	 * switch throw NullPointerException.
	 */
	public static DatabaseTypeConvert Create(VARTYPE colType, PreparedStatement pStmt) {
		DatabaseTypeConvert response = null;
		switch (colType) {
		case BigDecimal:
			response = new BigDecimalConvert(pStmt);
			break;
		case Boolean:
			response = new BooleanConvert(pStmt);
			break;
		case Byte:
			response = new ByteConvert(pStmt);
			break;
		case Bytes:
			response = new BytesConvert(pStmt);
			break;
		case Date:
			response = new DateConvert(pStmt);
			break;
		case Double:
			response = new DoubleConvert(pStmt);
			break;
		case Float:
			response = new FloatConvert(pStmt);
			break;
		case Integer:
			response = new IntegerConvert(pStmt);
			break;
		case Long:
			response = new LongConvert(pStmt);
			break;
		case NString:
			response = new NStringConvert(pStmt);
			break;
		case Object:
			response = new ObjectConvert(pStmt);
			break;
		case Short:
			response = new ShortConvert(pStmt);
			break;
		case String:
			response = new StringConvert(pStmt);
			break;
		case Time:
			response = new TimeConvert(pStmt);
			break;
		case Timestamp:
			response = new TimestampConvert(pStmt);
			break;
		default:
			response = new StringConvert(pStmt);
			break;
		}
		return response;
	}

	public DatabaseTypeConvert(PreparedStatement pStmt) {
		this.pStmt = pStmt;
	}

	protected int getSqlType() {
		return sqlType;
	}

	protected void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	protected void onSetNull(int parameterIndex) throws SQLException {
		pStmt.setNull(parameterIndex, getSqlType());
	}

	/**
	 * Has the same name as the abstract method but is public and takes no statement; because of
	 * the null check here, subclasses never receive null.
	 */
	public void onSetValue(int parameterIndex, Object value) throws SQLException {
		if (value == null) {
			onSetNull(parameterIndex);
		} else {
			onSetValue(pStmt, parameterIndex, value);
		}
	}

}
