/*
 * Binds a parameter as BIGINT, which matches Java's 64-bit long: values pass through
 * TypeUtils.castToLong, and nulls are typed BIGINT.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class LongConvert extends DatabaseTypeConvert {
	public LongConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.BIGINT);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setLong(parameterIndex, TypeUtils.castToLong(value));
	}

}
