/*
 * Computes a string from n through long arithmetic, two switches, a two-dimensional array, float
 * and double math, a caught exception and a list, so the same n always gives the same text.
 */
package Reflector.DisAssembler;

import java.util.ArrayList;
import java.util.List;

/** 逆アセンブル→アセンブルの往復で同じ結果になるかを見るクラス（文字列連結 + は invokedynamic になるので使わない） */
public class RoundTripSample
{
	public static final long BIG = 12345678901L;
	public static final String TEXT = "Jasmin \"往復\"\t\\\n";
	public double ratio = 2.5;
	
	public String run(int n)
	{
		StringBuilder sb = new StringBuilder();
		long total = BIG;
		int[][] grid = new int[2][3];
		String[] names = new String[]{"a", "b"};
		for (int i = 0; i < n; i++)
		{
			switch (i % 4)
			{
				case 0: total += i; break;
				case 1: total -= 3; break;
				case 2: total *= 2; break;
				default: total ^= 0x5555;
			}
			// Only i = 0 and i = 5 hit a case; -7 is never reached, and every other i adds to the
			// grid.
			switch (i * 1000)
			{
				case 0: sb.append('z'); break;
				case 5000: sb.append('f'); break;
				case -7: sb.append('m'); break;
				default: grid[i % 2][i % 3] += i;
			}
		}
		sb.append(total > 0 ? "pos" : "neg").append(total).append(' ').append(ratio * 1.5f);
		try
		{
			// names holds only "a" and "b", so parsing always fails and "caught" is appended.
			sb.append(Integer.parseInt(names[n % 2]));
		}
		catch (NumberFormatException e)
		{
			sb.append("caught");
		}
		List<Object> list = new ArrayList<Object>();
		list.add(TEXT);
		sb.append(list.size()).append(list.get(0)).append(grid[1][2]).append(Double.NaN);
		return sb.toString();
	}
}
