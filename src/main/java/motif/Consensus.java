/*
 * Converts IUB nucleotide codes between letters and a numeric alphabet (A=0, C=1, G=2, T=3,
 * K..Y=4..9, anything else 10) and builds regular expressions over that numeric alphabet. The
 * pattern builders map letters to numbers, then emit one regex fragment per position from
 * IUB_CODE_TO_BASE_CLASS. convertNumToIUBcode maps the numbers back to letters and passes regex
 * syntax through unchanged, which is how main prints readable patterns. Other helpers choose the
 * IUB code for a column of aligned bases, or list the codes that cover a code or base.
 */
package motif;

import gnu.trove.TIntIntHashMap;

import java.io.IOException;

public class Consensus {
	// Indexed by numeric IUB code; lists the numeric bases each code stands for.
	private static final char[][] IUB_CODE_MAP_TO_BASE = {};
	
	private static final char[][] BASE_MAP_TO_DI_IUB_CODE = {};
	
	private static final char[][] BASE_PAIR_MAP_TO_IUB_CODE = {};
	
	
	
	private static final String CODE_A = Character.toString((char)0);
	private static final String CODE_C = Character.toString((char)1);
	private static final String CODE_G = Character.toString((char)2);
	private static final String CODE_T = Character.toString((char)3);
	// K -- 4
	private static final String CODE_M = Character.toString((char)5);
	
	/**
	 * Indexed by numeric code 0..10, the only range convertIUBcodeToNum yields. Each entry is a
	 * regex fragment in the numeric alphabet: either one base, or a bracketed class of the bases
	 * the code covers.
	 */
	private static final String[] IUB_CODE_TO_BASE_CLASS = {
		// "A"-- 0
		CODE_A,
		// "C"--1
		CODE_C,
		// "G"--2
		CODE_G,
		// "T"--3
		CODE_T,
		// "K"--4		
		"[" + CODE_G + CODE_T + "]",
		// "M"--5
		"[" + CODE_A + CODE_C + "]",
		// "R"--6	
		"[" + CODE_A + CODE_G + "]",
		// "S"--7		
		"[" + CODE_C + CODE_G + "]",
		// "W"--8
		"[" + CODE_A + CODE_T + "]",
		// "Y"--9
		"[" + CODE_C + CODE_T + "]",
		// "N"--10
		"[" + CODE_A + CODE_C + CODE_G + CODE_T + "]"
	};
	
	/**
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// Traced: TGASTCA becomes codes 3, 2, 0, a class of 1 and 2, then 3, 1, 0, and prints as
		// TGA[CG]TCA. The extended form prints as TM*GM*AM*[CG]M*TM*CM*A.
		String iubPattern = "TGASTCA";
		String movPattern = convertNumToIUBcode(IUBcodeToRegexp(iubPattern));
		String regexpExt = convertNumToIUBcode(IUBcodeToRegexpExt(iubPattern));
		System.out.println(movPattern);
		System.out.println(regexpExt);
	}
	
	
	public static String IUBcodeToRegexp(String movPattern){
		String movPatternNum = convertIUBcodeToNum(movPattern);
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<movPatternNum.length(); i++){
			// Each numeric character is used as an array index. For example, "AS" gives the code-0
			// character followed by the class of codes 1 and 2. An empty input gives an empty
			// pattern.
			buf.append(IUB_CODE_TO_BASE_CLASS[(int)movPatternNum.charAt(i)]);
		}
		return buf.toString();
	}
	
	public static String IUBcodeToRegexpExt(String movPattern){
		String movPatternNum = convertIUBcodeToNum(movPattern);
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<movPatternNum.length(); i++){
			// After each position, any run of the code-5 character is allowed. For "A", the buffer
			// holds code 0, code 5 and '*', and the trim below leaves only code 0. An empty input
			// leaves nothing to trim, so the delete throws StringIndexOutOfBoundsException.
			buf.append(IUB_CODE_TO_BASE_CLASS[(int)movPatternNum.charAt(i)] + CODE_M + "*");
		}
		// Drop the gap wildcard after the last position.
		buf.delete(buf.length()-2, buf.length());
		return buf.toString();
	}
	
	public static boolean isIUBcodeMatched(char base, char iubCode){
		// Both arguments are numeric codes, not letters. Code 10 matches everything. A degenerate
		// base (4 or above) matches only an identical code. A plain base matches when it appears
		// in that code's row of IUB_CODE_MAP_TO_BASE.
		if(iubCode == 10 /* 'N' */){
			return true;
		}
		if(base >= 4){
			if(iubCode == base){
				return true;
			}
			return false;
		}
		char[] bases = Consensus.IUB_CODE_MAP_TO_BASE[iubCode];
		for(int i=0; i<bases.length; i++){
			if(base == bases[i]){
				return true;
			}
		}
		return false;
	}

	
	public static char[] convertIUBcodeToNum(char[] iubCodes){
		char[] ret = new char[iubCodes.length];
		for(int i=0; i<ret.length; i++){
			ret[i] = convertIUBcodeToNum(iubCodes[i]);
		}
		return ret;
	}
	public static String convertIUBcodeToNum(String iubCodes){
		return new String(convertIUBcodeToNum(iubCodes.toCharArray()));
	}

	public static char convertIUBcodeToNum(char iubCode){
		// Case-insensitive. Any other character, such as 'N', '-' or a digit, becomes 10.
		switch(iubCode){
		case 'A':
		case 'a':
			return 0;
		case 'C':
		case 'c':
			return 1;
		case 'G':
		case 'g':
			return 2;
		case 'T':
		case 't':
			return 3;
		case 'K':
		case 'k':
			return 4;
		case 'M':
		case 'm':
			return 5;
		case 'R':
		case 'r':	
			return 6;
		case 'S':
		case 's':
			return 7;
		case 'W':
		case 'w':
			return 8;
		case 'Y':
		case 'y':	
			return 9;
		default:
			return 10;
		}		
	}
	
	
	public static String convertNumToIUBcode(String numCodeSeq){
		return convertNumToIUBcode(numCodeSeq.toCharArray());
	}	
	
	public static String convertNumToIUBcode(char[] numCodeSeq){
		char[] ret = new char[numCodeSeq.length];
		for(int i=0; i<ret.length; i++){
			ret[i] = convertNumToIUBcode(numCodeSeq[i]);
		}
		return new String(ret);
	}
	
	/**
	 * Reverses convertIUBcodeToNum, except that 10 returns lower-case 'n'. Values above 10, such
	 * as '[', ']' and '*', come back unchanged.
	 */
	public static char convertNumToIUBcode(char numCode){
		if(numCode == 0){
			return 'A';
		} 
		else if(numCode == 1){
			return 'C';
		} 
		else if(numCode == 2){
			return 'G';
		} 
		else if(numCode == 3){
			return 'T';
		}
		else if(numCode == 4){
			return 'K';
		} 
		else if(numCode == 5){
			return 'M';
		} 
		else if(numCode == 6){
			return 'R';
		} 
		else if(numCode == 7){
			return 'S';
		}
		else if(numCode == 8){
			return 'W';
		}
		else if(numCode == 9){
			return 'Y';
		}
		else if(numCode == 10){
			return 'n';
		}
		return numCode;
	}	
	
	
	public static char getIUBcodeForAlignedBase(char[] bases){
		// Only the keys are used, so the map just collects the distinct characters; for example,
		// {'A','G','A'} gives A and G, and so 'R'. A single distinct character is returned as
		// given. Three or more, or an empty array, give 'N'. Case counts, so {'A','a'} goes to
		// getIUBcode and gives 'N'.
		TIntIntHashMap map = new TIntIntHashMap(4);
		for(int i=0; i<bases.length; i++){
			map.put(bases[i], 1);
		}
		
		int[] baseInt = map.keys();
		int size = baseInt.length;
		if(size == 1){
			return (char)baseInt[0];
		}
		else if(size == 2){
			return Consensus.getIUBcode((char)baseInt[0], (char)baseInt[1]);
		}
		return 'N';
	}
	
	// IUB codes are represented in upper case
	public static char getIUBcode(char alphabet1, char alphabet2){
		// The pair is unordered, so the key order from the map does not matter. Identical letters,
		// lower case, or anything outside A, C, G, T falls through to 'N'.
		if((alphabet1 == 'A' && alphabet2 == 'C') ||
		   (alphabet1 == 'C' && alphabet2 == 'A')){
			return 'M';
		}
		else if((alphabet1 == 'A' && alphabet2 == 'G') ||
				(alphabet1 == 'G' && alphabet2 == 'A')){
			return 'R';
		}
		else if((alphabet1 == 'A' && alphabet2 == 'T') ||
				(alphabet1 == 'T' && alphabet2 == 'A')){
			return 'W';
		}
		else if((alphabet1 == 'G' && alphabet2 == 'C') ||
				(alphabet1 == 'C' && alphabet2 == 'G')){
			return 'S';
		}
		else if((alphabet1 == 'C' && alphabet2 == 'T') ||
				(alphabet1 == 'T' && alphabet2 == 'C')){
			return 'Y';
		}
		else if((alphabet1 == 'G' && alphabet2 == 'T') ||
				(alphabet1 == 'T' && alphabet2 == 'G')){
			return 'K';
		}
		else{
			return 'N';	
		}
	}
	
	
	public static char[] getSubsumingIUBcode(char iubCode){
		// Takes letters. A plain base gives an empty array, and a two-base code gives itself plus
		// 'N'. Any other input, 'N' included, gives only 'N'.
		if(iubCode == 'A'){
			return new char[]{};
		}
		else if(iubCode == 'C'){
			return new char[]{};
		}
		else if(iubCode == 'G'){
			return new char[]{};
		}
		else if(iubCode == 'T'){
			return new char[]{};
		}
		else if(iubCode == 'R'){
			return new char[]{'R','N'};
		}
		else if(iubCode == 'W'){
			return new char[]{'W','N'};
		}
		else if(iubCode == 'S'){
			return new char[]{'S','N'};
		}
		else if(iubCode == 'Y'){
			return new char[]{'Y','N'};
		}
		else if(iubCode == 'K'){
			return new char[]{'K','N'};
		}
		else if(iubCode == 'M'){
			return new char[]{'M','N'};
		}
		return new char[]{'N'};
	}
	
	
	// Return IUB double degenerate code
	public static char[] getIUBDoubleDegCodeMap(char base){
		// Takes a numeric base 0..3 and returns the three two-base codes that contain it; for
		// example, 2 (G) gives K, R and S. Any other value gives only 'N'.
		if(base == 0){
			return new char[]{'M','R','W'};
		}
		else if(base == 1){
			return new char[]{'M','S','Y'};
		}
		else if(base == 2){
			return new char[]{'K','R','S'};
		}
		else if(base == 3){
			return new char[]{'K','W','Y'};
		}
		else{
			return new char[]{'N'};
		}
	}
	

}
