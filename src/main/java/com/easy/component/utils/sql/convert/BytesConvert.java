package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class BytesConvert extends DatabaseTypeConvert {
	public BytesConvert(PreparedStatement pStmt) {
		super(pStmt);
		// Nulls are typed as VARBINARY. Values are bound as a byte array.
		setSqlType(Types.VARBINARY);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setBytes(parameterIndex, TypeUtils.castToBytes(value));
	}
}
