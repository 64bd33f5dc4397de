/*
 * Checks the MySQL-style SHOW statements through the static rows and error helpers of
 * SystemStatementsTest, whose rows come back with their column values joined by |. The SHOW
 * VARIABLES check shows those connections use src/test/resources/dml as Location, which holds the
 * Notes, Fixed and Stamp objects queried here.
 */
package cdata.jdbc.api;

import static cdata.jdbc.api.SystemStatementsTest.error;
import static cdata.jdbc.api.SystemStatementsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ShowTest {
    @Test
    void showKinds() throws Exception {
        // LIKE filters table names, and % matches the rest of the name.
        assertEquals("[Notes|BASE TABLE]", rows("SHOW FULL TABLES LIKE 'N%'").toString());
        // A WHERE on Field narrows SHOW COLUMNS to the one column Kind.
        assertEquals("[Kind|varchar|YES||null|]", rows("SHOW COLUMNS FROM Notes WHERE Field = 'Kind'").toString());
        assertEquals("[API]", rows("SHOW DATABASES").toString());
        // The key column Id is reported as the PRIMARY index, with non_unique 0 and sequence 1.
        assertEquals("[Notes|0|PRIMARY|1|Id|null|null|null|null||BTREE||]", rows("SHOW INDEX FROM Notes").toString());
        // The generated DDL adds NOT NULL to the key column and lists the primary key last.
        assertEquals("[Notes|CREATE TABLE `Notes` (\n  `Id` int NOT NULL,\n  `Kind` varchar(20),\n  `Text` varchar(100), \n"
                + "  PRIMARY KEY(`Id`))  DEFAULT CHARSET=utf8]", rows("SHOW CREATE TABLE Notes").toString());
        assertEquals("[latin1_swedish_ci|latin1|8|Yes|Yes|1]", rows("SHOW COLLATION LIKE 'latin%'").toString());
        assertEquals("[Location|src/test/resources/dml]", rows("SHOW VARIABLES WHERE Variable_name = 'Location'").toString());
        assertEquals("[mysql_native_password|ACTIVE|AUTHENTICATION|GPL|null]", rows("SHOW PLUGINS").toString());
        // With no triggers the result is empty rather than an error.
        assertEquals("[]", rows("SHOW TRIGGERS").toString());
        // A SHOW kind the driver does not handle raises this message.
        assertEquals("Unsupported SHOW 'GRANTS'.", error("SHOW GRANTS"));
    }

    @Test
    void procedureStatusRenamesDb() throws Exception {
        // WHERE Db = ... is rewritten to ROUTINE_SCHEMA before INFORMATION_SCHEMA.ROUTINES is read.
        assertEquals("API|Stamp|PROCEDURE", rows("SHOW PROCEDURE STATUS WHERE Db = 'API'").get(0).substring(0, 19));
        // Filtering on a schema other than API leaves no routines.
        assertEquals("[]", rows("SHOW PROCEDURE STATUS WHERE Db = 'Other'").toString());
    }

    @Test
    void procedureStatusLikeFiltersByName() throws Exception {
        // LIKE on PROCEDURE STATUS filters by routine name, so St% keeps Stamp and X% keeps
        // nothing.
        assertEquals("API|Stamp|PROCEDURE", rows("SHOW PROCEDURE STATUS LIKE 'St%'").get(0).substring(0, 19));
        assertEquals("[]", rows("SHOW PROCEDURE STATUS LIKE 'X%'").toString());
    }

    @Test
    void tableStatusFiltersByName() throws Exception {
        // Only the first column of each row is compared, and the WHERE on Name leaves just Fixed.
        assertEquals("[Fixed]", rows("SHOW TABLE STATUS WHERE Name = 'Fixed'").stream().map(r -> r.split("\\|")[0]).toList().toString());
    }
}
