package motif;

/**
 * Comparison of consensus strings through their probability rows, columns A, C, G, T.
 */
public class ConsensusUtil{

    // one row per IUB letter, spread evenly over the bases the letter stands for
    public static double[][] convertIUBcodeToProb(String consensus){
        // One row per letter, always four columns, in A, C, G, T order.
        double[][] prob = new double[consensus.length()][4];
        for(int i=0; i< prob.length; i++){
            char code = Consensus.convertIUBcodeToNum(consensus.charAt(i));
            // The bases are counted first so that each matched base gets an equal share. S (C/G)
            // gives 0.5 to C and G. A letter matching no base leaves its row all zero, and no
            // division happens.
            int n = 0;
            for(char b=0; b< 4; b++){
                if(MotifTree.isIUBcodeMatched(b, code))
                    n++;
            }
            for(char b=0; b< 4; b++){
                if(MotifTree.isIUBcodeMatched(b, code))
                    prob[i][b] = 1.0/n;
            }
        }
        return prob;
    }

    // marks the n most informative columns; columns without information are never marked
    public static boolean[] getPositionsWithHighInfoScore(double[][] prob, int n){
        // A fresh WeightMatrix is built over prob, so its weights come from these rows.
        int[] p = WeightMatrix.getTopScorePositions(new WeightMatrix(null, prob).weight, n, new double[n]);
        boolean[] used = new boolean[prob.length];
        for(int i=0; i< p.length; i++){
            // Negative entries name no column and are skipped rather than used as an index.
            if(p[i] >= 0)
                used[p[i]] = true;
        }
        return used;
    }

    // {left, right}, inclusive, spanning the n most informative columns
    public static int[] getLeftAndRightAlignPosition(double[][] prob, int n){
        WeightMatrix wm = new WeightMatrix(null, prob);
        wm.setAlignPos(n);
        return wm.getAlignPos();
    }

    /**
     * sL and sR are clamped to the rows that exist. If sL > sR, nothing is marked and the result
     * is -1.1.
     */
    public static double basicCompareWithoutExtension(double[][] shortP, int sL, int sR,
            double[][] longP, int lL, int lR, int[] shift){
        boolean[] shortUsed = new boolean[shortP.length];
        for(int i=Math.max(sL, 0); i<= sR && i< shortP.length; i++){
            shortUsed[i] = true;
        }
        return basicCompareWithoutExtension(shortP, shortUsed, longP, lL, lR, shift);
    }

    /**
     * Slides the used columns of the short consensus along the long one's core lL..lR, never past
     * it, and returns the best correlation; shift[0] puts short column c on long column c + shift.
     * Returns -1.1 where nothing can be compared.
     */
    public static double basicCompareWithoutExtension(double[][] shortP, boolean[] shortUsed,
            double[][] longP, int lL, int lR, int[] shift){
        int first = -1;
        int last = -1;
        for(int i=0; i< shortUsed.length; i++){
            if(shortUsed[i]){
                if(first < 0)
                    first = i;
                last = i;
            }
        }
        double r = -1.1;
        if(first < 0)
            return r;
        // s starts where the first used column lands on max(lL, 0) and stops before the last used
        // one passes lR or the end of longP. With first 2, last 5, lL 3 and lR 10, s runs 1..5. A
        // negative s is harmless, because unused columns are never read. A span wider than the
        // core leaves -1.1 and shift unchanged.
        for(int s=Math.max(lL, 0)-first; s+last<= lR && s+last< longP.length; s++){
            double score = correlation(shortP, 0, longP, s, shortUsed, shortP.length);
            // Strict > keeps the earliest shift on ties.
            if(score > r){
                r = score;
                shift[0] = s;
            }
        }
        return r;
    }

    /**
     * Best ungapped window of windowSize columns of query against one of db, skipping windows
     * where the share of mismatching columns (agreeing less than background) is above
     * maxPercentageOfMismatch; matched gets {queryLeft, queryRight, dbLeft, dbRight}.
     */
    public static double localCompareWM(double[][] query, double[][] db, int windowSize,
            double maxPercentageOfMismatch, int[] matched){
        double r = -1.1;
        // A windowSize longer than either matrix gives no window; the result is -1.1 and matched
        // is unchanged.
        for(int q=0; q+windowSize<= query.length; q++){
            for(int d=0; d+windowSize<= db.length; d++){
                int mismatch = 0;
                for(int i=0; i< windowSize; i++){
                    double agree = 0;
                    for(int b=0; b< 4; b++)
                        agree += query[q+i][b]*db[d+i][b];
                    // The dot product of two rows is 0.25 when either row is uniform, so anything
                    // lower agrees less than background. A against A gives 1; A against C gives 0.
                    if(agree < 0.25)
                        mismatch++;
                }
                // A window of 8 with 0.25 allows at most 2 mismatching columns.
                if(mismatch > maxPercentageOfMismatch*windowSize)
                    continue;
                double score = correlation(query, q, db, d, null, windowSize);
                if(score > r){
                    r = score;
                    matched[0] = q;
                    matched[1] = q+windowSize-1;
                    matched[2] = d;
                    matched[3] = d+windowSize-1;
                }
            }
        }
        return r;
    }

    // correlation of the cells of len columns of x from xFrom with y from yFrom; used (indexed on
    // x) selects columns, null takes all
    private static double correlation(double[][] x, int xFrom, double[][] y, int yFrom,
            boolean[] used, int len){
        double n = 0;
        double sumX=0, sumY=0, sumXY=0, sumX_X=0, sumY_Y=0;
        for(int i=0; i< len; i++){
            // used is indexed on x's column, not on i.
            if(used != null && !used[xFrom+i])
                continue;
            for(int b=0; b< 4; b++){
                double xx = x[xFrom+i][b];
                double yy = y[yFrom+i][b];
                // n counts cells, four per column.
                n++;
                sumX+=xx; sumY+=yy; sumXY+=xx*yy; sumX_X+=xx*xx; sumY_Y+=yy*yy;
            }
        }
        return WeightMatrix.pearson(n, sumX, sumY, sumXY, sumX_X, sumY_Y);
    }
}
