/*
 * Exercises the formula helpers: average and monoisotopic masses, adding, subtracting and
 * multiplying formulas, counting one element, and the error for an unknown atom symbol. The
 * arithmetic calls accept an optional format argument. Without it, or with null or an empty
 * string, results are space-separated, as in "C6 H7 N2". With "G" or "GPMAW" they come back
 * compact. The last test calls the static interface directly, which fills one-element arrays as
 * out-parameters.
 */
package com.ixviria.proteax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/*
 * Formula masses, arithmetic and element counts, as the test program calls them.
 */
public class FormulaTest
{
  private final ProteaxDesktop desktop = new ProteaxDesktop();

  @Test
  public void masses() throws Exception {
    // A tolerance of 0.0 demands the exact double, so any change in element masses or rounding
    // fails here.
    assertEquals(75.08802, desktop.formula_mass_avg("C6 H3"), 0.0);
    assertEquals(75.023475096, desktop.formula_mass_mono("C6 H3"), 0.0);
  }

  @Test
  public void arithmeticInBothFormats() throws Exception {
    assertEquals("C6H7N2", desktop.formula_add("C6 H3", "H4 N2", "G"));
    assertEquals("C6 H7 N2", desktop.formula_add("C6 H3", "H4 N2"));
    // In compact form, negative counts come first after a minus sign and positive ones after a
    // plus: H 3-4 = -1 and N 0-2 = -2, while C stays 6.
    assertEquals("-H1N2+C6", desktop.formula_sub("C6 H3", "H4 N2", "G"));
    assertEquals("C6 H-1 N-2", desktop.formula_sub("C6 H3", "H4 N2", null));
    assertEquals("C6 H-1 N-2", desktop.formula_sub("C6 H3", "H4 N2", ""));
    assertEquals("C18H9", desktop.formula_mult("C6 H3", 3, "GPMAW"));
    assertEquals("C18 H9", desktop.formula_mult("C6 H3", 3));
    // Multiplying by 1 still rewrites the input, moving Cl before N and O.
    assertEquals("C2H2Cl1N1O1", desktop.formula_mult("C2H2N1O1Cl1", 1, "G"));
  }

  @Test
  public void elementCount() throws Exception {
    assertEquals(3, desktop.formula_element_count("C6 H3", "H"));
    // Counts can be negative, as formula_sub produces them.
    assertEquals(-1, desktop.formula_element_count("C6 H-1 N-2", "H"));
  }

  @Test
  public void invalidSymbolForEachCall() {
    // Each helper reports the bad symbol with the same message, even when it is not the first
    // token or sits in the second operand.
    final String expected = "ixviria::FormulaError: Invalid atom symbol 'xxx'";
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.formula_mass_avg("xxx")).getMessage());
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.formula_mass_mono("C6 xxx")).getMessage());
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.formula_add("xxx", "asdf")).getMessage());
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.formula_sub("C6", "xxx")).getMessage());
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.formula_mult("xxx", 2)).getMessage());
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.formula_element_count("xxx", "x")).getMessage());
  }

  @Test
  public void separatorThroughTheInterface() {
    String[] out = {""};
    int[] size = {0};
    assertEquals(ProteaxDesktopIntf.RETURN_CODE_SUCCESS,
      ProteaxDesktopIntf.libPrtxDsk_binary_formula_func2("C6 H3", "H4 N2", 5000, "_", out, size));
    assertEquals("C6_H7_N2", out[0]);
    assertEquals(8, size[0]);
  }
}
