/*
 * Binds a parameter as TIME by converting the value with TypeUtils.castToTimestamp and then
 * wrapping its epoch milliseconds in a java.sql.Time.
 */
package com.easy.component.utils.sql.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class TimeConvert extends DatabaseTypeConvert {

	public TimeConvert(PreparedStatement pStmt) {
		super(pStmt);
		setSqlType(Types.TIME);
	}

	@Override
	protected void onSetValue(PreparedStatement pStmt, int parameterIndex, Object value) throws SQLException {
		Timestamp stamp = TypeUtils.castToTimestamp(value);
		// The Time is built from the full millisecond value, so no time of day is extracted here.
		Time time = new Time(stamp.getTime());
		pStmt.setTime(parameterIndex, time);
	}
}
