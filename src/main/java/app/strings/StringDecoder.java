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
    private static final String[] charChunks = {""};
    private static final String[] indexChunks = {""};
    private static final String[] offsetChunks = {""};
}
