/*
 * Extracts ${name} and ${name,type} placeholders from SQL text, replacing each with a JDBC "?" and
 * recording its name and VARTYPE by position in a table. It also holds the shared logger and
 * timestamp formatter used by the subclasses.
 */
package com.easy.component.utils.sql;

import com.easy.constant.VARTYPE;
import com.google.common.collect.Table;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLBaseParser {

    protected static final Logger logger = LoggerFactory.getLogger("sqlbaseLogger");
    /**
     * Gives millisecond-precision timestamps for the write log lines.
     */
    protected static final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /**
     * The reluctant .+? ends each match at the first "}", so several placeholders in one statement
     * are found separately.
     */
    private static final Pattern patternVariable = Pattern.compile("(?<variable>\\$\\{.+?\\})");
    /**
     * The greedy name group splits at the last comma, so "${a,b,Long}" gives the name "a,b" and
     * the type "Long".
     */
    private static final Pattern patternVarType = Pattern.compile("\\$\\{(?<varname>.+),(?<vartype>.+)\\}");
    /**
     * Used only when the placeholder has no comma.
     */
    private static final Pattern patternVarName = Pattern.compile("\\$\\{(?<varname>.+)\\}");

    /**
     * Turns a type name into a VARTYPE. It tries the exact enum name first, then a
     * case-insensitive match against each listed constant's string form, so "long" gives Long.
     * Anything else becomes NString.
     */
    private static VARTYPE onParse(String source){
        VARTYPE type = VARTYPE.String;
        try {
            type = VARTYPE.valueOf(source);
        }catch (Exception e){
            System.out.println("-------->" + source);
            if(VARTYPE.BigDecimal.toString().equalsIgnoreCase(source)){
                type = VARTYPE.BigDecimal;
            }else if(VARTYPE.Boolean.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Boolean;
            }else if(VARTYPE.Byte.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Byte;
            }else if(VARTYPE.Bytes.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Bytes;
            }else if(VARTYPE.Date.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Date;
            }else if(VARTYPE.Double.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Double;
            }else if(VARTYPE.Float.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Float;
            }else if(VARTYPE.Integer.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Integer;
            }else if(VARTYPE.Long.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Long;
            }else if(VARTYPE.NString.toString().equalsIgnoreCase(source)){
                type = VARTYPE.NString;
            }else if(VARTYPE.Null.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Null;
            }else if(VARTYPE.Object.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Object;
            }else if(VARTYPE.Short.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Short;
            }else if(VARTYPE.String.toString().equalsIgnoreCase(source)){
                type = VARTYPE.String;
            }else if(VARTYPE.Time.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Time;
            }else if(VARTYPE.Timestamp.toString().equalsIgnoreCase(source)){
                type = VARTYPE.Timestamp;
            }else{
                type = VARTYPE.NString;
            }
        }
        return type;
    }

    public static String onParamsObject(String statement, Table<Integer, String, Object> table) throws Exception {

        StringBuffer buffer = new StringBuffer();
        int index = 0;
        // index counts placeholders from 0 in order of appearance; it becomes the table row key
        // and equals the JDBC position minus one.
        Matcher matcher = patternVariable.matcher(statement);
        while (matcher.find()) {
            String variable = matcher.group("variable");
            logger.debug("variable={}", variable);
            Matcher matcherType = patternVarType.matcher(variable);
            if(matcherType.find()){
                String varName = matcherType.group("varname");
                String vayType = matcherType.group("vartype");
                logger.debug("name={} type={}", varName, vayType);

                VARTYPE type = onParse(vayType);
                table.put(index, "colName", varName);
                table.put(index, "colType", type);

            }else{
                Matcher matcherName = patternVarName.matcher(variable);
                if(matcherName.find()){
                    String varName = matcherName.group("varname");
                    table.put(index, "colName", varName);
                    table.put(index, "colType", VARTYPE.String);
                }else{
                    throw new Exception("非法参数定义:" + variable);
                }
            }
            // "?" contains no $ or \, so appendReplacement inserts it literally, and the text
            // between matches is copied unchanged.
            matcher.appendReplacement(buffer, "?");
            index++;
        }

        // Copies the text after the last placeholder. For example, "SELECT * FROM t WHERE
        // id=${id,Long} AND n=${n}" gives "SELECT * FROM t WHERE id=? AND n=?", with row 0 holding
        // (id, Long) and row 1 holding (n, String).
        matcher.appendTail(buffer);
        return buffer.toString();
    }

}
