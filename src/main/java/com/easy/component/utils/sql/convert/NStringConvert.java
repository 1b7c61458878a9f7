/*
 * Binds text into a parameter: nulls are typed NVARCHAR, but non-null values still go through
 * setString after TypeUtils.castToString, not through setNString.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class NStringConvert extends DatabaseTypeConvert {
	public NStringConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.NVARCHAR);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setString(parameterIndex, TypeUtils.castToString(value));
	}

}
