/*
 * Estimates how hard PostgreSQL objects are to migrate, and extracts role and user definitions
 * from a live PostgreSQL connection. calculate passes each object's DDL to
 * calculateSpecialDifficulty, which scores the DDL's length, the keyword counts from
 * buildCostDetails, and matches against the ORACLE_SPECIFIC_FUNCTIONS list and
 * UNCOVERED_ORACLE_SCORE weights. calculate then adds the score and the feature names into maps
 * the caller owns and passes in. calculateMigrationDifficultyLevel turns object counts, those
 * per-object feature lists and a man-day figure into a code such as "B-4". getRoles and getUsers
 * run one catalog query, split its rows by login ability, and fetch DDL per name on the same
 * connection, logging any failure instead of throwing it.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.DifficultyCalculationResult;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the PostgreSQL assessment through the MigrationAssessmentMetaDataProvider contract and
 * holds no per-instance state, so the maps that accumulate results belong to the callers.
 */
public class PostgresqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * Builds a "level-difficulty" code from a difficulty number between 1 and 5. For example, a
     * FUNCTION count of 2, a non-empty functionDetails and 12 man-days raise difficulty to 3 and
     * then to 5, and the level goes from B to C, giving "C-5". A TRIGGER count alone, with empty
     * detail maps, yields "A-2".
     */
    private String calculateMigrationDifficultyLevel(Map<String, Integer> objectCounts,
                                                     Map<String, List<String>> functionDetails,
                                                     Map<String, List<String>> procedureDetails,
                                                     Map<String, List<String>> triggerDetails,
                                                     Map<String, List<String>> viewDetails,
                                                     BigDecimal manDays) {
        // Without any object counts or feature details, the result stays "A-1".
        int difficulty = 1; // simplest by default

        // 3: contains stored functions, package bodies or procedures
        String[] storedFunctionTypes = {"FUNCTION", "PACKAGE BODY", "PROCEDURE"};
        // Any one of the three stored-code types with a positive count is enough, so the loop
        // stops at the first match. Types that are absent from the map count as zero.
        for (String functionType : storedFunctionTypes) {
            if (objectCounts.getOrDefault(functionType, 0) > 0) {
                difficulty = 3;
                break;
            }
        }

        // 2: no stored code, but triggers present
        if (difficulty < 3 && objectCounts.getOrDefault("TRIGGER", 0) > 0) {
            // This applies only when no stored code raised difficulty to 3, so a trigger count
            // never lowers it.
            difficulty = 2;
        }

        // 4: triggers with cost details
        if (difficulty < 3 && !triggerDetails.isEmpty()) {
            // The check uses the feature map, not the TRIGGER count, so trigger features lift
            // difficulty to 4 even when objectCounts has no TRIGGER entry. It is skipped once
            // stored code has set difficulty to 3.
            difficulty = 4;
        }

        // 4: views with cost details
        if (difficulty <= 3 && !viewDetails.isEmpty()) {
            // Because the check uses <=, view features also lift the stored-code case from 3 to 4.
            difficulty = 4;
        }

        // 5: functions or procedures with cost details
        if (difficulty >= 3) {
            // This reaches 5 only when difficulty is already 3 or more, so function or procedure
            // features alone, without stored-code counts or trigger or view features, leave
            // difficulty below 3.
            if (!functionDetails.isEmpty()) {
                difficulty = 5;
            }
            if (!procedureDetails.isEmpty()) {
                difficulty = 5;
            }
        }

        /*
         * Level B: difficulty above 3
         */
        String level = "A";
        // Levels depend only on the difficulty number: 1 to 3 give A, and 4 or 5 give B unless the
        // man-day rule below applies.
        if (difficulty > 3)
            level = "B";

        /* Level C: difficulty above 3
         *  and more than 10 man-days */
        BigDecimal humanDaysLimit = new BigDecimal("10");
        // The && short-circuits, so manDays is read only when difficulty exceeds 3. The comparison
        // is strict, so exactly 10 man-days stays at B.
        if (difficulty > 3 && manDays.compareTo(humanDaysLimit) > 0)
            level = "C";

        // The result always has the form letter, hyphen, digit, for example "A-3".
        return level + "-" + difficulty;
    }

    /**
     * Scores one object and folds the result into the two caller-supplied maps, so repeated calls
     * across many objects build running totals.
     */
    private void calculate(MigrationTmp src, Map<String, BigDecimal> costScoreMap, Map<String, List<String>> costDetailMap) {
        // A null or empty DDL gives a zero score and no details, so such an object adds nothing
        // but still creates its type key in costScoreMap.
        DifficultyCalculationResult result = calculateSpecialDifficulty(src.getSourceDdl());

        BigDecimal calculateScore = BigDecimal.valueOf(result.getScore());
        // Scores add up per object type. Two FUNCTION objects scoring 3.0 and 5.0 leave 8.0 under
        // "FUNCTION".
        costScoreMap.merge(src.getType(), calculateScore, BigDecimal::add);

        Map<String, Integer> costDetails = result.getCostDetails();
        // Only features that occur at least once are recorded, in the order that
        // getSortedCostDetailKeys gives.
        result.getSortedCostDetailKeys().forEach(detail -> {
            int costValue = costDetails.get(detail);
            if (costValue > 0) {
                // Keys are lowercased object names, so names that differ only in case share one
                // list. A repeated object appends its features again.
                String functionName = src.getSrcObjectName().toLowerCase();
                costDetailMap.computeIfAbsent(functionName, k -> new ArrayList<>()).add(detail);
            }
        });
    }


    /**
     * Calculates the difficulty of special features in the given DDL.
     *
     * @param sqlCode PostgreSQL DDL code
     * @return the score and its cost details
     */
    private DifficultyCalculationResult calculateSpecialDifficulty(String sqlCode) {
        // This guard returns before the base cost is added, so missing DDL scores 0.0 rather than
        // 2.0.
        if (sqlCode == null || sqlCode.isEmpty()) {
            return new DifficultyCalculationResult(0.0, new HashMap<>());
        }

        double score = 0.0;

        // 1. base cost
        score += 1.0;

        // 2. code length: one point per 100 characters, at least one
        int codeLengthCost = Math.max(1, sqlCode.length() / 100);
        // Integer division floors the length and max keeps it at least 1. DDL of 50 characters
        // adds 1, and DDL of 250 characters adds 2, so 250 characters with no features scores 1 +
        // 2 = 3.0.
        score += codeLengthCost;

        // The map is filled before the Oracle loop because that loop merges its hits into the same
        // map, and the weighting loop below then reads both kinds of entry.
        Map<String, Integer> costDetails = buildCostDetails(sqlCode);


        // 3. Oracle-specific functions
        for (String oracleFunc : ORACLE_SPECIFIC_FUNCTIONS) {
            // This is a plain substring test, not a word match, so a name that appears inside a
            // longer identifier still counts. Each listed function adds at most 1 however often it
            // occurs.
            if (sqlCode.toUpperCase().contains(oracleFunc.toUpperCase())) {
                score += 1.0;
                // merge starts an absent key at 1, or adds 1 to a keyword count that is already
                // present under the same name.
                costDetails.merge(oracleFunc, 1, Integer::sum);
            }
        }

        // 4. weighted score of uncovered features
        for (Map.Entry<String, Integer> entry : costDetails.entrySet()) {
            String key = entry.getKey();
            Integer count = entry.getValue();

            // Only keys that have a weight add to the score, each as count times weight. Keywords
            // whose count is zero add nothing, though they stay in the map.
            if (UNCOVERED_ORACLE_SCORE.containsKey(key)) {
                score += count * UNCOVERED_ORACLE_SCORE.get(key);
            }
        }

        // The returned map keeps zero counts as well, which is why calculate filters on costValue
        // > 0.
        return new DifficultyCalculationResult(score, costDetails);
    }

    /**
     * Counts PostgreSQL-specific keywords in the DDL.
     */
    private Map<String, Integer> buildCostDetails(String sqlCode) {
        // Every keyword is put into the map, even with count zero, so callers can read any of
        // these keys without a null check.
        Map<String, Integer> costDetails = new HashMap<>();

        // data types
        costDetails.put("ARRAY", countMatches(sqlCode, "(?i)\\bARRAY\\b"));
        costDetails.put("JSONB", countMatches(sqlCode, "(?i)\\bJSONB\\b"));
        costDetails.put("SERIAL", countMatches(sqlCode, "(?i)\\bSERIAL\\b"));
        costDetails.put("UUID", countMatches(sqlCode, "(?i)\\bUUID\\b"));
        costDetails.put("TSVECTOR", countMatches(sqlCode, "(?i)\\bTSVECTOR\\b"));
        costDetails.put("TSQUERY", countMatches(sqlCode, "(?i)\\bTSQUERY\\b"));

        // advanced features
        costDetails.put("ENUM", countMatches(sqlCode, "(?i)\\bENUM\\b"));
        // The \b boundaries match whole words only, and an underscore counts as a word character,
        // so "date_range" does not count while "PARTITION BY RANGE" counts for both PARTITION and
        // RANGE.
        costDetails.put("RANGE", countMatches(sqlCode, "(?i)\\bRANGE\\b"));
        costDetails.put("PARTITION", countMatches(sqlCode, "(?i)\\bPARTITION\\b"));
        costDetails.put("INHERITS", countMatches(sqlCode, "(?i)\\bINHERITS\\b"));
        // Each keyword is counted on its own pattern, so text such as "PREPARE ... EXECUTE" raises
        // two separate counts.
        costDetails.put("RULE", countMatches(sqlCode, "(?i)\\bRULE\\b"));

        // notifications
        costDetails.put("LISTEN/NOTIFY", countMatches(sqlCode, "(?i)\\b(LISTEN|NOTIFY)\\b"));

        // data import and export
        costDetails.put("COPY", countMatches(sqlCode, "(?i)\\bCOPY\\b"));

        // maintenance commands
        costDetails.put("VACUUM", countMatches(sqlCode, "(?i)\\bVACUUM\\b"));
        costDetails.put("ANALYZE", countMatches(sqlCode, "(?i)\\bANALYZE\\b"));
        costDetails.put("REINDEX", countMatches(sqlCode, "(?i)\\bREINDEX\\b"));
        costDetails.put("CLUSTER", countMatches(sqlCode, "(?i)\\bCLUSTER\\b"));

        // transactions and prepared statements
        costDetails.put("SAVEPOINT", countMatches(sqlCode, "(?i)\\bSAVEPOINT\\b"));
        costDetails.put("PREPARE", countMatches(sqlCode, "(?i)\\bPREPARE\\b"));
        // LISTEN and NOTIFY above share one key, so a DDL with one LISTEN and two NOTIFY records 3
        // under "LISTEN/NOTIFY".
        costDetails.put("EXECUTE", countMatches(sqlCode, "(?i)\\bEXECUTE\\b"));

        return costDetails;
    }

    /**
     * Counts the matches of a regular expression.
     */
    private int countMatches(String text, String regex) {
        // Null or empty text yields 0 before any pattern is compiled.
        if (text == null || text.isEmpty()) return 0;
        // The pattern is compiled again on every call, so buildCostDetails compiles about twenty
        // patterns for each DDL it scores.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        int count = 0;
        // find resumes after the previous match, so matches never overlap, and "ARRAY ARRAY"
        // counts 2.
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Returns only non-login roles, each as an ordered map holding "name" and "ddl" in that order.
     */
    @Override
    public List<HashMap<String, String>> getRoles(Connection connection) {
        List<HashMap<String, String>> result = new ArrayList<>();
        // The query leaves out names starting with pg_ and the postgres role, and labels every
        // remaining row USER or ROLE by rolcanlogin. getUsers runs the same text.
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT \n    rolname,\n    CASE \n        WHEN rolcanlogin THEN 'USER' \n        ELSE 'ROLE' \n    END AS type\nFROM pg_roles \nWHERE rolname NOT LIKE 'pg_%' \nAND rolname != 'postgres'\nORDER BY type, rolname;"); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                String roleName = rs.getString(1), type  = rs.getString(2);
                // Login roles are skipped here because getUsers reports them.
                if ("ROLE".equals(type)) {
                    HashMap<String, String> userInfo = new LinkedHashMap<>();
                    userInfo.put("name", roleName);
                    // The DDL query runs on the same connection while this result set is still
                    // open. A null DDL is stored as it is.
                    userInfo.put("ddl", getRoleDdl(connection, roleName));
                    result.add(userInfo);
                }
            }
        } catch (Exception e) {
            // Any failure, including one in the DDL lookup, ends the loop, and the entries
            // gathered so far are still returned.
            log.error("\u89d2\u8272\u67e5\u8be2\u5f02\u5e38:", e);
        }
        return result;
    }

    /**
     * Rebuilds a role's definition as one text of newline-separated statements, or returns null
     * when nothing is produced or the query fails.
     */
    private String getRoleDdl(Connection connection, String roleName) {
        // Each UNION ALL branch tags its rows with a sort_order from 1 to 8, so string_agg emits
        // CREATE ROLE first, then memberships, database, schema, table, sequence and function
        // grants, then default privileges. Rows within one branch have no set order. The table
        // branch covers relkind r, v and m, which are tables, views and materialized views. The
        // default-privilege branch keeps ACL entries whose text contains the role name anywhere.
        String sql = "SELECT string_agg(ddl_statement, E'\\n' ORDER BY sort_order) AS role_ddl\n" +
                "FROM (\n" +
                "    -- \u89d2\u8272\u521b\u5efa\u8bed\u53e5\n" +
                "    SELECT \n" +
                "        1 AS sort_order,\n" +
                "        'CREATE ROLE ' || quote_ident(rolname) || \n" +
                "        CASE WHEN rolcanlogin THEN ' WITH LOGIN' ELSE ' WITH NOLOGIN' END ||\n" +
                "        CASE WHEN rolpassword IS NOT NULL THEN ' PASSWORD ' || quote_literal('<password>') ELSE '' END ||\n" +
                "        CASE WHEN rolsuper THEN ' SUPERUSER' ELSE '' END ||\n" +
                "        CASE WHEN rolinherit THEN ' INHERIT' ELSE ' NOINHERIT' END ||\n" +
                "        CASE WHEN rolcreaterole THEN ' CREATEROLE' ELSE '' END ||\n" +
                "        CASE WHEN rolcreatedb THEN ' CREATEDB' ELSE '' END ||\n" +
                "        CASE WHEN rolreplication THEN ' REPLICATION' ELSE '' END ||\n" +
                "        CASE WHEN rolbypassrls THEN ' BYPASSRLS' ELSE '' END ||\n" +
                "        CASE WHEN rolconnlimit > -1 THEN ' CONNECTION LIMIT ' || rolconnlimit ELSE '' END ||\n" +
                "        CASE WHEN rolvaliduntil IS NOT NULL THEN ' VALID UNTIL ' || quote_literal(rolvaliduntil) ELSE '' END || ';'\n" +
                "        AS ddl_statement\n" +
                "    FROM pg_roles \n" +
                "    WHERE rolname = ?\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u89d2\u8272\u6210\u5458\u5173\u7cfb\n" +
                "    SELECT \n" +
                "        2 AS sort_order,\n" +
                "        'GRANT ' || quote_ident(r.rolname) || ' TO ' || quote_ident(m.rolname) || \n" +
                "        CASE WHEN am.admin_option THEN ' WITH ADMIN OPTION' ELSE '' END || ';' AS ddl_statement\n" +
                "    FROM pg_auth_members am\n" +
                "    JOIN pg_roles r ON r.oid = am.roleid\n" +
                "    JOIN pg_roles m ON m.oid = am.member\n" +
                "    WHERE r.rolname = ?\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u6570\u636e\u5e93\u6743\u9650\uff08\u4fee\u6b63\u7248\uff09\n" +
                "    SELECT \n" +
                "        3 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        trim(both ', ' from \n" +
                "            concat_ws(', ',\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'CREATE') THEN 'CREATE' ELSE NULL END,\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'CONNECT') THEN 'CONNECT' ELSE NULL END,\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'TEMPORARY') THEN 'TEMPORARY' ELSE NULL END\n" +
                "            )\n" +
                "        ) ||\n" +
                "        ' ON DATABASE ' || quote_ident(datname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_database\n" +
                "    WHERE has_database_privilege(?, oid, 'CREATE') \n" +
                "       OR has_database_privilege(?, oid, 'CONNECT')\n" +
                "       OR has_database_privilege(?, oid, 'TEMPORARY')\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u6a21\u5f0f\u6743\u9650\uff08\u540c\u6837\u9700\u8981\u4fee\u6b63\uff09\n" +
                "    SELECT \n" +
                "        4 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        trim(both ', ' from \n" +
                "            concat_ws(', ',\n" +
                "                CASE WHEN has_schema_privilege(?, oid, 'USAGE') THEN 'USAGE' ELSE NULL END,\n" +
                "                CASE WHEN has_schema_privilege(?, oid, 'CREATE') THEN 'CREATE' ELSE NULL END\n" +
                "            )\n" +
                "        ) ||\n" +
                "        ' ON SCHEMA ' || quote_ident(nspname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_namespace\n" +
                "    WHERE (has_schema_privilege(?, oid, 'USAGE') \n" +
                "       OR has_schema_privilege(?, oid, 'CREATE'))\n" +
                "    AND nspname NOT LIKE 'pg_%' \n" +
                "    AND nspname != 'information_schema'\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u8868\u6743\u9650\uff08\u4f7f\u7528\u6743\u9650\u51fd\u6570\uff09\n" +
                "    SELECT \n" +
                "        5 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        array_to_string(ARRAY[\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'SELECT') THEN 'SELECT' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'INSERT') THEN 'INSERT' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'UPDATE') THEN 'UPDATE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'DELETE') THEN 'DELETE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'TRUNCATE') THEN 'TRUNCATE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'REFERENCES') THEN 'REFERENCES' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'TRIGGER') THEN 'TRIGGER' ELSE NULL END\n" +
                "        ], ', ') ||\n" +
                "        ' ON TABLE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_class c\n" +
                "    JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                "    WHERE c.relkind IN ('r', 'v', 'm')\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    AND (\n" +
                "        has_table_privilege(?, c.oid, 'SELECT') OR\n" +
                "        has_table_privilege(?, c.oid, 'INSERT') OR\n" +
                "        has_table_privilege(?, c.oid, 'UPDATE') OR\n" +
                "        has_table_privilege(?, c.oid, 'DELETE') OR\n" +
                "        has_table_privilege(?, c.oid, 'TRUNCATE') OR\n" +
                "        has_table_privilege(?, c.oid, 'REFERENCES') OR\n" +
                "        has_table_privilege(?, c.oid, 'TRIGGER')\n" +
                "    )\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u5e8f\u5217\u6743\u9650\n" +
                "    SELECT \n" +
                "        6 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        array_to_string(ARRAY[\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'USAGE') THEN 'USAGE' ELSE NULL END,\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'SELECT') THEN 'SELECT' ELSE NULL END,\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'UPDATE') THEN 'UPDATE' ELSE NULL END\n" +
                "        ], ', ') ||\n" +
                "        ' ON SEQUENCE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_class c\n" +
                "    JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                "    WHERE c.relkind = 'S'  -- \u5e8f\u5217\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    AND (\n" +
                "        has_sequence_privilege(?, c.oid, 'USAGE') OR\n" +
                "        has_sequence_privilege(?, c.oid, 'SELECT') OR\n" +
                "        has_sequence_privilege(?, c.oid, 'UPDATE')\n" +
                "    )\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u51fd\u6570\u6743\u9650\n" +
                "    SELECT \n" +
                "        7 AS sort_order,\n" +
                "        'GRANT EXECUTE ON FUNCTION ' || \n" +
                "        quote_ident(n.nspname) || '.' || \n" +
                "        p.proname || '(' || \n" +
                "        pg_get_function_identity_arguments(p.oid) || \n" +
                "        ') TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_proc p\n" +
                "    JOIN pg_namespace n ON n.oid = p.pronamespace\n" +
                "    WHERE has_function_privilege(?, p.oid, 'EXECUTE')\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u9ed8\u8ba4\u6743\u9650\n" +
                "    SELECT \n" +
                "        8 AS sort_order,\n" +
                "        'ALTER DEFAULT PRIVILEGES FOR ROLE ' || quote_ident(r.rolname) || \n" +
                "        ' IN SCHEMA ' || quote_ident(n.nspname) || \n" +
                "        ' GRANT ' || \n" +
                "        CASE a.defaclobjtype\n" +
                "            WHEN 'r' THEN 'SELECT, INSERT, UPDATE, DELETE, TRUNCATE, REFERENCES, TRIGGER ON TABLES'\n" +
                "            WHEN 'S' THEN 'USAGE, SELECT, UPDATE ON SEQUENCES'\n" +
                "            WHEN 'f' THEN 'EXECUTE ON FUNCTIONS'\n" +
                "            WHEN 'T' THEN 'USAGE ON TYPES'\n" +
                "            ELSE ''\n" +
                "        END ||\n" +
                "        ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_default_acl a\n" +
                "    JOIN pg_namespace n ON n.oid = a.defaclnamespace\n" +
                "    JOIN pg_roles r ON r.oid = a.defaclrole\n" +
                "    WHERE a.defaclacl::text LIKE '%' || ? || '%'\n" +
                "    AND n.nspname NOT LIKE 'pg_%'\n" +
                ") AS all_ddl;\n";
        // The statement is prepared inside try-with-resources, so it is closed on both the return
        // path and the error path.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // every placeholder takes the role name
            for (int i = 1; i <= 40; i++) {
                // The SQL has exactly 40 question marks across its eight branches, and all of them
                // take the same value. Adding or removing one in the SQL means changing this bound
                // too.
                pstmt.setString(i, roleName);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                // Aggregation yields at most one row. If no branch matches, string_agg returns SQL
                // NULL, and getString passes that on as null.
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
            log.error("\u89d2\u8272ddl\u67e5\u8be2\u5f02\u5e38:", e);
        }
        // Reached after a logged failure, or when no row comes back.
        return null;
    }


    /**
     * Mirrors getRoles, but keeps only login roles, and builds each "ddl" with getUserDdl.
     */
    @Override
    public List<HashMap<String, String>> getUsers(Connection connection) {
        List<HashMap<String, String>> result = new ArrayList<>();
        // The query is identical to the one in getRoles, so the two lists together cover every
        // role the filter keeps, with no overlap.
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT \n    rolname,\n    CASE \n        WHEN rolcanlogin THEN 'USER' \n        ELSE 'ROLE' \n    END AS type\nFROM pg_roles \nWHERE rolname NOT LIKE 'pg_%' \nAND rolname != 'postgres'\nORDER BY type, rolname;"); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(1), type  = rs.getString(2);
                // Rows labelled ROLE are skipped, because login ability is what separates users
                // from roles here.
                if ("USER".equals(type)) {
                    HashMap<String, String> userInfo=new LinkedHashMap<>();
                    userInfo.put("name",name);
                    // The ordered map keeps "name" before "ddl" for any consumer that depends on
                    // iteration order.
                    userInfo.put("ddl",getUserDdl(connection,name));
                    result.add(userInfo);
                }
            }
        } catch (Exception e) {
            log.error("\u7528\u6237\u67e5\u8be2\u5f02\u5e38:", e);
        }
        // On a query error the list holds whatever users were collected before the failure, and
        // may be empty, but it is never null.
        return result;
    }
}
