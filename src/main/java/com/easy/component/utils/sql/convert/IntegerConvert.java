/*
 * Binds a parameter as INTEGER: castToInt converts the non-null value, and its Integer result is
 * unboxed for setInt, while nulls go to setNull.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class IntegerConvert extends DatabaseTypeConvert {
	public IntegerConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.INTEGER);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setInt(parameterIndex, TypeUtils.castToInt(value));
	}

}
