/*
 * Binds a parameter as a SQL DATE, converting non-null values with TypeUtils.castToSqlDate, while
 * the base class sends nulls with Types.DATE.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class DateConvert extends DatabaseTypeConvert {

	public DateConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.DATE);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setDate(parameterIndex, TypeUtils.castToSqlDate(value));
	}
}
