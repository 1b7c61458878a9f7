/*
 * Passes non-null values unconverted to setObject, which leaves the type mapping to the driver,
 * and sends nulls with Types.JAVA_OBJECT.
 */
package com.easy.component.utils.sql.convert;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class ObjectConvert extends DatabaseTypeConvert {
	public ObjectConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.JAVA_OBJECT);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		pStmt.setObject(parameterIndex, value);
	}

}
