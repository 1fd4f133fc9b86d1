/*
 * Covers PLN protein text: reading id, name and format, sequence and modification views, inline
 * modification definitions, conversion to other text formats, normal forms with their checksums,
 * fingerprints, formulas, masses, and the parse error for bad input. Every test passes a PLN
 * string to one call and compares its exact output, so a change to any output format shows up
 * here. The two-chain constant, whose second chain carries a Gla modification, is shared by
 * several tests.
 */
package com.ixviria.proteax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * Protein notation, its text formats, normal forms, fingerprints and masses, as the test program
 * calls them.
 */
public class ProteinTest
{
  /**
   * Chains are joined by a dot, and [Gla] marks a modified residue.
   */
  private static final String TWO_CHAINS = "H-QRTY-OH.H-AG[Gla]G-OH";

  private final ProteaxDesktop desktop = new ProteaxDesktop();

  @Test
  public void identity() throws Exception {
    assertEquals("PLN", desktop.format("H-ASDEF-OH id=TEST name=Tester"));
    assertEquals("TEST", desktop.id("H-ASDEF-OH id=TEST name=Tester"));
    assertEquals("a b", desktop.name("H-ASDEF-OH name=\"a b\""));
    // A missing id yields an empty string, not an exception.
    assertEquals("", desktop.id("H-ASDEF-OH"));
  }

  @Test
  public void sequenceViewsAndList() throws Exception {
    // full_sequence joins the chains with nothing between them, while sequence keeps the dot.
    assertEquals("ASDEQWER", desktop.full_sequence("H-ASDE-OH.H-QWER-OH"));
    assertEquals("ASDE.QWER", desktop.sequence("H-ASDE-OH.H-QWER-OH"));
    // Chains are lettered A and B in order, so the lone Gla forming the second chain is reported
    // as B1.
    assertEquals("A2\tGla\nB1\tGla\n", desktop.modifications("H-A[Gla]DE-OH.H-[Gla]-OH"));
    // The list begins with a header row, gives the N and C termini their own rows, and shows the
    // Gla residue as code Glu with modification name Gla.
    assertEquals("ChainLocant\tPosition\tTransform\tResidueCode\tModificationName\tCrosslink\n"
      + "A\tN\t\t\t\t\nA\t1\t\tAla\t\t\nA\t2\t\tGlu\tGla\t\nA\t3\t\tAsp\t\t\nA\tC\t\t\t\t\n",
      desktop.list("H-A[Gla]D-OH"));
  }

  @Test
  public void inlineMods() throws Exception {
    final String pln = "H-A[Xmod]DE-OH inline-mod=X-residue,[Xmod],QkNGTREF,C2H2N1O1Cl1"
      + " inline-mod=Y-residue,[Ymod],QkNG,C3";
    // The output swaps the last two fields and rewrites C2H2N1O1Cl1 as C2H2Cl1N1O1. The second
    // argument picks one definition by its bracket name, while the one-argument call lists all of
    // them, one per line.
    assertEquals("inline-mod=X-residue,[Xmod],C2H2Cl1N1O1,QkNGTREF", desktop.inline_mods(pln, "Xmod"));
    assertEquals("inline-mod=X-residue,[Xmod],C2H2Cl1N1O1,QkNGTREF\ninline-mod=Y-residue,[Ymod],C3,QkNG",
      desktop.inline_mods(pln));
    // The key keeps only the Xmod definition, the one the sequence uses, in its input field order.
    assertEquals("H-A[Xmod]DE-OH inline-mod=X-residue,[Xmod],QkNGTREF,C2H2N1O1Cl1", desktop.protein_key(pln));
  }

  @Test
  public void textFormats() throws Exception {
    assertEquals(TWO_CHAINS, desktop.as_pln(TWO_CHAINS));
    assertEquals("H-Ala-Ser-Asp-Glu-Phe-OH", desktop.as_pln("H-ASDEF-OH", "residue-format=3-letter"));
    // The id attribute moves in front of name although the input had it last.
    assertEquals("(cyclo)-GA-(cyclo) id=7 name=\"a b\"", desktop.as_pln("(cyclo)-GA-(cyclo) name=\"a b\" id=7"));
    assertEquals(">Untitled\nQRTYAGEG\n", desktop.as_fasta(TWO_CHAINS));
    // Only the first 33 characters are compared. The 8 AA counts residues over both chains, 4 + 4.
    assertEquals("ID   UNTITLED  Unreviewed;  8 AA.", desktop.as_uniprot(TWO_CHAINS).substring(0, 33));
    assertEquals("$\n\\MR 8 C1O2 Gla\nQRTY-AGEG*\n", desktop.as_gpmaw(TWO_CHAINS));
    assertEquals("PEPTIDE1{A.S}\n$$$$\n", desktop.as_helm("H-AS-OH"));
    // The cyclic chain is written as a link within PEPTIDE2 from residue 3 to residue 1.
    assertEquals("PEPTIDE1{A.[Gla]}|PEPTIDE2{G.G.G}\n$PEPTIDE2,PEPTIDE2,3:R2-1:R1$$$\n",
      desktop.as_helm("H-A[Gla]-OH.(cyclo)-GGG-(cyclo)"));
  }

  @Test
  public void normalFormsAndChecksums() throws Exception {
    // The normal form reorders the chains, putting AGEG before QRTY.
    assertEquals("AGEG.QRTY", desktop.norm_sequence(TWO_CHAINS));
    assertEquals("a8ded423ef2d1784080f3354caa17f7c", desktop.norm_sequence_chksum(TWO_CHAINS));
    assertEquals("H-AG[Gla]G-OH.H-QRTY-OH", desktop.norm_protein(TWO_CHAINS));
    assertEquals("9145375f9f8a9079285321c55c735093", desktop.norm_protein_chksum(TWO_CHAINS));
    // Without inline mods, the protein key equals the normal form, and an added id leaves the key
    // checksum unchanged.
    assertEquals(desktop.norm_protein(TWO_CHAINS), desktop.protein_key(TWO_CHAINS));
    assertEquals(desktop.norm_protein_chksum(TWO_CHAINS), desktop.protein_key_chksum("H-AG[Gla]G-OH.H-QRTY-OH id=x"));
  }

  @Test
  public void fingerprintAndTanimoto() throws Exception {
    final String fingerprint = desktop.sequence_fingerprint("H-ASDEF-OH");
    // 529 characters, of which only 4 are not "0" for ASDEF.
    assertEquals(529, fingerprint.length());
    assertEquals(4, fingerprint.replace("0", "").length());
    // The score is compared through its string form, so the value must be exactly 0.75.
    assertEquals("0.75", Double.toString(desktop.tanimoto_score(fingerprint, desktop.sequence_fingerprint("H-ASDE-OH"))));
    // Fingerprints containing x are rejected with an invalid_argument message.
    assertTrue(assertThrows(Exception.class, () -> desktop.tanimoto_score("0101x", "1111x"))
      .getMessage().startsWith("std::invalid_argument:"));
  }

  @Test
  public void formulaAndMasses() throws Exception {
    assertEquals("C27 H35 N5 O15", desktop.formula("H-[Gla]SDEF-OH"));
    assertEquals("C37 H56 N12 O16", desktop.formula("(cyclo)-QRTY-(cyclo).H-AG[Gla]G-OH"));
    assertEquals(942.92662, desktop.mw_avg(TWO_CHAINS), 0.0);
    assertEquals(desktop.formula_mass_mono("C37 H58 N12 O17"), desktop.mw_mono(TWO_CHAINS), 0.0);
    // The full_sequence_mw formula has C1 H2 O3 less than the mw_mono formula: the C1O2 that the
    // GPMAW output lists for Gla, plus H2 O.
    assertEquals(desktop.formula_mass_avg("C36 H56 N12 O14"), desktop.full_sequence_mw(TWO_CHAINS), 0.0);
  }

  @Test
  public void parseErrorForEachKindOfCall() {
    final String expected = "ixviria::ProteinParseError: Input must be in PLN format.";
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.id("bla bla")).getMessage());
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.mw_mono("bla bla")).getMessage());
    // An unknown modification name, a trailing dot and an unclosed quote all raise the same parse
    // error as text with no PLN shape.
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.full_sequence("H-A[Nope]-OH")).getMessage());
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.sequence("H-ASD-OH.")).getMessage());
    assertEquals(expected, assertThrows(Exception.class, () -> desktop.name("H-ASD-OH name=\"open")).getMessage());
  }
}
