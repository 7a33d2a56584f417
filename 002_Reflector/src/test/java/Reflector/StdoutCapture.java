/*
 * Swaps System.out for a UTF-8 buffer while the program runs and returns what it printed;
 * System.err is not captured, and the original stream is restored even when the program throws.
 */
package Reflector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** テスト用：プログラムが System.out に書いた文字列を取り出す */
public class StdoutCapture
{
	public static String capture(Runnable program)
	{
		PrintStream original = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true, StandardCharsets.UTF_8));
		try
		{
			program.run();
		}
		finally
		{
			System.setOut(original);
		}
		return bos.toString(StandardCharsets.UTF_8);
	}
}
