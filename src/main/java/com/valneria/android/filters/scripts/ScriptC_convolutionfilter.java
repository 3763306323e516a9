/*
 * Wraps a compiled RenderScript convolution script: it exposes six globals (an input texture, a
 * matrix texture, and kernel and image sizes), the root kernel and a filter function. Callers set
 * the globals through the setters before launching forEach_root or invoke_filter. Each setter
 * writes the script variable and then caches the value, and the getters return only that cache,
 * never reading back from the script. The four unsigned 32-bit setters share one FieldPacker,
 * which is why they are synchronized. The static block fixes the pointer-size decision that sizes
 * invoke_filter's argument buffer.
 */
package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import java.lang.reflect.Field;

public class ScriptC_convolutionfilter extends ScriptC
{
	private Element elementAllocation;
	private Element elementU8_4;
	private Element elementU32;
	private FieldPacker fieldPackerAllocation;
	private FieldPacker fieldPackerU32;
	/**
	 * Java-side copies returned by the getters; they start as null or 0 and change only through
	 * the setters below.
	 */
	private Allocation inTexture;
	private Allocation matrixTexture;
	private long kernelWidth;
	private long kernelHeight;
	private long imageWidth;
	private long imageHeigth;
	/**
	 * Slot numbers by which setVar and createFieldID address each script global.
	 */
	private static final int varIndexInTexture=0;
	private static final int varIndexMatrixTexture=1; 
	private static final int varIndexKernelWidth=2;
	private static final int varIndexKernelHeight=3;
	private static final int varIndexImageWidth=4;
	private static final int varIndexImageHeight=5;
	private static final int forEachIndexRoot=0;
	private static boolean is64Bit;
	private static final int funcIndexFilter=0;
	private static final String resourceName="convolutionfilter";
	public ScriptC_convolutionfilter(RenderScript rs) 
	{
		super(rs,resourceName, convolutionfilterBitCode.getBitCode32(), convolutionfilterBitCode.getBitCode64());
		elementAllocation=Element.ALLOCATION(rs);
		elementU32=Element.U32(rs);
		elementU8_4=Element.U8_4(rs);
	}
	
	// Pointer size decides how large packed object arguments are
	static 
	{ 
		if (Build.VERSION.SDK_INT>=23)
			is64Bit=android.os.Process.is64Bit();
		else 
		{
			try 
			{
				// The pointer size is read from a non-public RenderScript field by reflection; any
				// Throwable leaves is64Bit false, which selects the smaller argument buffer.
				Field sPointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
				sPointerSizeField.setAccessible(true);
				is64Bit = sPointerSizeField.getInt(null) == 8;
			}
			catch (Throwable e) { is64Bit=false; }
		}
	}
	
	public void forEach_root(Allocation ain, Allocation aout) 
	{
		forEach_root(ain, aout, null);
	}

	public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions sc) 
	{
		// Input and output must both hold four unsigned bytes per cell, otherwise this throws
		// before launching.
		if (!ain.getType().getElement().isCompatible(elementU8_4)) 
		{
			throw new RSRuntimeException("Type mismatch with U8_4!");
		}
		if (!aout.getType().getElement().isCompatible(elementU8_4)) 
		{
			throw new RSRuntimeException("Type mismatch with U8_4!");
		}
		Type tinput=ain.getType();
		Type toutput=aout.getType();
		// forEach visits both allocations at the same coordinates, so count, X, Y, Z, faces and
		// mipmaps must all agree; a 512x512 input with a 512x256 output fails on Y.
		if ((tinput.getCount()!=toutput.getCount())||(tinput.getX()!=toutput.getX())||(tinput.getY()!=toutput.getY())||(tinput.getZ()!=toutput.getZ())||(tinput.hasFaces()!=toutput.hasFaces())||(tinput.hasMipmaps()!=toutput.hasMipmaps()))
		{
			throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
		}
		// A null LaunchOptions, as passed by the two-argument overload, runs the kernel over the
		// whole allocation.
		forEach(forEachIndexRoot, ain, aout, null, sc);
	}
	/**
	 * Each FieldID getter makes a handle for one global from its slot number, for APIs that take a
	 * Script.FieldID.
	 */
	public FieldID getFieldID_imageHeight() 
	{
		return createFieldID(varIndexImageHeight, null);
	}
	public FieldID getFieldID_imageWidth() 
	{
		return createFieldID(varIndexImageWidth, null);
	}
	public FieldID getFieldID_inTexture() 
	{
		return createFieldID(varIndexInTexture, null);
	}
	public FieldID getFieldID_kernelHeight() 
	{
		return createFieldID(varIndexKernelHeight, null);
	}
	public FieldID getFieldID_kernelWidth() 
	{
		return createFieldID(varIndexKernelWidth, null);
	}
	public FieldID getFieldID_matrixTexture()
	{
		return createFieldID(varIndexMatrixTexture, null);
	}
	public KernelID getKernelID_root() 
	{
		// Handle for the same kernel slot that forEach_root launches.
		return createKernelID(forEachIndexRoot, 59, null, null);
	}
	public long get_imageHeight() 
	{
		return imageHeigth;
	}
	public long get_imageWidth() 
	{
		return imageWidth;
	}
	public Allocation get_inTexture() 
	{
		return inTexture;
	}
	public long get_kernelHeight() 
	{
		return kernelHeight;
	}
	public long get_kernelWidth() 
	{
		return kernelWidth;
	}
	public Allocation get_matrixTexture() 
	{
		return matrixTexture;
	}
	public void invoke_filter(Script s, Allocation source, Allocation dest) 
	{ 
		// Sized for the three object handles packed below; the larger buffer is chosen when the
		// static block found 64-bit pointers.
		FieldPacker obj=new FieldPacker(12);
		if (is64Bit) 
			obj=new FieldPacker(96);
		// Handles are packed in the order s, source, dest, which fixes the argument layout the
		// invoked function receives.
		obj.addObj(s);
		obj.addObj(source); 
		obj.addObj(dest); 
		invoke(funcIndexFilter, obj); 
		return; 
	}
	public synchronized void set_imageHeight(long value) 
	{
		// All four U32 setters share this 4-byte packer: reset rewinds it for reuse, and
		// synchronized stops two setters from interleaving reset and add on it.
		if (fieldPackerU32 != null) 
			fieldPackerU32.reset(); 
		else 
			fieldPackerU32 = new FieldPacker(4); 
		// Values are long because unsigned 32-bit values can exceed int; addU32 rejects anything
		// below 0 or above 4294967295, and that throw happens before setVar and the cache update,
		// so the old value stays.
		fieldPackerU32.addU32(value); 
		setVar(varIndexImageHeight, fieldPackerU32); 
		this.imageHeigth = value; 
		return; 
	}
	public synchronized void set_imageWidth(long value) 
	{
		if (fieldPackerU32!= null) 
			fieldPackerU32.reset(); 
		else 
			fieldPackerU32 = new FieldPacker(4); 
		fieldPackerU32.addU32(value); 
		setVar(varIndexImageWidth, fieldPackerU32); 
		this.imageWidth = value; 
		return; 
	}
	public synchronized void set_inTexture(Allocation value) 
	{
		// Allocations are passed to setVar directly without a packer; a later get_inTexture
		// returns this same reference.
		setVar(varIndexInTexture, value); 
		this.inTexture = value; 
		return; 
	}
	public synchronized void set_kernelHeight(long value) 
	{
		if (fieldPackerU32 != null) 
			fieldPackerU32.reset(); 
		else 
			fieldPackerU32 = new FieldPacker(4); 
		fieldPackerU32.addU32(value); 
		setVar(varIndexKernelHeight, fieldPackerU32); 
		this.kernelHeight = value; 
		return; 
	}
	public synchronized void set_kernelWidth(long value) 
	{
		if (fieldPackerU32 != null) 
			fieldPackerU32.reset(); 
		else 
			fieldPackerU32 = new FieldPacker(4); 
		fieldPackerU32.addU32(value); 
		setVar(varIndexKernelWidth, fieldPackerU32); 
		this.kernelWidth = value; 
		return; 
	}
	public synchronized void set_matrixTexture(Allocation value) 
	{
		setVar(varIndexMatrixTexture, value); 
		this.matrixTexture = value; 
		return; 
	}
}
