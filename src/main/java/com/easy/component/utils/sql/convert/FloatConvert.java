/*
 * Binds a parameter as FLOAT: non-null values are converted by TypeUtils.castToFloat and unboxed
 * for setFloat, and nulls are sent with Types.FLOAT.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class FloatConvert extends DatabaseTypeConvert {
	public FloatConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.FLOAT);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setFloat(parameterIndex, TypeUtils.castToFloat(value));
	}

}
