/*
 * Checks derivative notation against a fixed reference protein. dernot_diff describes how a
 * sequence differs from the reference, dernot_applied turns that description back into a named PLN
 * protein, and dernot_distance counts the changed residues.
 */
package com.ixviria.proteax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/*
 * Derivative notation, as the test program calls it.
 */
public class DerivativeTest
{
  /**
   * The reference carries name=ref, which is why the two-argument dernot_diff ends its description
   * with "ref".
   */
  private static final String REF = "H-ASDE-OH name=ref";

  private final ProteaxDesktop desktop = new ProteaxDesktop();

  @Test
  public void insertionNotationAppliedAndDistance() throws Exception {
    // Inserting FF after residue 3 reads as endo-FF(3). The third argument takes the place of the
    // reference name in the result.
    assertEquals("endo-FF(3) *", desktop.dernot_diff("H-ASDFFE-OH", REF, "*"));
    assertEquals("endo-FF(3) ref", desktop.dernot_diff("H-ASDFFE-OH", REF));
    assertEquals("H-ASDFFE-OH name=\"endo-FF(3) *\"", desktop.dernot_applied("endo-FF(3) *", REF));
    assertEquals(2, desktop.dernot_distance("H-ASDFFE-OH", REF));
  }

  @Test
  public void removalsAndInsertionsTogether() throws Exception {
    assertEquals("des-SD(2) endo-W(4) ref", desktop.dernot_diff("H-AEW-OH", REF));
    assertEquals("H-AEW-OH name=\"des-SD(2) endo-W(4) ref\"", desktop.dernot_applied("des-SD(2) endo-W(4) ref", REF));
    // 3 counts the two removed residues S and D plus the one inserted W.
    assertEquals(3, desktop.dernot_distance("H-AEW-OH", REF));
  }

  @Test
  public void parseError() {
    assertEquals("ixviria::ProteinParseError: Input must be in PLN format.",
      assertThrows(Exception.class, () -> desktop.dernot_diff("bla bla", "ref ref")).getMessage());
  }
}
