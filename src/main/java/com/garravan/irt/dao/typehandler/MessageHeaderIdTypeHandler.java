/*
 * Converts MessageHeaderID values to and from a single string column for MyBatis, writing with
 * toString and reading back through parse.
 */
package com.garravan.irt.dao.typehandler;

import com.garravan.integration.directory.dto.MessageHeaderID;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedTypes;
import org.springframework.stereotype.Component;

/**
 * Stores a {@link MessageHeaderID} in one text column as its six parts joined by "|"
 * ({@link MessageHeaderID#toString()}, a null part as empty text) and reads it back, an empty part
 * as null. Registered for every mapper as a bean (MyBatis' auto-configuration collects TypeHandler
 * beans), so both result columns and #{...} parameters of this type use it.
 */
@Component
@MappedTypes(MessageHeaderID.class)
public class MessageHeaderIdTypeHandler extends BaseTypeHandler<MessageHeaderID> {

    /**
     * Number of constructor arguments of MessageHeaderID; parse fills exactly this many positions.
     */
    private static final int HEADER_PARTS = 6;

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, MessageHeaderID parameter, JdbcType jdbcType) throws SQLException {
        // BaseTypeHandler handles a null parameter itself, so this method is only reached with a
        // non-null value.
        ps.setString(i, parameter.toString());
    }

    @Override
    public MessageHeaderID getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return parse(rs.getString(columnName));
    }

    @Override
    public MessageHeaderID getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return parse(rs.getString(columnIndex));
    }

    @Override
    public MessageHeaderID getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return parse(cs.getString(columnIndex));
    }

    static MessageHeaderID parse(String value) {
        // Null, empty and whitespace-only column values read back as null, not as an object with
        // all parts null.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // splitPreserveAllTokens keeps empty tokens, so positions stay fixed. Example: "a||c"
        // gives a, null, c and then null for the three missing parts; tokens beyond the sixth are
        // ignored.
        String[] parts = StringUtils.splitPreserveAllTokens(value, "|");
        String[] headerParts = new String[HEADER_PARTS];
        for (int i = 0; i < HEADER_PARTS && i < parts.length; i++) {
            headerParts[i] = StringUtils.defaultIfEmpty(parts[i], null);
        }
        return new MessageHeaderID(headerParts[0], headerParts[1], headerParts[2], headerParts[3], headerParts[4], headerParts[5]);
    }
}
