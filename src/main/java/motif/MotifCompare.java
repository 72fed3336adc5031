/*
 * Pairs two motifs with their comparison score and alignment, so that candidate pairs can be
 * ranked by score and the best pair merged.
 */
package motif;

public class MotifCompare {
    public Motif motifA;
    public Motif motifB;
    public double score;
    public int alignPos;
    public boolean alignDir;
    public int motifAIndex;
    public int motifBIndex;


    public MotifCompare(Motif a, Motif b) {
        motifA = a; motifB = b;
        updateCompare(); 
    }

    public MotifCompare(Motif a, Motif b, int aIndex, int bIndex) {
        motifA = a; motifB = b;
        motifAIndex = aIndex; motifBIndex = bIndex;
        updateCompare();
    }

    /**
     * Takes the score and alignment as given, without calling compare.
     */
    public MotifCompare(Motif a, Motif b, double s, int align, boolean dir) {
        motifA = a; motifB = b;
        score = s; alignPos = align; alignDir = dir;
    }

    /**
     * Merges motifB into motifA at the stored alignPos and alignDir, passing keepIt through as the
     * last argument.
     */
    public void merge(boolean keepIt) {
        if (keepIt)  motifA.merge(motifB, alignPos, alignDir, true);
        else motifA.merge(motifB, alignPos, alignDir, false);
    }

    public void merge() 
    { merge(true); }

    /**
     * Scores by calling motifA.compare(motifB), then reads alignPos and alignDir from motifA after
     * that call.
     */
    public void updateCompare() {
        score = motifA.compare(motifB);
        alignPos = motifA.getAlignRef();
        alignDir = motifA.getAlignDir();
    }

    /**
     * Returns the index of the highest score, taking the first one on ties because the test is
     * strict; an empty array, or scores that are all -Infinity or NaN, gives -1.
     */
    public static int getMaxIndex(MotifCompare[] mComp) {
        double maxScore = Double.NEGATIVE_INFINITY;
        int maxIndex = -1;
        for (int i = 0; i < mComp.length; i++) {
            if (mComp[i].score > maxScore) {
                maxIndex = i; maxScore = mComp[i].score;
            }
        }
        return maxIndex;
    }
}
