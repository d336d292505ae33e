/*
 * Reads the model in src/test/resources/machine.xml, optionally rewrites one piece of it, writes
 * the result to a temporary file and passes it through Parser and then LotosBuilder, checking the
 * LOTOS text that comes out. Every test goes through translate, so each one works on its own file.
 * The JUnit rule gives each test a fresh folder and removes it afterwards.
 */
package bramerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/**
 * Translates src/test/resources/machine.xml, and faulty copies of it, through Parser and
 * LotosBuilder as Main joins them.
 */
public class TranslationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the LotosBuilder output for the model after replacing the first match of from with
	 * to; makeUpdatesParallel is passed on to Parser.
	 */
	private String translate(String from, String to, boolean makeUpdatesParallel) throws Exception {
		String model = new String(Files.readAllBytes(Paths.get("src/test/resources/machine.xml")), StandardCharsets.UTF_8);
		File file = folder.newFile();
		// replaceFirst treats from as a regex, which is why the tests escape parentheses as
		// Iset\\(b\\). An empty from matches at index 0, so replacing it with "" leaves the model
		// unchanged.
		Files.write(file.toPath(), model.replaceFirst(from, to).getBytes(StandardCharsets.UTF_8));
		return new LotosBuilder(new Parser(file.getPath(), "lib/flat-1_1.dtd", 0, 9, makeUpdatesParallel)).toString();
	}

	@Test
	public void translatesTheModel() throws Exception {
		// In this output, sequential updates let z__v1 use x__v1, the value x was just given.
		assertEquals(""
			+ "specification Machine[Iin, Iset, Oout] : noexit\n"
			+ "library X_BOOLEAN, X_NATURAL, X_NUMERIC endlib\n"
			+ "behaviour\n"
			+ "Idle_id0[Iin, Iset, Oout]((1 of Int), (0 of Int), (1@2), (3 of Int))\n"
			+ "where\n"
			+ "\n"
			+ "process Idle_id0[Iin, Iset, Oout](x:Int, y:Int, N:Int, z:Int) : noexit :=\n"
			+ "Iin ?a:Int [(a le (5 of Int)) and (a ge -(1 of Int))];\n"
			+ "([(x lt N) and (y ge (0 of Int))] -> ( let x__v1:Int = a in Busy_id1[Iin, Iset, Oout](x__v1, y, N, z) )\n"
			+ "[]\n"
			+ "[x ge N] -> ( let y__v1:Int = a+(1@0) in Busy_id1[Iin, Iset, Oout](x, y__v1, N, z) ))\n"
			+ "\n"
			+ "endproc\n"
			+ "\n"
			+ "process Busy_id1[Iin, Iset, Oout](x:Int, y:Int, N:Int, z:Int) : noexit :=\n"
			+ "Iset ?b:Int [(b le (9 of Int)) and (b ge (0 of Int))];\n"
			+ "( let z__v1:Int = b in Idle_id0[Iin, Iset, Oout](x, y, N, z__v1) )\n"
			+ "[]\n"
			+ "( let z__v1:Int = z-(1 of Int) in (Oout !z__v1;Idle_id0[Iin, Iset, Oout](x, y, N, z__v1)))\n"
			+ "[]\n"
			+ "i;\n"
			+ "( let x__v1:Int = x+(1 of Int) in let z__v1:Int = x__v1*(2 of Int) in id2[Iin, Iset, Oout](x__v1, y, N, z__v1) ) \n"
			+ "endproc\n"
			+ "\n"
			+ "process id2[Iin, Iset, Oout](x:Int, y:Int, N:Int, z:Int) : noexit :=\n"
			+ "stop \n"
			+ "endproc\n"
			+ "\n"
			+ "endspec\n"
			+ "\n", translate("", "", false));
	}

	@Test
	public void keepsIdentifiersInGuardsAndDeclarationsAroundComments() throws Exception {
		assertTrue(translate("x&lt;N &amp;&amp; y&gt;=0", "door10&lt;N and y&gt;=0", false).contains(
			"[(door10 lt N) and (y ge (0 of Int))] ->"));
		// A declaration line wrapped in block and line comments, including comment openers inside
		// a line comment, must translate exactly like the unchanged model.
		assertEquals(translate("", "", false), translate("// Global declarations\nint x = 1, y;",
			"/* see http://example.org */ int x = 1, y; //* a /* b", false));
	}

	@Test
	public void parallelUpdatesReadTheValuesFromBeforeTheTransition() throws Exception {
		// With parallel updates, z is computed from x+(1 of Int), the pre-transition value,
		// instead of from x__v1.
		assertTrue(translate("", "", true).contains(
			"let x__v1:Int = x+(1 of Int) in let z__v1:Int = (x+(1 of Int))*(2 of Int) in id2"));
	}

	@Test
	public void rejectsFaultyModels() {
		assertThrows(SAXException.class, () -> translate("<nail ", "<bolt ", false));
		// An unknown channel name and an extra argument both fail in Parser.
		assertThrows(Parser.ParseException.class, () -> translate("Iset\\(b\\)", "Ireset(b)", false));
		assertThrows(Parser.ParseException.class, () -> translate("Iset\\(b\\)", "Iset(b,c)", false));
		// Renaming only the parameter passes Parser but fails in LotosBuilder.
		assertThrows(LotosBuilder.BuildException.class, () -> translate("Iin\\(a\\)", "Iin(q)", false));
	}
}
