/*
 * Converts class bytecode into Jasmin-style assembly text: BCEL's ClassParser turns the raw bytes
 * into a JavaClass, and NeoJasminVisitor writes that class into an in-memory stream whose contents
 * are returned. The static part checks ReflectorJavaCompilerAPI: test1 compiles a proxy for this
 * class's Hello1 method, gets the proxy's bytecode and prints its disassembly.
 */
package Reflector.DisAssembler;

import Reflector.DisAssembler.tinapoc.NeoJasminVisitor;
import Reflector.ReflectorJavaCompilerAPI;
import Reflector.ReflectorTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

public class DisJasminBCEL {

//byte[]を入力できるdisassemble()
	public String disassemble(byte []bytecode) {
		  // If parsing throws, bytecodeToClazz returns null and that null is passed on to the
		  // visitor as is.
		  return disassemble(bytecodeToClazz( bytecode ));
	}
	
	public String disassemble(JavaClass javaclass)
	{
		String s;
		{
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			boolean khtml = false, kig = false, kxref = false;
			new NeoJasminVisitor(javaclass, bos, khtml, kig, kxref).disassemble();
			// toString decodes the bytes with the platform default charset.
			s = bos.toString();
		}
		return s;
	}
	
	
	private JavaClass bytecodeToClazz( byte []bytecode )
	{
		String fileName = null;
		
		ByteArrayInputStream bais = new ByteArrayInputStream( bytecode );
		
		ClassParser cp = new ClassParser(bais, fileName);
		
		JavaClass jc = null;
		
		try {
			jc = cp.parse();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return jc;
	}
	
	
	////以下ReflectorJavaCompilerAPIの動作確認用です。
	
	static ReflectorJavaCompilerAPI reflector_jc = new ReflectorJavaCompilerAPI();
  
  /**
   * Returns null if compileProxyClass throws, after printing the stack trace.
   */
  public static Class compileJavaCompilerAPIProxy( Object obj, Method m ){
	  
	  Class cls = null;
	  
	  try{
		  cls = reflector_jc.compileProxyClass( obj, m );
	  }
	  catch( Exception e ){
		  e.printStackTrace();
	  }

	  return cls;
  }

  public void test1() {
	  
	  {
		  Class cls = compileJavaCompilerAPIProxy( this, ReflectorTools.getMethod(
				  getClass().getName(), "Hello1", new Class[]{ String.class, int.class }));
		  
		  {
			  String s = disassemble(reflector_jc.getBytecode( cls ));
			  System.out.println(s);
		  }
	  }
  }

  public long Hello1( String str, int i ){
	  
	  String s = str + i;
	  
	  System.out.println(s);
	  
	  return 777L;
  }
  
  public static void main( String[] args ){
	  new DisJasminBCEL().test1();
  }

}
