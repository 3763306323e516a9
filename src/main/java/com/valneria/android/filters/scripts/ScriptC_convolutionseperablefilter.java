/*
 * Wraps a compiled RenderScript separable-convolution script: it exposes an input texture, a
 * matrix texture, a two-float offset, a matrix length and the image size, plus the root kernel and
 * a filter function. Callers set these globals before forEach_root or invoke_filter. Each setter
 * writes the script variable and caches the value for its getter, which never reads back from the
 * script. Ints and allocations go straight to setVar, while the Float2 offset is packed by hand
 * with an explicit element type. The static block decides the pointer size that sizes
 * invoke_filter's argument buffer.
 */
package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float2;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import java.lang.reflect.Field;

public class ScriptC_convolutionseperablefilter extends ScriptC
{
	private Element elementAllocation;
	private Element elementF32_2;
	private Element elementI32;
	private Element elementU8_4;
	private FieldPacker fieldPackerAllocation;
	private FieldPacker fieldPackerF32_2;
	private FieldPacker fieldPackerI32;
	private Allocation inTexture;
	private Allocation matrixTexture;
	/**
	 * Cached copies returned by the getters, null or 0 until the matching setter runs.
	 */
	private Float2 XYOffset;
	private int imageWidth;
	private int imageHeight;
	private int matrixLenght;
	/**
	 * Slot numbers for setVar and createFieldID; the FieldID getters and setters address each
	 * global only by these.
	 */
	private static final int varIndexInTexture = 0;
	private static final int varIndexMatrixTexture = 1;
	private static final int varIndexXYOffset = 2;
	private static final int varIndexMatrixLenght = 3;
	private static final int varIndexImageWidth = 4;
	private static final int varIndexImageHeight = 5;
	private static final String resourceName="convolutionseperablefilter";
	private static final int forEachIndexRoot = 0;
	private static boolean is64Bit;
	private static final int funcIndexFilter = 0;
	public ScriptC_convolutionseperablefilter(RenderScript rs) 
	{
		super(rs,resourceName, convolutionseperablefilterBitCode.getBitCode32(), convolutionseperablefilterBitCode.getBitCode64());
		elementAllocation=Element.ALLOCATION(rs);
		elementF32_2=Element.F32_2(rs);
		elementI32=Element.I32(rs);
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
				// On older releases the pointer size is read from a non-public RenderScript field
				// by reflection; any Throwable leaves is64Bit false, so the smaller buffer is
				// used.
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
		// Both sides must be four unsigned bytes per cell, checked before any launch.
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
		// Because forEach visits input and output at the same coordinates, count, X, Y, Z, faces
		// and mipmaps must all match, otherwise this throws.
		if ((tinput.getCount()!=toutput.getCount())||(tinput.getX()!=toutput.getX())||(tinput.getY()!=toutput.getY())||(tinput.getZ()!=toutput.getZ())||(tinput.hasFaces()!=toutput.hasFaces())||(tinput.hasMipmaps()!=toutput.hasMipmaps()))
		{
			throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
		}
		forEach(forEachIndexRoot, ain, aout, null, sc);
	}
	/**
	 * Each FieldID getter turns a slot number into a handle for APIs that take a Script.FieldID.
	 */
	public FieldID getFieldID_XYOffset() 
	{
		return createFieldID(varIndexXYOffset, null);
	}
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
	public FieldID getFieldID_matrixLenght() 
	{
		return createFieldID(varIndexMatrixLenght, null);
	}
	public FieldID getFieldID_matrixTexture() 
	{
		return createFieldID(varIndexMatrixTexture, null);
	}
	public KernelID getKernelID_root() 
	{
		// Handle for the kernel slot that forEach_root launches.
		return createKernelID(forEachIndexRoot, 59, null, null);
	}
	public Float2 get_XYOffset() 
	{
		return XYOffset;
	}
	public int get_imageHeight() 
	{
		return imageHeight;
	}
	public int get_imageWidth() 
	{
		return imageWidth;
	}
	public Allocation get_inTexture() 
	{
		return inTexture;
	}
	public int get_matrixLenght() 
	{
		return matrixLenght;
	}
	public Allocation get_matrixTexture() 
	{
		return matrixTexture;
	}
	public void invoke_filter(Script sc, Allocation source, Allocation dest)
	{
		// Holds the three object handles packed below, enlarged when 64-bit pointers were
		// detected; packing order s, source, dest fixes the argument layout.
		FieldPacker obj=new FieldPacker(12);
		if(is64Bit) 
			obj=new FieldPacker(96);
		obj.addObj(sc); 
		obj.addObj(source); 
		obj.addObj(dest); 
		invoke(funcIndexFilter, obj); 
		return; 
	}
	public synchronized void set_XYOffset(Float2 value)
	{
		// Unlike the other setters, the cache is written before the script variable.
		this.XYOffset = value; 
		// Two 4-byte floats make 8 bytes; for an offset of (1.5, 0) the packer holds x then y.
		FieldPacker obj=new FieldPacker(8);
		obj.addF32(value);
		int[] dims= {1};
		// The element type and single-element dims tell setVar to treat the 8 bytes as one F32_2
		// value.
		setVar(varIndexXYOffset, obj, elementF32_2, dims);
		return;
	}
	public synchronized void set_imageHeight(int value)
	{
		// Ints use the direct setVar overload, so no shared packer is needed and no range check
		// applies.
		setVar(varIndexImageHeight, value); 
		this.imageHeight = value; 
		return; 
	}
	public synchronized void set_imageWidth(int value) 
	{
		setVar(varIndexImageWidth, value); 
		this.imageWidth = value; 
		return; 
	}
	public synchronized void set_inTexture(Allocation value) 
	{
		setVar(varIndexInTexture, value); 
		this.inTexture = value; 
		return; 
	}
	public synchronized void set_matrixLenght(int value) 
	{
		setVar(varIndexMatrixLenght, value); 
		this.matrixLenght = value; 
		return; 
	}
	public synchronized void set_matrixTexture(Allocation value) 
	{
		setVar(varIndexMatrixTexture, value); 
		this.matrixTexture = value; 
		return; 
	}
}
