/*
 * Each routine binds its one argument to parameter 1, either through query or through a prepared
 * update on the caller's connection. customerSummary uses that parameter twice, as ?1. orderTotal
 * returns null for an order with no items, because SUM over no rows is NULL.
 */
package sap.jdbc4.sqlanywhere;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the sample database's SQL function and procedures: the bodies of the H2 Java
 * functions that sample.sql creates (CREATE ALIAS) and describes in SYS.SA_PROCPARM. A procedure
 * with a result set returns it; one with OUT parameters returns one row of them, named like them.
 */
public final class SampleRoutines {

    private SampleRoutines() {
    }

    /** Function OrderTotal(orderID): the sum of quantity * price over the order's items. */
    public static BigDecimal orderTotal(Connection c, Integer orderID) throws SQLException {
        try (ResultSet rs = query(c, "SELECT SUM(i.Quantity * p.Price) FROM DBA.OrderItems i"
            + " JOIN DBA.Products p ON p.ProductID = i.ProductID WHERE i.OrderID = ?", orderID)) {
            return rs.next() ? rs.getBigDecimal(1) : null;
        }
    }

    /** Procedure CustomersInCity(city): result set (ID, Name). */
    public static ResultSet customersInCity(Connection c, String city) throws SQLException {
        return query(c, "SELECT ID, Name FROM DBA.Customers WHERE City = ? ORDER BY ID", city);
    }

    /** Procedure SetCustomerActive(customerID, active): no result. */
    public static void setCustomerActive(Connection c, Integer customerID, Boolean active) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("UPDATE DBA.Customers SET Active = ? WHERE ID = ?")) {
            ps.setObject(1, active);
            ps.setObject(2, customerID);
            ps.executeUpdate();
        }
    }

    /** Procedure CountOrders(IN customerID, OUT total). */
    public static ResultSet countOrders(Connection c, Integer customerID) throws SQLException {
        return query(c, "SELECT CAST(COUNT(*) AS INT) AS total FROM DBA.Orders WHERE CustomerID = ?", customerID);
    }

    /** Procedure ProductNames(maxPrice): result set (Name), one column. */
    public static ResultSet productNames(Connection c, BigDecimal maxPrice) throws SQLException {
        return query(c, "SELECT Name FROM DBA.Products WHERE Price <= ? ORDER BY ProductID", maxPrice);
    }

    /** Procedure CustomerSummary(IN customerID, OUT name, OUT orders). */
    public static ResultSet customerSummary(Connection c, Integer customerID) throws SQLException {
        return query(c, "SELECT (SELECT Name FROM DBA.Customers WHERE ID = ?1) AS name,"
            + " (SELECT CAST(COUNT(*) AS INT) FROM DBA.Orders WHERE CustomerID = ?1) AS orders", customerID);
    }

    private static ResultSet query(Connection c, String sql, Object arg) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        ps.setObject(1, arg);
        return ps.executeQuery();
    }
}
