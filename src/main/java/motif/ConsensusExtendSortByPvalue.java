package motif;

import gnu.trove.TIntIntHashMap;

import java.io.IOException;
import java.util.ArrayList;

/**
 *Sort Bg and consensus sets
 **/
public class ConsensusExtendSortByPvalue{
    private char[][][] alignedSeq; //aligned index, sequence, position
    private char[][] bgSeq;

    public static void main( String[] args) throws IOException{
	if( args.length < 5){
	    System.err.println( "Usage: java ConsensusExtendSortByPvalue alignedFilename nonAlignedFilename miniCountNum maxInfoCodeNum motifBgConservRate");
	    System.exit(1);
	}
	String alignedFilename = args[0];
	String nonAlignedFilename = args[1];
	int miniCountNum = Integer.valueOf( args[2]).intValue();
	int maxInfoCodeNum = Integer.valueOf( args[3]).intValue();
	double bgConservRate = Double.valueOf( args[4]).doubleValue();

	ConsensusExtendSortByPvalue consensusExtension = new ConsensusExtendSortByPvalue( alignedFilename, nonAlignedFilename);
	int motifSeqCount = consensusExtension.alignedSeq[0].length;
	int bgCount = consensusExtension.bgSeq.length;
	int motifBgGroupSize = motifSeqCount + bgCount;
	double motifRatio = ( motifBgGroupSize > 0 )? ( double )motifSeqCount / ( double )motifBgGroupSize: 0;

	System.out.println( "#"+"mini_motif_stat"+"\t"+ motifSeqCount +"\t"+ motifBgGroupSize+"\t"+ motifRatio+"\t" + bgConservRate);
	System.out.println( "#"+"mini_count_num"+"\t"+miniCountNum+"\t"+
			    "max_info_code_num" + "\t" + maxInfoCodeNum);

	if( consensusExtension.alignedSeq[0].length <= miniCountNum){
	    System.exit(1);
	}

	String[] extendedString = getExtendedConsensus( miniCountNum,  consensusExtension.alignedSeq, consensusExtension.bgSeq, 20, maxInfoCodeNum, bgConservRate);
	for( int i = 0; i < extendedString.length; i++){
	    System.out.println( extendedString[ i]);
	}
	System.exit(0);
    }

    public static String[] getExtendedConsensus( int miniCountNum, char[][][] seq, char[][] nonAlignedSeq, int displayedNum, int maxInfoCodeNum, double bgConservRate){
	MotifTree tree = new MotifTree( miniCountNum, maxInfoCodeNum);

	//read seq
	int seqIndexNum = seq.length;
	int seqLength = seq[0].length;
	char[] IUBcodeCharsInSeqIndex = new char[seqIndexNum];

	for( int i = 0; i < seqLength; i++){
	    int lengthOfEachRegion = seq[0][i].length;
	    char[] IUBcodeChars = new char[ lengthOfEachRegion]; //each position
	    for( int j = 0; j < lengthOfEachRegion; j++){
		for( int k = 0; k < seqIndexNum; k++){
		    IUBcodeCharsInSeqIndex[k] = seq[k][i][j];
		}
		IUBcodeChars[j] = getIUBcodeForAlignedBase( IUBcodeCharsInSeqIndex);
	    }
	    char[] codeChars = convertIUBcodeToNum( IUBcodeChars);
	    tree.addUniqueSeq( codeChars); //count = 1;
	}
	tree.addDegenerateChildren();
	//getBottomNode, store prefix-count into table
	MotifTree[] bottomNode = tree.getBottomNodes();
	String[] prefixStrings = new String[ bottomNode.length];
	int[] countNum = new int[ bottomNode.length];
	for( int i = 0; i < bottomNode.length; i++){
	    prefixStrings[i] = convertNumToIUBcode(  bottomNode[i].getPrefix());
	    countNum[i] = bottomNode[i].getCount();
	}
	tree.clearCountNum();

	for( int i = 0; i < nonAlignedSeq.length; i++){
	    tree.fitSeqToTree( convertIUBcodeToNum( new String(nonAlignedSeq[i])));
	}
	for( int i = 0; i < seq[0].length; i++){
	    tree.fitSeqToTree( convertIUBcodeToNum(new String(seq[0][i])) );
	}

	int[] countNumAfterFitting = new int[ bottomNode.length];
	for( int i = 0; i < bottomNode.length; i++){
	    countNumAfterFitting[i] = bottomNode[i].getCount();
	}
	
	double[] ratio = new double[ countNum.length];
	for( int i = 0; i < prefixStrings.length; i++){
	    int numerator = countNum[i];
	    int denominator = countNumAfterFitting[i];
	    ratio[i] =( numerator > 0 )? ( double)numerator / ( double)denominator: 0;
	}
	
	
	ArrayList list = new ArrayList();
	//standard deviation of a single trial with rate p = bgConservRate: sqrt( p * ( 1 - p))
	double qStat = Math.sqrt( bgConservRate * ( 1 - bgConservRate));
	double[] zscore = new double[ ratio.length];
	for( int i = 0; i < ratio.length; i++){
	    zscore[i] = Math.sqrt( ( double ) countNumAfterFitting[i]) *( ratio[i] - bgConservRate) / qStat;
	}
	int[] indexSort = GeneUtil.indexSort( zscore);
	for( int i = indexSort.length - 1, n = 0; i >= 0 && n < displayedNum; i--, n++){
	    int index = indexSort[i];
		list.add( new String( prefixStrings[index] +"\t" + countNum[index] + "\t" + countNumAfterFitting[index] + "\t" + ratio[index] + "\t" + zscore[index] ) );
	}
	int[] indexSortB = GeneUtil.indexSort( ratio);
	for( int i = indexSortB.length - 1, n = 0; i >= 0 && n < displayedNum; i--, n++){
	     int index = indexSortB[i];
	     list.add( new String( prefixStrings[index] +"\t" + countNum[index] + "\t" + countNumAfterFitting[index] + "\t" + ratio[index] +"\t" + zscore[index] ));
	}
	
	//highest ratios among prefixes with at least 80 motif counts
	int[] indexSortC = GeneUtil.indexSort( ratio);
	for( int i = indexSortC.length - 1, n = 0; i >= 0 && n < displayedNum; i--){
	    int index = indexSortC[i];
	    if(  countNum[index] >= 80){
		list.add( new String( prefixStrings[index] +"\t" + countNum[index] + "\t" + countNumAfterFitting[index] + "\t" + ratio[index] + "\t" + zscore[index] ) );
		n++;
	    }
	}
	
	return ( String[] )list.toArray(new String[list.size()]);
    }

    public static String convertIUBcodeToNum( String seq){
	char[] numberChars = new char[ seq.length()];
	for( int i = 0; i < numberChars.length; i++){
	    numberChars[i] = convertIUBcodeToNum( seq.charAt(i));
	}
	String numCode = new String( numberChars );
	return numCode;
    }

    public static char[] convertIUBcodeToNum( char[] seq){
	char[] numberChars = new char[ seq.length];
	for( int i = 0; i < numberChars.length; i++){
	    numberChars[i] = convertIUBcodeToNum( seq[i]);
	}
	return numberChars;
    }

    public static char convertIUBcodeToNum( char base){
	if( base == 'A'){
	    return 0;
	}else if( base == 'C'){
	    return 1;
	}else if( base == 'G'){
	    return 2;
	}else if( base == 'T'){
	    return 3;
	}else if( base == 'K'){
	    return 4;
	}else if( base == 'M'){
	    return 5;
	}else if( base == 'R'){
	    return 6;
	}else if( base == 'S'){
	    return 7;
	}else if( base == 'W'){
	    return 8;
	}else if( base == 'Y'){
	    return 9;
	}else{ //B D H V N 
	    return 10;
	}	    
    }

    public static String convertNumToIUBcode( String seq){
	return convertNumToIUBcode( seq.toCharArray() );
    }

    public static String convertNumToIUBcode( char[] codeChars){
	char[] basePairs = new char[ codeChars.length];
	for( int i = 0; i < basePairs.length; i++){
	    basePairs[i] = convertNumToIUBcode( codeChars[i]);
	}
	String IUBcode = new String( basePairs );
	return IUBcode;
    }
    
    public static char convertNumToIUBcode( char code){
	if( code == 0){
	    return 'A';
	}else if( code == 1){
	    return 'C';
	}else if( code == 2){
	    return 'G';
	}else if( code == 3){
	    return 'T';
	}else if( code == 4){
	    return 'K';
	}else if( code == 5){
	    return 'M';
	}else if( code == 6){
	    return 'R';
	}else if( code == 7){
	    return 'S';
	}else if( code == 8){
	    return 'W';
	}else if( code == 9){
	    return 'Y';
	}else if( code == 10){
	    return 'n';
	}
	return code;
    }

    /**
     *  get IUB code from the bases from aligned sequences.
     *  count # of distinct elements, if 1, return the character, if 2 then return the IUBcode, otherwise N
     *  @param codes  : bases from aligned seqs
     */
    public static char getIUBcodeForAlignedBase( char[] codes){
	TIntIntHashMap set = new TIntIntHashMap(4);
	for( int i = 0; i < codes.length; i++){
	    set.put( codes[i], 1);
	}
	int[] chars = set.keys();
	if( chars.length == 1){
	    return ( char )chars[0];
	}else if( chars.length == 2){
	    return getIUBcode( ( char )chars[0], ( char )chars[1]);
	}else{
	    return 'N';
	}
    }

    public static char getIUBcode( char c1, char c2){
        if(( c1 == 'A'&& c2 == 'C')||( c1 == 'C' && c2 == 'A')){
	    return 'M';
	}else if(( c1 == 'A' && c2 == 'G' )||( c1 == 'G' && c2 == 'A')){
	    return 'R';
	}else if(( c1 == 'A' && c2 == 'T')||( c1 == 'T' && c2 == 'A')){
	    return 'W';
	}else if(( c1 == 'G' && c2 == 'C')||( c1 == 'C' && c2 == 'G')){
	    return 'S';
	}else if(( c1 == 'C' && c2 == 'T')||( c1 == 'T' && c2 == 'C')){
	    return 'Y';
	}else if(( c1 == 'G' && c2 == 'T')||( c1 == 'T' && c2 == 'G')){
	    return 'K';
	}else{
	    return 'N';
	}
    }

    public static char[] getSubsumingIUBcode( char base){
	if( base == 'A'){
	    return new char[]{ 'A', 'M', 'R', 'W', 'N'}; 
	}else if( base == 'C'){
	    return new char[]{ 'C', 'M', 'S', 'Y', 'N'}; 
	}else if( base == 'G'){
	    return new char[]{ 'G', 'R', 'S', 'K', 'N'}; 
	}else if( base == 'T'){
	    return new char[]{ 'T', 'W', 'Y', 'K', 'N'}; 
	}else if( base == 'R'){
	    return new char[]{ 'R', 'N'};
	}else if( base == 'W'){
	    return new char[]{ 'W', 'N'};
	}else if( base == 'S'){
	    return new char[]{ 'S', 'N'};
	}else if( base == 'Y'){
	    return new char[]{ 'Y', 'N'};
	}else if( base == 'K'){
	    return new char[]{ 'K', 'N'};
	}else if( base == 'M'){
	    return new char[]{ 'M', 'N'};
        }else{
	    return new char[]{ 'N'};
	}
    }

    public ConsensusExtendSortByPvalue( String alignedFilename, String nonAlignedFilename) throws IOException{
	char[][][] bg = readAlignedSeq( nonAlignedFilename, 1);
	this.bgSeq = bg[0];
	this.alignedSeq = readAlignedSeq( alignedFilename, 4);
    }

    public char[][][] readAlignedSeq( String alignedFilename, int alignedSeqNum) throws IOException{
	String[] seqStrings = GeneUtil.readFileToStringArray( alignedFilename);
	String[][] stringReads = new String[ alignedSeqNum][ seqStrings.length]; // aligned index, line
	for( int i = 0; i < seqStrings.length; i++){
	    String[] split = seqStrings[i].split( "\\s+");
	    if(split.length < alignedSeqNum){
		System.out.println( "Error in readAlignedSeq "+ split.length + "  smaller than " + alignedSeqNum );
		System.exit(1);
	    }
	    for( int j = 0; j < alignedSeqNum; j++){
		stringReads[j][i] = split[j];
	    }
	}
	char[][][] alignedSeq = new char[alignedSeqNum][][];

	for(int i = 0; i < alignedSeqNum; i++){
	    alignedSeq[i] = new char[ stringReads[i].length][];
	    for( int j = 0 ; j < stringReads[i].length; j++){
		alignedSeq[i][j] = stringReads[i][j].toCharArray();
	    }
	}

	//check sequence widths
	for( int i = 0; i < seqStrings.length; i++){ 
	    int seqLength = alignedSeq[0][i].length; 
	    for( int j = 1; j < alignedSeqNum; j++){
		if( alignedSeq[j][i].length != seqLength){
		    System.out.println( "Error: unequal sequence width");
		    System.exit( 1);
		}
	    }
	}
	return alignedSeq;
    }

    public char[][] stringArrayToCharDoubleArray(String[] in2DArray){
	int line = in2DArray.length;
	char[][] char2DArray = new char[ line][];
	for(int i = 0; i < line; i++){
	    char2DArray[i] = in2DArray[i].toCharArray();
	    for( int j = 0; j < char2DArray[i].length; j++){
		if( char2DArray[i][j] == 'A' || char2DArray[i][j] == 'a' ){
		    char2DArray[i][j] = 0;
		}else if( char2DArray[i][j] == 'C' || char2DArray[i][j] == 'c' ){
		    char2DArray[i][j] = 1;
		}else if( char2DArray[i][j] == 'G' || char2DArray[i][j] == 'g' ){
		    char2DArray[i][j] = 2;
		}else if( char2DArray[i][j] == 'T' || char2DArray[i][j] == 't' ){
		    char2DArray[i][j] = 3;
		}else{
		    char2DArray[i][j] = 4;
		}
	    }
	}
	return char2DArray;
    }

}
