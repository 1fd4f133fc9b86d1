/*
 * Checks structure outputs built from PLN text: molfiles, InChI strings and keys, and render-info
 * strings for drawing a sequence or a molecule. It also covers transforming modification
 * structures and the data checked from them. Most assertions compare exact strings. The
 * atom-by-atom drawing test instead pulls labels and coordinates out of the render info with
 * regular expressions and checks counts and bounds. The modification tests chain their calls: a
 * structure fetched with GET is mapped with FOR, drawn, then mapped back with INV.
 */
package com.ixviria.proteax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/*
 * Structures, InChI, drawing info and modification structures, as the test program calls them.
 */
public class StructureTest
{
  private final ProteaxDesktop desktop = new ProteaxDesktop();

  /**
   * Returns capture group 1 of every match, in order, so each pattern passed in needs at least one
   * group.
   */
  private static List<String> matches(String regex, String text) {
    final List<String> found = new ArrayList<>();
    final Matcher m = Pattern.compile(regex).matcher(text);
    while (m.find()) found.add(m.group(1));
    return found;
  }

  @Test
  public void molfiles() throws Exception {
    assertEquals(" 68 67  ", desktop.as_molfile("H-QRTY-OH.H-AG[Gla]G-OH").substring(25, 33));

    final String[] lines = desktop.as_molfile("(cyclo)-GGGGG-(cyclo)", "expansion-mode=minimal").split("\n");
    assertEquals("  5  5", lines[3].substring(0, 6));
    for (int i = 4; i < 9; i++) assertEquals("Gly", lines[i].substring(31, 34));
    // The last bond, from atom 1 to atom 5, closes the ring.
    assertEquals("  1  5  1", lines[13].substring(0, 9));
  }

  @Test
  public void inchi() throws Exception {
    // The whole string, including the stereo layers after /t, must match exactly.
    assertEquals("InChI=1S/C16H20N4O4/c17-11(5-6-14(18)21)15(22)20-13(16(23)24)7-9-8-19-12-4-2-1-3-10(9)12"
      + "/h1-4,8,11,13,19H,5-7,17H2,(H2,18,21)(H,20,22)(H,23,24)/t11-,13-/m0/s1", desktop.inchi_string("H-QW-OH"));
    assertEquals("ZQFAGNFSIZZYBA-AAEUAGOBSA-N", desktop.inchi_key("H-QW-OH"));
  }

  @Test
  public void sequenceRenderInfo() throws Exception {
    // The optional second argument changes only one field, which reads 20 when omitted and 40 when
    // passed.
    assertEquals(":BCF_SEQ_RNDR_INFO_V1:BB10,5,40,1,5:CH1,00,ASE1ED:ED", desktop.seq_render_info("H-ASE[Gla]D-OH", 40));
    assertEquals(":BCF_SEQ_RNDR_INFO_V1:BB10,5,20,1,5:CH1,00,ASE1ED:ED", desktop.seq_render_info("H-ASE[Gla]D-OH"));
    assertEquals(":BCF_SEQ_RNDR_INFO_V1:BB10,5,20,2,3:CH1,00,A1E:CH2,11,G1EG:ED",
      desktop.seq_render_info("H-A[Gla]-OH.(cyclo)-G[Gla]G-(cyclo)"));
  }

  @Test
  public void residueByResidueDrawing() throws Exception {
    // Without a mode argument, the aspartate is drawn as a single atom labelled Asp, bonded to an
    // H and an O label.
    assertEquals(":BCF_MOL_RNDR_INFO_V2:BB100,340,240:BD170,120,70,120,1.:BD170,120,270,120,1.:AT170,120,Asp,1:AT70,120,H:AT270,120,O:ED",
      desktop.mol_render_info("H-D-OH"));
  }

  @Test
  public void atomByAtomDrawing() throws Exception {
    // In mode "F", the labels found are one H, one N and four O, and nine bond records are counted
    // separately.
    final String info = desktop.mol_render_info("H-D-OH", "F");
    final List<String> labels = matches(":AT\\d+,\\d+,([^:]+)", info);
    Collections.sort(labels);
    assertEquals(List.of("H", "N", "O", "O", "O", "O"), labels);
    assertEquals(9, matches("(:BD)", info).size());

    final List<Integer> xs = new ArrayList<>(), ys = new ArrayList<>();
    // The pattern takes an x,y pair after :AT, :BD or a comma, and only when another comma follows
    // it.
    for (String point : matches("(?::AT|:BD|,)(\\d+,\\d+),", info)) {
      xs.add(Integer.parseInt(point.split(",")[0]));
      ys.add(Integer.parseInt(point.split(",")[1]));
    }
    // Strips the header through the 100 field, leaving the two size values before the next colon.
    final String[] size = info.substring(":BCF_MOL_RNDR_INFO_V2:BB100,".length()).split(":")[0].split(",");
    // The smallest coordinates are 70, and each size value is the largest coordinate plus 70, a
    // 70-unit margin on every side.
    assertArrayEquals(new int[] {70, 70, Collections.max(xs) + 70, Collections.max(ys) + 70},
      new int[] {Collections.min(xs), Collections.min(ys), Integer.parseInt(size[0]), Integer.parseInt(size[1])});
  }

  @Test
  public void modificationStructureTransformedAndDrawn() throws Exception {
    // GET with an empty atom list turns the residue letter E into a structure.
    final String glu = desktop.transform_modification_structure("E", "", "GET");
    // FOR with Am, Cu and Th changes the drawing, which in mode M labels Am and Cu next to one N
    // and three O.
    final String mapped = desktop.transform_modification_structure(glu, "Am Cu Th", "FOR");
    final List<String> labels = matches(":AT\\d+,\\d+,([^:]+)", desktop.mol_render_info(mapped, "M"));
    Collections.sort(labels);
    assertEquals(List.of("Am", "Cu", "N", "O", "O", "O"), labels);
    // INV with the same atom list must give back the GET result exactly.
    assertEquals(glu, desktop.transform_modification_structure(mapped, "Am Cu Th", "INV"));
  }

  @Test
  public void modificationData() throws Exception {
    // The MOD check returns two masses, each followed by a formula, the first in spaced form and
    // the second in compact form.
    final Object[] data = desktop.check_modification_data(desktop.transform_modification_structure("E", "", "GET"), "MOD", 'A');
    assertArrayEquals(new Object[] {129.11398, "C5 H7 N O3", 58.03608, "C2H2O2"}, data);
  }

  @Test
  public void transformCheckAndParseErrors() {
    // INV on a bare residue letter fails with an empty atom symbol, while FOR names the unknown
    // symbol Qq.
    assertEquals("ixviria::StructureTransformError: Invalid atom symbol '' in atom list",
      assertThrows(Exception.class, () -> desktop.transform_modification_structure("E", "", "INV")).getMessage());
    assertEquals("ixviria::StructureTransformError: Invalid atom symbol 'Qq' in atom list",
      assertThrows(Exception.class, () -> desktop.transform_modification_structure("[*:1]C", "Am Qq", "FOR")).getMessage());
    assertEquals("ixviria::StructureTransformError: Invalid transformation code 'XYZ'",
      assertThrows(Exception.class, () -> desktop.transform_modification_structure("E", "", "XYZ")).getMessage());
    // INV is accepted as a transformation code but not as a check command.
    assertEquals("ixviria::StructureCheckError: Invalid structure check command 'INV' requested",
      assertThrows(Exception.class, () -> desktop.check_modification_data("[*:1]NCC(=O)[*:2]", "INV", 'A')).getMessage());
    final String parseError = "ixviria::ProteinParseError: Input must be in PLN format.";
    assertEquals(parseError, assertThrows(Exception.class, () -> desktop.seq_render_info("bla bla")).getMessage());
    assertEquals(parseError, assertThrows(Exception.class, () -> desktop.mol_render_info("bla bla")).getMessage());
    assertEquals(parseError, assertThrows(Exception.class, () -> desktop.inchi_key("bla bla")).getMessage());
  }
}
