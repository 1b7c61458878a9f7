/*
 * Binds a parameter as DOUBLE: non-null values are converted by TypeUtils.castToDouble and unboxed
 * for setDouble, and nulls become setNull with Types.DOUBLE.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class DoubleConvert extends DatabaseTypeConvert {
	public DoubleConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.DOUBLE);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setDouble(parameterIndex, TypeUtils.castToDouble(value));
	}

}
