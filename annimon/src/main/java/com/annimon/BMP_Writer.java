/*
 * Saves an LCDUI Image as an uncompressed 24-bit BMP file through a FileConnection. run keeps the
 * image and calls writeImage, which creates the file. It then calls convertImage, which fills the
 * pixel and size fields that the header and pixel writers read, so it must run first. Any failure
 * reaches the caller as a RuntimeException that carries only the original exception's text.
 */
package com.annimon;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public class BMP_Writer {

  // Attributes of Class
  private Image imp;
  private byte[] bfType= {'B','M'};
  private OutputStream fo;
  private DataOutputStream bfo;
  private int biWidth=0;
  /**
   * Bytes per stored row: three per pixel, rounded up to a multiple of four.
   */
  private int padWidth=0;
  private int biHeight=0;
  private int[] intBitmap;

  public void run(Image image, String fileName) {
    imp = image;

    try{ 
      writeImage(fileName);

    } catch (Exception e) { throw new RuntimeException(e.toString()); }

  }

  // Write a BMP file
  private void writeImage(String fileName) throws Exception{
    // The .bmp extension is added here, so callers pass the name without it.
    FileConnection fc = (FileConnection) Connector.open(fileName + ".bmp",Connector.READ_WRITE);
    try {
      // create throws if the file already exists, so each call needs a new name.
      fc.create();
      fo = fc.openOutputStream();
      bfo = new DataOutputStream(fo);

      convertImage(imp.getWidth(), imp.getHeight());
      writeBitmapFileHeader();
      writeBitmapInfoHeader();
      writeBitmap();

    } finally {
      if (bfo != null) bfo.close();
      if (fo != null) fo.close();
      fc.close();
    }
  }
  private void convertImage(int parWidth, int parHeight) {
    intBitmap = new int[imp.getWidth() * imp.getHeight()];
    imp.getRGB(intBitmap,0,imp.getWidth(),0,0,imp.getWidth(),imp.getHeight());
    biWidth = parWidth;
    biHeight = parHeight;
    // For example, width 5 gives 15 bytes and 15 % 4 = 3, so pad is 1 and padWidth is 16; width 4
    // gives pad 4, which is reset to 0.
    int pad = 4 - (biWidth * 3) % 4;
    if (pad == 4) pad = 0;
    padWidth = biWidth * 3 + pad;
  }
  private void writeBitmap () throws Exception {

    int value;
    int pad;
    byte[] rgb = new byte[3];

    pad = 4 - (biWidth * 3) % 4;
    if (pad == 4) pad = 0;

    // Rows go out from the last image row upward, because the positive height in the info header
    // marks a bottom-up BMP.
    for(int row = biHeight; row > 0; row--) {
      for(int col = 0; col < biWidth; col++) {

        value=intBitmap[(row - 1) * biWidth + col];
                    		
        // getRGB packs pixels as 0xAARRGGBB, so this writes blue, green, red and drops alpha.
        rgb[0]=(byte)(value & 0xFF);
        rgb[1]=(byte)((value >> 8) & 0xFF);
        rgb[2]=(byte)((value >> 16)& 0xFF);

        bfo.write(rgb);

      }
      //Padding
      for(int i=1;i<=pad;i++) {
        bfo.write(0x0);
      }
    }

  }
  private void writeBitmapFileHeader() throws Exception {

    fo.write(bfType);
    // The 54 header bytes plus the padded rows; width 5 and height 2 give 54 + 16 * 2 = 86.
    int bfSize = 54 + padWidth * biHeight;
    fo.write(intToDWord(bfSize));
    fo.write(intToWord(0));
    fo.write(intToWord(0));
    fo.write(intToDWord(54));
  }
  private void writeBitmapInfoHeader() throws Exception {
    fo.write(intToDWord(40));
    fo.write(intToDWord(biWidth));
    fo.write(intToDWord(biHeight));
    fo.write(intToWord(1));
    fo.write(intToWord(24));
    // Six zero dwords: no compression, then zero image size, resolution and colour counts.
    fo.write(intToDWord(0));
    fo.write(intToDWord(0));
    fo.write(intToDWord(0));
    fo.write(intToDWord(0));
    fo.write(intToDWord(0));
    fo.write(intToDWord(0));
  }
  private byte[] intToWord(int parValue) {
    byte[] retValue=new byte[2];
    retValue[0] = (byte)( parValue & 0x00FF);
    retValue[1] = (byte)((parValue >>8) & 0x00FF);
    return retValue;
  }
  /**
   * BMP fields are little-endian, so the low byte comes first; intToWord does the same for two
   * bytes.
   */
  private byte[] intToDWord(int parValue) {
    byte[] retValue = new byte[4];
    retValue[0] = (byte) (parValue & 0x000000FF);
    retValue[1] = (byte)((parValue >> 8 )& 0x000000FF);
    retValue[2] = (byte)((parValue >> 16)& 0x000000FF);
    retValue[3] = (byte)((parValue >> 24)& 0x000000FF);
    return retValue;
  }
}
