/*
 * Binds a parameter of a PreparedStatement as DECIMAL: non-null values are converted with
 * fastjson's TypeUtils, and the base class sends nulls to setNull with Types.DECIMAL.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class BigDecimalConvert extends DatabaseTypeConvert {
	public BigDecimalConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.DECIMAL);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setBigDecimal(parameterIndex, TypeUtils.castToBigDecimal(value));
	}

}
