package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ODataStandIn;

/** OData reads and writes through the driver on the table scripts of example/odata, against the OData stand-in. */
class ODataTest {
    private ODataStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        this.standIn = new ODataStandIn(0, "4.0").start();
    }

    @AfterEach
    void stop() {
        this.standIn.stop();
    }

    private Connection connect(String extra) throws SQLException {
        return DriverManager.getConnection("jdbc:api:Location=example/odata;Url=" + this.standIn.getUrl() + ";" + extra);
    }

    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (String c : columns) {
                sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(c));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    void smoke() throws Exception {
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            System.out.println(rows(st.executeQuery("SELECT * FROM Orders"), "OrderID", "Name", "Amount", "Address_City", "CustomerID", "etag"));
            for (ODataStandIn.Received r : this.standIn.getReceived()) System.out.println(r.method + " " + r.uri + " " + r.headers + " " + r.body);
        }
    }
}
