/*
 * Runs a console self-test of the ProteaxDesktop API. Each check calls one method with a fixed
 * input and compares the returned text or number with a hard-coded expected value, throwing on the
 * first mismatch. main runs three groups in order: protein, formula and rendering functions;
 * modification-structure utilities; and the SQL statement interface, so a failure in one group
 * skips the rest. Error cases share one pattern: the call must throw, and the exception text must
 * contain a given fragment. Two helpers do the comparisons, and all results are reported only
 * through standard output.
 */
import com.ixviria.proteax.ProteaxDesktop;

import java.io.PrintWriter;
import java.io.StringWriter;

public class test {
    

    /**
     * Compares with exact !=, not a tolerance, so an expected double must equal the returned value
     * exactly; a NaN result never matches.
     */
    private static void check_equals_dbl( double test, double control, String info ) throws Exception {

        if (test != control) {
            throw new Exception("ERROR: " + info + ": Got '" + Double.toString(test) + "' while expecting '" + Double.toString(control) + "'.");
        }
    }


    /**
     * Calls equals on the returned value, so a null result throws NullPointerException instead of
     * the formatted message; main catches both the same way.
     */
    private static void check_equals( String test, String control, String info ) throws Exception {

        if (!test.equals(control)) {
            throw new Exception("ERROR: " + info + ": Got '" + test + "' while expecting '" + control + "'.");
        }
    }


    /**
     * Drives a single instance through every group below; expected strings include exact spaces,
     * tabs and newlines.
     */
    private static void run_tests() throws Exception {

        ProteaxDesktop desktop = new ProteaxDesktop();
        System.out.println( desktop.version() );
        System.out.println( "" );

        desktop.reset();

        System.out.println( "== Unary protein functions ==" );

        // The same annotated input feeds format, id and name: the id= and name= attributes after
        // the sequence are read back as TEST and Tester, and the input style is reported as PLN.
        check_equals( desktop.format( "H-ASDEF-OH id=TEST name=Tester" ), "PLN", "format()" );

        check_equals( desktop.id( "H-ASDEF-OH id=TEST name=Tester" ), "TEST", "id()" );

        check_equals( desktop.name( "H-ASDEF-OH id=TEST name=Tester" ), "Tester", "name()" );

        // full_sequence joins the two dot-separated chains with no separator (ASDE + QWER), while
        // sequence below keeps the dot between them.
        check_equals( desktop.full_sequence( "H-ASDE-OH.H-QWER-OH" ), "ASDEQWER", "full_sequence()" );

        // Each modification row is the chain letter and position, a tab, the modification name and
        // a newline: Gla on the second residue of chain A gives A2\tGla\n.
        check_equals( desktop.modifications( "H-A[Gla]DE-OH" ), "A2\tGla\n", "modifications()" );

        // Expects a tab-separated table: a header, an N-terminus row, one row per residue with its
        // three-letter code (Gla sits on Glu at position 2), then a C-terminus row.
        check_equals( desktop.list( "H-A[Gla]D-OH" ), "ChainLocant\tPosition\tTransform\tResidueCode\tModificationName\tCrosslink\nA\tN\t\t\t\t\nA\t1\t\tAla\t\t\nA\t2\t\tGlu\tGla\t\nA\t3\t\tAsp\t\t\nA\tC\t\t\t\t\n", "list()" );

        // The expected output moves the formula ahead of the encoded string and rewrites
        // C2H2N1O1Cl1 as C2H2Cl1N1O1; the encoded string must pass through unchanged.
        check_equals( desktop.inline_mods( "H-A[Xmod]DE-OH inline-mod=X-residue,[Xmod],QkNGTREFBKCmHQAAAAAHP2UfAO//4wbAIyEAAAAABrAeIQAgABAIcKEdACAAOhEAARgBAhgCAygABBhBBAABAgIa,C2H2N1O1Cl1" ), "inline-mod=X-residue,[Xmod],C2H2Cl1N1O1,QkNGTREFBKCmHQAAAAAHP2UfAO//4wbAIyEAAAAABrAeIQAgABAIcKEdACAAOhEAARgBAhgCAygABBhBBAABAgIa", "inline_mods()" );

        check_equals( desktop.sequence( "H-ASDE-OH.H-QWER-OH" ), "ASDE.QWER", "sequence()" );

        check_equals( desktop.formula( "H-[Gla]SDEF-OH" ), "C27 H35 N5 O15", "formula()" );

        check_equals( desktop.as_pln( "H-QRTY-OH.H-AG[Gla]G-OH" ), "H-QRTY-OH.H-AG[Gla]G-OH", "as_pln()" );

        // The second argument is an option string; residue-format=3-letter switches the output to
        // dash-separated three-letter codes.
        check_equals( desktop.as_pln( "H-ASDEF-OH", "residue-format=3-letter" ), "H-Ala-Ser-Asp-Glu-Phe-OH", "as_pln(): 3-letter output." );

        // With no name given, FASTA output uses Untitled as its header and concatenates both
        // chains, writing Gla as E.
        check_equals( desktop.as_fasta( "H-QRTY-OH.H-AG[Gla]G-OH" ), ">Untitled\nQRTYAGEG\n", "as_fasta()" );

        // Only the first 33 characters, the ID line prefix, are compared, so the rest of the
        // record can change without breaking this check; 8 AA is the residue count of both chains
        // together.
        check_equals( desktop.as_uniprot( "H-QRTY-OH.H-AG[Gla]G-OH" ).substring(0, 33), "ID   UNTITLED  Unreviewed;  8 AA.", "as_uniprot()" );

        // In the Java literal, \\MR is a single backslash followed by MR.
        check_equals( desktop.as_gpmaw( "H-QRTY-OH.H-AG[Gla]G-OH" ), "$\n\\MR 8 C1O2 Gla\nQRTY-AGEG*\n", "as_gpmaw()" );

        check_equals( desktop.as_helm( "H-AS-OH" ), "PEPTIDE1{A.S}\n$$$$\n", "as_helm()" );

        // Only the eight characters at offsets 25 to 32 of the molfile text are compared.
        check_equals( desktop.as_molfile( "H-QRTY-OH.H-AG[Gla]G-OH" ).substring(25, 33), " 68 67  ", "as_molfile()" );

        // Molfile text from as_molfile is passed straight into mol_render_info, which the later
        // rendering checks call with protein notation instead; the cyclic pentamer under
        // expansion-mode=minimal is expected to render as five Gly labels joined by five bonds.
        check_equals( desktop.mol_render_info( desktop.as_molfile( "(cyclo)-GGGGG-(cyclo)", "expansion-mode=minimal" ) ), ":BCF_MOL_RNDR_INFO_V2:BB100,480,260:BD190,70,290,70,1.:BD290,70,410,130,1.:BD410,130,240,190,1.:BD240,190,70,130,1.:BD190,70,70,130,1.:AT190,70,Gly:AT290,70,Gly:AT410,130,Gly:AT240,190,Gly:AT70,130,Gly:ED", "CondMolfile: Minimal exp." );

        // The normalised sequence puts AGEG before QRTY, reversing the input order, and writes Gla
        // as E; norm_protein below keeps [Gla] in the same chain order.
        check_equals( desktop.norm_sequence( "H-QRTY-OH.H-AG[Gla]G-OH" ), "AGEG.QRTY", "norm_sequence()" );

        // Checksums are compared as exact 32-character lowercase hex text, so any change in
        // normalisation changes them.
        check_equals( desktop.norm_sequence_chksum( "H-QRTY-OH.H-AG[Gla]G-OH" ), "a8ded423ef2d1784080f3354caa17f7c", "norm_sequence_chksum()" );

        check_equals( desktop.norm_protein( "H-QRTY-OH.H-AG[Gla]G-OH" ), "H-AG[Gla]G-OH.H-QRTY-OH", "norm_protein()" );
        
        check_equals( desktop.norm_protein_chksum( "H-QRTY-OH.H-AG[Gla]G-OH" ), "9145375f9f8a9079285321c55c735093", "norm_protein_chksum()" );

        // Only the fingerprint's length is checked, converted to a string so check_equals can be
        // reused.
        check_equals( Integer.toString(desktop.sequence_fingerprint( "H-ASDEF-OH" ).length()), "529", "sequence_fingerprint()" );

        // The InChI string and key for the Gln-Trp dipeptide are each compared in full.
        check_equals( desktop.inchi_string( "H-QW-OH" ), "InChI=1S/C16H20N4O4/c17-11(5-6-14(18)21)15(22)20-13(16(23)24)7-9-8-19-12-4-2-1-3-10(9)12/h1-4,8,11,13,19H,5-7,17H2,(H2,18,21)(H,20,22)(H,23,24)/t11-,13-/m0/s1", "inchi_string()" );
        
        check_equals( desktop.inchi_key( "H-QW-OH" ), "ZQFAGNFSIZZYBA-AAEUAGOBSA-N", "inchi_key()" );

        // The "Missing exception" thrown inside try is caught by the same catch; its text lacks
        // the expected fragment, so it resurfaces as "Unexpected error: ... Missing exception". A
        // call that throws the right parse error is swallowed and the run continues.
        try {
            desktop.id( "bla bla" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ProteinParseError: Input must be in")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== MW functions ==" );

        // For this input full_sequence_mw is expected to be below mw_avg (880.91264 against
        // 942.92662); all three masses are compared exactly.
        check_equals_dbl( desktop.full_sequence_mw( "H-QRTY-OH.H-AG[Gla]G-OH" ), 880.91264, "full_sequence_mw()" );

        check_equals_dbl( desktop.mw_avg( "H-QRTY-OH.H-AG[Gla]G-OH" ), 942.92662, "mw_avg()" );

        check_equals_dbl( desktop.mw_mono( "H-QRTY-OH.H-AG[Gla]G-OH" ), 942.404288396, "mw_mono()" );

        try {
            desktop.mw_mono( "bla bla" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ProteinParseError: Input must be in")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== Binary protein functions ==" );

        // The third argument becomes the reference label in the output; without it, the
        // reference's name=ref attribute is used, as the next check shows.
        check_equals( desktop.dernot_diff( "H-ASDFFE-OH", "H-ASDE-OH name=ref", "*" ), "endo-FF(3) *", "dernot_diff()" );

        check_equals( desktop.dernot_diff( "H-ASDFFE-OH", "H-ASDE-OH name=ref" ), "endo-FF(3) ref", "dernot_diff() <default>" );

        // Applying "endo-FF(3) *" to the reference rebuilds the first protein of the diff checks,
        // with the notation quoted as its name.
        check_equals( desktop.dernot_applied( "endo-FF(3) *", "H-ASDE-OH name=ref" ), "H-ASDFFE-OH name=\"endo-FF(3) *\"", "dernot_applied()" );

        // Inserting the two residues FF gives a distance of 2.0.
        check_equals_dbl( desktop.dernot_distance( "H-ASDFFE-OH", "H-ASDE-OH name=ref" ), 2.0, "dernot_distance()" );

        try {
            // Both arguments are unparseable; the check only requires a parse error, not which
            // argument caused it.
            desktop.dernot_diff( "bla bla", "ref ref" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ProteinParseError: Input must be in")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== Unary formula functions ==" );

        check_equals_dbl( desktop.formula_mass_avg( "C6 H3" ), 75.08802, "formula_mass_avg()" );

        check_equals_dbl( desktop.formula_mass_mono( "C6 H3" ), 75.023475096, "formula_mass_mono()" );

        try {
            desktop.formula_mass_avg( "xxx" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            // Formula errors carry a different prefix from protein parse errors and quote the bad
            // symbol.
            if (!e.toString().contains("ixviria::FormulaError: Invalid atom symbol 'xxx'")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== Binary formula functions ==" );

        // The optional third argument picks the output style: "G" gives compact C6H7N2, while the
        // default separates elements with spaces.
        check_equals( desktop.formula_add( "C6 H3", "H4 N2", "G" ), "C6H7N2", "formula_add()" );

        check_equals( desktop.formula_add( "C6 H3", "H4 N2" ), "C6 H7 N2", "formula_add() <default>" );

        // Subtraction works per element: H 3-4 = -1, N 0-2 = -2, C 6-0 = 6. The compact style
        // lists the negative part first as -H1N2, then +C6, while the default writes C6 H-1 N-2.
        check_equals( desktop.formula_sub( "C6 H3", "H4 N2", "G" ), "-H1N2+C6", "formula_sub()" );

        check_equals( desktop.formula_sub( "C6 H3", "H4 N2" ), "C6 H-1 N-2", "formula_sub() <default>" );

        // null and the empty string both fall back to the default spaced style.
        check_equals( desktop.formula_sub( "C6 H3", "H4 N2", null ), "C6 H-1 N-2", "formula_sub() <default via NULL>" );

        check_equals( desktop.formula_sub( "C6 H3", "H4 N2", "" ), "C6 H-1 N-2", "formula_sub() <default via empty string>" );

        // Each count is multiplied by 3: C6 becomes C18 and H3 becomes H9.
        check_equals( desktop.formula_mult( "C6 H3", 3, "G" ), "C18H9", "formula_mult()" );

        // Per its label, only the first character of the style string counts, so "GPMAW" acts as
        // "G".
        check_equals( desktop.formula_mult( "C6 H3", 3, "GPMAW" ), "C18H9", "formula_mult() <extra long format - all but the first character should be ignored>" );

        check_equals( desktop.formula_mult( "C6 H3", 3 ), "C18 H9", "formula_mult() <default>" );

        check_equals( desktop.formula_mult( "C6 H3", 3, null ), "C18 H9", "formula_mult() <default via NULL>" );
        
        check_equals( desktop.formula_mult( "C6 H3", 3, "" ), "C18 H9", "formula_mult() <default via empty string>" );

        try {
            // Only the first bad operand, 'xxx', is named in the expected error text.
            desktop.formula_add( "xxx", "asdf" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ixviria::FormulaError: Invalid atom symbol 'xxx'")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== Formula element count ==" );

        // The integer count 3 is widened to double for the comparison.
        check_equals_dbl( desktop.formula_element_count( "C6 H3", "H" ), 3, "formula_element_count()" );

        try {
            // The formula is validated whatever element is asked for, so the error names 'xxx'.
            desktop.formula_element_count( "xxx", "x" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ixviria::FormulaError: Invalid atom symbol 'xxx'")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== Sequence rendering info ==" );

        // The size argument 40 appears as the third BB field; the default call below yields 20
        // there, with every other field identical.
        check_equals( desktop.seq_render_info( "H-ASE[Gla]D-OH", 40 ), ":BCF_SEQ_RNDR_INFO_V1:BB10,5,40,1,5:CH1,00,ASE1ED:ED", "render_info()" );

        check_equals( desktop.seq_render_info( "H-ASE[Gla]D-OH" ), ":BCF_SEQ_RNDR_INFO_V1:BB10,5,20,1,5:CH1,00,ASE1ED:ED", "render_info() <default>" );

        try {
            desktop.seq_render_info( "bla bla" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ProteinParseError: Input must be in")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== Molecule rendering info ==" );

        // With "F" the output lists individual N, O and H atoms and their bonds, whereas the
        // default call below gives a single Asp label flanked by H and O.
        check_equals( desktop.mol_render_info( "H-D-OH", "F" ), ":BCF_MOL_RNDR_INFO_V2:BB100,483,471:BD241,277,241,194,1u:BD241,277,313,318,1.:BD241,194,312,153,1.:BD170,318,241,277,1.:BD312,153,384,193,1.:BD313,318,312,401,2s:BD312,153,311,70,2s:BD170,318,70,318,1.:BD313,318,413,318,1.:AT170,318,N:AT312,401,O:AT384,193,O:AT311,70,O:AT70,318,H:AT413,318,O:ED", "mol_render_info()" );

        check_equals( desktop.mol_render_info( "H-D-OH" ), ":BCF_MOL_RNDR_INFO_V2:BB100,340,240:BD170,120,70,120,1.:BD170,120,270,120,1.:AT170,120,Asp,1:AT70,120,H:AT270,120,O:ED", "mol_render_info() <default>" );

        try {
            desktop.mol_render_info( "bla bla" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ProteinParseError: Input must be in")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== Fingerprint distancing ==" );

        // tanimoto_score takes the fingerprint strings from sequence_fingerprint; ASDE against
        // ASDEF is expected to score 0.75, compared through Double.toString, so the value must
        // print exactly as 0.75.
        check_equals( Double.toString(desktop.tanimoto_score( desktop.sequence_fingerprint( "H-ASDE-OH" ), desktop.sequence_fingerprint( "H-ASDEF-OH" ))), "0.75", "Tanimoto 1" );

        try {
            // Fingerprint strings containing the non-bit character 'x' must be rejected; the check
            // passes if the text contains either fragment.
            desktop.tanimoto_score( "0101x", "1111x" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("std::invalid_argument:") && !e.toString().contains("bitset")) throw new Exception("Unexpected error: " + e.toString());
        }

        System.out.println( "== Multiple instances ==" );

        // A second instance is constructed while the first still exists; the check passes as long
        // as construction does not throw.
        ProteaxDesktop d2 = new ProteaxDesktop();
    }


    /**
     * Tests the modification-structure utilities on a fresh instance.
     */
    private static void run_reg_tests() throws Exception {

        System.out.println( "== Reg. utility functions ==" );

        ProteaxDesktop d3 = new ProteaxDesktop();

        // The inner call with "GET" and an empty atom list retrieves the Glu (E) structure; the
        // outer call applies "FOR" with "Am Cu Th", and rendering with "M" is expected to carry Am
        // and Cu atom labels.
        check_equals( d3.mol_render_info( d3.transform_modification_structure( d3.transform_modification_structure( "E", "", "GET" ), "Am Cu Th", "FOR" ), "M" ) ,
                      ":BCF_MOL_RNDR_INFO_V2:BB100,443,513:BD221,319,221,236,1u:BD221,319,293,361,1.:BD221,236,292,195,1.:BD150,361,221,319,1.:BD292,195,291,112,1.:BD293,361,292,443,2s:BD291,112,362,70,1.:BD291,112,219,71,2s:BD293,361,373,361,1.:BD150,361,70,361,1.:AT150,361,N:AT292,443,O:AT362,70,O:AT219,71,O:AT373,361,Cu:AT70,361,Am:ED",
                      "Retrieval and transformation of Glu residue"
                    );

        try {
            // The same empty atom list that GET accepts is expected to raise an invalid-atom error
            // for INV.
            d3.transform_modification_structure( "E", "", "INV" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ixviria::StructureTransformError: Invalid atom symbol '' in atom list")) throw new Exception("Unexpected error: " + e.toString());
        }

        String structure = d3.transform_modification_structure( "E", "", "GET" );

        // Returns four values by position: [0] Double MW, [1] String formula, [2] Double MW delta,
        // [3] String formula delta; the casts below throw ClassCastException if a slot holds
        // another type.
        Object[] retvals = d3.check_modification_data( structure, "MOD", 'A' );

        check_equals_dbl( (Double)retvals[0], 129.11398, "Glu MW" );

        check_equals( (String)retvals[1], "C5 H7 N O3", "Glu formula" );

        check_equals_dbl( (Double)retvals[2], 58.03608, "Glu MW-delta" );

        // The delta formula comes back in compact style, while the plain formula at index 1 is
        // spaced.
        check_equals( (String)retvals[3], "C2H2O2", "Glu formula-delta" );

        try {
            // The command string is validated, and INV is rejected by name.
            d3.check_modification_data( structure, "INV", 'A' );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("ixviria::StructureCheckError: Invalid structure check command 'INV' requested")) throw new Exception("Unexpected error: " + e.toString());
        }
    }


    /**
     * Integer slots 0 and 1 act as independent statement handles. Each is prepared, optionally
     * bound and executed, and for selects is stepped with sql_nextrecord before any sql_get call.
     */
    private static void run_sql_tests() throws Exception {

        System.out.println( "== SQL interface ==" );

        ProteaxDesktop d3 = new ProteaxDesktop();

        // The table is temporary, so SQLite drops it with the connection and no permanent table is
        // left behind.
        d3.sql_prepare_statement( 0, "create temporary table temp_java_test (txt text, nr double);" );
        d3.sql_exec_dml( 0 );

        d3.sql_prepare_statement( 0, "insert into temp_java_test values (?, ?);" );
        // Bind indices start at 1, while column indices in sql_getstring and sql_getdouble start
        // at 0.
        d3.sql_bindstring( 0, 1, "First" );
        d3.sql_binddouble( 0, 2, 1.1 );
        d3.sql_exec_dml( 0 );
        // The prepared insert is reused: rebinding both parameters and executing again inserts the
        // second row without preparing again.
        d3.sql_bindstring( 0, 1, "Second" );
        d3.sql_binddouble( 0, 2, 2.2 );
        d3.sql_exec_dml( 0 );

        // order by txt puts "First" before "Second", and the row checks below depend on that
        // order.
        d3.sql_prepare_statement( 1, "select * from temp_java_test order by txt;" );
        d3.sql_exec_select( 1 );

        if (!d3.sql_nextrecord( 1 )) throw new Exception("No records returned.");
        check_equals( d3.sql_getstring( 1, 0 ), "First", "First record - txt" );
        check_equals_dbl( d3.sql_getdouble( 1, 1 ), 1.1, "First record - nr" );

        if (!d3.sql_nextrecord( 1 )) throw new Exception("Only one record returned.");
        check_equals( d3.sql_getstring( 1, 0 ), "Second", "Second record - txt" );
        check_equals_dbl( d3.sql_getdouble( 1, 1 ), 2.2, "Second record - nr" );

        // A third sql_nextrecord must return false, which proves exactly two rows came back.
        if (d3.sql_nextrecord( 1 )) throw new Exception("More than two records returned.");
        d3.sql_close_select( 1 );

        // The same statement runs three times with rebound thresholds. The nr values 1.1 and 2.2
        // give a count of 2 for >1.0, 1 for >2.0 and 0 for >3.0, and count(*) is read as a double
        // from column 0.
        d3.sql_prepare_statement( 1, "select count(*) from temp_java_test where nr > ?;" );
        d3.sql_binddouble( 1, 1, 1.0 );
        d3.sql_exec_select( 1 );
        if (!d3.sql_nextrecord( 1 )) throw new Exception("No records returned.");
        check_equals_dbl( d3.sql_getdouble( 1, 0 ), 2.0, "Count should have been 2" );
        d3.sql_binddouble( 1, 1, 2.0 );
        d3.sql_exec_select( 1 );
        if (!d3.sql_nextrecord( 1 )) throw new Exception("No records returned.");
        check_equals_dbl( d3.sql_getdouble( 1, 0 ), 1.0, "Count should have been 1" );
        d3.sql_binddouble( 1, 1, 3.0 );
        d3.sql_exec_select( 1 );
        if (!d3.sql_nextrecord( 1 )) throw new Exception("No records returned.");
        check_equals_dbl( d3.sql_getdouble( 1, 0 ), 0.0, "Count should have been 0" );
        d3.sql_close_select( 1 );

        // error checking:
        d3.sql_prepare_statement( 0, "create temporary table temp_already_exists (t integer);" );
        // Slot 0 keeps this create statement, so running it again later must fail because the
        // table now exists.
        d3.sql_exec_dml( 0 );

        try {
            // Preparing text that does not parse must throw, and slot 1 is then expected to be
            // unprepared, which the sql_exec_select check below relies on.
            d3.sql_prepare_statement( 1, "throw error on something that does not parse." );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("sqlite3x::database_error: near \"throw\": syntax error")) throw new Exception("Unexpected error: " + e.toString());
        }

        try {
            d3.sql_exec_dml( 0 );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("sqlite3x::database_error: table temp_already_exists already exists")) throw new Exception("Unexpected error: " + e.toString());
        }

        try {
            d3.sql_exec_select( 1 );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("std::runtime_error: You cannot use a SQL statement that is not prepared.")) throw new Exception("Unexpected error: " + e.toString());
        }

        try {
            // Slot 0 holds a create statement with no parameters, so bind index 1 is out of range.
            d3.sql_bindstring( 0, 1, "No such variable" );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("sqlite3x::database_error: bind or column index out of range")) throw new Exception("Unexpected error: " + e.toString());
        }

        try {
            // Uses the same out-of-range index 1 through the double binder; the value -1.0 plays
            // no part.
            d3.sql_binddouble( 0, 1, -1.0 );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("sqlite3x::database_error: bind or column index out of range")) throw new Exception("Unexpected error: " + e.toString());
        }

        try {
            // Slot 0 last ran a DML statement, so stepping it or reading columns from it must
            // throw the same runtime error for all three readers.
            d3.sql_nextrecord( 0 );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("std::runtime_error: You cannot read data from a SQL select statement that has not executed / You cannot read data after executing a DML statement.")) throw new Exception("Unexpected error: " + e.toString());
        }

        try {
            d3.sql_getstring( 0, 1 );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("std::runtime_error: You cannot read data from a SQL select statement that has not executed / You cannot read data after executing a DML statement.")) throw new Exception("Unexpected error: " + e.toString());
        }

        try {
            d3.sql_getdouble( 0, 1 );
            throw new Exception("Missing exception");
        }
        catch (Exception e) {
            if (!e.toString().contains("std::runtime_error: You cannot read data from a SQL select statement that has not executed / You cannot read data after executing a DML statement.")) throw new Exception("Unexpected error: " + e.toString());
        }
    }

    
    /**
     * Prints the success line only if all three groups finish; otherwise the stack trace goes to
     * standard output, and main returns normally in both cases.
     */
    public static void main( String[] args ) {

        try {

            run_tests();
            run_reg_tests();
            run_sql_tests();

            System.out.println( "All tests completed successfully. OK." );
        }
        catch (Exception e) {
            // The trace is captured into a string through StringWriter so it is printed to
            // System.out rather than System.err.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            System.out.println(errors.toString());
        }
    }

}
