/*
 * Tests the command-line tool end to end by capturing standard output while main runs. Each
 * document is encrypted here with the JDK's default providers, using the same salt, iteration
 * count and key and IV split as the decryptor, then written to a temporary file. The tests fix the
 * usage text, the printed categories and entries, how older formats rename categories, and that
 * failures print no entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

// Runs main as a user does, on documents encrypted here with the JDK's own cipher.
public class QKeeperEditMainTest
{
	/**
	 * A version 6 document of tab-separated fields, holding two categories and then two entries,
	 * closed by END.
	 */
	private static final String CURRENT = "QKeeperDocument\t6\t0\t2\t1\tInternet\t10\tic_web\t0\t2\tBanking\t11\tic_bank\t0\t2"
		+ "\t1\tmail\talice\tpw1\tnote\thint1\texample.org\t0\t0\t0\t0\t2\tbank\tbob\tpw2\trem\thint2\tbank.example\t0\t0\t0\t0\tEND";

	/**
	 * Swaps System.out for a UTF-8 buffer and restores it in finally even if main throws. Carriage
	 * returns are dropped so the expected text holds with any line separator.
	 */
	private static String run(String... args) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream           old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			QKeeperEditMain.main(args);
		}
		finally
		{
			System.setOut(old);
		}
		return out.toString("UTF-8").replace("\r", "");
	}

	private static String runDocument(String clearText, String password) throws Exception
	{
		// Always encrypts with "secret", while the password argument only reaches main, so a test
		// can pass a wrong one.
		byte[] keyIv  = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
			.generateSecret(new PBEKeySpec("secret".toCharArray(), "QKSalt01".getBytes(StandardCharsets.US_ASCII), 10000, 384)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
		File   file   = File.createTempFile("document", ".txt");
		file.deleteOnExit();
		// The MIME encoder breaks lines every 76 characters, which the MIME decoder on the reading
		// side accepts.
		Files.writeString(file.toPath(), Base64.getMimeEncoder().encodeToString(cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8))));
		return run(file.getPath(), password);
	}

	@Test
	public void usageWithoutTwoArgumentsOrWithHelpFlag() throws Exception
	{
		String usage = "Version: V1.0\nUsage: <Input Filename> <Password>\n";
		assertEquals(usage, run());
		// The -h flag still prints usage, even with two arguments.
		assertEquals(usage, run("-h", "secret"));
	}

	@Test
	public void currentDocumentPrintsCategoriesAndEntries() throws Exception
	{
		assertEquals("Start processing...\n"
			+ "1, Internet, 10, ic_web, 0\n"
			+ "2, Banking, 11, ic_bank, 0\n"
			+ "1, mail, alice, pw1, note, hint1, example.org\n"
			+ "2, bank, bob, pw2, rem, hint2, bank.example\n", runDocument(CURRENT, "secret"));
	}

	@Test
	public void oldDocumentsRenameCategoriesAndHaveShortEntries() throws Exception
	{
		assertEquals("Start processing...\n"
			+ "1, Banking, 10, ic, 0\n"
			+ "1, mail, alice, pw1, note, , \n",
			runDocument("QKeeperDocument\t3\t0\t1\t1\tsystem\t10\tic\t0\t1\t1\tmail\talice\tpw1\tnote\tEND", "secret"));
		// Version 1 has no end tag.
		assertEquals("Start processing...\n"
			+ "1, Other, 10, ic, 0\n"
			+ "1, mail, alice, pw1, note, , \n",
			runDocument("QKeeperDocument\t1\t0\t1\t1\tother\t10\tic\t0\t1\t1\tmail\talice\tpw1\tnote", "secret"));
	}

	@Test
	public void failuresPrintNoEntry() throws Exception
	{
		String wrong = runDocument(CURRENT, "wrong");
		assertTrue(wrong.contains("Error: "));
		assertFalse(wrong.contains("alice"));
		// With a different header, only the start line is expected, with no entry and no error.
		assertEquals("Start processing...\n", runDocument(CURRENT.replace("QKeeperDocument", "OtherDocument"), "secret"));
	}
}
