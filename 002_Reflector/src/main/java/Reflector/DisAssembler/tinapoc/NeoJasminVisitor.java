/*
 * Writes one BCEL-parsed class as Jasmin assembler text to the given stream. disassemble() emits
 * the source name, class header, fields and methods in that order, and calls code() for each
 * method body. code() labels byte offsets and hands each instruction to instruction(), which
 * formats operands through select(), constant() and invokeDynamic(). The constant pool cached by
 * the constructor is shared by all these helpers. Output goes through a PrintWriter that is
 * flushed at the end of disassemble().
 */
package Reflector.DisAssembler.tinapoc;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.TreeSet;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantFieldref;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantMethodHandle;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantObject;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.ExceptionTable;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.SourceFile;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.ConstantPushInstruction;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.INVOKEDYNAMIC;
import org.apache.bcel.generic.INVOKEINTERFACE;
import org.apache.bcel.generic.IndexedInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MULTIANEWARRAY;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.SIPUSH;
import org.apache.bcel.generic.Select;
import org.apache.bcel.generic.TABLESWITCH;

/**
 * BCEL の JavaClass を Jasmin のソースとして書き出す逆アセンブラ。
 * ReflectorJasmin.assembleJasmin() （ca.mcgill.sable:jasmin）で読み戻せる形で書く。
 * StackMapTable やアノテーションなど、その Jasmin が読まない属性は書かない。
 */
public class NeoJasminVisitor
{
	private final JavaClass clazz;
	private final ConstantPool cp;
	private final PrintWriter out;
	
	/** html, ig, xref は呼び出し元がいつも false を渡すので、テキストのみ出力する */
	public NeoJasminVisitor(JavaClass clazz, OutputStream os, boolean html, boolean ig, boolean xref)
	{
		this.clazz = clazz;
		// Cached because every operand lookup in the helpers resolves through this pool.
		this.cp = clazz.getConstantPool();
		// Created without autoflush, so text may stay buffered until disassemble() flushes.
		this.out = new PrintWriter(os);
	}
	
	public void disassemble()
	{
		for (Attribute a : clazz.getAttributes())
		{
			if (a instanceof SourceFile)
				out.println(".source " + ((SourceFile) a).getSourceFileName());
		}
		int flags = clazz.getAccessFlags();
		String header = clazz.isInterface() ? ".interface " : ".class ";
		// ACC_SUPER is the same bit as ACC_SYNCHRONIZED, so without the skip access() would print
		// it as "synchronized"; the interface bit is already conveyed by the .interface header.
		out.println(header + access(flags, Const.ACC_SUPER | Const.ACC_INTERFACE) + internalName(clazz.getClassName()));
		out.println(".super " + internalName(clazz.getSuperclassName()));
		for (String name : clazz.getInterfaceNames())
			out.println(".implements " + internalName(name));
		out.println();
		
		for (Field f : clazz.getFields())
		{
			ConstantValue cv = f.getConstantValue();
			// Field names are quoted, and a ConstantValue attribute becomes an initializer written
			// by constant().
			out.println(".field " + access(f.getAccessFlags(), 0) + quote(f.getName()) + " " + f.getSignature()
						+ (cv == null ? "" : " = " + constant(cv.getConstantValueIndex())));
		}
		out.println();
		
		for (Method m : clazz.getMethods())
		{
			out.println(".method " + access(m.getAccessFlags(), 0) + m.getName() + m.getSignature());
			// BCEL returns null here when the method has no Exceptions attribute.
			ExceptionTable throwsTable = m.getExceptionTable();
			if (throwsTable != null)
			{
				for (String name : throwsTable.getExceptionNames())
					out.println("\t.throws " + internalName(name));
			}
			// Abstract and native methods carry no Code attribute, so only the header, throws and
			// .end method are written for them.
			if (m.getCode() != null)
				code(m.getCode());
			out.println(".end method");
			out.println();
		}
		out.flush();
	}
	
	/** メソッド本体：.limit, .catch と命令。分岐先と例外範囲の位置にラベルを置く */
	private void code(Code code)
	{
		out.println("\t.limit stack " + code.getMaxStack());
		out.println("\t.limit locals " + code.getMaxLocals());
		
		// Collects the start, end and handler offsets of every exception range so that those
		// offsets get labels even when no branch targets them; duplicates collapse to one label.
		TreeSet<Integer> exceptionLabels = new TreeSet<Integer>();
		for (CodeException e : code.getExceptionTable())
		{
			exceptionLabels.add(e.getStartPC());
			exceptionLabels.add(e.getEndPC());
			exceptionLabels.add(e.getHandlerPC());
			// Catch type 0 marks a catch-all range such as a finally block, which Jasmin spells
			// "all".
			String type = e.getCatchType() == 0 ? "all" : cp.getConstantString(e.getCatchType(), Const.CONSTANT_Class);
			out.println("\t.catch " + type + " from " + label(e.getStartPC()) + " to " + label(e.getEndPC())
						+ " using " + label(e.getHandlerPC()));
		}
		
		// Instruction positions are byte offsets into the same code array as the exception PCs, so
		// an instruction at offset 12 targeted by a goto or a range prints as "Label12:".
		for (InstructionHandle ih : new InstructionList(code.getCode()).getInstructionHandles())
		{
			if (ih.hasTargeters() || exceptionLabels.contains(ih.getPosition()))
				out.println(label(ih.getPosition()) + ":");
			out.println("\t" + instruction(ih.getInstruction()));
		}
		// 例外範囲の終わりがコードの末尾の場合
		if (exceptionLabels.contains(code.getCode().length))
			out.println(label(code.getCode().length) + ":");
	}
	
	/** 一命令をオペランド付きで Jasmin の形にする */
	private String instruction(Instruction ins)
	{
		String name = ins.getName();
		// Select is itself a BranchInstruction, so it must be tested before the single-target
		// branch case.
		if (ins instanceof Select)
			return select((Select) ins);
		if (ins instanceof BranchInstruction)
			return name + " " + label(((BranchInstruction) ins).getTarget().getPosition());
		// INVOKEDYNAMIC is also a CPInstruction, so it is handled first to get the bootstrap form
		// instead of a plain constant.
		if (ins instanceof INVOKEDYNAMIC)
			return name + " " + invokeDynamic(cp.getConstant(((INVOKEDYNAMIC) ins).getIndex()));
		if (ins instanceof CPInstruction)
		{
			String operand = name + " " + constant(((CPInstruction) ins).getIndex());
			// Jasmin takes the invokeinterface count byte explicitly after the method reference.
			if (ins instanceof INVOKEINTERFACE)
				return operand + " " + ((INVOKEINTERFACE) ins).getCount();
			if (ins instanceof MULTIANEWARRAY)
				return operand + " " + ((MULTIANEWARRAY) ins).getDimensions();
			return operand;
		}
		if (ins instanceof IINC)
			return name + " " + ((IINC) ins).getIndex() + " " + ((IINC) ins).getIncrement();
		// The type code becomes the element type name, for example code 10 gives "newarray int".
		if (ins instanceof NEWARRAY)
			return name + " " + Const.getTypeName(((NEWARRAY) ins).getTypecode());
		if (ins instanceof BIPUSH || ins instanceof SIPUSH)
			return name + " " + ((ConstantPushInstruction) ins).getValue();
		// iload 4 など（iload_0 のような短い形はオペランドなし。wide はアセンブラが付ける）
		if (ins instanceof IndexedInstruction && ins.getLength() > 1)
			return name + " " + ((IndexedInstruction) ins).getIndex();
		return name;
	}
	
	/** tableswitch / lookupswitch */
	private String select(Select s)
	{
		// For tableswitch the keys are consecutive, so the first and last give the range, e.g.
		// keys 3..5 print "tableswitch 3 5" followed by three labels; lookupswitch prints "key :
		// label" for each pair, and default comes last in both.
		int[] matchs = s.getMatchs();
		InstructionHandle[] targets = s.getTargets();
		boolean table = s instanceof TABLESWITCH;
		String text = s.getName() + (table ? " " + matchs[0] + " " + matchs[matchs.length - 1] : "");
		for (int i = 0; i < targets.length; i++)
			text += "\n\t\t" + (table ? "" : matchs[i] + " : ") + label(targets[i].getPosition());
		return text + "\n\t\tdefault : " + label(s.getTarget().getPosition());
	}
	
	/** 定数プールの要素をオペランドにする（フィールド・メソッド参照は owner/name 記述子） */
	private String constant(int index)
	{
		Constant c = cp.getConstant(index);
		// Field, method and interface-method refs come here; a field puts a space before its
		// descriptor, e.g. "java/lang/System/out Ljava/io/PrintStream;", while a method joins
		// them, e.g. "java/io/PrintStream/println(Ljava/lang/String;)V".
		if (c instanceof ConstantCP)
		{
			ConstantCP ref = (ConstantCP) c;
			ConstantNameAndType nt = cp.getConstant(ref.getNameAndTypeIndex());
			return cp.getConstantString(ref.getClassIndex(), Const.CONSTANT_Class) + "/" + nt.getName(cp)
				+ (c instanceof ConstantFieldref ? " " : "") + nt.getSignature(cp);
		}
		Object value = ((ConstantObject) c).getConstantValue(cp);
		if (c instanceof ConstantString)
			return quote((String) value);
		// Floats are widened to double, so 0.1f prints as 0.10000000149011612; Double.toString
		// always yields a decimal point or exponent.
		if (value instanceof Float || value instanceof Double)
			return number(((Number) value).doubleValue());
		// int, long, クラス名
		return String.valueOf(value);
	}
	
	/** invokedynamic のオペランド："名前" 記述子 ブートストラップメソッド((型)値,...) */
	private String invokeDynamic(ConstantInvokeDynamic c)
	{
		ConstantNameAndType nt = cp.getConstant(c.getNameAndTypeIndex());
		// The constant's bootstrap index selects an entry in the class's BootstrapMethods
		// attribute; its static arguments are joined with commas.
		BootstrapMethods table = clazz.getAttribute(Const.ATTR_BOOTSTRAP_METHODS);
		BootstrapMethod bsm = table.getBootstrapMethods()[c.getBootstrapMethodAttrIndex()];
		String args = "";
		for (int index : bsm.getBootstrapArguments())
			args += (args.isEmpty() ? "" : ",") + bootstrapArgument(cp.getConstant(index));
		ConstantMethodHandle handle = cp.getConstant(bsm.getBootstrapMethodRef());
		// The handle's reference index points to a method ref, which constant() writes as
		// owner/name descriptor before the argument list.
		return quote(nt.getName(cp)) + " " + nt.getSignature(cp) + " " + constant(handle.getReferenceIndex()) + "(" + args + ")";
	}
	
	/**
	 * ブートストラップメソッドの静的引数を (型)値 にする。Jasmin は値の \blank と \comma を空白とカンマに戻し、
	 * 語を = と : で区切るので、それら、\ と ASCII の外の文字は Unicode エスケープにする。
	 * Jasmin が読まない MethodHandle と MethodType は読める形で書くだけ
	 */
	private String bootstrapArgument(Constant c)
	{
		String type;
		switch (c.getTag())
		{
			case Const.CONSTANT_Integer: type = "I"; break;
			case Const.CONSTANT_Float: type = "F"; break;
			case Const.CONSTANT_Long: type = "J"; break;
			case Const.CONSTANT_Double: type = "D"; break;
			case Const.CONSTANT_Class: type = "Ljava/lang/Class;"; break;
			case Const.CONSTANT_String: type = "Ljava/lang/String;"; break;
			case Const.CONSTANT_MethodHandle: type = "Ljava/lang/invoke/MethodHandle;"; break;
			default: type = "Ljava/lang/invoke/MethodType;";
		}
		// Numbers, strings and class names come from the constant value; MethodHandle and
		// MethodType constants fall back to the pool's text form.
		String value = c instanceof ConstantObject ? String.valueOf(((ConstantObject) c).getConstantValue(cp)) : cp.constantToString(c);
		String text = "";
		for (char ch : value.toCharArray())
		{
			if (ch == ' ')
				text += "\\blank";
			else if (ch == ',')
				text += "\\comma";
			else if (ch < 0x20 || ch > 0x7e || "=:\\".indexOf(ch) >= 0)
				text += String.format("\\u%04x", (int) ch);
			else
				text += ch;
		}
		return "(" + type + ")" + text;
	}
	
	private static String label(int position)
	{
		// Offsets are unique within a method's code, so each label name is unique in that method.
		return "Label" + position;
	}
	
	private static String internalName(String className)
	{
		// Converts "java.lang.String" to "java/lang/String".
		return className.replace('.', '/');
	}
	
	/** アクセスフラグをキーワードにする（skip のビットと synthetic は書かない） */
	private static String access(int flags, int skip)
	{
		String s = "";
		// Bit i maps to Const.getAccessName(i), so flags 0x0009 give "public static "; the
		// trailing space lets callers append the name directly.
		for (int i = 0; i < 15; i++)
		{
			if ((flags & ~skip & ~Const.ACC_SYNTHETIC & (1 << i)) != 0)
				s += Const.getAccessName(i) + " ";
		}
		return s;
	}
	
	/** 浮動小数点数（Jasmin は小数点のある数を float/double として読む） */
	private static String number(double d)
	{
		// NaN and infinities have no decimal literal, so they are written as named tokens instead.
		if (Double.isNaN(d))
			return "+DoubleNaN";
		if (Double.isInfinite(d))
			return (d > 0 ? "+" : "-") + "DoubleInfinity";
		return Double.toString(d);
	}
	
	/** 文字列定数をエスケープして引用符で囲む */
	private static String quote(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
		{
			int k = "\"\\\n\r\t\f\b".indexOf(c);
			if (k >= 0)
				sb.append('\\').append("\"\\nrtfb".charAt(k));
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
