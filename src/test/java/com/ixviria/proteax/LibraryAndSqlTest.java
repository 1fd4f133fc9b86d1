/*
 * Checks that the native library loads, then drives its SQL calls through numbered statement
 * slots. A statement is prepared into slot 0 or 1, and parameters are bound by 1-based index. It
 * then runs either as DML through sql_exec_dml, or as a query through sql_exec_select, followed by
 * sql_nextrecord and column reads by 0-based index. Failures arrive as exceptions whose message
 * holds the native error type and text. One test also points the library at a database file,
 * writes to it, points it at the same file again and reads the row back.
 */
package com.ixviria.proteax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The library calls and the SQL calls, as the test program makes them.
 */
public class LibraryAndSqlTest
{
  /**
   * TemporaryFolder gives each test a fresh directory and removes it afterwards, so the database
   * file does not outlive the test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final ProteaxDesktop desktop = new ProteaxDesktop();

  /**
   * Runs a call that must throw and returns the exception's message for comparison.
   */
  private String failure(org.junit.function.ThrowingRunnable call) {
    return assertThrows(Exception.class, call).getMessage();
  }

  @Test
  public void libraryLoadsAndAnswers() {
    assertTrue(desktop.version().contains("Open Babel"));
  }

  @Test
  public void insertsSelectsAndRebindsASelect() throws Exception {
    desktop.sql_prepare_statement(0, "create temporary table rows_test (txt text, nr double);");
    desktop.sql_exec_dml(0);
    desktop.sql_prepare_statement(0, "insert into rows_test values (?, ?);");
    desktop.sql_bindstring(0, 1, "First");
    desktop.sql_binddouble(0, 2, 1.1);
    desktop.sql_exec_dml(0);
    // The insert stays prepared after running, so rebinding both parameters and running again adds
    // a second row without a new prepare.
    desktop.sql_bindstring(0, 1, "Second");
    desktop.sql_binddouble(0, 2, 2.2);
    desktop.sql_exec_dml(0);

    desktop.sql_prepare_statement(1, "select * from rows_test order by txt;");
    desktop.sql_exec_select(1);
    assertTrue(desktop.sql_nextrecord(1));
    assertEquals("First", desktop.sql_getstring(1, 0));
    assertEquals(1.1, desktop.sql_getdouble(1, 1), 0.0);
    assertTrue(desktop.sql_nextrecord(1));
    assertEquals("Second", desktop.sql_getstring(1, 0));
    // After the last row, sql_nextrecord returns false.
    assertFalse(desktop.sql_nextrecord(1));
    desktop.sql_close_select(1);

    // The same select runs three times with thresholds 1.0, 2.0 and 3.0 and no close in between.
    // With rows at 1.1 and 2.2, the counts are 2, 1 and 0.
    desktop.sql_prepare_statement(1, "select count(*) from rows_test where nr > ?;");
    double[] counts = new double[3];
    for (int i = 0; i < 3; i++) {
      desktop.sql_binddouble(1, 1, i + 1.0);
      desktop.sql_exec_select(1);
      assertTrue(desktop.sql_nextrecord(1));
      counts[i] = desktop.sql_getdouble(1, 0);
    }
    assertEquals("[2.0, 1.0, 0.0]", java.util.Arrays.toString(counts));
  }

  @Test
  public void sqlErrors() throws Exception {
    desktop.sql_prepare_statement(0, "create temporary table exists_test (t integer);");
    desktop.sql_exec_dml(0);
    // Text that is not SQL fails already at prepare time.
    assertEquals("sqlite3x::database_error: near \"throw\": syntax error",
      failure(() -> desktop.sql_prepare_statement(1, "throw error on something that does not parse.")));
    // Slot 0 still holds the create statement, so running it again fails because the table now
    // exists.
    assertEquals("sqlite3x::database_error: table exists_test already exists",
      failure(() -> desktop.sql_exec_dml(0)));
    // Slot 1's only prepare in this test failed, so executing it is refused.
    assertEquals("std::runtime_error: You cannot use a SQL statement that is not prepared.",
      failure(() -> desktop.sql_exec_select(1)));
    // The create statement in slot 0 has no parameters, so index 1 is out of range.
    assertEquals("sqlite3x::database_error: bind or column index out of range",
      failure(() -> desktop.sql_bindstring(0, 1, "No such variable")));
    // Slot 0 last ran DML, so reading a column from it is refused.
    assertEquals("std::runtime_error: You cannot read data from a SQL select statement that has not executed"
      + " / You cannot read data after executing a DML statement.", failure(() -> desktop.sql_getstring(0, 1)));
  }

  @Test
  public void dbFileKeepsATableAcrossAReopen() throws Exception {
    final String file = new File(folder.getRoot(), "kept.db").getPath();
    assertEquals(ProteaxDesktopIntf.RETURN_CODE_SUCCESS, ProteaxDesktopIntf.libPrtxDsk_set_db_filename(file, true));
    desktop.sql_prepare_statement(0, "create table kept (txt text);");
    desktop.sql_exec_dml(0);
    desktop.sql_prepare_statement(0, "insert into kept values ('here');");
    desktop.sql_exec_dml(0);

    // The flag is false on this second call, and the table and row written under the first call
    // are still readable below.
    assertEquals(ProteaxDesktopIntf.RETURN_CODE_SUCCESS, ProteaxDesktopIntf.libPrtxDsk_set_db_filename(file, false));
    desktop.sql_prepare_statement(1, "select txt from kept;");
    desktop.sql_exec_select(1);
    assertTrue(desktop.sql_nextrecord(1));
    assertEquals("here", desktop.sql_getstring(1, 0));
  }
}
