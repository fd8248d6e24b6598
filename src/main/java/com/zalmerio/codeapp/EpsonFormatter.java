/*
 * Builds a printer byte stream in memory: initPrinter creates the buffer and writes its setup
 * commands, then the formatting methods append fixed command sequences and appendText appends text
 * reduced to ASCII. Every writer uses the stream field, so initPrinter must run first; before it
 * the field is null and any write throws NullPointerException. Calling initPrinter again discards
 * everything buffered so far.
 */
package com.zalmerio.codeapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;

public class EpsonFormatter {

	/**
	 * Created only by initPrinter; holds all bytes produced since then.
	 */
	ByteArrayOutputStream stream;
	static byte ESC = 27; //ESC

	static byte GS = 29; //1d
	static byte LF = 10;  // 0a

	public void startBold() throws IOException{

		byte bold[] = { ESC, (byte)0x45, (byte)0x01 };
		stream.write(bold);

	}
	
	public void addTab() throws IOException{
		byte tabCode[] = {0x09};
		stream.write(tabCode);
	}

	public void stopBold() throws IOException{


		byte bold[] = { ESC, (byte)0x45, (byte)0x00 };
		stream.write(bold);

	}

	public void initPrinter() throws IOException{

		stream=new ByteArrayOutputStream();

		// ESC @ = initialize printer
		byte[] format =  new byte[] { ESC, 0x40 };
		stream.write(format);

		// ESC R 0x11 = select international character set
		byte[] format2 =  new byte[] { ESC, 0x52, 0x11 };
		stream.write(format2);

	}
	// ESC a 0 = left justification
	public void selectLeftJustification() throws IOException{

		byte leftJustify[] = { ESC, (byte)0x61, (byte)0x00 };
		stream.write(leftJustify);

	}

	// ESC a 2 = right justification
	public void selectRightJustification() throws IOException{

		byte rightJustify[] = { ESC, (byte)0x61, (byte)0x02 };
		stream.write(rightJustify);

	}

	// ESC a 1 = center justification
	public void selectCenterJustification() throws IOException{

		byte centerJustify[] = { ESC, (byte)0x61, (byte)0x01 };
		stream.write(centerJustify);

	}


	public void selectStandardPrintMode() throws IOException{

		byte standardPrintMode[] = { ESC, (byte)0x21, (byte)0x04 };
		stream.write(standardPrintMode);


	}



	public void appendText(String text) throws IOException{
		this.appendText(text,true);
	}

	public void appendText(String text, boolean newLine) throws IOException{

		// NFD splits accented letters into base letter plus combining mark, so the next line
		// strips only the mark: "Canción" becomes "Cancion". Characters with no ASCII base, such
		// as "€", vanish entirely.
		text = Normalizer.normalize(text, Normalizer.Form.NFD);

		text = text.replaceAll("[^\\x00-\\x7F]", "");


		stream.write((text).getBytes("ASCII"));

		// True for the one-argument overload, so that call ends the text with a single LF byte.
		if(newLine)
			stream.write(new byte[] { LF });

	}

	public void finalizePrinting() throws IOException{

		// Appended after all content; nothing here clears the stream, so these bytes stay at its
		// end.
		byte[] feedP = { ESC, 0x64, (byte)0x08 }; // 1b - 64 - 08
		byte[] cutP = new byte[] { GS, 0x56, 0x00 };  // 1d - 56 - 00
		stream.write(feedP);
		stream.write(cutP);


	}

	// Normal ASCII TXT: 1dh 21h 00h
	public void setStandardFont() throws IOException {
		byte [] normalASCII = new byte[] {GS, 0x21, 0x00};
		stream.write(normalASCII);
	}
	
	// Atributos font: 1dh 21h 10h
	public void setAtributosFont() throws IOException {

		byte [] a = new byte[] {GS, 0x21, 0x10};
		stream.write(a);

	}
	
	// Big Font:  1dh 21h 11h
	public void setBigFont() throws IOException {
		byte [] a = new byte[] {GS, 0x21, 0x11};
		stream.write(a);

		
	}
	
	// Condensed ASCII TXT: 1dh 21h 01
	public void setCondensedFont() throws IOException {

		byte [] a = new byte[] {GS, 0x21, 0x01};
		stream.write(a);
		
	}

}
