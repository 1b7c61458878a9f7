/*
 * Binds a parameter as BOOLEAN: the base class sends nulls to setNull, and non-null values go
 * through TypeUtils.castToBoolean and are unboxed for setBoolean.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class BooleanConvert extends DatabaseTypeConvert {
	public BooleanConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.BOOLEAN);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setBoolean(parameterIndex, TypeUtils.castToBoolean(value));
	}

}
