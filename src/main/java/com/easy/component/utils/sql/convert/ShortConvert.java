/*
 * Binds a parameter as SMALLINT: non-null values are converted by TypeUtils.castToShort and
 * unboxed for setShort, and nulls are typed SMALLINT.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class ShortConvert extends DatabaseTypeConvert {
	public ShortConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.SMALLINT);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setShort(parameterIndex, TypeUtils.castToShort(value));
	}

}
