/*
 * Binds a parameter as TIMESTAMP, converting non-null values with TypeUtils.castToTimestamp, while
 * nulls are typed TIMESTAMP.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class TimestampConvert extends DatabaseTypeConvert {

	public TimestampConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.TIMESTAMP);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setTimestamp(parameterIndex, TypeUtils.castToTimestamp(value));
	}
}
