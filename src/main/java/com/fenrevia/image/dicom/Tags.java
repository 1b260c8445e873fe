/*
 * Holds the DICOM tags the decoder matches, each packed as group in the high 16 bits and element
 * in the low 16, e.g. 0x7FE00010 for pixel data.
 */
package com.fenrevia.image.dicom;

class Tags{
	
	public static final int PixelData 		= (0x7FE0<<16)|(0x0010);
	
	public static final int TransferSyntaxUID 		= (0x0002<<16)|(0x0010); //131088;
	public static final int PhotometricInterpretation= 0x0028 << 16 | 0x0004;
	public static final int Rows = 0x0028 << 16 | 0x0010;
	public static final int Columns = 0x0028 << 16 | 0x0011;

	public static final int BitsAllocated = 0x0028 << 16 | 0x0100;
	
	public static final int EndOfSequence = 0xFFFE<<16 | 0xE0DD;
	
	
	
	
}
