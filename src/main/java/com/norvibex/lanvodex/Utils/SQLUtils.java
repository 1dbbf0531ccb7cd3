/*
 * Builds SQL WHERE clause fragments as strings. Single quotes in values are doubled, and field
 * names are inserted exactly as given.
 */
package com.norvibex.lanvodex.Utils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.StringUtils;

public class SQLUtils {

    public static String createWhereClause(String fieldName, String fieldValue) {
        // Example: field name and value O'Neil give name='O''Neil'. A null value makes
        // StringUtils.replace return null, and String.format prints it as the text null inside the
        // quotes.
        return String.format(Locale.US, "%s='%s'",fieldName,escapeSingleQuotes(fieldValue));
    }

    @NonNull
    public static String createWhereLikeClause(@NonNull String fieldName, @NonNull String fieldValue) {
        // Returns an empty string when either argument is empty, so callers must check the result
        // before appending it. Each %% becomes a literal percent sign, so the value ab gives name
        // like '%ab%'.
        if (StringUtils.isAnyEmpty(fieldName, fieldValue))
            return "";
        return String.format("%s like '%%%s%%'", fieldName, escapeSingleQuotes(fieldValue));
    }
    // Ex: select * from tableName where vbid in ('a', 'b', 'c')
    public static String createWhereInClause(@NonNull String fieldName, @NonNull Collection<String> items) {
        // The items are copied so the in-place transform leaves the caller's collection unchanged.
        // Example: ['a', "b'c"] gives vbid in ('a','b''c'), and an empty collection gives vbid in
        // ().
        Collection<String> collection = new ArrayList<>(items);
        WrapSingleQuotesTransformer transformer = new WrapSingleQuotesTransformer();
        CollectionUtils.transform(collection, transformer);

        return String.format(Locale.US, "%s in (%s)", fieldName, StringUtils.join(collection.iterator(), ','));
    }

    // Doubles single quotes so a value can't end the SQL string literal early
    private static String escapeSingleQuotes(String value) {
        return StringUtils.replace(value, "'", "''");
    }

    private static class WrapSingleQuotesTransformer implements Transformer<String, String> {
        @Override
        public String transform(final String input) {
            return StringUtils.wrap(escapeSingleQuotes(input), '\'');
        }
    }
}
