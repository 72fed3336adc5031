package motif;

/**
 * One column of a weight matrix: base counts, probabilities and IUB letter, bases A=0, C=1, G=2,
 * T=3.
 */
public class OnePositionWM
{
    public int[] num; //counts
    public double[] prob; //probabilities, sum to 1
    public char baseIUB; //IUB letter of the column
    //null (background) frequencies, equal for A/T and C/G
    public static final double[] NULL_FREQ={0.25,0.25,0.25,0.25};

    public OnePositionWM() {
	num=new int[4];
	resetProbWithNullPriorProb();
    }

    public OnePositionWM(int[] count) {setNum(count);}

    public OnePositionWM(double[] p) {
	//keep the probabilities; counts per 1000 keep the most probable base largest
	double sum=0;
	for (int i=0;i<4;i++) sum+=p[i];
	prob=new double[4];
	num=new int[4];
	// Counts per 1000: 0.5, 0.25, 0.25, 0 give 500, 250, 250, 0. Unlike the count constructors,
	// this keeps zero probabilities, and an all-zero p gives NaN.
	for (int i=0;i<4;i++) {prob[i]=p[i]/sum; num[i]=(int)Math.round(prob[i]*1000);}
	setBaseIUB();
    }

    public void setNum(int[] a) {setNum(a[0],a[1],a[2],a[3]);}

    public void setNum(int a, int c, int g, int t) {
	num=new int[]{a,c,g,t};
	resetProbWithNullPriorProb();
    }

    /**
     * Pseudo-count of 1 spread as the null frequencies: prob=(num+null)/(total+1), so no base gets
     * probability 0.
     */
    public void resetProbWithNullPriorProb() {
	int total=num[0]+num[1]+num[2]+num[3];
	prob=new double[4];
	// The null frequencies sum to 1, so the row sums to 1. Counts 3, 1, 0, 0 give 0.65, 0.25,
	// 0.05, 0.05.
	for (int i=0;i<4;i++) prob[i]=(num[i]+NULL_FREQ[i])/(total+1);
	setBaseIUB();
    }

    private void setBaseIUB() {baseIUB=GeneUtil.weightMatrixToConsensus(new double[][]{prob}).charAt(0);}

    /**
     * Information of the column in bits: relative entropy of prob to the null frequencies.
     */
    public double getScore() {
	double s=0;
	// Zero probabilities add nothing (0 log 0 taken as 0). The clamp removes small negative
	// rounding.
	for (int i=0;i<4;i++) if (prob[i]>0) s+=prob[i]*Math.log(prob[i]/NULL_FREQ[i]);
	return Math.max(s/WeightMatrix.LOG2,0);
    }

    public double getLogRatio(char b, boolean useNullFreq) {
	//codes 4 and above (N, gap, other) score as null
	if (b>=4) return 0;
	return Math.log(prob[b]/NULL_FREQ[b]);
    }

    public double getLogRatio(char b) {return getLogRatio(b,true);}

    public double getLogRatioWeightedByNegEntropy(char b, boolean useNullFreq) {
	return getScore()*getLogRatio(b,useNullFreq);
    }

    public double getLogProb(char b, boolean useNullFreq) {
	// Codes 4 and above take the background log probability.
	if (b>=4) return Math.log(NULL_FREQ[0]);
	return Math.log(prob[b]);
    }

    public double getLogProb(char b) {return getLogProb(b,true);}

    public OnePositionWM getComplement() {
	OnePositionWM a=new OnePositionWM();
	// Index 3-i swaps A with T and C with G, and reverses nothing else. The counts and
	// probabilities from the constructor are overwritten.
	for (int i=0;i<4;i++) {a.num[i]=num[3-i]; a.prob[i]=prob[3-i];}
	a.setBaseIUB();
	return a;
    }

    public void flatWeight(double cutoff) {
	// Only columns at or below cutoff are flattened; num keeps its counts.
	if (getScore()>cutoff) return;
	prob=NULL_FREQ.clone();
	setBaseIUB();
    }

    public void print() {System.out.println(baseIUB+"\t"+num[0]+"\t"+num[1]+"\t"+num[2]+"\t"+num[3]);}
    public void printProb() {System.out.println(baseIUB+"\t"+prob[0]+"\t"+prob[1]+"\t"+prob[2]+"\t"+prob[3]);}
}
