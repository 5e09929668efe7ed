package app.strings;

public class StringDecoder {

	/*
	 * Decodes the string with the given index using offsetChunks,
	 * indexChunks and charChunks.
	 */
	public static String decode(int index) { 
		int offsetChunk = index / 4096;
		int offsetIndex = index % 4096;
		int nextOffsetChunk = (index + 1) / 4096;
		int nextOffsetIndex = (index + 1) % 4096;
		//find starting postition (charIndex) in offsetChunk of string to be decoded
		//"int" allows for binary shifts
		int charIndex = (int)offsetChunks[offsetChunk].charAt(offsetIndex * 2) & 0xFFFF | ((offsetChunks[offsetChunk].charAt(offsetIndex * 2 + 1) & 0xFFFF) << 16);
		//find starting postition (charIndex) of next string in offsetChunk
		int nextCharIndex = (int)offsetChunks[nextOffsetChunk].charAt(nextOffsetIndex * 2) & 0xFFFF | ((offsetChunks[nextOffsetChunk].charAt(nextOffsetIndex * 2 + 1) & 0xFFFF) << 16);
		//length of string to be decoded
		int resultLength = nextCharIndex - charIndex;
		//char array of string to be decoded
		char[] result = new char[resultLength];
		//go through string to be decoded
		for (int i = 0; i < resultLength; i++) {
			//get current index position in absolute indexChunks
			int curIndex = charIndex + i;
			//divide by indexChunk address
			int curIndexChunk = curIndex / 8192;
			//offset within indexChunk
			int curIndexOffset = curIndex % 8192;
			//get charIndex from indexChunk
			int curCharIndex = (int)indexChunks[curIndexChunk].charAt(curIndexOffset) & 0xFFFF;
			//get address within charChunk
			int curCharChunk = curCharIndex / 8192;
			//get offset within charChunk
			int curCharOffset = curCharIndex % 8192;
			//write char from charChunk
			result[i] = charChunks[curCharChunk].charAt(curCharOffset);
		}
		//return stringified array
		return new String(result);
	}
	
	/*
	 * Lookup tables: charChunks hold the characters, indexChunks map positions
	 * to characters, offsetChunks hold the start position of each string.
	 */
    private static final String[] charChunks = {"(o8.NgysEmFNwUilSwUevOBE(AzlKtxf(vv:)eFe/S0k) fpccRw\ny%xtB-rtwlKhb(w\nEAbafx.80.l-vm.niBvseP.BIsymfUNdotz0:-clpOygT:FFRm,,uzviv"};
    private static final String[] indexChunks = {"VU>>UTpVU>>UTp-X%fy/-IHU>%dr-Zy;k@%HX%Z;eG>%R-X%ffUTp-y/-GU>>UTpr-VU>>UTp-UX-;%Hd_eT%H>>Zy;k@%HX%E;;e;-/y;k@HXUTpr-eT%--GHgHH;[fJfGee+cHR%Gee+]dkeR[IH;XUf%>[GHgHH;VHgHH;-UX-Tef-UTXfH>>%dkeTIUp(VU>>UTpVU>>UTp-X%fy/-%;;e;r-Gee+XbT>ek+UTp-Gee+4wTeT%ww4Gee+X)H}UTp-Gee+->UXfGee+X4w*H>>TeT%www4Gee+XGee+X4H>>wwwVee+-/;edykfr-TeT%H>>wH>>wTeT%H>>wH>>wTeT%H>>wnT%-/;edykfr-F>>-/;edykfr--B$-B$ETk;_/fUTpbqsPLFE)FE)E;;e;ce-Xyk@-H>pe;Uf@Rr-E;;e;ce-Xyk@-/HddUTpr-E;;e;]>>%pH>-G>ek+-XUg%r-E;;e;VHd-/HddUTpr-E;;e;]T}H>Ud-+%_r-E;;e;bTXy//e;f%d-%TkedUTpr-E;;e;ETk;_/fUeT-IHU>%dr-ETk;_/f%d%Tkr*s;%%6wd-qeRHTPH>>H>>eT%n?VHk+-/;%XX%dw-GyX_r-Z>%HX%-=HUfZy;k@%HX%eTFkfU}Uf_2%Xy>fBw$-Zy;k@%HX%eTFkfU}Uf_2%Xy>f-@HTd>%d-G_-GU>>UTpZy;k@%HX%"};
    private static final String[] offsetChunks = {"\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\7\0\35\0&\0B\0R\0U\0X\0a\0s\0v\0w\0x\0\202\0\202\0\202\0\202\0\202\0\212\0\220\0\243\0\272\0\301\0\310\0\335\0\342\0\360\0\360\0\361\0\362\0\366\0\367\0\370\0\371\0\376\0\u010e\0\u0113\0\u0113\0\u0114\0\u0115\0\u0116\0\u0119\0\u011d\0\u011d\0\u011e\0\u011f\0\u0120\0\u0121\0\u0126\0\u012b\0\u012c\0\u0130\0\u0131\0\u0132\0\u0140\0\u0144\0\u0148\0\u0150\0\u0154\0\u015c\0\u0160\0\u016d\0\u017a\0\u017c\0\u017d\0\u017f\0\u0180\0\u018a\0\u018a\0\u018f\0\u0192\0\u0195\0\u019a\0\u01ad\0\u01ad\0\u01b2\0\u01c3\0\u01c3\0\u01c8\0\u01dc\0\u01dc\0\u01e1\0\u01ee\0\u01ee\0\u01f3\0\u0200\0\u0200\0\u0205\0\u021b\0\u021b\0\u0220\0\u0233\0\u0233\0\u023c\0\u0240\0\u0241\0\u0245\0\u024e\0\u024f\0\u024f\0\u0252\0\u0255\0\u0258\0\u025a\0\u026e\0\u0279\0\u0282\0\u0293\0\u0294\0\u0296\0\u029f\0\u02c2\0\u02cb\0"};
}
