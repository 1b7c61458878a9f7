package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class ByteConvert extends DatabaseTypeConvert {
	public ByteConvert(PreparedStatement pStmt) {
		super(pStmt);
		// TINYINT is what setNull receives for this converter, so nulls are typed as TINYINT.
		setSqlType(Types.TINYINT);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setByte(parameterIndex, TypeUtils.castToByte(value));
	}
}
