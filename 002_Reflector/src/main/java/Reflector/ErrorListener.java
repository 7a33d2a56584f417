/*
 * Prints each compiler diagnostic's code, line, column and message to standard output between
 * start and end markers.
 */
package Reflector;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaFileObject;

/**
 * JavaライクスクリプトのコードをメモリにJavaクラスオブジェクトとして定義するための
 * リスナーエラー処理クラス
 */
class ErrorListener implements DiagnosticListener<JavaFileObject>
{
	public void report(Diagnostic<? extends JavaFileObject > d)
	{
		System.out.println("▼report start");
		System.out.println("errcode："+d.getCode());
		System.out.println("line   ："+d.getLineNumber());
		System.out.println("column ："+d.getColumnNumber());
		// A null locale asks for the message in the default locale.
		System.out.println("message："+d.getMessage(null));
		System.out.println("▲report end");
	}
}
