package motif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WeightMatrix
{
    public OnePositionWM[] weight; //only "real data" bases
    public int numCol; //number of columns
    public String name;
    private int alignPosLeft;  //occupy both sides, inclusive
    private int alignPosRight;
    public int bestAlignRef;
    /**
     * Set by compare: true means dn was matched as given.
     */
    public boolean alignDir; //true means match consensus, false means matches reverse (right image)
    public double threshold;
    public static double LOG2=Math.log(2);

    public static void main (String[] args) throws IOException {
	//test WeightMatrix class
	if (args.length<1) {
	    System.err.println("Usage: java WeightMatrix");
	    System.exit(1);
	}
	// Eight columns of random counts 0..100 give two unrelated matrices to compare.
	int[][] a=new int[8][4];
	int[][] b=new int[8][4];
	for (int i=0;i<a.length;i++)	{
	    for (int j=0;j<a[i].length;j++) {
		a[i][j]=(int)Math.round(Math.random()*100);
		b[i][j]=(int)Math.round(Math.random()*100);
	    }
	}
	WeightMatrix wa=new WeightMatrix(a);
	WeightMatrix wb=new WeightMatrix(b);
	double score=wa.compare(wb);
	wa.print();
	System.out.println();
	wb.print();
	System.out.println(wa.getConsensus());
	System.out.println(wb.getConsensus());
	System.out.println(score+" "+wa.bestAlignRef+" "+wa.alignDir);
	System.exit(0);
    }

    //--------------------------------------------------------------------------------
    public WeightMatrix (int len) {
	//default
	weight=new OnePositionWM[len];
	for (int i=0;i<weight.length;i++) weight[i]=new OnePositionWM();
	numCol=len;
	threshold=0.0;
    }

    public WeightMatrix(int[][] count) {
	//Read in an array of A,C,G,T counts, one array, one position'
	numCol=count.length;
	weight=new OnePositionWM[numCol];
	for (int i=0;i<weight.length;i++) weight[i]=new OnePositionWM(count[i]);
	threshold=0.0;
    }

    public WeightMatrix(String consensus, int[][] count) {
	this.name=consensus;
	numCol=count.length;
	weight=new OnePositionWM[numCol];
	for (int i=0;i<weight.length;i++) weight[i]=new OnePositionWM(count[i]);
	threshold=0.0;
    }
    
    public WeightMatrix(String consensus, int[][] count, double threshold) {
	this.name=consensus;
	numCol=count.length;
	weight=new OnePositionWM[numCol];
	for (int i=0;i<weight.length;i++) weight[i]=new OnePositionWM(count[i]);
	this.threshold=threshold;
    }

    public WeightMatrix(String consensusString, double[][] prob) {
	this.name=consensusString;
	numCol=prob.length;
	weight=new OnePositionWM[numCol];
	for (int i=0;i<weight.length;i++) weight[i]=new OnePositionWM(prob[i]);
	threshold=0.0;
    }

    public WeightMatrix(String consensusString, double[][] prob, double threshold) {
	this.name=consensusString;
	numCol=prob.length;
	weight=new OnePositionWM[numCol];
	for (int i=0;i<weight.length;i++) weight[i]=new OnePositionWM(prob[i]);
	this.threshold=threshold;
    }

    //--------------------------------------------------------------------------------
    public void setCol (int x, int a, int c, int g, int t) {weight[x].setNum(a,c,g,t);}
    public void setCol (int x, int[] a) {weight[x].setNum(a);}

    public void setAlignPos(int lf, int rt) {
	this.alignPosLeft=lf;
	this.alignPosRight=rt;
    }

    public void setAlignPos() {
	setAlignPos(6);
    }

    /**
     * Marks the numCol highest-scoring columns as the core, from the leftmost to the rightmost of
     * them. Columns outside that span whose score equals the lowest kept score (within 1e-4) also
     * extend it. With scores 1,5,9,5 and numCol=2, the core is 1..2, then widens to 1..3 because
     * column 3 ties at 5.
     */
    public void setAlignPos(int numCol) {
	//assume the highest several positions constitute the motif, find out
	//and set align position to the left of leftmost digit and right of rightmost digit
	double[] s=new double[numCol];
	int[] p=getTopScorePositions(this.weight,numCol,s);

	//check the position
	this.alignPosLeft=this.weight.length;
	this.alignPosRight=-1;
	for (int i=0;i<numCol;i++) {
		if (p[i]>alignPosRight) alignPosRight=p[i];
		if (p[i]<alignPosLeft) alignPosLeft=p[i];
	}
	// Scans the whole remainder, not just adjacent columns, so a distant tie can stretch the core
	// over lower columns.
	for (int i=alignPosLeft-1;i>=0;i--) {
	    if (Math.abs(weight[i].getScore()-s[numCol-1])<1e-4) alignPosLeft=i;
	}
	for (int i=alignPosRight+1;i<this.weight.length;i++) {
	    if (Math.abs(weight[i].getScore()-s[numCol-1])<1e-4) alignPosRight=i;
	}
    }

    /**
     * Indices of the numCol highest-scoring columns, best first; slots that no column scoring above
     * 0 fills stay -1. s receives their scores.
     */
    public static int[] getTopScorePositions(OnePositionWM[] weight, int numCol, double[] s) {
 	int[] p=new int[numCol];
	//initialize
	for (int i=0;i<numCol;i++) {p[i]=-1; s[i]=0;}
	//keep the numCol highest-scoring positions in s, sorted descending
	for (int i=0;i<weight.length;i++) {
	    double a=weight[i].getScore();
	    int j;
	    // s stays sorted descending. Unused slots hold 0, so a column scoring 0 or below never
	    // enters.
	    for (j=0;j<numCol;j++) {
		if (a>s[j]) break;
	    }
	    if (j<numCol) {
		//bubble down from s[numCol-1] to s[j]
		for (int k=numCol-1;k>j;k--) {s[k]=s[k-1]; p[k]=p[k-1];}
		s[j]=a;
		p[j]=i;
	    }
	}
	return p;
    }

    public int[] getAlignPos() {return new int[]{alignPosLeft,alignPosRight};}

    public void resetProbWithNullPriorProb() {
	for (int i=0;i<weight.length;i++) weight[i].resetProbWithNullPriorProb();
    }

    public void setAlignPosWithWholeLength() {this.alignPosLeft=0; alignPosRight=weight.length-1;}

    /**
     * Best log2 score over starts from..to, clipped to the sequence length. Returns -99 when no
     * start is tried.
     */
    public double getMaxLogRatioWithGapLog2(String seq, int from, int to, boolean useNullFreq) { //try all positions
	double max=-99;
	for (int i=from;i<seq.length()&&i<=to;i++) {
	    double a=getLogRatioWithGap(seq,i,useNullFreq)/LOG2;
	    if (a>max) max=a;
	}
	return max;
    }

    public double getLogRatioWithGapLog2(String seq, int start, boolean useNullFreq) {
	//start is the offset in seq where the match begins
	return getLogRatioWithGap(seq,start,useNullFreq)/LOG2;
    }

    /**
     * Walks seq from start, scoring only chars with code 0..4 as bases; any other char is skipped
     * without using up a column. If seq ends first, the sum covers only the columns matched so
     * far.
     */
    public double getLogRatioWithGap(String seq, int start, boolean useNullFreq) {
	//start is the offset in seq where the match begins
	double r=0; int cur=0;
	for (int i=start;i<seq.length();i++){
	    if (seq.charAt(i)<=4) {
		//is a ACGT,skip non-ACGT, treat it as null
		r+=weight[cur].getLogRatio(seq.charAt(i),useNullFreq); 
		cur++;
		if (cur>=weight.length) return r;
	    }
	}
	//gets to the end
	return r;
    }

    public double getLogRatio(char[] base, boolean useNullFreq) {
	double r=0;
	for (int i=0;i<weight.length;i++) r+=weight[i].getLogRatio(base[i],useNullFreq);
	return r;
    }

    public double getLogRatio(byte[] base, boolean useNullFreq) {
	double r=0;
	for (int i=0;i<weight.length;i++) r+=weight[i].getLogRatio((char)base[i],useNullFreq);
	return r;
    }

    /**
     * Reads weight.length bytes from base[from]; the caller must ensure that many remain.
     */
    public double getLogRatio(byte[] base, int from, boolean useNullFreq) {
	double r=0;
	int cur=from;
	for (int i=0;i<weight.length;i++,cur++) r+=weight[i].getLogRatio((char)base[cur],useNullFreq);
	return r;
    }

    public double getLogRatioWeightedByNegEntropy(char[] base, boolean useNullFreq) {
	double r=0;
	for (int i=0;i<weight.length;i++) r+=weight[i].getLogRatioWeightedByNegEntropy(base[i],useNullFreq);
	return r;
    }

    public double getLogRatio(char[] base) {
	//base is a ACGT string, does not contain non-ACGT letters
	double r=0;
	for (int i=0;i<weight.length;i++) r+=weight[i].getLogRatio(base[i]);
	return r;
    }

    public double getLogLikelihood(char[] base) {
	double r=0;
	for (int i=0;i<weight.length;i++) r+=weight[i].getLogProb(base[i]);
	return r;
    }

    public double getLogLikelihood(char[] base, boolean useNullFreq) {
	double r=0;
	for (int i=0;i<weight.length;i++) r+=weight[i].getLogProb(base[i],useNullFreq);
	return r;
    }

    public int getNumCol() {return numCol;}

    //--------------------------------------------------------------------------------
    public double compare (WeightMatrix dn) {
	//compare two matrices, not consider sequence length, align at both sides (expand	
	double a1=compare(dn,false); int a2align=this.bestAlignRef;
	double b1=compare(dn,true); int b2align=this.bestAlignRef;
	if (b1>a1) {
	    this.bestAlignRef=b2align; this.alignDir=true; return b1;
	} else {
	    this.bestAlignRef=a2align; this.alignDir=false; return a1;
	}
    }

    /**
     * Same as compare, but returns {score, 1 if dn was used as given else 0, bestAlignRef}.
     */
    public double[] compareReturnAlignInfo(WeightMatrix dn) {
	//compare two matrices, not consider sequence length, align at both sides (expand	
	double a1=compare(dn,false); int a2align=this.bestAlignRef;
	double b1=compare(dn,true); int b2align=this.bestAlignRef;
	double[] a=new double[3];
	if (b1>a1) {
	    this.bestAlignRef=b2align; this.alignDir=true; 
	    a[0]=b1; a[1]=1; a[2]=this.bestAlignRef;
	    return a;
	} else {
	    this.bestAlignRef=a2align; this.alignDir=false; 
	    a[0]=a1; a[1]=0; a[2]=this.bestAlignRef;
	    return a;
	}
    }

    /**
     * With reverseDn false, dn is compared through its reverse complement. With true, it is
     * compared as given. alignDir records which was used.
     */
    public double compare(WeightMatrix dn, boolean reverseDn) {
	//correlation score
	this.alignDir=reverseDn;
	if (reverseDn) return basicCompare(dn); 
	else return basicCompare(dn.reverseComplement());
    }
    
    /**
     * Scores dn against this matrix at every shift where their aligned cores overlap, using the
     * Pearson correlation over all 4 x width cells. Cells that fall outside either matrix count as
     * the uniform 0.25, so overhang is scored as background rather than dropped.
     */
    public double basicCompare(WeightMatrix dn) {
	//use both sides
	//initialize lower and upper bound of align pos
	int pos0lo=this.alignPosLeft-dn.alignPosRight+dn.alignPosLeft;
	int pos0hi=this.alignPosRight;
	//try dn in each position
	double r=-1.1;
	// pos0 is where dn's core starts in this matrix's coordinates. It runs from the shift where
	// dn's right core edge meets this left core edge, up to dn's left edge meeting this right
	// edge.
	for (int pos0=pos0lo;pos0<=pos0hi;pos0++) {
	    int left=dn.alignPosLeft;
	    int right=dn.alignPosRight;
	    int left0=pos0;
	    int right0=pos0+dn.alignPosRight-dn.alignPosLeft;
	    //compare left side
	    if (left0>this.alignPosLeft) {
		left-=(left0-this.alignPosLeft); left0-=(left0-this.alignPosLeft);
	    }
	    //compare right side
	    if (right0<this.alignPosRight) {
		right+=(this.alignPosRight-right0); right0+=(this.alignPosRight-right0);
	    }

	    //now left0 <= alignPosLeft; right0 >= alignPosRight
	    double Nx4=4*(right-left+1);
	    double sumX=0; double sumY=0;
	    double sumXY=0; double sumX_X=0; double sumY_Y=0;
	    for (int offset=0;offset<=right-left;offset++) {
		for (int base=0;base<4;base++) {
		    double xx,yy;
		    if (left+offset>=0&&left+offset<dn.weight.length)
			xx=dn.weight[left+offset].prob[base];
		    else xx=0.25;
		    if (left0+offset>=0&&left0+offset<this.weight.length)
			yy=this.weight[left0+offset].prob[base];
		    else yy=0.25;
		    sumX+=xx; sumY+=yy; sumXY+=xx*yy; sumX_X+=xx*xx; sumY_Y+=yy*yy;
		}
	    }
	    double tmpScore=pearson(Nx4,sumX,sumY,sumXY,sumX_X,sumY_Y);
	    // Stored relative to dn's column 0. With dn.alignPosLeft=2 and best pos0=5, bestAlignRef
	    // is 3.
	    if (tmpScore>r) {r=tmpScore; this.bestAlignRef=pos0-dn.alignPosLeft;} //offset to make motif in alignment 0
	}
	return r;
    }

    // Pearson correlation of Nx4 cell pairs from their sums
    public static double pearson(double Nx4, double sumX, double sumY, double sumXY, double sumX_X, double sumY_Y) {
	return (sumXY/Nx4-(sumX/Nx4)*(sumY/Nx4))/Math.sqrt((sumX_X/Nx4-(sumX/Nx4)*(sumX/Nx4))*(sumY_Y/Nx4-(sumY/Nx4)*(sumY/Nx4)));
    }

    /**
     * Reverses column order and complements each column. The core is mirrored: with numCol=10 and
     * core 2..5, the result's core is 4..7.
     */
    public WeightMatrix reverseComplement() {
	WeightMatrix a=new WeightMatrix(this.numCol);
	for (int i=0;i<this.numCol;i++) a.weight[i]=this.weight[this.numCol-1-i].getComplement();
	a.name=this.name;
	a.alignPosRight=numCol-1-this.alignPosLeft;
	a.alignPosLeft=numCol-1-this.alignPosRight;
	return a;
    }

    public void printProb(){ for (int i=0;i<weight.length;i++) weight[i].printProb();}
    public void print() {for (int i=0;i<weight.length;i++) weight[i].print();}

    /**
     * Counts leading columns scoring at or below cutoff, but never so many that fewer than 6
     * remain. For 10 columns it returns at most 4.
     */
    public int getNumStartPosToErase(double cutoff){
	//system for delete positions with big uninformative ACGT, big Ns
	int i;
	//less than 6, not a motif
	int minWidth=6;
	for (i=0;i<weight.length-minWidth;i++) {
	    //scan right, cut if more matched with backgound
	    if (weight[i].getScore()>cutoff) break;
	}
	return i;
    }

    /**
     * Mirror of the start count, measured from the right: at most weight.length-6 positions, so 6
     * columns always remain.
     */
    public int getNumEndPosToErase(double cutoff){
	//system for delete positions with big uninformative ACGT, big Ns
	int i;
	//less than 6, not a motif
	int minWidth=6;
	for (i=weight.length-1;i>=minWidth;i--) {
	    //scan left, cut if more matched with backgound
	    if (weight[i].getScore()>cutoff) break;
	}
	return weight.length-1-i; //number of cut positions
    }

    /**
     * Prints at least 6 columns when available. The cap keeps the copy inside the array when both
     * trims together leave fewer than 6.
     */
    public void printRefinedWeightMatrix(double cutoff) {
	int from=getNumStartPosToErase(cutoff);
	int to=getNumEndPosToErase(cutoff);
	int matrixLen=weight.length-from-to;
	if (matrixLen<6) matrixLen=6;
	matrixLen=Math.min(matrixLen, weight.length-from);
	OnePositionWM[] a=new OnePositionWM[matrixLen];
	for (int i=0;i<a.length;i++) a[i]=weight[i+from];
	for (int i=0;i<a.length;i++) a[i].print();
    }

    public void flatWeightMatrix(double cutoff) {
	for (int i=0;i<weight.length;i++) weight[i].flatWeight(cutoff);
    }

    public String getConsensus() {
	char[] a=new char[numCol];
	for (int i=0;i<weight.length;i++) a[i]=weight[i].baseIUB;
	return new String(a);
    }

    public int getAlignRef(){return bestAlignRef;}
    public boolean getAlignDir(){return alignDir;}

    /**
     * Normalises column scores so they sum to 1.
     */
    public double[] getPositionWeight(){
	double[] a=new double[weight.length];
	double sum=0;
	for (int i=0;i<a.length;i++){a[i]=weight[i].getScore(); sum+=a[i];}
	for (int i=0;i<a.length;i++) a[i]/=sum;
	return a;
    }

    //-------------------------------------------------------------------------------- Static
    public static WeightMatrix[] readWeightMatrix(String fileName) throws IOException {
	//read matrixes in specified format
	String[] lines=GeneUtil.readFileToStringArray(fileName);
	List<WeightMatrix> matrices=new ArrayList<>();
	for (int i=0;i<lines.length;i++) {
	    if (lines[i].startsWith(">")) {
		String[] fields=lines[i].split("\\s+");
		StringBuffer consensus=new StringBuffer(fields[0]);
		consensus.deleteCharAt(0); //get rid of >
		List<int[]> rows=new ArrayList<int[]>();
		while(true) {
		    i++;
		    if (i>=lines.length) break;
		    fields=lines[i].split("\\s+");
		    if (fields.length<5) {i--; break;} //the outer loop reads this line again: it may be the next header
		    int[] tmp=new int[4];
		    for (int x=0;x<tmp.length;x++) tmp[x]=Math.round(Float.valueOf(fields[x+1]));
		    rows.add(tmp);
		}
		matrices.add(new WeightMatrix(consensus.toString(),rows.toArray(new int[rows.size()][])));
	    }
	}
	return matrices.toArray(new WeightMatrix[matrices.size()]);
    }

    /**
     * As readWeightMatrix, but the header's second token is parsed as the threshold, so it must be
     * present.
     */
    public static WeightMatrix[] readWeightMatrixGivenThreshold(String fileName) throws IOException {
	//read matrixes in specified format
	String[] lines=GeneUtil.readFileToStringArray(fileName);
	List<WeightMatrix> matrices=new ArrayList<>();
	for (int i=0;i<lines.length;i++) {
	    if (lines[i].startsWith(">")) {
		String[] header=lines[i].split("\\s+");
		StringBuffer consensus=new StringBuffer(header[0]);
		consensus.deleteCharAt(0); //get rid of >
		double thresh=Double.valueOf(header[1]);
		List<int[]> rows=new ArrayList<int[]>();
		while(true) {
		    i++;
		    if (i>=lines.length) break;
		    String[] fields=lines[i].split("\\s+");
		    if (fields.length<5) {i--; break;} //the outer loop reads this line again: it may be the next header
		    int[] tmp=new int[4];
		    for (int x=0;x<tmp.length;x++) tmp[x]=Math.round(Float.valueOf(fields[x+1]));
		    rows.add(tmp);
		}
		matrices.add(new WeightMatrix(consensus.toString(),rows.toArray(new int[rows.size()][]),thresh));
	    }
	}
	return matrices.toArray(new WeightMatrix[matrices.size()]);
    }

    /**
     * Like readWeightMatrix, but the values are kept as probabilities without rounding.
     */
    public static WeightMatrix[] readProbWeightMatrix(String fileName) throws IOException {
	//read matrixes in specified format
	String[] lines=GeneUtil.readFileToStringArray(fileName);
	List<WeightMatrix> matrices=new ArrayList<>();
	for (int i=0;i<lines.length;i++) {
	    if (lines[i].startsWith(">")) {
		String[] fields=lines[i].split("\\s+");
		StringBuffer consensus=new StringBuffer(fields[0]);
		consensus.deleteCharAt(0); //get rid of >
		List<double[]> rows=new ArrayList<double[]>();
		while(true) {
		    i++;
		    if (i>=lines.length) break;
		    fields=lines[i].split("\\s+");
		    if (fields.length<5) {i--; break;} //the outer loop reads this line again: it may be the next header
		    double[] tmp=new double[4];
		    for (int x=0;x<tmp.length;x++) tmp[x]=Double.valueOf(fields[x+1]);
		    rows.add(tmp);
		}
		matrices.add(new WeightMatrix(consensus.toString(),rows.toArray(new double[rows.size()][])));
	    }
	}
	return matrices.toArray(new WeightMatrix[matrices.size()]);
    }

    /**
     * Rows carry exactly the four values in tokens 0..3, with no leading label. A row needs 4
     * tokens rather than 5.
     */
    public static WeightMatrix[] readProbWeightMatrixNewFormat(String fileName) throws IOException {
	//read matrixes in specified format
	String[] lines=GeneUtil.readFileToStringArray(fileName);
	List<WeightMatrix> matrices=new ArrayList<>();
	for (int i=0;i<lines.length;i++) {
	    if (lines[i].startsWith(">")) {
		String[] fields=lines[i].split("\\s+");
		StringBuffer consensus=new StringBuffer(fields[0]);
		consensus.deleteCharAt(0); //get rid of >
		List<double[]> rows=new ArrayList<double[]>();
		while(true) {
		    i++;
		    if (i>=lines.length) break;
		    fields=lines[i].split("\\s+");
		    if (fields.length<4) {i--; break;} //the outer loop reads this line again: it may be the next header
		    double[] tmp=new double[4];
		    for (int x=0;x<tmp.length;x++) tmp[x]=Double.valueOf(fields[x]);
		    rows.add(tmp);
		}
		matrices.add(new WeightMatrix(consensus.toString(),rows.toArray(new double[rows.size()][])));
	    }
	}
	return matrices.toArray(new WeightMatrix[matrices.size()]);
    }

    /**
     * Probability rows as in readProbWeightMatrix, with the threshold taken from the header's
     * second token.
     */
    public static WeightMatrix[] readProbWeightMatrixGivenThreshold(String fileName) throws IOException {
	//read matrixes in specified format
	String[] lines=GeneUtil.readFileToStringArray(fileName);
	List<WeightMatrix> matrices=new ArrayList<>();
	for (int i=0;i<lines.length;i++) {
	    if (lines[i].startsWith(">")) {
		String[] header=lines[i].split("\\s+");
		StringBuffer consensus=new StringBuffer(header[0]);
		consensus.deleteCharAt(0); //get rid of >
		double thresh=Double.valueOf(header[1]);
		List<double[]> rows=new ArrayList<double[]>();
		while(true) {
		    i++;
		    if (i>=lines.length) break;
		    String[] fields=lines[i].split("\\s+");
		    if (fields.length<5) {i--; break;} //the outer loop reads this line again: it may be the next header
		    double[] tmp=new double[4];
		    for (int x=0;x<tmp.length;x++) tmp[x]=Double.valueOf(fields[x+1]);
		    rows.add(tmp);
		}
		matrices.add(new WeightMatrix(consensus.toString(),rows.toArray(new double[rows.size()][]),thresh));
	    }
	}
	return matrices.toArray(new WeightMatrix[matrices.size()]);
    }
    //--------------------------------------------------------------------------------
    public ConsensusBasic getConsensusBasic(){
	//for compatibility
	double[][] p=getProbMatrix();
	String consensusString=getConsensus();
	ConsensusBasic a=new ConsensusBasic(consensusString, p);
	a.name=this.name;
	return a;
    }

    /**
     * Rows are the columns' own prob arrays, not copies, so writing into the result changes this
     * matrix.
     */
    public double[][] getProbMatrix(){
	double[][] a=new double[weight.length][];
	for (int i=0;i<weight.length;i++) a[i]=weight[i].prob;
	return a;
    }

}
