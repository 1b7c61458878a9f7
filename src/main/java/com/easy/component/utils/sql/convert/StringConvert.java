/*
 * Binds a parameter as VARCHAR via TypeUtils.castToString; Create also returns this converter for
 * VARTYPE kinds it has no case for.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class StringConvert extends DatabaseTypeConvert {
	public StringConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.VARCHAR);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setString(parameterIndex, TypeUtils.castToString(value));
	}
}
