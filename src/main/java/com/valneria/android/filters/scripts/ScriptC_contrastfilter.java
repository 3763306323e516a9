/*
 * Wraps a compiled RenderScript contrast script so Java code can set its one float global, run its
 * root kernel over RGBA8 allocations, or call its filter function. The constructor loads the
 * script from the two per-architecture bitcode arrays and keeps the element types that
 * forEach_root checks against. The static block decides once per class load how large
 * invoke_filter's argument buffer is. set_contrastValue writes the script global and keeps a
 * Java-side copy, so get_contrastValue reports the last value set from Java, or 0 before any set.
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

public class ScriptC_contrastfilter extends ScriptC
{
	private Element elementF32;
	private Element elementU8_4;
	private FieldPacker fieldPackerF32;
	private float contrastValue;
	/**
	 * Slot number that setVar and createFieldID use to address the float global; the kernel and
	 * the invokable function are numbered separately, each from 0.
	 */
	private static final int varIndexContrastValue=0; 
	private static final int forEachIndexRoot=0;
	private static boolean is64Bit;
	private static final int funcIndexFilter=0; 
	private static final String resourceName="contrastfilter";
	public ScriptC_contrastfilter(RenderScript rs) 
	{
		super(rs,resourceName, contrastfilterBitCode.getBitCode32(), contrastfilterBitCode.getBitCode64());
		elementF32=Element.F32(rs);
		elementU8_4=Element.U8_4(rs);
	}
	
	// Pointer size decides how large packed object arguments are
	static 
	{ 
		if (Build.VERSION.SDK_INT>=23)
			is64Bit=android.os.Process.is64Bit();
		else 
		{
			// On older releases the pointer size is read from a non-public RenderScript field by
			// reflection; any failure, such as the field being absent, leaves is64Bit false and so
			// selects the smaller buffer.
			try 
			{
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
		// Both allocations must hold four unsigned bytes per cell; either check failing throws
		// before anything is launched.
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
		// forEach walks both allocations over the same coordinates, so every dimension and the
		// face and mipmap flags must match; a 640x480 input with a 480x640 output fails on X.
		if ((tinput.getCount()!=toutput.getCount())||(tinput.getX()!=toutput.getX())||(tinput.getY()!=toutput.getY())||(tinput.getZ()!=toutput.getZ())||(tinput.hasFaces()!=toutput.hasFaces())||(tinput.hasMipmaps()!=toutput.hasMipmaps()))
		{
			throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
		}
		forEach(forEachIndexRoot, ain, aout, null, sc);
	}
	public FieldID getFieldID_contrastValue() 
	{
		 return createFieldID(varIndexContrastValue, null);
	}
	public KernelID getKernelID_root() 
	{
		return createKernelID(forEachIndexRoot, 59, null, null);
	}
	public float get_contrastValue() 
	{
		return contrastValue; 
	}
	public void invoke_filter(Script s,Allocation source,Allocation destination) 
	{ 
		// Room for the three object handles packed below, replaced by the larger buffer when the
		// static block found 64-bit pointers.
		FieldPacker obj=new FieldPacker(12);
		if(is64Bit) 
			obj=new FieldPacker(96); 
		obj.addObj(s); 
		obj.addObj(source); 
		obj.addObj(destination); 
		invoke(funcIndexFilter, obj); 
		return;
	}
	public synchronized void set_contrastValue(float value)
	{
		// The script global is written first, so the cached copy changes only after setVar
		// returns; synchronized keeps the two in step across threads.
		setVar(varIndexContrastValue, value); 
		this.contrastValue = value; 
		return;
	}
}
