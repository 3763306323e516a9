/*
 * Wraps a compiled RenderScript 3x3 convolution script: it exposes an input texture, a bound
 * kernel allocation and the image width and height, plus the root kernel and a filter function.
 * The texture and sizes are written with setVar, while the kernel allocation is attached with
 * bindAllocation. Every setter caches its value for the matching getter, which never reads back
 * from the script. The two unsigned 32-bit setters share one FieldPacker and are synchronized for
 * that reason. The static block fixes the pointer-size decision behind invoke_filter's argument
 * buffer size.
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

public class ScriptC_convolutionthreexthreefilter extends ScriptC 
{
	private Element elementAllocation;
	private Element elementU32;
	private Element elementU8_4;
	private FieldPacker fieldPackerAllocation;
	private FieldPacker fieldPackerU32;
	private Allocation inTexture;
	private Allocation convolutionKernel;
	private long imageWidth;
	private long imageHeight;
	/**
	 * Slot numbers for setVar, bindAllocation and createFieldID; slot 1 has no FieldID getter
	 * here.
	 */
	private static final int varIndexInTexture=0; 
	private static final int varIndexConvolutionKernel=1;
	private static final int varIndexImageWidth=2; 
	private static final int varIndexImageHeight=3;
	private static final int forEachIndexRoot=0; 
	private static boolean is64Bit;
	private static final int funcIndexFilter=0; 
	private static final String resourceName="convolutionthreexthreefilter";
	public ScriptC_convolutionthreexthreefilter(RenderScript rs) 
	{
		super(rs,resourceName, convolutionthreexthreefilterBitCode.getBitCode32(), convolutionthreexthreefilterBitCode.getBitCode64());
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
				// Pointer size comes from a non-public RenderScript field via reflection; on any
				// Throwable is64Bit stays false, selecting the smaller buffer.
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
		// Input and output must be four unsigned bytes per cell, otherwise this throws before
		// launching.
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
		// forEach visits both allocations at identical coordinates, so every dimension and the
		// face and mipmap flags must agree.
		if ((tinput.getCount()!=toutput.getCount())||(tinput.getX()!=toutput.getX())||(tinput.getY()!=toutput.getY())||(tinput.getZ()!=toutput.getZ())||(tinput.hasFaces()!=toutput.hasFaces())||(tinput.hasMipmaps()!=toutput.hasMipmaps()))
		{
			throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
		}
		forEach(forEachIndexRoot, ain, aout, null, sc);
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
	public KernelID getKernelID_root() 
	{ 
		return createKernelID(forEachIndexRoot, 59, null, null); 
	}
	public long get_imageHeight() 
	{ 
		return imageHeight; 
	}
	public long get_imageWidth() 
	{ 
		return imageWidth; 
	}
	public Allocation get_inTexture() 
	{
		return inTexture; 
	}
	/**
	 * Binds rather than sets: the allocation is attached to the slot-1 global, and a null argument
	 * passes null through to bindAllocation. The reference is cached first, so
	 * get_convolutionKernel returns it even if binding throws.
	 */
	public void bind_convolutionKernel(Allocation kernel)
	{
		convolutionKernel=kernel;
		if(kernel==null)
			bindAllocation(null,varIndexConvolutionKernel);
		else
			bindAllocation(kernel,varIndexConvolutionKernel);
	}
	public Allocation get_convolutionKernel()
	{
		return convolutionKernel;
	}
	public void invoke_filter(Script s, Allocation source,Allocation dest) 
	{ 
		// Three object handles are packed as s, source, dest; the larger buffer is used when
		// 64-bit pointers were detected.
		FieldPacker obj=new FieldPacker(12);
		if(is64Bit) 
			obj=new FieldPacker(96);
		obj.addObj(s); 
		obj.addObj(source); 
		obj.addObj(dest); 
		invoke(funcIndexFilter,obj);
		return; 
	}
	public synchronized void set_imageHeight(long value) 
	{
		// Both U32 setters reuse this 4-byte packer, created on first use and rewound by reset, so
		// synchronized keeps one setter from resetting it while the other is filling it.
		if(fieldPackerU32!=null)
			fieldPackerU32.reset();
		else
			fieldPackerU32 = new FieldPacker(4);
		// addU32 rejects values outside 0 to 4294967295, throwing before setVar and leaving the
		// cached size unchanged.
		fieldPackerU32.addU32(value);
		setVar(varIndexImageHeight, fieldPackerU32);
		this.imageHeight = value;
		return;
	}
	public synchronized void set_imageWidth(long value) 
	{
		if(fieldPackerU32!=null)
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
		setVar(varIndexInTexture, value);
		this.inTexture = value; 
		return; 
	}
}
